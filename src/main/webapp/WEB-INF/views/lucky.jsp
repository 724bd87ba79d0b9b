<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="my" uri="http://bravotra.vn/tags/functions" %>
<c:set var="pageTitle" value="Kết quả quay thưởng" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Kết quả quay thưởng</h2>
<c:if test="${model.isAdmin}">
	<p><a href="${ctx}/protected/lucky-draw.html">Quay thưởng</a></p>
	<c:if test="${model.done}">
		<p style="color: green;">Chúc mừng merchant <b><c:out value="${model.lucky_merchant}" /></b> với mã dự thưởng
			<b><c:out value="${model.lucky_gift_code}" /></b> đã trúng
			<c:out value="${model.lucky_type == 'card' ? '01 thẻ cào 100.000 VND' : '01 điện thoại Galaxy S3'}" />.</p>
	</c:if>
</c:if>

<h3>Giải 01 điện thoại Galaxy S3</h3>
<c:choose>
	<c:when test="${not empty model.lucky_galaxy}">
		<p>Tài khoản <b><c:out value="${model.lucky_galaxy.merchant.username}" /></b>
			(<c:out value="${model.lucky_galaxy.merchant.full_name}" />,
			<c:if test="${not empty model.lucky_galaxy.merchant.phone}"><c:out value="${my:invisibleString(model.lucky_galaxy.merchant.phone, 3, '*', false)}" /></c:if>),
			mã dự thưởng <b><c:out value="${model.lucky_galaxy.giftCode.giftCode}" /></b>,
			ngày <fmt:formatDate value="${model.lucky_galaxy.luckyItem.updatedTime}" pattern="dd/MM/yyyy HH:mm" />.</p>
	</c:when>
	<c:otherwise><p>Chưa quay thưởng.</p></c:otherwise>
</c:choose>

<h3>Giải thẻ cào 100.000 VND (${model.total} giải)</h3>
<c:choose>
	<c:when test="${not empty model.list}">
		<table border="1" cellpadding="4" style="border-collapse: collapse;">
			<tr><th>STT</th><th>Tài khoản</th><th>Họ tên</th><th>Số điện thoại</th><th>Mã dự thưởng</th><th>Ngày quay</th></tr>
			<c:forEach items="${model.list}" var="row" varStatus="st">
				<tr>
					<td>${model.offset + st.count}</td>
					<td><c:out value="${row.merchant.username}" /></td>
					<td><c:out value="${row.merchant.full_name}" /></td>
					<td><c:if test="${not empty row.merchant.phone}"><c:out value="${my:invisibleString(row.merchant.phone, 3, '*', false)}" /></c:if></td>
					<td><c:out value="${row.giftCode.giftCode}" /></td>
					<td><fmt:formatDate value="${row.luckyItem.updatedTime}" pattern="dd/MM/yyyy HH:mm" /></td>
				</tr>
			</c:forEach>
		</table>
	</c:when>
	<c:otherwise><p>Chưa quay thưởng.</p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
