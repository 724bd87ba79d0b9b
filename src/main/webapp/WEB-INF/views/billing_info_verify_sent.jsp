<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Xác thực thông tin thanh toán" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Xác thực thông tin thanh toán</h2>
<p><c:out value="${notification}" /></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
