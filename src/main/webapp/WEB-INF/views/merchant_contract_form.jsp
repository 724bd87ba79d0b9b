<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:set var="pageTitle" value="Hợp đồng merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2><c:out value="${empty contractInfo ? 'Tạo hợp đồng' : 'Sửa hợp đồng'}" /></h2>
<%-- The edit controller hands the stored description, e-mail, phone and ID number over in contractInfo only --%>
<c:set var="stored" value="${not empty contractInfo and pageContext.request.method == 'GET'}" />
<form:form method="post" commandName="command" enctype="multipart/form-data">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Merchant</td><td><c:choose>
			<c:when test="${empty contractInfo and not empty merchants}"><form:select path="merchant" items="${merchants}" /></c:when>
			<c:when test="${empty contractInfo}"><form:input path="merchant" /></c:when>
			<c:otherwise><c:out value="${contractInfo.merchant}" /></c:otherwise></c:choose></td></tr>
		<tr><td>Tên đối tác (*)</td><td><form:input path="merchantName" /> <form:errors path="merchantName" cssStyle="color: red;" /></td></tr>
		<tr><td>Mô tả</td><td><input name="merchantDesc" value="<c:out value='${stored ? contractInfo.merchantDesc : command.merchantDesc}' />"></td></tr>
		<tr><td>Email</td><td><input name="email" value="<c:out value='${stored ? contractInfo.email : command.email}' />"> <form:errors path="email" cssStyle="color: red;" /></td></tr>
		<tr><td>Điện thoại</td><td><input name="phone" value="<c:out value='${stored ? contractInfo.phone : command.phone}' />"> <form:errors path="phone" cssStyle="color: red;" /></td></tr>
		<tr><td>CMND/ĐKKD</td><td><input name="identity" value="<c:out value='${stored ? contractInfo.identity : command.identity}' />"></td></tr>
		<tr><td>Ảnh CMND/ĐKKD</td><td><input type="file" name="file_icon"> <form:errors path="file_icon" cssStyle="color: red;" />
			<c:if test="${not empty contractInfo.identityImage}"><c:out value="${contractInfo.identityImage}" /></c:if></td></tr>
		<tr><td>Số hợp đồng</td><td><form:input path="contractNo" /></td></tr>
		<tr><td>Ngày ký (dd/MM/yyyy)</td><td><form:input path="contract_date_fmt" /> <form:errors path="contract_date_fmt" cssStyle="color: red;" /></td></tr>
		<tr><td>Loại hợp đồng</td><td><form:select path="contractType" items="${contractType}" /></td></tr>
		<tr><td>Chính sách thanh toán</td><td><form:select path="paymentPolicy" items="${paymentPolicy}" /></td></tr>
		<tr><td>Thông tin thanh toán</td><td><form:input path="paymentInfo" /></td></tr>
		<tr><td>Tự gia hạn</td><td><form:checkbox path="autoExtendedContract" /></td></tr>
		<tr><td>Trạng thái</td><td><form:input path="status" size="3" /> (0, 1, 2, 4)</td></tr>
		<tr><td></td><td><input type="submit" value="Lưu"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
