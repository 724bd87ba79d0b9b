<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="pageTitle" value="Sản lượng và doanh thu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<c:set var="dashUrl" value="${ctx}/protected/dashboard.html" />
<h2>Sản lượng và doanh thu</h2>
<%@ include file="/WEB-INF/views/include/dashboard_filter.jsp" %>
<table border="1" cellpadding="3" style="border-collapse: collapse;" id="summary">
	<tr><th></th><th>Giao dịch</th><th>Thành công</th><th>Thất bại</th><th>Tính cước</th><th>Tính cước thành công</th><th>Tính cước thất bại</th><th>Doanh thu</th></tr>
	<tr><th>Kỳ này</th><td>${model.totalTransSummary}</td><td>${model.totalSuccessSummary}</td><td>${model.totalFailureSummary}</td><td>${model.totalBillingTransSummary}</td>
		<td>${model.totalBillingSuccessSummary}</td><td>${model.totalBillingFailureSummary}</td><td><fmt:formatNumber value="${model.totalRevenueSummary}" maxFractionDigits="0" /></td></tr>
	<tr><th>Cùng thời điểm</th><td>${model.totalTransSummary4Percent}</td><td>${model.totalSuccessSummary4Percent}</td><td>${model.totalFailureSummary4Percent}</td><td>${model.totalBillingTransSummary4Percent}</td>
		<td>${model.totalBillingSuccessSummary4Percent}</td><td>${model.totalBillingFailureSummary4Percent}</td><td><fmt:formatNumber value="${model.totalRevenueSummary4Percent}" maxFractionDigits="0" /></td></tr>
	<tr><th>Kỳ trước</th><td>${model.totalPassTransSummary4Percent}</td><td>${model.totalPassSuccessSummary4Percent}</td><td>${model.totalPassFailureSummary4Percent}</td><td>${model.totalPassBillingTransSummary4Percent}</td>
		<td>${model.totalPassBillingSuccessSummary4Percent}</td><td>${model.totalPassBillingFailureSummary4Percent}</td><td><fmt:formatNumber value="${model.totalPassRevenueSummary4Percent}" maxFractionDigits="0" /></td></tr>
</table>
<%@ include file="/WEB-INF/views/include/dashboard_charts.jsp" %>
<p><a href="${ctx}/protected/sms-cdr-report.html">Giao dịch SMS</a> | <a href="${ctx}/protected/iac-cdr-report.html">Giao dịch IAC</a> | <a href="${ctx}/protected/bank-cdr-report.html">Giao dịch ngân hàng</a>
<c:if test="${model.isStaff}"> | <a href="${ctx}/protected/revenue-dashboard.html">Doanh thu quản trị</a> | <a href="${ctx}/protected/kpi-dashboard.html">KPI</a> | <a href="${ctx}/protected/account-manager.html">Tài khoản</a> | <a href="${ctx}/protected/merchant-manager.html">Merchant theo quản lý</a></c:if></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
