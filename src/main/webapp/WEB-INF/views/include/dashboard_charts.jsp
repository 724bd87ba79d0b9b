<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Chart data of the dashboards as tables: the summary by hour or day, the chosen tab's lines and shares, departments and managers. --%>
<c:if test="${not empty model.summaryLineChart}">
	<h3>Doanh thu theo ${model.isInDate ? 'giờ' : 'ngày'}</h3>
	<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;" id="summaryLineChart">
		<tr><c:forEach items="${model.summaryLineChart}" var="e"><th><c:out value="${e.key}" /></th></c:forEach></tr>
		<tr><c:forEach items="${model.summaryLineChart}" var="e"><td><fmt:formatNumber value="${e.value}" maxFractionDigits="0" /></td></c:forEach></tr>
		<c:if test="${not empty model.summaryLineChart1}"><tr><c:forEach items="${model.summaryLineChart1}" var="e"><td><fmt:formatNumber value="${e.value}" maxFractionDigits="0" /></td></c:forEach></tr></c:if>
	</table>
	<c:if test="${not empty model.summaryLineChartHeader}"><p>Dòng 2: <c:out value="${model.summaryLineChartHeader}" />, dòng 3: <c:out value="${model.summaryLineChartHeader1}" /></p></c:if>
</c:if>
<c:if test="${not empty model.lineHeaders}">
	<h3>Doanh thu theo mục</h3>
	<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;" id="lineDatas">
		<tr><th>Thời gian</th><c:forEach items="${model.lineHeaders}" var="h"><th><c:out value="${h}" /></th></c:forEach></tr>
		<c:forEach items="${model.lineDatas.times}" var="t">
		<tr><td><c:out value="${t}" /></td><c:forEach items="${model.lineHeaders}" var="h"><c:set var="k" value="${t}_${h}" /><td><fmt:formatNumber value="${model.lineDatas[k]}" maxFractionDigits="0" /></td></c:forEach></tr>
		</c:forEach>
		<tr><th>Tổng</th><c:forEach items="${model.lineHeaders}" var="h"><c:set var="k" value="${h}" /><td><fmt:formatNumber value="${model.piDatas2[k]}" maxFractionDigits="0" /></td></c:forEach></tr>
		<tr><th>So với kỳ trước</th><c:forEach items="${model.lineHeaders}" var="h"><c:set var="k" value="${h}_per" /><td><fmt:formatNumber value="${model.piDatas2[k]}" type="percent" maxFractionDigits="1" /></td></c:forEach></tr>
	</table>
</c:if>
<c:if test="${not empty model.mapDeptTotalRevenue}">
	<h3>Phòng kinh doanh</h3>
	<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
		<tr><th>Phòng</th><th>Trưởng phòng</th><th>Chỉ tiêu</th><th>Doanh thu</th><th>Merchant</th><th>Provider</th><th>Hệ thống</th></tr>
		<c:forEach items="${model.mapDeptTotalRevenue}" var="e">
		<tr><td><c:out value="${e.key}" /></td><td><c:out value="${model.mapDeptAccountManager[e.key]}" /></td><td>${model.mapDeptQuotaRevenue[e.key]}</td>
			<td><fmt:formatNumber value="${e.value}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapDeptTotalMerchantRevenue[e.key]}" maxFractionDigits="0" /></td>
			<td><fmt:formatNumber value="${model.mapDeptTotalProviderRevenue[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapDeptTotal1PayRevenue[e.key]}" maxFractionDigits="0" /></td></tr>
		</c:forEach>
	</table>
</c:if>
<c:if test="${not empty model.mapMerchantManagerTotalRevenue}">
	<h3>Nhân viên quản lý merchant</h3>
	<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
		<tr><th>Nhân viên</th><th>Doanh thu</th><th>Merchant</th><th>Provider</th><th>Hệ thống</th></tr>
		<c:forEach items="${model.mapMerchantManagerTotalRevenue}" var="e">
		<tr><td><c:out value="${e.key}" /></td><td><fmt:formatNumber value="${e.value}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapMerchantManagerTotalMerchantRevenue[e.key]}" maxFractionDigits="0" /></td>
			<td><fmt:formatNumber value="${model.mapMerchantManagerTotalProviderRevenue[e.key]}" maxFractionDigits="0" /></td><td><fmt:formatNumber value="${model.mapMerchantManagerTotal1PayRevenue[e.key]}" maxFractionDigits="0" /></td></tr>
		</c:forEach>
	</table>
</c:if>
