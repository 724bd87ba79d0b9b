<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Xác thực email" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Xác thực email</h2>
<c:if test="${not empty model.error}"><p style="color: red;"><c:out value="${model.error}" /></p></c:if>
<c:if test="${not empty model.notification}"><p><c:out value="${model.notification}" /></p></c:if>
<c:if test="${model.verify_email}"><p>Email <c:out value="${model.email}" /> đã được xác thực.</p></c:if>
<form method="post" action="${ctx}/protected/verify_email.html">
	<input type="hidden" name="action" value="email">
	Email: <input type="text" name="phone" value="<c:out value="${empty param.phone ? model.email : param.phone}" />">
	<input type="submit" value="Gửi email xác thực">
</form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
