<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="pageTitle" value="Hỗ trợ chăm sóc khách hàng" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%-- Status codes 0 created, 1 rejected, 2 requested, 4 approved; type 1 compensation (adds to revenue), 2 refund. --%>
<c:set var="statusNames" value="${fn:split('Khởi tạo,Từ chối,Đề nghị,-,Đã duyệt', ',')}" />
<c:set var="typeNames" value="${fn:split('-,Bồi thường,Hoàn tiền', ',')}" />
<h2>Hoàn tiền và bồi thường cho merchant</h2>
<p>
	<a href="?tab=all">Tất cả</a> | <a href="?tab=requesting">Đang đề nghị</a> |
	<a href="?tab=completed">Đã duyệt</a> | <a href="?tab=rejected">Từ chối</a>
</p>
<form method="get" id="filter">
	<input type="hidden" name="tab" value="<c:out value="${param.tab}" />">
	Merchant <input name="searchMerchant" size="10" value="<c:out value="${param.searchMerchant}" />">
	Dịch vụ <select name="chargingService"><option value="">Tất cả</option>
		<c:forEach var="s" items="${model.chargingServices}"><option <c:if test="${param.chargingService == s}">selected</c:if>>${s}</option></c:forEach></select>
	Nhà mạng <select name="telco"><option value="">Tất cả</option>
		<c:forEach var="t" items="${model.telcos}"><option <c:if test="${param.telco == t}">selected</c:if>>${t}</option></c:forEach></select>
	Trạng thái <select name="status"><option value="">Tất cả</option>
		<c:forEach var="s" items="${model.status}"><option value="${s}" <c:if test="${param.status == s}">selected</c:if>>${statusNames[s]}</option></c:forEach></select>
	Loại <select name="type"><option value="">Tất cả</option>
		<c:forEach var="t" items="${model.types}"><option value="${t}" <c:if test="${param.type == t}">selected</c:if>>${typeNames[t]}</option></c:forEach></select>
	Ngày <input name="reservation" size="23" placeholder="dd/MM/yyyy - dd/MM/yyyy" value="<c:out value="${param.reservation}" />">
	<button>Lọc</button> <button name="action" value="export">Xuất Excel</button>
</form>
<table border="1" cellpadding="4" cellspacing="0" style="border-collapse: collapse; margin-top: 8px; font-size: small;">
	<tr><th>Tiêu đề</th><th>Merchant</th><th>Dịch vụ</th><th>Nhà mạng</th><th>Nhà cung cấp</th><th>Số tiền</th><th>Loại</th><th>Trạng thái</th><th>Ngày tạo</th><th>Nhật ký</th><th></th></tr>
	<c:forEach var="r" items="${model.list}">
		<tr>
			<td title="<c:out value="${r.description}" />"><c:out value="${r.title}" /></td>
			<td><c:out value="${r.merchant}" /></td><td>${r.chargingService}</td><td>${r.telco}</td><td><c:out value="${r.provider}" /></td>
			<td><fmt:formatNumber value="${r.amount}" maxFractionDigits="0" /></td><td>${typeNames[r.type]}</td>
			<td>${statusNames[r.status]}<c:if test="${not empty r.reject_reason}">: <c:out value="${r.reject_reason}" /></c:if></td>
			<td><fmt:formatDate value="${r.created_time}" pattern="dd/MM/yyyy HH:mm" /></td>
			<td><c:forEach var="l" items="${r.logs}"><c:out value="${l.account}" />: <c:out value="${l.content}" /><br></c:forEach></td>
			<td>
				<c:if test="${r.status == 0 or r.status == 2}"><button onclick="edit(this)" data-id="${r.id}" data-title="<c:out value="${r.title}" />" data-merchant="<c:out value="${r.merchant}" />"
					data-service="${r.chargingService}" data-telco="${r.telco}" data-provider="<c:out value="${r.provider}" />" data-amount="<fmt:formatNumber value="${r.amount}" maxFractionDigits="0" groupingUsed="false" />"
					data-type="${r.type}" data-description="<c:out value="${r.description}" />">Sửa</button></c:if>
				<c:if test="${r.status == 0}"><button onclick="act('UPDATE_STATUS', '${r.id}', 2, '${r.amount}')">Đề nghị</button>
					<button onclick="act('DELETE', '${r.id}')">Xóa</button></c:if>
				<c:if test="${r.status == 2}"><button onclick="act('UPDATE_STATUS', '${r.id}', 4, '${r.amount}')">Duyệt</button></c:if>
				<c:if test="${r.status != 1 and r.status != 4}"><button onclick="act('UPDATE_STATUS', '${r.id}', 1, '${r.amount}')">Từ chối</button></c:if>
			</td>
		</tr>
	</c:forEach>
	<c:if test="${empty model.list}"><tr><td colspan="11">Không có phiếu nào.</td></tr></c:if>
</table>
<p>Tổng: ${model.total} phiếu</p>
<h3 id="formTitle">Tạo phiếu</h3>
<form id="refund" onsubmit="return save()">
	<input type="hidden" name="action" value="ADD_EDIT"><input type="hidden" name="id">
	<input type="hidden" name="cardFuzzyID" value="<c:out value="${param.cardFuzzyID}" />">
	<table>
		<tr><td>Tiêu đề (*)</td><td><input name="title" size="50"></td></tr>
		<tr><td>Merchant (*)</td><td><input name="merchant" list="merchantList" value="<c:out value="${param.merchant}" />">
			<datalist id="merchantList"><c:forEach var="m" items="${model.merchants}"><option value="<c:out value="${m}" />"></c:forEach></datalist></td></tr>
		<tr><td>Dịch vụ (*)</td><td><select name="service"><c:forEach var="s" items="${model.chargingServices}"><option>${s}</option></c:forEach></select></td></tr>
		<tr><td>Nhà mạng (*)</td><td><select name="telco"><c:forEach var="t" items="${model.telcos}"><option>${t}</option></c:forEach></select></td></tr>
		<tr><td>Nhà cung cấp (*)</td><td><input name="provider" list="providerList">
			<datalist id="providerList"><c:forEach var="p" items="${model.cardProviders}"><option value="${p}"></c:forEach><c:forEach var="p" items="${model.smsProviders}"><option value="${p}"></c:forEach><c:forEach var="p" items="${model.iacProviders}"><option value="${p}"></c:forEach><c:forEach var="p" items="${model.wapProviders}"><option value="${p}"></c:forEach></datalist></td></tr>
		<tr><td>Mệnh giá (*)</td><td><input name="amount" size="10"> <small>CARD: ${model.card_price_ranges}; SMS, IAC, WAP: ${model.sms_price_ranges}</small></td></tr>
		<tr><td>Loại (*)</td><td><select name="type"><c:forEach var="t" items="${model.types}"><option value="${t}">${typeNames[t]}</option></c:forEach></select></td></tr>
		<tr><td>Mô tả (*)</td><td><textarea name="description" rows="3" cols="50"></textarea></td></tr>
		<tr><td></td><td><button>Lưu</button></td></tr>
	</table>
</form>
<p id="result" style="color: blue;"></p>
<script>
var messages = {
	ADD_EDIT: { 1: 'Đã lưu phiếu.', 0: 'Không tìm thấy phiếu.', 2: 'Bạn không có quyền tạo phiếu.', 3: 'Merchant không hợp lệ.', 4: 'Dịch vụ không hợp lệ.',
		5: 'Nhà mạng không hợp lệ.', 6: 'Chưa nhập mô tả.', 7: 'Không được sửa phiếu ở trạng thái này.', 8: 'Mệnh giá không hợp lệ.', 9: 'Chưa nhập tiêu đề.',
		10: 'Chưa nhập nhà cung cấp.', 11: 'Loại phiếu không hợp lệ.', 12: 'Nhà cung cấp không hợp lệ.', 13: 'Giao dịch thẻ này đã được xử lý.' },
	UPDATE_STATUS: { 1: 'Đã cập nhật trạng thái.', 0: 'Không cập nhật được phiếu.', 2: 'Bạn không có quyền đề nghị.', 3: 'Bạn không có quyền duyệt.',
		4: 'Bạn không có quyền từ chối.', 5: 'Chưa nhập lý do từ chối.', 6: 'Số tiền không hợp lệ.', 7: 'Số liệu không hợp lệ.' },
	DELETE: { 1: 'Đã xóa phiếu.', 0: 'Chỉ xóa được phiếu mới khởi tạo.' }
};
function send(action, data) {
	fetch('${ctx}/protected/api/merchant-refund.html', { method: 'POST', body: new URLSearchParams(data), credentials: 'same-origin' })
		.then(function (r) { return r.text(); }).then(function (code) {
			document.getElementById('result').textContent = messages[action][code.trim()] || code;
			if (code.trim() == '1') setTimeout(function () { location.reload(); }, 800);
		});
}
function save() { send('ADD_EDIT', new FormData(document.getElementById('refund'))); return false; }
function act(action, id, status, amount) {
	var data = { action: action, id: id, status: status || '', amount: Math.round(amount || 0), reason: '' };
	if (status == 1 && !(data.reason = prompt('Lý do từ chối:') || '')) return;
	if (action == 'DELETE' && !confirm('Xóa phiếu này?')) return;
	send(action, data);
}
function edit(button) {
	var f = document.getElementById('refund');
	for (var k in button.dataset) f.elements[k].value = button.dataset[k];
	document.getElementById('formTitle').textContent = 'Sửa phiếu';
	f.scrollIntoView();
}
</script>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
