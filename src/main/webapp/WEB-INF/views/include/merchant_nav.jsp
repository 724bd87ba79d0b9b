<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Links of the merchant contract and profile back office, included statically. --%>
<p style="font-size: small;">
	<a href="${ctx}/protected/merchant_contract_manager.html">Hợp đồng</a> |
	<a href="${ctx}/protected/merchant_profile_manager.html">Profile</a>
	(<a href="${ctx}/protected/merchant_profile_manager_pending.html">Chờ kích hoạt</a>,
	<a href="${ctx}/protected/merchant_profile_manager_ready.html">Đang xử lý</a>,
	<a href="${ctx}/protected/merchant_profile_manager_reject.html">Từ chối</a>,
	<a href="${ctx}/protected/merchant_profile_manager_approved.html">Đã duyệt</a>,
	<a href="${ctx}/protected/merchant_profile_manager_active.html">Đang chạy</a>) |
	<a href="${ctx}/protected/create_merchant_profile.html">Tạo profile</a> |
	<a href="${ctx}/protected/merchant_profile_upgrate_user.html">Đề nghị profile</a> |
	<a href="${ctx}/protected/assign_merchant.html">Giao merchant</a>
</p>
