<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The statement itself, included statically by the detail and print pages: comparison, contract_date,
     comparison_start and comparison_end come from the model. --%>
<c:set var="cmp" value="${model.comparison}" />
<h3><c:out value="${cmp.title}" /></h3>
<table>
	<tr><td>Merchant</td><td><c:out value="${cmp.merchant}" /> - <c:out value="${cmp.merchant_name}" /></td></tr>
	<tr><td>Hợp đồng</td><td><c:out value="${cmp.contract_no}" /> ngày ${model.contract_date}, loại <c:out value="${cmp.contract_type}" /></td></tr>
	<tr><td>Kỳ đối soát</td><td>${cmp.c_month}/${cmp.c_year}, chu kỳ <c:out value="${cmp.payment_policy}" /> kỳ ${cmp.billing_cycle}, từ ${model.comparison_start} đến ${model.comparison_end}</td></tr>
	<tr><td>Trạng thái</td><td>${cmp.status}</td></tr>
</table>
<table border="1" cellpadding="4" style="border-collapse: collapse; margin-top: 8px;">
	<tr><th>Dịch vụ</th><th>Nhà mạng</th><th>Doanh thu</th><th>Tỷ lệ (%)</th><th>Doanh thu chia sẻ</th></tr>
	<c:forEach items="${cmp.chargingComparisonGroups}" var="g">
		<c:forEach items="${g.chargingComparisonElements}" var="e">
		<tr><td>${e.chargingService}</td><td><c:out value="${e.telco}" /></td><td align="right"><fmt:formatNumber value="${e.amount}" pattern="#,##0" /></td>
			<td align="right">${e.rate}</td><td align="right"><fmt:formatNumber value="${e.revenue}" pattern="#,##0" /></td></tr>
		</c:forEach>
		<tr><td colspan="2"><b>Cộng ${g.chargingService}</b></td><td align="right"><b><fmt:formatNumber value="${g.amount}" pattern="#,##0" /></b></td>
			<td></td><td align="right"><b><fmt:formatNumber value="${g.revenue}" pattern="#,##0" /></b></td></tr>
	</c:forEach>
</table>
<table style="margin-top: 8px;">
	<tr><td>Tổng doanh thu</td><td align="right"><fmt:formatNumber value="${cmp.sum_total}" pattern="#,##0" /></td></tr>
	<tr><td>Doanh thu chia sẻ</td><td align="right"><fmt:formatNumber value="${cmp.sum_total_received}" pattern="#,##0" /></td></tr>
	<tr><td>Thuế VAT</td><td align="right"><fmt:formatNumber value="${cmp.vat_tax}" pattern="#,##0" /></td></tr>
	<tr><td>Khuyến mại dịch vụ</td><td align="right"><fmt:formatNumber value="${cmp.sum_discount}" pattern="#,##0" /></td></tr>
	<tr><td>Merchant được nhận</td><td align="right"><fmt:formatNumber value="${cmp.amount_merchant_received}" pattern="#,##0" /></td></tr>
	<tr><td>Phí và thuế TNCN</td><td align="right"><fmt:formatNumber value="${cmp.sum_fee}" pattern="#,##0" /></td></tr>
	<tr><td>Tạm ứng</td><td align="right"><fmt:formatNumber value="${cmp.advance_payment}" pattern="#,##0" /></td></tr>
	<tr><td><b>Thực nhận</b></td><td align="right"><b><fmt:formatNumber value="${cmp.amount_merchant_final_received}" pattern="#,##0" /></b></td></tr>
</table>
<c:if test="${not empty cmp.rejectLog}"><p style="color: red;"><c:out value="${cmp.rejectLog}" /></p></c:if>
