<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- One form for creating, cloning and editing a merchant statement; rows post as hd_nhamang_, hd_sanluong_,
     hd_tyle_ and hd_revenue_ arrays per service, the rate of a telco comes from the merchant's profile.
     Creating stores neither title, merchant name nor month/year; a clone keeps the merchant and rows of its statement.
     Edit and clone hand the stored fees over beside the command (fee_open, fFee_maintain, ...). --%>
<c:set var="clone" value="${fn:startsWith(requestScope['javax.servlet.forward.servlet_path'], '/protected/clone_')}" />
<c:set var="stored" value="${not empty comparisonInfo and pageContext.request.method == 'GET'}" />
<c:set var="pageTitle" value="Đối soát" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/comparison_index.html">Danh sách</a></p>
<h2><c:choose><c:when test="${empty param.id}">Tạo đối soát</c:when><c:otherwise>Đối soát <c:out value="${command.merchant}" /></c:otherwise></c:choose></h2>
<form:form method="post" commandName="command" id="comparison">
	<c:if test="${not empty param.id}"><input type="hidden" name="id" value="<c:out value='${param.id}' />"></c:if>
	<p style="color: red;"><form:errors path="*" /></p>
	<table>
		<tr><td>Merchant</td><td><c:choose>
			<c:when test="${not empty merchants and empty param.id}"><form:select path="merchant" items="${merchants}" /></c:when>
			<c:when test="${empty param.id}"><form:input path="merchant" /></c:when>
			<c:otherwise><c:out value="${command.merchant}" /><form:hidden path="merchant" /></c:otherwise></c:choose><form:hidden path="merchantName" /></td></tr>
		<c:if test="${not empty param.id}">
		<tr><td>Tên merchant</td><td><c:out value="${comparisonInfo.merchant_name}" /></td></tr>
		<tr><td>Tiêu đề</td><td><form:input path="title" size="60" /></td></tr></c:if>
		<tr><td>Số hợp đồng</td><td><form:input path="contractNo" /> ngày <form:input path="contractDate" size="10" /> (dd/MM/yyyy)</td></tr>
		<tr><td>Loại hợp đồng</td><td><form:select path="contractType"><form:option value="A_B2B" /><form:option value="A_B2C" /><form:option value="B1_B2B" />
			<form:option value="B1_B2C" /><form:option value="B2_CN" /><form:option value="C_CN" /></form:select></td></tr>
		<tr><td>Chu kỳ thanh toán</td><td><form:select path="paymentPolicy"><form:option value="30_1" /><form:option value="30_15" /><form:option value="15_1" /></form:select>
			kỳ <form:input path="billingCycle" size="2" /></td></tr>
		<tr><td>Tháng đối soát</td><td><form:input path="monthComparison" size="2" /> / <form:input path="yearComparison" size="4" />
			<c:if test="${not empty param.id}">, lập tháng <form:input path="month" size="2" /> / <form:input path="year" size="4" /></c:if></td></tr>
		<tr><td>Phí mở mã / duy trì</td><td><input name="fee_open" value="${stored ? fee_open : command.fee_open}"> / <input name="fee_maintain" value="${stored ? fFee_maintain : command.fee_maintain}"></td></tr>
		<tr><td>Phí hoàn cước / khác</td><td><input name="fee_chargeback" value="${stored ? fee_chargeback : command.fee_chargeback}"> / <input name="fee_other" value="${stored ? fee_other : command.fee_other}"></td></tr>
		<tr><td>Tạm ứng</td><td><input name="advance_payment" value="${stored ? advance_payment : command.advance_payment}"></td></tr>
	</table>
	<c:forEach items="card,sms,wap,iac,bank" var="svc">
	<h3>${svc.toUpperCase()}</h3>
	<datalist id="telco_${svc}"><c:forEach items="${requestScope['ls_'.concat(svc).concat('_telco')]}" var="t"><option value="<c:out value='${t.telco}' />"></c:forEach></datalist>
	<table id="rows_${svc}">
		<tr><th>Nhà mạng</th><th>Doanh thu</th><th>Tỷ lệ (%)</th><th>Doanh thu chia sẻ</th><th></th></tr>
		<c:forEach items="${requestScope[svc.concat('ChargingComparisonElements')]}" var="e">
		<tr><td><input name="hd_nhamang_${svc}" list="telco_${svc}" value="<c:out value='${e.telco}' />" onchange="rate(this, '${svc}')" ${clone ? 'readonly' : ''}></td>
			<td><input name="hd_sanluong_${svc}" value="${e.amount}" oninput="share(this)" ${clone ? 'readonly' : ''}></td>
			<td><input name="hd_tyle_${svc}" value="${e.rate}" oninput="share(this)" ${clone ? 'readonly' : ''}></td><td><input name="hd_revenue_${svc}" value="${e.revenue}" ${clone ? 'readonly' : ''}></td>
			<td><c:if test="${not clone}"><button type="button" onclick="this.parentNode.parentNode.remove()">Xóa</button></c:if></td></tr>
		</c:forEach>
	</table>
	<c:if test="${not clone}"><button type="button" onclick="addRow('${svc}')">Thêm dòng ${svc.toUpperCase()}</button></c:if>
	</c:forEach>
	<p><input type="submit" value="Lưu"></p>
</form:form>
<script>
function addRow(svc) {
	var row = document.getElementById('rows_' + svc).insertRow(-1);
	row.innerHTML = '<td><input name="hd_nhamang_' + svc + '" list="telco_' + svc + '" onchange="rate(this, \'' + svc + '\')"></td>'
		+ '<td><input name="hd_sanluong_' + svc + '" oninput="share(this)"></td><td><input name="hd_tyle_' + svc + '" oninput="share(this)"></td>'
		+ '<td><input name="hd_revenue_' + svc + '"></td><td><button type="button" onclick="this.parentNode.parentNode.remove()">Xóa</button></td>';
}
function share(input) {
	var cells = input.parentNode.parentNode.getElementsByTagName('input');
	cells[3].value = Math.round(cells[1].value * cells[2].value / 100);
}
function rate(input, svc) {
	var merchant = document.getElementById('comparison').merchant.value;
	fetch('${ctx}/protected/comparison_create_api.html?a=change_telco_merchant&merchant=' + encodeURIComponent(merchant)
			+ '&service=' + svc + '&telco=' + encodeURIComponent(input.value), { credentials: 'same-origin' })
		.then(function (r) { return r.json(); })
		.then(function (o) { if (o.rate !== undefined) { input.parentNode.parentNode.getElementsByTagName('input')[2].value = o.rate; share(input); } });
}
</script>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
