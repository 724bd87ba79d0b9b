<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Quên mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Quên mật khẩu</h2>
<p>Nhập tên tài khoản hoặc email đăng ký, chúng tôi sẽ gửi liên kết đổi mật khẩu vào email của bạn.</p>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Tài khoản hoặc Email</td><td><form:input path="account" /> <form:errors path="account" cssStyle="color: red;" /></td></tr>
		<tr><td>Mã xác nhận</td><td><img src="${ctx}/captcha.jpg" alt="captcha"><br><form:input path="verifyCode" autocomplete="off" /> <form:errors path="verifyCode" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi yêu cầu"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
