<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Merchant growth of the month so far against last month, as the account overviews compute it. --%>
<table border="1" cellpadding="3" style="border-collapse: collapse;" id="growth">
	<tr><th>Tổng merchant</th><th>Merchant phát sinh cước</th><th>Tỷ lệ phát sinh cước</th><th>Doanh thu trung bình</th></tr>
	<tr><td><fmt:formatNumber value="${model.totalMerchantSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalBillableMerchantSummary}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalGrowthRateSummary}" maxFractionDigits="2" />%</td><td><fmt:formatNumber value="${model.totalAverageRevenueSummary}" maxFractionDigits="0" /></td></tr>
	<tr><td><fmt:formatNumber value="${model.totalMerchantPercent}" maxFractionDigits="2" />%</td><td><fmt:formatNumber value="${model.totalBillableMerchantPercent}" maxFractionDigits="2" />%</td>
		<td><fmt:formatNumber value="${model.totalGrowthRatePercent}" maxFractionDigits="2" />%</td><td><fmt:formatNumber value="${model.totalAverageRevenuePercent}" maxFractionDigits="2" />%</td></tr>
</table>
