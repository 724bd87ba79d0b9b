<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Giao merchant" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2>Đã giao merchant</h2>
<p>Merchant <c:out value="${am.merchant}" /> đã được giao cho <c:out value="${am.depertment}" />.</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
