<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Liên hệ" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2><c:out value="${empty article.title ? 'Liên hệ' : article.title}" /></h2>
<%-- The page text is HTML kept by the editors, shown as it is. --%>
<div>${article.content}</div>
<h3>Gửi thông tin liên hệ</h3>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Họ tên (*)</td><td><form:input path="fullName" /> <form:errors path="fullName" cssStyle="color: red;" /></td></tr>
		<tr><td>Email (*)</td><td><form:input path="email" /> <form:errors path="email" cssStyle="color: red;" /></td></tr>
		<tr><td>Số ĐT (*)</td><td><form:input path="phone" /> <form:errors path="phone" cssStyle="color: red;" /></td></tr>
		<tr><td>Tiêu đề</td><td><form:input path="title" size="50" /> <form:errors path="title" cssStyle="color: red;" /></td></tr>
		<tr><td>Nội dung (*)</td><td><form:textarea path="content" rows="6" cols="50" /> <form:errors path="content" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
