<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Chi tiết đối soát" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/comparison_index.html">Danh sách</a> |
	<a href="${ctx}/protected/comparison_log.html?id=${model.comparison_id}">Lịch sử</a> |
	<a href="${ctx}/protected/print_comparison.html?id=${model.comparison_id}">In</a> |
	<a href="${ctx}/protected/export_comparison.html?id=${model.comparison_id}">Xuất Excel</a>
	<c:if test="${model.comparison.status <= 3}"> | <a href="${ctx}/protected/edit_comparison.html?id=${model.comparison_id}">Sửa</a></c:if>
	<c:set var="st" value="${model.comparison.status}" />
	<c:if test="${st == 3 or st == 5 or st == 7 or st == 9}"> | <a href="${ctx}/protected/clone_comparison.html?id=${model.comparison_id}">Sao chép</a></c:if></p>
<%@ include file="/WEB-INF/views/include/comparison_sheet.jsp" %>
<c:choose>
	<c:when test="${st == -1}"><c:set var="step" value="biz_supporter_approve" /><c:set var="stepName" value="Hỗ trợ kinh doanh đề nghị đối soát" /></c:when>
	<c:when test="${st == 0 or st == 1}"><c:set var="step" value="require_preliminary_confirm" /><c:set var="stepName" value="Đề nghị duyệt sơ bộ" /></c:when>
	<c:when test="${st == 2}"><c:set var="step" value="preliminary_confirm" /><c:set var="stepName" value="Duyệt sơ bộ" /></c:when>
	<c:when test="${st == 4}"><c:set var="step" value="merchant_confirm" /><c:set var="stepName" value="Merchant xác nhận đối soát" /></c:when>
	<c:when test="${st == 6}"><c:set var="step" value="offical_confirm" /><c:set var="stepName" value="Duyệt chính thức" /></c:when>
	<c:when test="${st == 8}"><c:set var="step" value="billing_confirm" /><c:set var="stepName" value="Xác nhận đã thanh toán" /></c:when>
	<c:when test="${st == 10}"><c:set var="step" value="merchant_confirm_bill" /><c:set var="stepName" value="Merchant xác nhận đã nhận tiền" /></c:when>
</c:choose>
<c:if test="${not empty step}">
<form id="step" method="post" action="${ctx}/protected/comparison_api.html">
	<b>${stepName}</b>
	<input type="hidden" name="a" value="${step}"><input type="hidden" name="popup_pid" value="${model.comparison_id}">
	<input type="hidden" name="popup_status" value="${st}"><input type="hidden" name="submit2" value="approve">
	Lý do <input name="popup_des">
	<button type="submit" onclick="this.form.submit2.value='approve'">Đồng ý</button>
	<c:if test="${st >= 0}"><button type="submit" onclick="this.form.submit2.value='reject'">Hủy</button></c:if>
	<span id="result"></span>
</form>
<script>
document.getElementById('step').onsubmit = function (e) {
	e.preventDefault();
	fetch(this.action, { method: 'POST', body: new URLSearchParams(new FormData(this)), credentials: 'same-origin' })
		.then(function (r) { return r.text(); })
		.then(function (t) { if (/^-?\d+$/.test(t) && t !== '0') location.reload(); else document.getElementById('result').textContent = t; });
};
</script>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
