<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Profile merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<c:set var="mp" value="${model.merchantProfile}" />
<c:set var="mc" value="${model.merchantContract}" />
<h2>Profile <c:out value="${mp.profileCode}" /></h2>
<table>
	<tr><td>Merchant</td><td><c:out value="${mp.merchant}" /> - <c:out value="${mc.merchantName}" /></td></tr>
	<tr><td>Version / trạng thái / kích hoạt</td><td>${mp.version} / ${mp.status} / <c:out value="${mp.activate}" /></td></tr>
	<tr><td>Hiệu lực</td><td><fmt:formatDate value="${mp.effectiveDate}" pattern="dd/MM/yyyy HH:mm" /> -
		<fmt:formatDate value="${mp.expiredDate}" pattern="dd/MM/yyyy" /></td></tr>
	<tr><td>Số hợp đồng / ngày ký</td><td><c:out value="${mc.contractNo}" /> / <c:out value="${model.contract_date}" /></td></tr>
	<tr><td>Loại / chính sách</td><td><c:out value="${mc.contractType}" /> / <c:out value="${mc.paymentPolicy}" /></td></tr>
	<tr><td>CMND/ĐKKD</td><td><c:out value="${model.identity.identity}" /> (cấp ngày <c:out value="${model.dateOfIssue}" />)</td></tr>
	<tr><td>Tài khoản ngân hàng</td><td><c:out value="${model.billingInformation.bank_account_holder}" /> <c:out value="${model.billingInformation.bank_account_number}" /></td></tr>
	<c:if test="${not empty mp.rejectLog}"><tr><td>Từ chối</td><td><c:out value="${mp.rejectLog}" /></td></tr></c:if>
</table>
<c:if test="${model.isViewRate}">
	<h3>Tỷ lệ</h3>
	<table border="1" cellpadding="4" style="border-collapse: collapse;">
		<c:forEach items="card,sms,wap,iac,bank" var="service">
			<c:set var="telcoKey" value="ls_${service}_telco" />
			<c:forEach items="${model[telcoKey]}" var="t">
				<tr><td>${service}</td><td><c:out value="${t.telco}" /></td><td>${t.amountRange}</td>
					<td><c:forEach items="${t.rates}" var="r">${r.rate}<br></c:forEach></td></tr>
			</c:forEach>
		</c:forEach>
	</table>
</c:if>
<p><c:if test="${model.viewEditLink}"><a href="${ctx}/protected/edit_merchant_profile.html?id=${mp.id}">Sửa</a> |</c:if>
	<a href="${ctx}/protected/merchant_profile_log.html?id=${mp.id}">Lịch sử</a> |
	<a href="${ctx}/protected/merchant_running_profile.html?merchant=${mp.merchant}">Profile đang chạy</a></p>
<%-- The approval steps of the profile; each posts to the workflow service, which answers the new status (0 on refusal). --%>
<c:if test="${not mp.is_default}">
<h3>Duyệt profile</h3>
<c:set var="api" value="${ctx}/protected/merchant_profile_api.html" />
<c:choose>
	<c:when test="${mp.status == 0}"><form method="post" action="${api}"><input type="hidden" name="a" value="require_support_submit">
		Cập nhật thông tin hợp đồng:</c:when>
	<c:when test="${mp.status == 2}"><form method="post" action="${api}"><input type="hidden" name="a" value="operator_profile_info_submit">
		Duyệt thông tin hợp đồng:</c:when>
	<c:when test="${mp.status == 4}"><form method="post" action="${api}"><input type="hidden" name="a" value="manager_profile_rate_submit">
		Đề xuất tỷ lệ, ngày đề xuất <input name="popup_proposed_date" size="10" placeholder="dd/MM/yyyy">
		<input name="popup_proposed_time" size="2" value="00">:<input name="popup_proposed_time_minute" size="2" value="00"></c:when>
	<c:when test="${mp.status == 6}"><form method="post" action="${api}"><input type="hidden" name="a" value="manager_profile_merchant_confirm">
		Merchant xác nhận profile:</c:when>
	<c:when test="${mp.status == 8}"><form method="post" action="${api}"><input type="hidden" name="a" value="operator_profile_rate_submit">
		Duyệt tỷ lệ, hiệu lực từ <input name="popup_effective_date_submit" size="10" placeholder="dd/MM/yyyy">
		<input name="popup_effective_time_submit" size="2" value="00">:<input name="popup_effective_time_minute_submit" size="2" value="00"></c:when>
	<c:when test="${mp.activate == 'destroy' or mp.status % 2 == 1}"><form method="post" action="${api}"><input type="hidden" name="a" value="manager_profile_clone_profile">
		Sao chép thành profile mới:</c:when>
	<c:when test="${mp.status == 10 and mp.activate == 'ready'}"><form method="post" action="${api}"><input type="hidden" name="a" value="operator_active_profile">
		Kích hoạt từ <input name="popup_effective_date_approve" size="10" placeholder="dd/MM/yyyy">
		<input name="popup_effective_time_approve" size="2" value="00">:<input name="popup_effective_time_minute_approve" size="2" value="00"></c:when>
	<c:otherwise><form method="post" action="${api}"><input type="hidden" name="a" value="operator_stop_profile"><input type="hidden" name="pid" value="${mp.id}">
		Hủy kích hoạt:</c:otherwise>
</c:choose>
	<input type="hidden" name="popup_pid" value="${mp.id}"><input type="hidden" name="popup_status" value="${mp.status}">
	<c:set var="reason" value="${mp.status == 2 ? 'popup_des_approve_contract' : mp.status == 4 ? 'popup_des_offical' : mp.status == 6 ? 'popup_des_merchant_confirm' : mp.status == 8 ? 'popup_des_billing' : mp.activate == 'destroy' or mp.status % 2 == 1 ? 'popup_des_reason_copy_profile' : 'popup_des'}" />
	Lý do <input name="${reason}">
	<button name="submit2" value="approve">Đồng ý</button> <button name="submit2" value="reject">Từ chối</button>
</form>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
