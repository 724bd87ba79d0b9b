<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- Answers of /console/sms-command-code-api (SmsCommandCodeAjax) by action "a": a merchant's maintenance fees, the
     command codes read from a provider's Excel file with the form that imports the new ones, the form of one code. --%>
<c:set var="pageTitle" value="Mã lệnh SMS" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/console/sms-command-code-manager.wss">Kho mã lệnh SMS</a></p>
<c:choose>
<c:when test="${param.a == 'sms_command_code_merchant'}">
<h2>Phí duy trì mã của <c:out value="${param.merchant}" /></h2>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Sản phẩm</th><th>Đầu số</th><th>Mã</th><th>Số dịch vụ</th><th>Ngày đăng ký</th><th>Phí</th></tr>
	<c:forEach items="${lists}" var="prod">
		<tr><td><c:out value="${prod.title}" /></td><td>${prod.sms_charging.provider}</td><td><c:out value="${prod.sms_charging.command}" /></td>
			<td><c:forEach items="${prod.sms_charging.shortcodes}" var="sc">${sc} </c:forEach></td><td>${prod.sms_charging.created_time}</td><td>${feesMap[prod.id]}</td></tr>
	</c:forEach>
	<tr><th colspan="5">Tổng</th><th>${empty feesMap ? 0 : feesMap.total}</th></tr>
</table>
</c:when>
<c:when test="${param.a == 'sms_command_code_provider_approved'}">
<h2>Mã do nhà cung cấp duyệt, đầu số <c:out value="${provider}" /></h2>
<c:if test="${not empty error}"><p style="color: red;"><c:out value="${error}" /></p></c:if>
<form method="post" action="${ctx}/console/sms-command-code-api" enctype="multipart/form-data"><input type="hidden" name="a" value="sms_command_code_provider_approved" />
	<input type="hidden" name="import" value="true" /><input type="hidden" name="provider" value="<c:out value="${provider}" />" />
<c:forEach items="${sheets}" var="sheet">
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<c:forEach items="${sheet}" var="row" varStatus="rs">
		<c:choose><c:when test="${rs.first}"><tr><th>Nhập</th><c:forEach items="${row}" var="cell"><th><c:out value="${cell}" /></th></c:forEach></tr></c:when><c:otherwise>
		<c:set var="code" value="${fn:toLowerCase(fn:trim(row[0]))}" />
		<tr><td><c:choose>
			<c:when test="${not empty codeDupplicateMaps[code]}">trùng</c:when>
			<c:when test="${not empty codeMaps[code]}">đã có</c:when>
			<c:when test="${not empty codeAvailableMaps[code]}"><input type="checkbox" name="cmd" value="<c:out value="${code}" />" checked />
				<input type="hidden" name="short_codes_${code}" value="<c:out value="${row[1]}" />" /><input type="hidden" name="label_${code}" value="<c:out value="${row[2]}" />" />
				<input type="hidden" name="description_${code}" value="<c:out value="${row[3]}" />" />
				<input type="hidden" name="staff_registered_time_${code}" value="<c:out value="${row[4]}" />" />
				<input type="hidden" name="provider_actived_time_${code}" value="<c:out value="${row[5]}" />" /></c:when></c:choose></td>
			<c:forEach items="${row}" var="cell"><td><c:out value="${cell}" /></td></c:forEach></tr>
		</c:otherwise></c:choose>
	</c:forEach>
</table>
</c:forEach>
<c:if test="${not empty codeAvailableMaps}"><input type="submit" value="Nhập các mã đã chọn" /></c:if></form>
</c:when>
<c:otherwise>
<c:set var="cmd" value="${smsCommandCode}" />
<h2>${empty cmd.id ? 'Thêm mã lệnh' : 'Sửa mã lệnh'}</h2>
<form method="post" action="${ctx}/console/sms-command-code-api" enctype="multipart/form-data"><input type="hidden" name="a" value="sms_command_code_add_or_edit" /><input type="hidden" name="i" value="${cmd.id}" />
	<table>
		<tr><td>Mã lệnh</td><td><input name="commandCode" value="<c:out value="${cmd.command_code}" />" /></td></tr>
		<tr><td>Đầu số</td><td><select name="provider"><c:forEach items="${providers}" var="prv"><option <c:if test="${prv == cmd.provider}">selected</c:if>>${prv}</option></c:forEach></select></td></tr>
		<tr><td>Số dịch vụ (mức giá)</td><td><c:forEach items="500,1000,2000,3000,4000,5000,10000,15000" var="price" varStatus="d"><c:set var="checked" value="" />
			<c:forEach items="${cmd.short_codes}" var="sc"><c:if test="${fn:substring(sc, 1, 2) == d.index}"><c:set var="checked" value="checked" /></c:if></c:forEach>
			<label><input type="checkbox" name="service_numbers" value="x${d.index}" ${checked} />${price}</label></c:forEach></td></tr>
		<tr><td>Nhóm</td><td><input name="group" value="<c:out value="${cmd.group}" />" /></td></tr>
		<tr><td>Mô tả</td><td><input name="description" value="<c:out value="${cmd.description}" />" /></td></tr>
		<tr><td>Đơn vị phát hành</td><td><input name="publisher" value="<c:out value="${cmd.publisher}" />" /></td></tr>
		<tr><td>Merchant</td><td><input name="merchant" value="<c:out value="${cmd.merchant}" />" /></td></tr>
		<tr><td>Nhà cung cấp</td><td><select name="providerStatus"><option value="">init</option><c:forEach items="${allStatus}" var="st"><option <c:if test="${st == cmd.provider_action}">selected</c:if>>${st}</option></c:forEach></select></td></tr>
		<tr><td>Trạng thái</td><td><select name="status"><option value="">init</option><c:forEach items="${allStatus}" var="st"><option <c:if test="${st == cmd.status}">selected</c:if>>${st}</option></c:forEach></select></td></tr>
	</table>
	<input type="submit" name="btnSubmit" value="Lưu" /></form>
</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
