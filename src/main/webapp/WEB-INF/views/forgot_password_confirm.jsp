<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Đổi mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đổi mật khẩu</h2>
<%-- Posts back to the mailed link: a, u, t and v are checked again on submit. --%>
<c:url var="confirmAction" value="/doi-mat-khau.html">
	<c:param name="a" value="${param.a}" />
	<c:param name="u" value="${param.u}" />
	<c:param name="t" value="${param.t}" />
	<c:param name="v" value="${param.v}" />
</c:url>
<p>Tài khoản: <b><c:out value="${param.u}" /></b></p>
<form:form method="post" commandName="command" action="${confirmAction}">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Mật khẩu mới</td><td><form:password path="password" /> <form:errors path="password" cssStyle="color: red;" /></td></tr>
		<tr><td>Nhập lại mật khẩu</td><td><form:password path="rpassword" /> <form:errors path="rpassword" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><input type="submit" value="Đổi mật khẩu"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
