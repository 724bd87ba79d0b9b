<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Nhập mã OTP" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Nhập mã OTP</h2>
<p>Chúng tôi đã gửi mã xác thực OTP tới số điện thoại của bạn.</p>
<c:if test="${not empty model.error}"><p style="color: red;"><c:out value="${model.error}" /></p></c:if>
<form method="post" action="${ctx}/protected/actived-otp.html">
	<input type="hidden" name="action" value="otp">
	Mã OTP: <input type="text" name="otp" autocomplete="off">
	<input type="submit" value="Xác nhận">
</form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
