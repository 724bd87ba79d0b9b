<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="KPI phòng kinh doanh" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>KPI phòng kinh doanh</h2>
<form method="get" action="${ctx}/protected/kpi-dashboard.html">
	Thời gian (dd/MM/yyyy - dd/MM/yyyy): <input name="reservation" value="<c:out value="${not empty param.reservation ? param.reservation : model.today}" />" size="25" />
	Quý so sánh: <select name="quarter"><c:forEach begin="1" end="4" var="q"><option ${model.quarter == q ? 'selected' : ''}>${q}</option></c:forEach></select>
	Phòng: <select name="department"><option value="">Tất cả</option><c:forEach items="${model.departments}" var="d"><option ${param.department == d ? 'selected' : ''}><c:out value="${d}" /></option></c:forEach></select>
	<input type="submit" value="Xem" />
</form>
<table border="1" cellpadding="3" style="border-collapse: collapse;" id="summary">
	<tr><th></th><th>Merchant phát sinh cước</th><th>Sản lượng</th><th>Doanh thu</th><th>Merchant</th><th>Provider</th><th>Hệ thống</th></tr>
	<tr><th>Thực hiện</th><td><fmt:formatNumber value="${model.totalBillableMerchantSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalBillingSummary}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalRevenueSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalMerchantRevenueSummary}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalProviderRevenueSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.total1PayRevenueSummary}" maxFractionDigits="0" /></td></tr>
	<tr><th>Quý ${model.quarter}</th><td><fmt:formatNumber value="${model.totalPassBillableMerchantSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalPassBillingSummary}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalPassRevenueSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalPassMerchantRevenueSummary}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalPassProviderRevenueSummary}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalPass1PayRevenueSummary}" maxFractionDigits="0" /></td></tr>
	<tr><th>KPI</th><td><fmt:formatNumber value="${model.totalKPIBillableMerchant}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.totalKPIBilling}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.totalKPIRevenue}" maxFractionDigits="0" /></td><td></td><td></td><td><fmt:formatNumber value="${model.totalKPI1PayRevenue}" maxFractionDigits="0" /></td></tr>
</table>
<h3>Theo phòng</h3>
<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;" id="departments">
	<tr><th>Phòng</th><th>Trưởng phòng</th><th>Merchant phát sinh cước</th><th>KPI</th><th>Sản lượng</th><th>KPI</th><th>Doanh thu</th><th>KPI</th><th>Hệ thống</th><th>KPI</th></tr>
	<c:forEach items="${model.mapDeptTotalRevenue}" var="e">
	<tr><td><c:out value="${e.key}" /></td><td><c:out value="${model.mapDeptAccountManager[e.key]}" /></td>
		<td><fmt:formatNumber value="${model.mapDeptTotalBillableMerchant[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapDeptTotalKPIBillableMerchant[e.key]}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.mapDeptTotalBilling[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapDeptTotalKPIBilling[e.key]}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${e.value}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapDeptTotalKPIRevenue[e.key]}" maxFractionDigits="0" /></td>
		<td><fmt:formatNumber value="${model.mapDeptTotal1PayRevenue[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapDeptTotalKPI1PayRevenue[e.key]}" maxFractionDigits="0" /></td></tr>
	</c:forEach>
</table>
<c:if test="${not empty model.mapMerchantManagerTotalRevenue}">
	<h3>Nhân viên quản lý merchant</h3>
	<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
		<tr><th>Nhân viên</th><th>Sản lượng</th><th>Doanh thu</th><th>Merchant</th><th>Provider</th><th>Hệ thống</th></tr>
		<c:forEach items="${model.mapMerchantManagerTotalRevenue}" var="e">
		<tr><td><c:out value="${e.key}" /></td><td><fmt:formatNumber value="${model.mapMerchantManagerTotalBilling[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${e.value}" maxFractionDigits="0" /></td>
			<td><fmt:formatNumber value="${model.mapMerchantManagerTotalMerchantRevenue[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapMerchantManagerTotalProviderRevenue[e.key]}" maxFractionDigits="0" /></td>
			<td><fmt:formatNumber value="${model.mapMerchantManagerTotal1PayRevenue[e.key]}" maxFractionDigits="0" /></td></tr>
		</c:forEach>
	</table>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
