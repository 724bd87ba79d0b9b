<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:set var="pageTitle" value="Sandbox nạp thẻ cào" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sandbox API nạp thẻ cào</h2>
<%-- The form is "command"; after a submit the controller hands it back as "cardSandBox" with the request and answer. --%>
<c:set var="f" value="${not empty cardSandBox ? cardSandBox : command}" />
<%@ include file="/WEB-INF/views/include/bind_errors.jsp" %>
<form method="post" action="${ctx}/protected/card-sand-box.html">
	<table>
		<tr><td>Access key</td><td><input name="accessKey" size="40" value="<c:out value="${f.accessKey}" />"></td></tr>
		<tr><td>Secret key</td><td><input name="secretKey" size="40" value="<c:out value="${f.secretKey}" />"></td></tr>
		<tr><td>Serial</td><td><input name="serial" value="<c:out value="${f.serial}" />"></td></tr>
		<tr><td>Pin</td><td><input name="pin" value="<c:out value="${f.pin}" />"></td></tr>
		<tr><td>Loại thẻ</td><td><select name="type"><c:forEach items="${types}" var="t">
			<option value="${t}" ${t == f.type ? 'selected' : ''}>${t}</option></c:forEach></select></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi yêu cầu"></td></tr>
	</table>
</form>
<c:if test="${not empty cardSandBox}">
	<h3>Kết quả</h3>
	<p>Chuỗi ký (data): <code><c:out value="${cardSandBox.data}" /></code></p>
	<p>Chữ ký (signature): <code><c:out value="${cardSandBox.signature}" /></code></p>
	<p>Request: <code id="apiRequest"><c:out value="${cardSandBox.apiRequest}" /></code></p>
	<p>Response: <code id="apiResponse"><c:out value="${cardSandBox.apiResponse}" /></code></p>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
