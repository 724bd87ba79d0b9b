<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Xác thực số điện thoại" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Xác thực số điện thoại</h2>
<c:if test="${not empty model.error}"><p style="color: red;"><c:out value="${model.error}" /></p></c:if>
<c:if test="${model.verify_phone}"><p>Số điện thoại <c:out value="${model.phone}" /> đã được xác thực.</p></c:if>
<form method="post" action="${ctx}/protected/verify_phone.html">
	<input type="hidden" name="action" value="phone">
	Số điện thoại di động: <input type="text" name="phone" value="<c:out value="${empty param.phone ? model.phone : param.phone}" />">
	<input type="submit" value="Gửi mã OTP">
</form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
