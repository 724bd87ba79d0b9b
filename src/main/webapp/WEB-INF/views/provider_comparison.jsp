<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Đối soát provider" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đối soát provider</h2>
<p>
	<a href="${ctx}/protected/provider_comparison.html">Tất cả</a> |
	<a href="${ctx}/protected/provider_comparison_active.html">Đang xử lý</a> |
	<a href="${ctx}/protected/provider_comparison_reject.html">Bị hủy</a>
	<c:if test="${model.isStaff}"> | <a href="${ctx}/protected/create_provider_comparison.html">Tạo đối soát</a>
		| <a href="${ctx}/protected/import_provider_comparison.html">Sinh đối soát từ sản lượng</a></c:if>
</p>
<form method="get">
	Tháng <input name="month" size="2" value="${model.month}"> Năm <input name="year" size="4" value="${model.year}">
	Trạng thái <select name="status"><option value="">Tất cả</option>
		<c:forEach items="${model.status}" var="s"><option value="${s}" ${param.status == s ? 'selected' : ''}>${s}</option></c:forEach>
	</select>
	<c:if test="${not empty model.merchants}">Provider <select name="merchant"><option value="">Tất cả</option>
		<c:forEach items="${model.merchants}" var="m"><option ${param.merchant == m ? 'selected' : ''}><c:out value="${m}" /></option></c:forEach></select></c:if>
	Tìm <input name="searchMerchant" value="<c:out value='${param.searchMerchant}' />">
	<input type="submit" value="Lọc">
</form>
<p>Tổng số: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Tiêu đề</th><th>Provider</th><th>Kỳ</th><th>Chu kỳ</th><th>Hợp đồng</th><th>Doanh thu thực nhận</th><th>Số tiền thanh toán</th><th>Trạng thái</th><th></th></tr>
	<c:forEach items="${model.list}" var="pc">
	<tr>
		<td><a href="${ctx}/protected/detail_provider_comparison.html?id=${pc.id}"><c:out value="${pc.title}" /></a></td>
		<td><c:out value="${pc.provider}" /></td>
		<td>${pc.c_month}/${pc.c_year}</td>
		<td><c:out value="${pc.payment_policy}" /> (${pc.billing_cycle})</td>
		<td><c:out value="${pc.contract_type}" /></td>
		<td align="right"><fmt:formatNumber value="${pc.sum_total_received}" pattern="#,##0" /></td>
		<td align="right"><fmt:formatNumber value="${pc.amount_merchant_final_received}" pattern="#,##0" /></td>
		<td>${pc.status}</td>
		<td><a href="${ctx}/protected/export_provider_comparison.html?id=${pc.id}">Excel</a>
			<c:if test="${model.isStaff and pc.status <= 3}"> | <a href="${ctx}/protected/edit_provider_comparison.html?id=${pc.id}">Sửa</a></c:if>
			<c:if test="${model.isStaff and (pc.status == 3 or pc.status == 5 or pc.status == 7 or pc.status == 9)}"> | <a href="${ctx}/protected/clone_provider_comparison.html?id=${pc.id}">Sao chép</a></c:if></td>
	</tr>
	</c:forEach>
</table>
<p style="font-size: small;">Trạng thái: 0 khởi tạo, 1 hủy đề nghị, 2 chờ duyệt, 3 hủy duyệt, 4 chờ provider xác nhận, 5 provider hủy,
	6 chờ xác nhận thanh toán, 7 hủy thanh toán, 8 chờ cổng thanh toán xác nhận, 9 cổng thanh toán hủy, 10 đã thanh toán.</p>
<c:if test="${model.total > model.pagesize}"><p>Trang:
	<c:forEach begin="1" end="${(model.total + model.pagesize - 1) / model.pagesize}" var="p"><a href="?d-49520-p=${p}&month=${model.month}&year=${model.year}">${p}</a> </c:forEach></p></c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
