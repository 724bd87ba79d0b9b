<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Sửa thông tin thanh toán" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sửa thông tin thanh toán</h2>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Hình thức</td><td><form:select path="billing_type"><form:option value="wire_transfer">Qua TK ngân hàng</form:option><form:option value="money_order">Bằng tiền mặt</form:option></form:select></td></tr>
		<tr><td>Chủ tài khoản</td><td><form:input path="bank_account_holder" /> <form:errors path="bank_account_holder" cssStyle="color: red;" /></td></tr>
		<tr><td>Số tài khoản</td><td><form:input path="bank_account_number" /> <form:errors path="bank_account_number" cssStyle="color: red;" /></td></tr>
		<tr><td>Ngân hàng</td><td><form:select path="bank_name"><form:option value="" label="--" /><form:options items="${banks}" itemValue="code" itemLabel="name" /></form:select> <form:errors path="bank_name" cssStyle="color: red;" /></td></tr>
		<tr><td>Tỉnh/thành phố</td><td><form:select path="bank_city"><form:option value="" label="--" /><form:options items="${provinces}" itemValue="code" itemLabel="name" /></form:select> <form:errors path="bank_city" cssStyle="color: red;" /></td></tr>
		<tr><td>Chi nhánh</td><td><form:input path="bank_branch" /> <form:errors path="bank_branch" cssStyle="color: red;" /></td></tr>
		<tr><td></td><td><input type="submit" value="Lưu"></td></tr>
	</table>
</form:form>
<p><a href="${ctx}/protected/billing_info_verify.html">Gửi email xác thực</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
