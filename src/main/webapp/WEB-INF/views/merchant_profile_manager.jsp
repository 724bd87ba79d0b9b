<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Profile merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2>Profile merchant</h2>
<p>Tất cả: ${model.total_all} | Đang chạy: ${model.total_active} | Từ chối: ${model.total_reject} | Đã duyệt: ${model.total_approved}
	<c:if test="${not empty model.total_ready}">| Đang xử lý: ${model.total_ready}</c:if>
	<c:if test="${not empty model.total_pendding}">| Chờ kích hoạt: ${model.total_pendding}</c:if></p>
<form method="get">
	Merchant <input name="searchMerchant" value="<c:out value='${param.searchMerchant}' />">
	Trạng thái <select name="status"><option value="">--</option>
		<c:forEach items="${model.status}" var="s"><option ${param.status == s ? 'selected' : ''}>${s}</option></c:forEach></select>
	Chính sách <select name="paymentPolicy"><option value="">--</option>
		<c:forEach items="${model.paymentPolicies}" var="p"><option ${param.paymentPolicy == p ? 'selected' : ''}>${p}</option></c:forEach></select>
	<input type="submit" value="Tìm">
</form>
<p>Tìm thấy: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Mã profile</th><th>Merchant</th><th>Tên đối tác</th><th>Version</th><th>Trạng thái</th><th>Kích hoạt</th><th>Hiệu lực</th><th></th></tr>
	<c:forEach items="${model.list}" var="p">
		<tr id="row${p.id}">
			<td><c:out value="${p.profileCode}" /></td><td><c:out value="${p.merchant}" /></td><td><c:out value="${p.contractInfo.merchantName}" /></td>
			<td>${p.version}</td><td>${p.status}</td><td><c:out value="${p.activate}" /></td>
			<td><fmt:formatDate value="${p.effectiveDate}" pattern="dd/MM/yyyy HH:mm" /></td>
			<td><a href="${ctx}/protected/merchant_profile_detail.html?id=${p.id}">Xem</a> |
				<a href="${ctx}/protected/edit_merchant_profile.html?id=${p.id}">Sửa</a> |
				<a href="${ctx}/protected/merchant_profile_log.html?id=${p.id}">Lịch sử</a></td>
		</tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
