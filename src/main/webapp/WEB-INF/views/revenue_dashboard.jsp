<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="pageTitle" value="Doanh thu quản trị" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<c:set var="dashUrl" value="${ctx}/protected/revenue-dashboard.html" />
<h2>Doanh thu quản trị</h2>
<%@ include file="/WEB-INF/views/include/dashboard_filter.jsp" %>
<table border="1" cellpadding="3" style="border-collapse: collapse;" id="summary">
	<tr><th></th><th>Doanh thu</th><th>Merchant</th><th>Provider</th><th>Hệ thống</th></tr>
	<tr><th>Kỳ này</th><td><fmt:formatNumber value="${model.totalRevenueSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalMerchantRevenueSummary}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalProviderRevenueSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.total1PayRevenueSummary}" maxFractionDigits="0" /></td></tr>
	<tr><th>Cùng thời điểm</th><td><fmt:formatNumber value="${model.totalRevenueSummary4Percent}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalMerchantRevenueSummary4Percent}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalProviderRevenueSummary4Percent}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.total1PayRevenueSummary4Percent}" maxFractionDigits="0" /></td></tr>
	<tr><th>Kỳ trước</th><td><fmt:formatNumber value="${model.totalPassRevenueSummary4Percent}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalPassMerchantRevenueSummary4Percent}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalPassProviderRevenueSummary4Percent}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalPass1PayRevenueSummary4Percent}" maxFractionDigits="0" /></td></tr>
</table>
<%@ include file="/WEB-INF/views/include/dashboard_charts.jsp" %>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
