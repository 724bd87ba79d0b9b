<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="my" uri="http://bravotra.vn/tags/functions" %>
<%-- One page for the five services: the service is the first word of the address, e.g. /protected/card_contract_step_02.html --%>
<c:set var="service" value="${fn:substringBefore(fn:substringAfter(requestScope['javax.servlet.forward.servlet_path'], '/protected/'), '_contract')}" />
<c:set var="serviceName" value="${my:chargingServiceCode2Text(fn:toUpperCase(service))}" />
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Hợp đồng điện tử" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Hợp đồng điện tử: <c:out value="${serviceName}" /></h2>
<p>Bước 2/3. Kiểm tra thông tin bên ký hợp đồng và đồng ý các điều khoản.</p>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Họ tên (*)</td><td><form:input path="fullName" /> <form:errors path="fullName" cssStyle="color: red;" /></td></tr>
		<tr><td>CMND (*)</td><td><form:input path="cmnd" /> <form:errors path="cmnd" cssStyle="color: red;" /></td></tr>
		<tr><td>Địa chỉ (*)</td><td><form:input path="address" /> <form:errors path="address" cssStyle="color: red;" /></td></tr>
		<tr><td>Email (*)</td><td><form:input path="email" /> <form:errors path="email" cssStyle="color: red;" /></td></tr>
		<tr><td>Điện thoại di động (*)</td><td><form:input path="phone" /> <form:errors path="phone" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><label><input type="checkbox" name="tos_agree" value="agree">
			Tôi đồng ý với <a href="${ctx}/dieu-khoan.html" target="_blank">các điều khoản</a> của hợp đồng</label></td></tr>
		<tr><td></td><td><input type="submit" value="Ký hợp đồng"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
