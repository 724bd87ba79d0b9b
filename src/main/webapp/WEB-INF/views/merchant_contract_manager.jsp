<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Hợp đồng merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2>Hợp đồng merchant</h2>
<form method="get">
	Merchant <input name="searchMerchant" value="<c:out value='${param.searchMerchant}' />">
	Chính sách <select name="paymentPolicy"><option value="">--</option>
		<c:forEach items="${model.paymentPolicies}" var="p"><option ${param.paymentPolicy == p ? 'selected' : ''}>${p}</option></c:forEach></select>
	Trạng thái <select name="status"><option value="">--</option>
		<c:forEach items="${model.status}" var="s"><option ${param.status == s ? 'selected' : ''}>${s}</option></c:forEach></select>
	<input type="submit" value="Tìm">
</form>
<p>
	<c:if test="${model.isStaff}"><a href="${ctx}/protected/create_merchant_contract.html">Tạo hợp đồng</a> |</c:if>
	Xuất Excel: <a href="${ctx}/protected/export_contract.html?type=operator">vận hành</a>,
	<a href="${ctx}/protected/export_contract.html?type=support">hỗ trợ</a>
</p>
<p>Tổng: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Merchant</th><th>Tên đối tác</th><th>Số hợp đồng</th><th>Loại</th><th>Chính sách</th><th>Trạng thái</th><th></th></tr>
	<c:forEach items="${model.list}" var="c">
		<tr>
			<td><c:out value="${c.merchant}" /></td><td><c:out value="${c.merchantName}" /></td><td><c:out value="${c.contractNo}" /></td>
			<td><c:out value="${c.contractType}" /></td><td><c:out value="${c.paymentPolicy}" /></td><td>${c.status}</td>
			<td><a href="${ctx}/protected/merchant_contract_detail.html?id=${c.id}">Xem</a>
				<c:if test="${model.isStaff}"> | <a href="${ctx}/protected/edit_merchant_contract.html?id=${c.id}">Sửa</a></c:if></td>
		</tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
