<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The statements of one tab, included statically by each list page after setting listUrl. --%>
<p>
	<a href="${ctx}/protected/comparison.html">Tất cả</a> |
	<a href="${ctx}/protected/comparison_active.html">Đang xử lý</a> |
	<a href="${ctx}/protected/comparison_reject.html">Bị hủy</a> |
	<a href="${ctx}/protected/biz_support_comparison.html">Chờ hỗ trợ kinh doanh</a>
	<c:if test="${model.isStaff}"> | <a href="${ctx}/protected/create_comparison.html">Tạo đối soát</a>
		| <a href="${ctx}/protected/import_comparison.html">Sinh đối soát từ sản lượng</a>
		| <a href="${ctx}/protected/comparison_export_billing.html">Thanh toán</a></c:if>
</p>
<form method="get">
	Tháng <input name="month" size="2" value="${model.month}"> Năm <input name="year" size="4" value="${model.year}">
	Trạng thái <select name="status"><option value="">Tất cả</option>
		<c:forEach items="${model.status}" var="s"><option value="${s}" ${param.status == s ? 'selected' : ''}>${s}</option></c:forEach>
	</select>
	<c:if test="${not empty model.merchants}">Merchant <select name="merchant"><option value="">Tất cả</option>
		<c:forEach items="${model.merchants}" var="m"><option ${param.merchant == m ? 'selected' : ''}><c:out value="${m}" /></option></c:forEach></select></c:if>
	Tìm <input name="searchMerchant" value="<c:out value='${param.searchMerchant}' />">
	<input type="submit" value="Lọc">
</form>
<p>Tổng số: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Tiêu đề</th><th>Merchant</th><th>Kỳ</th><th>Chu kỳ</th><th>Hợp đồng</th><th>Doanh thu chia sẻ</th><th>Thực nhận</th><th>Trạng thái</th><th></th></tr>
	<c:forEach items="${model.list}" var="com">
	<tr>
		<td><a href="${ctx}/protected/detail_comparison.html?id=${com.id}"><c:out value="${com.title}" /></a></td>
		<td><c:out value="${com.merchant}" /></td>
		<td>${com.c_month}/${com.c_year}</td>
		<td><c:out value="${com.payment_policy}" /> (${com.billing_cycle})</td>
		<td><c:out value="${com.contract_type}" /></td>
		<td align="right"><fmt:formatNumber value="${com.sum_total_received}" pattern="#,##0" /></td>
		<td align="right"><fmt:formatNumber value="${com.amount_merchant_final_received}" pattern="#,##0" /></td>
		<td>${com.status}</td>
		<td><a href="${ctx}/protected/export_comparison.html?id=${com.id}">Excel</a>
			<c:if test="${model.isStaff and com.status <= 3}"> | <a href="${ctx}/protected/edit_comparison.html?id=${com.id}">Sửa</a></c:if>
			<c:if test="${model.isStaff and (com.status == 3 or com.status == 5 or com.status == 7 or com.status == 9)}"> | <a href="${ctx}/protected/clone_comparison.html?id=${com.id}">Sao chép</a></c:if></td>
	</tr>
	</c:forEach>
</table>
<p style="font-size: small;">Trạng thái: -1 chờ hỗ trợ kinh doanh duyệt, 0 khởi tạo, 1 hủy đề nghị, 2 chờ duyệt sơ bộ, 3 hủy duyệt sơ bộ,
	4 chờ merchant xác nhận, 5 merchant hủy, 6 chờ duyệt chính thức, 7 hủy duyệt chính thức, 8 chờ thanh toán, 9 hủy thanh toán,
	10 đã thanh toán, 11 merchant báo chưa nhận, 12 merchant đã nhận.</p>
<c:if test="${model.total > model.pagesize}"><p>Trang:
	<c:forEach begin="1" end="${(model.total + model.pagesize - 1) / model.pagesize}" var="p"><a href="?d-49520-p=${p}&month=${model.month}&year=${model.year}">${p}</a> </c:forEach></p></c:if>
