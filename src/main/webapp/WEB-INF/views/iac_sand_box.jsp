<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:set var="pageTitle" value="Sandbox IAC MO" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sandbox IAC: gửi MO tới địa chỉ của bạn</h2>
<%-- The form is "command"; after a submit the controller hands it back as "iacSandBox" with the request and answer. --%>
<c:set var="f" value="${not empty iacSandBox ? iacSandBox : command}" />
<%@ include file="/WEB-INF/views/include/bind_errors.jsp" %>
<form method="post" action="${ctx}/protected/iac-sand-box.html">
	<table>
		<tr><td>Access key</td><td><input name="accessKey" size="40" value="<c:out value="${f.accessKey}" />"></td></tr>
		<tr><td>Secret key</td><td><input name="secretKey" size="40" value="<c:out value="${f.secretKey}" />"></td></tr>
		<tr><td>Địa chỉ nhận MO</td><td><input name="moUrl" size="60" value="<c:out value="${f.moUrl}" />"></td></tr>
		<tr><td>Game code</td><td><input name="command_code" value="<c:out value="${f.command_code}" />"></td></tr>
		<tr><td>MO</td><td><input name="mo_message" size="40" value="<c:out value="${f.mo_message}" />"></td></tr>
		<tr><td>Số điện thoại</td><td><input name="msisdn" value="<c:out value="${f.msisdn}" />"></td></tr>
		<tr><td>Số tiền</td><td><input name="amount" value="<c:out value="${f.amount}" />"></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi MO"></td></tr>
	</table>
</form>
<c:if test="${not empty iacSandBox}">
	<h3>Kết quả: <span id="result">${iacSandBox.isSuccess ? 'Hợp lệ' : 'Không hợp lệ'}</span></h3>
	<p>Request id: <c:out value="${iacSandBox.requestId}" />, request time: <c:out value="${iacSandBox.requestTime}" /></p>
	<p>Chuỗi ký (data): <code><c:out value="${iacSandBox.data}" /></code></p>
	<p>Chữ ký (signature): <code><c:out value="${iacSandBox.signature}" /></code></p>
	<p>Request: <code id="apiRequest"><c:out value="${iacSandBox.apiRequest}" /></code></p>
	<p>Response: <code id="apiResponse"><c:out value="${iacSandBox.apiResponse}" /></code></p>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
