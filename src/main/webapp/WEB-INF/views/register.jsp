<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Đăng ký tài khoản" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đăng ký tài khoản</h2>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Họ tên (*)</td><td><form:input path="fullName" /> <form:errors path="fullName" cssStyle="color: red;" /></td></tr>
		<tr><td>Tên tài khoản (*)</td><td><form:input path="userName" /> <form:errors path="userName" cssStyle="color: red;" /><br><small>3 đến 15 ký tự: chữ thường, số, '_' hoặc '-'</small></td></tr>
		<tr><td>Email (*)</td><td><form:input path="email" /> <form:errors path="email" cssStyle="color: red;" /></td></tr>
		<tr><td>Số điện thoại</td><td><form:input path="phone" /> <form:errors path="phone" cssStyle="color: red;" /></td></tr>
		<tr><td>Mật khẩu (*)</td><td><form:password path="password" /> <form:errors path="password" cssStyle="color: red;" /></td></tr>
		<tr><td>Nhập lại mật khẩu (*)</td><td><form:password path="rpassword" /> <form:errors path="rpassword" cssStyle="color: red;" /></td></tr>
		<tr><td>Bạn biết đến chúng tôi qua</td><td><form:select path="referer" items="${referers}" /></td></tr>
		<tr><td>Ngôn ngữ</td><td><form:select path="language" items="${languages}" /></td></tr>
		<tr><td></td><td><label><input type="checkbox" name="tos_agree" value="agree" <c:if test="${param.tos_agree == 'agree'}">checked</c:if>>
			Tôi đồng ý với <a href="${ctx}/dieu-khoan.html" target="_blank">các điều khoản sử dụng</a></label></td></tr>
		<tr><td></td><td><input type="submit" value="Đăng ký"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
