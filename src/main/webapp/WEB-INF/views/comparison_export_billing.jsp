<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Thanh toán đối soát" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/comparison_index.html">Danh sách đối soát</a></p>
<h2>Thanh toán đối soát</h2>
<form method="get">
	Tháng <input name="month" size="2" value="${model.month}"> Năm <input name="year" size="4" value="${model.year}">
	Chu kỳ <select name="paymentPolicy"><option value="">Tất cả</option>
		<c:forEach items="30_1,30_15,15_1_1,15_1_2" var="pp"><option ${param.paymentPolicy == pp ? 'selected' : ''}>${pp}</option></c:forEach></select>
	Trạng thái <select name="status"><option value="">Tất cả</option>
		<c:forEach items="4,6,8,10,12" var="s"><option ${param.status == s ? 'selected' : ''}>${s}</option></c:forEach></select>
	<c:if test="${not empty model.merchants}">Merchant <select name="merchant"><option value="">Tất cả</option>
		<c:forEach items="${model.merchants}" var="m"><option ${param.merchant == m ? 'selected' : ''}><c:out value="${m}" /></option></c:forEach></select></c:if>
	Tìm <input name="searchMerchant" value="<c:out value='${param.searchMerchant}' />">
	<input type="submit" value="Lọc">
	<button type="submit" name="export" value="1">Xuất bảng tổng hợp thanh toán</button>
</form>
<p>Tổng số: ${model.total} | <a href="${ctx}/protected/comparison_billing_export_excel.html">Xuất danh sách kèm tài khoản ngân hàng</a></p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Tiêu đề</th><th>Merchant</th><th>Chu kỳ</th><th>Thực nhận</th><th>Hình thức</th><th>Chủ tài khoản</th><th>Số tài khoản</th><th>Ngân hàng</th><th>Trạng thái</th></tr>
	<c:forEach items="${model.list}" var="ce">
	<tr>
		<td><a href="${ctx}/protected/detail_comparison.html?id=${ce.id}"><c:out value="${ce.title}" /></a></td>
		<td><c:out value="${ce.merchant}" /></td>
		<td><c:out value="${ce.payment_policy}" /></td>
		<td align="right"><fmt:formatNumber value="${ce.amount_merchant_final_received}" pattern="#,##0" /></td>
		<td><c:out value="${ce.billingInformation.billing_type}" /></td>
		<td><c:out value="${ce.billingInformation.bank_account_holder}" /></td>
		<td><c:out value="${ce.billingInformation.bank_account_number}" /></td>
		<td><c:out value="${ce.billingInformation.bank_name}" /></td>
		<td>${ce.status}</td>
	</tr>
	</c:forEach>
</table>
<p>Tổng doanh thu: <fmt:formatNumber value="${model.totalMcReceived}" pattern="#,##0" />, tổng thực nhận: <fmt:formatNumber value="${model.finalTotalMcReceived}" pattern="#,##0" /></p>
<c:if test="${model.total > model.pagesize and model.pagesize > 0}"><p>Trang:
	<c:forEach begin="1" end="${(model.total + model.pagesize - 1) / model.pagesize}" var="p"><a href="?d-49520-p=${p}&month=${model.month}&year=${model.year}">${p}</a> </c:forEach></p></c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
