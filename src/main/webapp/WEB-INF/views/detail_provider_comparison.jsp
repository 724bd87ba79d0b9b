<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Chi tiết đối soát provider" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/provider_comparison.html">Danh sách</a> |
	<a href="${ctx}/protected/provider_comparison_log.html?id=${model.comparison_id}">Lịch sử</a> |
	<a href="${ctx}/protected/print_provider_comparison.html?id=${model.comparison_id}">In</a> |
	<a href="${ctx}/protected/export_provider_comparison.html?id=${model.comparison_id}">Xuất Excel</a>
	<c:if test="${model.comparison.status <= 3}"> | <a href="${ctx}/protected/edit_provider_comparison.html?id=${model.comparison_id}">Sửa</a></c:if></p>
<%@ include file="/WEB-INF/views/include/provider_comparison_sheet.jsp" %>
<c:set var="st" value="${model.comparison.status}" />
<c:choose>
	<c:when test="${st == 0 or st == 1}"><c:set var="step" value="require_comparison_provider" /><c:set var="stepName" value="Đề nghị duyệt đối soát" /></c:when>
	<c:when test="${st == 2}"><c:set var="step" value="comparison_approve" /><c:set var="stepName" value="Duyệt đối soát" /></c:when>
	<c:when test="${st == 4}"><c:set var="step" value="provider_confirm_comparisons" /><c:set var="stepName" value="Provider xác nhận đối soát" /></c:when>
	<c:when test="${st == 6}"><c:set var="step" value="provider_confirm_payment" /><c:set var="stepName" value="Xác nhận hoàn thành thanh toán" /></c:when>
	<c:when test="${st == 8}"><c:set var="step" value="onepay_confirm_payment" /><c:set var="stepName" value="Cổng thanh toán xác nhận đã được thanh toán" /></c:when>
</c:choose>
<c:if test="${not empty step}">
<form id="step" method="post" action="${ctx}/protected/provider_comparison_api.html">
	<b>${stepName}</b>
	<input type="hidden" name="a" value="${step}"><input type="hidden" name="popup_pid" value="${model.comparison_id}">
	<input type="hidden" name="popup_status" value="${st}"><input type="hidden" name="submit2" value="approve">
	Lý do <input name="popup_des">
	<button type="submit" onclick="this.form.submit2.value='approve'">Đồng ý</button>
	<button type="submit" onclick="this.form.submit2.value='reject'">Hủy</button>
	<span id="result"></span>
</form>
<script>
document.getElementById('step').onsubmit = function (e) {
	e.preventDefault();
	fetch(this.action, { method: 'POST', body: new URLSearchParams(new FormData(this)), credentials: 'same-origin' })
		.then(function (r) { return r.text(); })
		.then(function (t) { if (/^\d+$/.test(t) && t !== '0') location.reload(); else document.getElementById('result').textContent = t; });
};
</script>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
