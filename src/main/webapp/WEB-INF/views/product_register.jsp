<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Đăng ký sản phẩm" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đăng ký sản phẩm</h2>
<form:form method="post" commandName="command" enctype="multipart/form-data">
	<form:errors cssStyle="color: red;" element="p" />
	<table>
		<tr><td>Tên sản phẩm</td><td><form:input path="title" size="40" /> <form:errors path="title" cssStyle="color: red;" /></td></tr>
		<tr><td>Mô tả</td><td><form:textarea path="description" cols="40" rows="3" /> <form:errors path="description" cssStyle="color: red;" /></td></tr>
		<tr><td>Chủ đề</td><td><form:select path="category" items="${categories}" /></td></tr>
		<tr><td>Mã sản phẩm (bỏ trống để tự sinh)</td><td><form:input path="app_code" size="20" /></td></tr>
		<tr><td>Icon (&lt; 512 KB)</td><td><input type="file" name="icon" accept="image/*" /></td></tr>
	</table>
	<p><label><input type="checkbox" name="tos_agree" value="agree" /> Tôi đồng ý với các điều khoản</label></p>
	<input type="submit" value="Đăng ký" />
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
