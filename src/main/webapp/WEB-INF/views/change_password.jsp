<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Đổi mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đổi mật khẩu</h2>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<form:hidden path="token" /><form:hidden path="encryptUser" />
	<table>
		<tr><td>Mật khẩu cũ</td><td><form:password path="oldPassword" /> <form:errors path="oldPassword" cssStyle="color: red;" /></td></tr>
		<tr><td>Mật khẩu mới</td><td><form:password path="newPassword" /> <form:errors path="newPassword" cssStyle="color: red;" /></td></tr>
		<tr><td>Nhập lại mật khẩu mới</td><td><form:password path="rnewPassword" /> <form:errors path="rnewPassword" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><input type="submit" value="Đổi mật khẩu"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
