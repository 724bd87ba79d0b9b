<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="my" uri="http://bravotra.vn/tags/functions" %>
<c:set var="pageTitle" value="Dịch vụ" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Dịch vụ thanh toán</h2>
<p>
	<a href="${ctx}/dich-vu.html?n=card">Thẻ cào</a> |
	<a href="${ctx}/dich-vu.html?n=sms">SMS</a> |
	<a href="${ctx}/dich-vu.html?n=wap">WAP</a> |
	<a href="${ctx}/dich-vu.html?n=iac">SMSplus</a> |
	<a href="${ctx}/dich-vu.html?n=bank">Ngân hàng</a>
</p>
<c:choose>
	<c:when test="${param.n == 'sms'}">
		<h3>${my:chargingServiceCode2Text('SMS')}</h3>
		<p>Người dùng thanh toán bằng cách nhắn tin SMS theo cú pháp tới đầu số dịch vụ; tiền được trừ vào tài khoản di động.
			Phù hợp với các khoản thanh toán nhỏ cho nội dung số, game và ứng dụng.</p>
	</c:when>
	<c:when test="${param.n == 'wap'}">
		<h3>${my:chargingServiceCode2Text('WAP')}</h3>
		<p>Người dùng thanh toán ngay trên trình duyệt điện thoại qua mạng di động (3G/GPRS), không cần nhắn tin;
			tiền được trừ vào tài khoản di động sau khi xác nhận.</p>
	</c:when>
	<c:when test="${param.n == 'iac'}">
		<h3>${my:chargingServiceCode2Text('IAC')}</h3>
		<p>Thanh toán trong ứng dụng qua SMSplus: ứng dụng gửi yêu cầu trừ tiền, người dùng xác nhận bằng tin nhắn.
			Thích hợp cho thanh toán trong game và ứng dụng di động.</p>
	</c:when>
	<c:when test="${param.n == 'bank'}">
		<h3>${my:chargingServiceCode2Text('BANK')}</h3>
		<p>Người dùng thanh toán bằng thẻ ATM/tài khoản ngân hàng có đăng ký Internet Banking tại các ngân hàng trong nước.
			Phù hợp với các khoản thanh toán có giá trị lớn.</p>
	</c:when>
	<c:otherwise>
		<h3>${my:chargingServiceCode2Text('CARD')}</h3>
		<p>Người dùng thanh toán bằng mã thẻ cào điện thoại của các nhà mạng (Viettel, Mobifone, Vinaphone...).
			Bạn nhận doanh thu theo mệnh giá thẻ và tỷ lệ chia sẻ trong hợp đồng.</p>
	</c:otherwise>
</c:choose>
<c:if test="${not empty sessionScope.account_activated_chargings}">
	<h3>Dịch vụ của bạn</h3>
	<table border="1" cellpadding="4" style="border-collapse: collapse;">
		<c:forEach items="${sessionScope.account_activated_chargings}" var="charging">
			<tr>
				<td>${my:chargingServiceCode2Text(charging.key)}</td>
				<td><c:out value="${charging.value ? 'Đã kích hoạt' : 'Chưa kích hoạt'}" /></td>
			</tr>
		</c:forEach>
	</table>
</c:if>
<c:if test="${empty loginName}">
	<p><a href="${ctx}/dang-ky.html">Đăng ký tài khoản</a> để sử dụng dịch vụ.</p>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
