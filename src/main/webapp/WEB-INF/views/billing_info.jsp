<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Thông tin thanh toán" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Thông tin thanh toán</h2>
<c:set var="bill" value="${model.billingInformation}" />
<table>
	<tr><td>Hình thức</td><td><c:out value="${model.billing_type}" /></td></tr>
	<tr><td>Chủ tài khoản</td><td><c:out value="${bill.bank_account_holder}" /></td></tr>
	<tr><td>Số tài khoản</td><td><c:out value="${bill.bank_account_number}" /></td></tr>
	<tr><td>Ngân hàng</td><td><c:out value="${bill.bank_name}" /></td></tr>
	<tr><td>Tỉnh/thành phố</td><td><c:out value="${bill.bank_city}" /></td></tr>
	<tr><td>Chi nhánh</td><td><c:out value="${bill.bank_branch}" /></td></tr>
</table>
<p>Thông tin thanh toán đã được xác thực.</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
