<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:set var="pageTitle" value="Gửi thông báo" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Gửi email thông báo tới merchant</h2>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Merchant (*)</td><td><form:select path="merchants" items="${merchants}" multiple="true" size="8" /> <form:errors path="merchants" cssStyle="color: red;" /></td></tr>
		<tr><td>Chủ đề (*)</td><td><form:input path="subject" size="60" /> <form:errors path="subject" cssStyle="color: red;" /></td></tr>
		<tr><td>Nội dung (*)<br><small>HTML</small></td><td><form:textarea path="content" rows="10" cols="70" /> <form:errors path="content" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
