<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Thông tin tài khoản" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Thông tin tài khoản</h2>
<p><a href="${ctx}/protected/profile.html">Thông tin tài khoản</a> | <a href="${ctx}/protected/billing_info.html">Thông tin thanh toán</a> | <a href="${ctx}/protected/developer.html">Nhà phát triển</a> | <a href="${ctx}/protected/prepare-change-password.html">Đổi mật khẩu</a></p>
<table>
	<tr><td>Tài khoản</td><td><c:out value="${model.account.username}" /></td></tr>
	<tr><td>Họ tên</td><td><c:out value="${model.accInfo.fullName}" /></td></tr>
	<tr><td>CMND</td><td><c:out value="${model.accInfo.cmnd}" /></td></tr>
	<tr><td>Địa chỉ</td><td><c:out value="${model.accInfo.address}" /></td></tr>
	<tr><td>Email</td><td><c:out value="${model.accInfo.email}" />
		<c:choose><c:when test="${model.account.verify_email}">(đã xác thực)</c:when><c:otherwise><a href="${ctx}/protected/verify_email.html">Xác thực email</a></c:otherwise></c:choose></td></tr>
	<tr><td>Điện thoại</td><td><c:out value="${model.accInfo.phone}" />
		<c:choose><c:when test="${model.account.verify_phone}">(đã xác thực)</c:when><c:otherwise><a href="${ctx}/protected/verify_phone.html">Xác thực số điện thoại</a></c:otherwise></c:choose>
		| <a href="${ctx}/protected/actived-phone.html">Kích hoạt số điện thoại</a></td></tr>
	<tr><td>Ngôn ngữ</td><td><c:out value="${model.languages[model.accInfo.language]}" /></td></tr>
</table>
<p><a href="${ctx}/protected/profile_edit.html">Sửa thông tin</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
