<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Sửa thông tin tài khoản" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sửa thông tin tài khoản</h2>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Họ tên (*)</td><td><form:input path="fullName" /> <form:errors path="fullName" cssStyle="color: red;" /></td></tr>
		<tr><td>CMND (*)</td><td><form:input path="cmnd" /> <form:errors path="cmnd" cssStyle="color: red;" /></td></tr>
		<tr><td>Địa chỉ (*)</td><td><form:input path="address" /> <form:errors path="address" cssStyle="color: red;" /></td></tr>
		<tr><td>Email (*)</td><td><form:input path="email" /> <form:errors path="email" cssStyle="color: red;" /></td></tr>
		<tr><td>Điện thoại (*)</td><td><form:input path="phone" /> <form:errors path="phone" cssStyle="color: red;" /></td></tr>
		<tr><td>Ngôn ngữ</td><td><form:select path="language" items="${languages}" /></td></tr>
		<tr><td></td><td><input type="submit" value="Cập nhật"> <a href="${ctx}/protected/profile.html">Quay lại</a></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
