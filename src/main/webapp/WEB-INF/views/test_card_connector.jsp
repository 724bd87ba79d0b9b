<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:set var="pageTitle" value="Kiểm tra card connector" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Kiểm tra card connector</h2>
<%-- The form is "command"; after a submit the controller hands it back as "testCardConnector" with the reply. --%>
<c:set var="f" value="${not empty testCardConnector ? testCardConnector : command}" />
<%@ include file="/WEB-INF/views/include/bind_errors.jsp" %>
<form method="post" action="${ctx}/protected/test-card-connector.html">
	<table>
		<tr><td>Serial</td><td><input name="serial" value="<c:out value="${f.serial}" />"></td></tr>
		<tr><td>Pin</td><td><input name="pin" value="<c:out value="${f.pin}" />"></td></tr>
		<tr><td>Loại thẻ</td><td><select name="type"><c:forEach items="${types}" var="t">
			<option value="${t}" ${t == f.type ? 'selected' : ''}>${t}</option></c:forEach></select></td></tr>
		<tr><td>Nhà cung cấp</td><td><select name="vendor"><c:forEach items="${vendors}" var="v">
			<option value="${v}" ${v == f.vendor ? 'selected' : ''}>${v}</option></c:forEach></select></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi thẻ"></td></tr>
	</table>
</form>
<c:if test="${not empty testCardConnector}">
	<h3>Kết quả</h3>
	<p>Tham số (data): <code><c:out value="${testCardConnector.data}" /></code></p>
	<p>Request: <code id="apiRequest"><c:out value="${testCardConnector.apiRequest}" /></code></p>
	<p>Response: <code id="apiResponse"><c:out value="${testCardConnector.apiResponse}" /></code></p>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
