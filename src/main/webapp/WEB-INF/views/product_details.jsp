<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="prod" value="${model.product}" />
<c:set var="pageTitle" value="${prod.title}" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%-- The forms post to the console's API (/console/api.wss), which answers each in plain text. --%>
<h2><c:out value="${prod.title}" /></h2>
<p><a href="${ctx}/console/manager.wss">Danh sách sản phẩm</a> | <a href="${ctx}/console/sdk-item-manager.wss?access_key=<c:out value="${prod.access_key}" />">Hàng hóa SDK</a></p>
<table>
	<tr><td>Merchant</td><td><c:out value="${prod.merchant}" /></td></tr>
	<tr><td>Mã sản phẩm</td><td><c:out value="${prod.app_code}" /></td></tr>
	<tr><td>Chủ đề</td><td><c:out value="${prod.category}" /></td></tr>
	<tr><td>Mô tả</td><td><c:out value="${prod.description}" /></td></tr>
	<tr><td>Icon</td><td><c:out value="${prod.icon_path}" /></td></tr>
	<tr><td>Access key</td><td><code><c:out value="${prod.access_key}" /></code></td></tr>
	<tr><td>Secret</td><td><code><c:out value="${prod.secret}" /></code></td></tr>
	<tr><td>Trạng thái</td><td><c:out value="${prod.status}" /> (merchant: <c:out value="${prod.merchant_action}" />, nhân viên: <c:out value="${prod.staff_action}" />)</td></tr>
	<tr><td>Giới hạn truy cập</td><td><c:out value="${prod.referers}" /></td></tr>
</table>
<h3>Phương thức thanh toán</h3>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<c:forEach items="card,sms,wap,iac,bank" var="charging">
		<c:set var="iconKey" value="${charging}_${prod.id}" /><c:set var="statusClass" value="${model.chargingStatusIcon[iconKey]}" />
		<tr><td><c:out value="${charging}" /></td><td class="${statusClass}"><c:out value="${model.statusTitle[statusClass]}" /></td>
			<td><c:if test="${not empty model.chargingConfirms}">${model.chargingConfirms[charging] ? 'đã ký hợp đồng' : 'chưa ký hợp đồng'}</c:if></td></tr>
	</c:forEach>
</table>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="card_charging_register" /> Thẻ cào: access key <input name="go_card_access_key" value="<c:out value="${prod.card_charging.access_key}" />" />
	secret <input name="go_card_secret_key" value="<c:out value="${prod.card_charging.secret_key}" />" />
	<c:if test="${model.isStaff}">ghi chú <input name="comment" /> <select name="approve_submit"><option value="approve">Duyệt</option><option value="reject">Từ chối</option></select></c:if>
	<input type="submit" value="${model.isStaff ? 'Xác nhận' : 'Đề nghị kết nối'}" /></form>
<h3>Thao tác</h3>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="product_active_change" /><input type="hidden" name="pa" value="${model.isStaff ? prod.staff_action : prod.merchant_action}" />
	<input type="submit" value="Bật / tắt sản phẩm" /></form>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="product_key_generator" /><input type="submit" value="Tạo lại mã truy cập" /></form>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" /><input type="hidden" name="a" value="product_update" />
	Tên <input name="productName" value="<c:out value="${prod.title}" />" /> Mô tả <input name="description" value="<c:out value="${prod.description}" />" />
	Chủ đề <select name="productCategory"><c:forEach items="${model.categories}" var="cat"><option <c:if test="${cat == prod.category}">selected</c:if>><c:out value="${cat}" /></option></c:forEach></select>
	<input type="submit" value="Cập nhật" /></form>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" /><input type="hidden" name="a" value="referers_update" />
	Giới hạn truy cập (tên miền, cách nhau bởi dấu phẩy) <input name="referers" size="40" value="<c:out value="${prod.referers}" />" /> <input type="submit" value="Lưu" /></form>
<h3>Tải SDK</h3>
<form method="post" action="${ctx}/console/product-api" enctype="multipart/form-data"><input type="hidden" name="access_key" value="<c:out value="${prod.access_key}" />" />
	<select name="a"><option value="1">File cấu hình</option><option value="2">Demo</option><option value="3">SDK đầy đủ</option>
		<option value="4">SDK rút gọn</option><option value="5">Tài liệu</option></select>
	Tiêu đề <input name="mainTitle" maxlength="30" /> Câu xác nhận <input name="confirmTitle" maxlength="50" />
	Màu nền <input name="mainBg" value="#39b54a" size="8" /> Logo <input type="file" name="logo" accept="image/*" />
	<input type="submit" value="Tải về" /></form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
