<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:set var="pageTitle" value="Sandbox SMS MO" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sandbox SMS: gửi MO tới địa chỉ của bạn</h2>
<%-- The form is "command"; after a submit the controller hands it back as "smsSandBox" with the request and answer. --%>
<c:set var="f" value="${not empty smsSandBox ? smsSandBox : command}" />
<%@ include file="/WEB-INF/views/include/bind_errors.jsp" %>
<form method="post" action="${ctx}/protected/sms-sand-box.html">
	<table>
		<tr><td>Access key</td><td><input name="accessKey" size="40" value="<c:out value="${f.accessKey}" />"></td></tr>
		<tr><td>Secret key</td><td><input name="secretKey" size="40" value="<c:out value="${f.secretKey}" />"></td></tr>
		<tr><td>Địa chỉ nhận MO</td><td><input name="moUrl" size="60" value="<c:out value="${f.moUrl}" />"></td></tr>
		<tr><td>MO</td><td><input name="moMessage" size="40" value="<c:out value="${f.moMessage}" />"></td></tr>
		<tr><td>Số điện thoại</td><td><input name="msisdn" value="<c:out value="${f.msisdn}" />"></td></tr>
		<tr><td>Đầu số</td><td><input name="shortCode" value="<c:out value="${f.shortCode}" />"></td></tr>
		<tr><td>Request id</td><td><input name="requestId" size="40" value="<c:out value="${f.requestId}" />"></td></tr>
		<tr><td>Request time</td><td><input name="requestTime" value="<c:out value="${f.requestTime}" />"></td></tr>
		<tr><td></td><td><input type="submit" value="Gửi MO"></td></tr>
	</table>
</form>
<c:if test="${not empty smsSandBox}">
	<h3>Kết quả: <span id="result">${smsSandBox.isSuccess ? 'Hợp lệ' : 'Không hợp lệ'}</span></h3>
	<p>Chuỗi ký (data): <code><c:out value="${smsSandBox.data}" /></code></p>
	<p>Chữ ký (signature): <code><c:out value="${smsSandBox.signature}" /></code></p>
	<p>Request: <code id="apiRequest"><c:out value="${smsSandBox.apiRequest}" /></code></p>
	<p>Response: <code id="apiResponse"><c:out value="${smsSandBox.apiResponse}" /></code></p>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
