<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Hợp đồng merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<c:set var="mc" value="${model.merchantContract}" />
<h2>Hợp đồng <c:out value="${mc.merchant}" /></h2>
<table>
	<tr><td>Tên đối tác</td><td><c:out value="${mc.merchantName}" /></td></tr>
	<tr><td>Mô tả</td><td><c:out value="${mc.merchantDesc}" /></td></tr>
	<tr><td>Email / điện thoại</td><td><c:out value="${mc.email}" /> / <c:out value="${mc.phone}" /></td></tr>
	<tr><td>CMND/ĐKKD</td><td><c:out value="${mc.identity}" />
		<c:if test="${not empty mc.identityImage}">(ảnh: <c:out value="${mc.identityImage}" />)</c:if></td></tr>
	<tr><td>Số hợp đồng</td><td><c:out value="${mc.contractNo}" /></td></tr>
	<tr><td>Loại / chính sách</td><td><c:out value="${mc.contractType}" /> / <c:out value="${mc.paymentPolicy}" /></td></tr>
	<tr><td>Trạng thái</td><td>${mc.status}</td></tr>
	<tr><td>Ngày cấp CMND</td><td><c:out value="${model.dateOfIssue}" /></td></tr>
	<c:if test="${not empty model.billingInformation}">
		<tr><td>Tài khoản ngân hàng</td><td><c:out value="${model.billingInformation.bank_account_holder}" /> -
			<c:out value="${model.billingInformation.bank_account_number}" /></td></tr>
	</c:if>
</table>
<p><a href="${ctx}/protected/edit_merchant_contract.html?id=${mc.id}">Sửa</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
