<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:set var="pageTitle" value="Profile merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<c:set var="editing" value="${not empty merchantProfile}" />
<h2><c:out value="${editing ? 'Sửa profile' : 'Tạo profile'}" /></h2>
<form:form method="post" commandName="command" enctype="multipart/form-data">
	<p style="color: red;"><form:errors /></p>
	<h3>Hợp đồng</h3>
	<table>
		<tr><td>Merchant</td><td><c:choose>
			<c:when test="${editing}"><c:out value="${merchantProfile.merchant}" /> (version ${merchantProfile.version}, trạng thái ${merchantProfile.status})</c:when>
			<c:when test="${not empty merchants}"><form:select path="merchant" items="${merchants}" /></c:when>
			<c:otherwise><form:input path="merchant" /></c:otherwise></c:choose> <form:errors path="merchant" cssStyle="color: red;" /></td></tr>
		<tr><td>Tên đối tác (*)</td><td><form:input path="merchantName" /> <form:errors path="merchantName" cssStyle="color: red;" /></td></tr>
		<tr><td>Mô tả</td><td><form:input path="merchantDesc" /></td></tr>
		<c:if test="${editing}">
			<tr><td>Email</td><td><form:input path="email" /> <form:errors path="email" cssStyle="color: red;" /></td></tr>
			<tr><td>Điện thoại</td><td><form:input path="phone" /> <form:errors path="phone" cssStyle="color: red;" /></td></tr>
		</c:if>
		<tr><td>Số hợp đồng</td><td><form:input path="contractNo" /> <form:errors path="contractNo" cssStyle="color: red;" /></td></tr>
		<tr><td>Ngày ký (dd/MM/yyyy)</td><td><form:input path="contractDate" /> <form:errors path="contractDate" cssStyle="color: red;" /></td></tr>
		<c:if test="${editing}">
			<tr><td>Ngày hết hạn (dd/MM/yyyy)</td><td><form:input path="expiry_date" /> <form:errors path="expiry_date" cssStyle="color: red;" /></td></tr>
		</c:if>
		<tr><td>Loại hợp đồng</td><td><form:select path="contractType" items="${contractType}" /> <form:errors path="contractType" cssStyle="color: red;" /></td></tr>
		<tr><td>Chính sách thanh toán</td><td><form:select path="paymentPolicy" items="${paymentPolicy}" /> <form:errors path="paymentPolicy" cssStyle="color: red;" /></td></tr>
		<c:if test="${editing}">
			<tr><td>Thông tin thanh toán</td><td><form:input path="payment_info" /></td></tr>
			<tr><td>Tự gia hạn</td><td><form:checkbox path="autoExtendedContract" /></td></tr>
		</c:if>
	</table>
	<h3>Tỷ lệ</h3>
	<p>Dùng tỷ lệ mặc định: <form:radiobutton path="usingDefaultRate" value="yes" /> có <form:radiobutton path="usingDefaultRate" value="no" /> không</p>
	<p style="font-size: small;">Mỗi nhà mạng: các khoảng "mức phí:tỷ lệ" nối bằng "-", ví dụ 0:0.8-100000:0.85.</p>
	<table border="1" cellpadding="4" style="border-collapse: collapse;">
		<c:forEach items="card,sms,wap,iac,bank" var="service">
			<c:set var="telcoKey" value="ls_${service}_telco" />
			<c:set var="fullKey" value="ls_${service}_telco_full" />
			<c:set var="telcos" value="${not empty requestScope[telcoKey] ? requestScope[telcoKey] : requestScope[fullKey]}" />
			<tr><th>${service}</th><td>
				<c:if test="${editing}">
					<c:set var="defaultField" value="usingDefaultRate${service == 'card' ? 'Card' : service == 'sms' ? 'Sms' : service == 'wap' ? 'Wap' : service == 'iac' ? 'Iac' : 'Bank'}" />
					mặc định <form:radiobutton path="${defaultField}" value="yes" /> có <form:radiobutton path="${defaultField}" value="no" /> không<br>
				</c:if>
				<c:forEach items="${telcos}" var="t">
					<input type="hidden" name="hd_nhamang_${service}" value="<c:out value='${t.telco}' />"><c:out value="${t.telco}" />
					<input name="hd_khoangtyle_${service}" value="<c:choose><c:when test='${empty t.amount_rate_range}'>0:${t.rate}</c:when><c:otherwise><c:out value='${t.amount_rate_range}' /></c:otherwise></c:choose>"><br>
				</c:forEach>
			</td></tr>
		</c:forEach>
	</table>
	<c:if test="${editing}">
		<h3>Định danh</h3>
		<table>
			<tr><td>CMND/ĐKKD</td><td><form:input path="identity" /> <form:errors path="identity" cssStyle="color: red;" /></td></tr>
			<tr><td>Ngày cấp (dd/MM/yyyy)</td><td><form:input path="dateOfIssue" /> <form:errors path="dateOfIssue" cssStyle="color: red;" /></td></tr>
			<tr><td>Nơi cấp</td><td><form:input path="placeOfIssue" /></td></tr>
			<tr><td>Ảnh CMND/ĐKKD</td><td><input type="file" name="identity_file"> <form:errors path="identity_file" cssStyle="color: red;" />
				<c:out value="${command.identityImage}" /></td></tr>
			<c:if test="${enable_verify_identity}"><tr><td>Xác nhận định danh</td><td><form:checkbox path="identityVerified" /></td></tr></c:if>
		</table>
		<h3>Thanh toán</h3>
		<table>
			<tr><td>Hình thức</td><td><form:input path="billing_type" /></td></tr>
			<tr><td>Chủ tài khoản</td><td><form:input path="bank_account_holder" /> <form:errors path="bank_account_holder" cssStyle="color: red;" /></td></tr>
			<tr><td>Số tài khoản</td><td><form:input path="bank_account_number" /> <form:errors path="bank_account_number" cssStyle="color: red;" /></td></tr>
			<tr><td>Ngân hàng</td><td><form:select path="bank_name"><form:option value="" label="--" /><form:options items="${banks}" itemValue="code" itemLabel="name" /></form:select></td></tr>
			<tr><td>Tỉnh/thành phố</td><td><form:select path="bank_city"><form:option value="" label="--" /><form:options items="${provinces}" itemValue="code" itemLabel="name" /></form:select></td></tr>
			<tr><td>Chi nhánh</td><td><form:input path="bank_branch" /></td></tr>
		</table>
		<h3>Bản cứng hợp đồng</h3>
		<table>
			<tr><td>Hợp đồng chung</td><td><form:checkbox path="hasHardCopy" /> <input type="file" name="hard_contract_file"> <form:errors path="hard_contract_file" cssStyle="color: red;" /></td></tr>
			<tr><td>CARD</td><td><form:checkbox path="hasHardCardCopy" /> <input type="file" name="hard_card_contract_file"></td></tr>
			<tr><td>SMS</td><td><form:checkbox path="hasHardSmsCopy" /> <input type="file" name="hard_sms_contract_file"></td></tr>
			<tr><td>WAP</td><td><form:checkbox path="hasHardWapCopy" /> <input type="file" name="hard_wap_contract_file"></td></tr>
			<tr><td>IAC</td><td><form:checkbox path="hasHardIacCopy" /> <input type="file" name="hard_iac_contract_file"></td></tr>
			<tr><td>BANK</td><td><form:checkbox path="hasHardBankCopy" /> <input type="file" name="hard_bank_contract_file"></td></tr>
		</table>
	</c:if>
	<p><input type="submit" value="Lưu"></p>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
