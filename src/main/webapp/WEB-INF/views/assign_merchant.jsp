<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:set var="pageTitle" value="Giao merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2>Giao merchant cho quản lý</h2>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<p>Merchant (nhiều merchant cách nhau bằng dấu phẩy)<br><form:input path="merchant" size="60" /></p>
	<c:if test="${not empty merchants}"><p style="font-size: small;">Merchant của bộ phận:
		<c:forEach items="${merchants}" var="m"><c:out value="${m.key}" /> </c:forEach></p></c:if>
	<p>Quản lý <form:select path="depertment"><form:option value="" label="--" /><form:options items="${managers}" /></form:select></p>
	<p><input type="submit" value="Giao"></p>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
