<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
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
<c:set var="note" value="${prod.card_charging.comment}" /><%@ include file="/WEB-INF/views/include/charging_decision.jsp" %></form>
<%-- SMS: a code of the store (listed by service number) or one of the merchant's own; the x of each chosen price is the price digit of the service number. --%>
<datalist id="smsCodes"><c:forEach items="${model.allServiceContent}" var="sv"><c:forEach items="${sv.value}" var="e"><c:if test="${fn:startsWith(e.key, 'mo_')}"><option value="${fn:substringAfter(e.key, 'mo_')}">${sv.key}</option></c:if></c:forEach></c:forEach></datalist>
<c:set var="sms" value="${prod.sms_charging}" /><jsp:useBean id="smsDefault" class="vn.bravotra.merchant.product.model.SmsChargingConfig" />
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="service_code_check" /> Kiểm tra mã tin nhắn: đầu số <select name="service_number"><c:forEach items="${model.allServiceContent}" var="sv"><option <c:if test="${sv.key == sms.provider}">selected</c:if>>${sv.key}</option></c:forEach></select>
	mã <input name="service_code" list="smsCodes" /> <input type="submit" value="Kiểm tra" /> (0: còn trống, 1: đã có người dùng)</form>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="sms_charging_register" /><input type="hidden" name="radio_cmd" value="txtCmd" />
	<input type="hidden" name="mt_type" value="<c:out value="${empty sms.mt_type ? smsDefault.mt_type : sms.mt_type}" />" />
	SMS: đầu số <select name="service_number"><c:forEach items="${model.allServiceContent}" var="sv"><option <c:if test="${sv.key == sms.provider}">selected</c:if>>${sv.key}</option></c:forEach></select>
	mã tin nhắn <input name="service_code" list="smsCodes" value="<c:out value="${sms.command}" />" />
	mức giá <c:forEach items="500,1000,2000,3000,4000,5000,10000,15000" var="price" varStatus="d"><c:set var="checked" value="" />
		<c:forEach items="${sms.shortcodes}" var="sc"><c:if test="${fn:substring(sc, 1, 2) == d.index}"><c:set var="checked" value="checked" /></c:if></c:forEach>
		<label><input type="checkbox" name="service_numbers" value="x${d.index}" ${checked} />${price}</label></c:forEach>
	<br />MO <input name="mo" value="<c:out value="${sms.default_mo}" />" /> MT <input name="mt" value="<c:out value="${sms.default_mt}" />" />
	URL nhận MO <input name="mo_receive_url" value="<c:out value="${sms.endpoint}" />" />
	nhà mạng <c:forEach items="VNP,VMS,VTM,SFE,VNM,BEL" var="ope"><c:set var="checked" value="" /><c:forEach items="${sms.operators}" var="o"><c:if test="${o == ope}"><c:set var="checked" value="checked" /></c:if></c:forEach>
		<label><input type="checkbox" name="operator" value="${ope}" ${checked} />${ope}</label></c:forEach>
<c:set var="note" value="${sms.comment}" /><%@ include file="/WEB-INF/views/include/charging_decision.jsp" %></form>
<c:set var="wap" value="${prod.wap_charging}" />
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="wap_charging_register" /> WAP: access key <input name="go_wap_access_key" value="<c:out value="${wap.access_key}" />" />
	secret <input name="go_wap_secret_key" value="<c:out value="${wap.secret_key}" />" />
	URL trở về <input name="go_wap_back_url" value="<c:out value="${wap.back_url}" />" /> URL lỗi <input name="go_wap_error_url" value="<c:out value="${wap.error_url}" />" />
<c:set var="note" value="${wap.comment}" /><%@ include file="/WEB-INF/views/include/charging_decision.jsp" %></form>
<c:set var="iac" value="${prod.iac_charging}" />
<datalist id="gameCodes"><c:forEach items="${model.gameCodes}" var="gc"><option value="<c:out value="${gc}" />"></c:forEach></datalist>
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="iac_charging_register" /> IAC: <select name="provider"><c:forEach items="1pay_9029,mw_9029" var="prv"><option <c:if test="${prv == iac.provider}">selected</c:if>>${prv}</option></c:forEach></select>
	<label><input type="radio" name="code_group_radio" value="game_code" <c:if test="${empty iac.rep_code}">checked</c:if> />GAME CODE</label> <input name="game_code" list="gameCodes" value="<c:out value="${iac.game_code}" />" />
	<label><input type="radio" name="code_group_radio" value="rep_code" <c:if test="${not empty iac.rep_code}">checked</c:if> />REP CODE</label> <input name="rep_code" value="<c:out value="${iac.rep_code}" />" />
	<br />access key <input name="go_iac_access_key" value="<c:out value="${iac.access_key}" />" /> secret <input name="go_iac_secret_key" value="<c:out value="${iac.secret_key}" />" />
	URL nhận kết quả <input name="go_iac_notify_url" value="<c:out value="${iac.notify_url}" />" />
	<br />MO Viettel <input name="mo_vtm" value="<c:out value="${iac.mo_vtm}" />" /> MO MobiFone <input name="mo_vms" value="<c:out value="${iac.mo_vms}" />" /> MT <input name="mt" value="<c:out value="${iac.mt}" />" />
<c:set var="note" value="${iac.comment}" /><%@ include file="/WEB-INF/views/include/charging_decision.jsp" %></form>
<c:set var="bank" value="${prod.bank_charging}" />
<form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<input type="hidden" name="a" value="bank_charging_register" /> Ngân hàng: access key <input name="go_bank_access_key" value="<c:out value="${bank.access_key}" />" />
	secret <input name="go_bank_secret_key" value="<c:out value="${bank.secret_key}" />" />
	loại <c:forEach items="atm,visa" var="t"><c:set var="checked" value="" /><c:forEach items="${bank.types}" var="bt"><c:if test="${bt == t}"><c:set var="checked" value="checked" /></c:if></c:forEach>
		<label><input type="checkbox" name="go_bank_type" value="${t}" ${checked} />${t}</label></c:forEach>
	URL xử lý kết quả <input name="go_bank_return_url" value="<c:out value="${bank.return_url}" />" />
<c:set var="note" value="${bank.comment}" /><%@ include file="/WEB-INF/views/include/charging_decision.jsp" %></form>
<c:if test="${not model.isStaff}"><form method="post" action="${ctx}/console/api.wss"><input type="hidden" name="pid" value="${prod.id}" />
	<select name="a"><option value="sms_mo_url_update">SMS</option><option value="iac_mo_url_update">IAC</option></select>
	URL nhận MO <input name="mo_url" size="40" /> <input type="submit" value="Cập nhật URL nhận MO" /></form></c:if>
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
