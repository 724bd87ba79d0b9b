<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- One form for creating, editing and cloning a provider statement; rows post as hd_nhamang_, hd_sanluong_,
     hd_tyle_ and hd_revenue_ arrays per service.
     Creating stores neither title, provider name nor month/year; a clone keeps the provider and rows of its statement.
     Edit and clone hand the stored fee_other and advance_payment over beside the command. --%>
<c:set var="clone" value="${fn:startsWith(requestScope['javax.servlet.forward.servlet_path'], '/protected/clone_')}" />
<c:set var="stored" value="${not empty comparisonInfo and pageContext.request.method == 'GET'}" />
<c:set var="pageTitle" value="Đối soát provider" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/provider_comparison.html">Danh sách</a></p>
<h2><c:choose><c:when test="${empty param.id}">Tạo đối soát provider</c:when><c:otherwise>Đối soát provider <c:out value="${command.provider}" /></c:otherwise></c:choose></h2>
<form:form method="post" commandName="command">
	<c:if test="${not empty param.id}"><input type="hidden" name="id" value="<c:out value='${param.id}' />"></c:if>
	<p style="color: red;"><form:errors path="*" /></p>
	<table>
		<tr><td>Provider</td><td><c:choose>
			<c:when test="${not empty merchants and empty param.id}"><form:select path="provider" items="${merchants}" onchange="changeProvider(this.value)" /></c:when>
			<c:when test="${empty param.id}"><form:input path="provider" onchange="changeProvider(this.value)" /></c:when>
			<c:otherwise><c:out value="${command.provider}" /><form:hidden path="provider" /></c:otherwise></c:choose><form:hidden path="providerName" /></td></tr>
		<c:if test="${not empty param.id}">
		<tr><td>Tên provider</td><td><c:out value="${comparisonInfo.provider_name}" /></td></tr>
		<tr><td>Tiêu đề</td><td><form:input path="title" size="60" /></td></tr></c:if>
		<tr><td>Số hợp đồng</td><td><form:input path="contractNo" /> ngày <form:input path="contractDate" size="10" /> (dd/MM/yyyy)</td></tr>
		<tr><td>Loại hợp đồng</td><td><form:select path="contractType"><form:option value="A_B2B" /><form:option value="A_B2C" /><form:option value="B1_B2B" />
			<form:option value="B1_B2C" /><form:option value="B2_CN" /><form:option value="C_CN" /></form:select></td></tr>
		<tr><td>Chu kỳ thanh toán</td><td><form:select path="paymentPolicy" items="${paymentPolicy}" /> kỳ <form:input path="billingCycle" size="2" /></td></tr>
		<tr><td>Tháng đối soát</td><td><form:input path="monthComparison" size="2" /> / <form:input path="yearComparison" size="4" />
			<c:if test="${not empty param.id}">, lập tháng <form:input path="month" size="2" /> / <form:input path="year" size="4" /></c:if></td></tr>
		<tr><td>Phí khác</td><td><input name="fee_other" value="${stored ? fee_other : command.fee_other}"></td></tr>
		<tr><td>Tạm ứng</td><td><input name="advance_payment" value="${stored ? advance_payment : command.advance_payment}"></td></tr>
	</table>
	<c:forEach items="card,sms,wap,iac,bank" var="svc">
	<h3>${svc.toUpperCase()}</h3>
	<datalist id="telco_${svc}"><c:forEach items="${requestScope['ls_'.concat(svc).concat('_telco')]}" var="t"><option value="<c:out value='${t.telco}' />"></c:forEach></datalist>
	<table id="rows_${svc}">
		<tr><th>Nhà mạng</th><th>Sản lượng</th><th>Tỷ lệ (%)</th><th>Doanh thu cổng thanh toán</th><th></th></tr>
		<c:forEach items="${requestScope[svc.concat('ChargingComparisonElements')]}" var="e">
		<tr><td><input name="hd_nhamang_${svc}" list="telco_${svc}" value="<c:out value='${e.telco}' />" ${clone ? 'readonly' : ''}></td><td><input name="hd_sanluong_${svc}" value="${e.amount}" ${clone ? 'readonly' : ''}></td>
			<td><input name="hd_tyle_${svc}" value="${e.rate}" ${clone ? 'readonly' : ''}></td><td><input name="hd_revenue_${svc}" value="${e.revenue}" ${clone ? 'readonly' : ''}></td>
			<td><c:if test="${not clone}"><button type="button" onclick="this.parentNode.parentNode.remove()">Xóa</button></c:if></td></tr>
		</c:forEach>
	</table>
	<c:if test="${not clone}"><button type="button" onclick="addRow('${svc}')">Thêm dòng ${svc.toUpperCase()}</button></c:if>
	</c:forEach>
	<p><input type="submit" value="Lưu"></p>
</form:form>
<script>
// Fills the provider's name, contract and telco lists from its running profile.
function changeProvider(provider) {
	fetch('${ctx}/protected/provider_comparison_create_api.html?a=change_merchant_create&merchant=' + encodeURIComponent(provider), { credentials: 'same-origin' })
		.then(function (r) { return r.json(); })
		.then(function (p) {
			var form = document.getElementById('command');
			form.providerName.value = p.merchant_name || '';
			form.contractNo.value = p.contractNo || '';
			form.contractDate.value = p.contractDate || '';
			['card', 'sms', 'wap', 'iac', 'bank'].forEach(function (svc) {
				document.getElementById('telco_' + svc).innerHTML = (p['list_telco_' + svc] || []).map(function (t) {
					return '<option value="' + t.telco + '" label="' + t.rate + '%">';
				}).join('');
			});
		});
}
function addRow(svc) {
	var row = document.getElementById('rows_' + svc).insertRow(-1);
	row.innerHTML = '<td><input name="hd_nhamang_' + svc + '" list="telco_' + svc + '"></td><td><input name="hd_sanluong_' + svc + '"></td>'
		+ '<td><input name="hd_tyle_' + svc + '"></td><td><input name="hd_revenue_' + svc + '"></td>'
		+ '<td><button type="button" onclick="this.parentNode.parentNode.remove()">Xóa</button></td>';
}
</script>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
