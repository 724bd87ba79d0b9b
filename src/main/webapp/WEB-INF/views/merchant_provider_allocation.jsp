<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Service numbers allocated to merchants (MerchantProviderAllocationManagerController): tabs by type (accept,
     reject), filters, and the insert, edit and delete forms, which the controller answers in plain text. --%>
<c:set var="pageTitle" value="Cấp đầu số cho merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Cấp đầu số cho merchant</h2>
<p><a href="${ctx}/console/sms-command-code-manager.wss">Kho mã lệnh SMS</a> |
	<a href="${ctx}/console/merchant-provider-allocation.wss">Tất cả (${model.totalAll})</a> |
	<a href="${ctx}/console/merchant-provider-allocation.wss?tab=accept">Cho phép (${model.totalAccept})</a> |
	<a href="${ctx}/console/merchant-provider-allocation.wss?tab=reject">Không cho phép (${model.totalReject})</a></p>
<form method="get" action="${ctx}/console/merchant-provider-allocation.wss"><input type="hidden" name="tab" value="<c:out value="${param.tab}" />" />
	Merchant <input name="searchMerchant" value="<c:out value="${param.searchMerchant}" />" />
	Đầu số <select name="provider"><option value="">Tất cả</option><c:forEach items="${model.allsv_number}" var="sv"><option <c:if test="${sv == param.provider}">selected</c:if>>${sv}</option></c:forEach></select>
	Loại <select name="ftype"><option value="">Tất cả</option><option>accept</option><option>reject</option></select>
	Trạng thái <select name="fstatus"><option value="">Tất cả</option><option>approved</option><option>pending</option></select>
	<input type="submit" value="Lọc" /></form>
<p>Tổng: ${model.size}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Merchant</th><th>Đầu số</th><th>Loại</th><th>Trạng thái</th><th>Người sửa</th><th>Cập nhật</th><th></th></tr>
	<c:forEach items="${model.smcs}" var="mpa">
		<tr>
			<td><select name="ename" form="e${mpa.id}"><c:forEach items="${model.merchants}" var="mc"><option <c:if test="${mc == mpa.merchant}">selected</c:if>><c:out value="${mc}" /></option></c:forEach></select></td>
			<td><select name="esv_number" form="e${mpa.id}"><c:forEach items="${model.allsv_number}" var="sv"><option <c:if test="${sv == mpa.provider}">selected</c:if>>${sv}</option></c:forEach></select></td>
			<td><select name="etypemc" form="e${mpa.id}"><c:forEach items="accept,reject" var="t"><option <c:if test="${t == mpa.type}">selected</c:if>>${t}</option></c:forEach></select></td>
			<td><select name="estatussv_number" form="e${mpa.id}"><c:forEach items="approved,pending" var="st"><option <c:if test="${st == mpa.status}">selected</c:if>>${st}</option></c:forEach></select></td>
			<td><c:out value="${mpa.account}" /></td><td>${mpa.updated_time}</td>
			<td><form id="e${mpa.id}" method="post" action="${ctx}/console/merchant-provider-allocation.wss"><input type="hidden" name="action" value="edit" />
				<input type="hidden" name="e_id" value="${mpa.id}" /><input type="submit" value="Sửa" /></form>
				<a href="${ctx}/console/merchant-provider-allocation.wss?delete_id=${mpa.id}">Xóa</a></td></tr>
	</c:forEach>
</table>
<c:if test="${model.size > model.pageSize}"><p>Trang: <c:forEach begin="1" end="${(model.size + model.pageSize - 1) / model.pageSize}" var="page">
	<a href="${ctx}/console/merchant-provider-allocation.wss?tab=<c:out value="${param.tab}" />&d-49520-p=${page}">${page}</a> </c:forEach></p></c:if>
<h3>Cấp đầu số</h3>
<form method="post" action="${ctx}/console/merchant-provider-allocation.wss"><input type="hidden" name="action" value="insert" />
	Merchant <select name="merchant" multiple size="4"><c:forEach items="${model.merchants}" var="mc"><option><c:out value="${mc}" /></option></c:forEach></select>
	hoặc tên <input name="searchMerchant" />
	Đầu số <c:forEach items="${model.allsv_number}" var="sv"><label><input type="checkbox" name="sv_numbers" value="${sv}" />${sv}</label></c:forEach>
	Loại <select name="typemc"><option>accept</option><option>reject</option></select>
	Trạng thái <select name="statussv_number"><option>approved</option><option>pending</option></select>
	<input type="submit" value="Thêm" /></form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
