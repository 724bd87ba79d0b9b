<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Tin nhắn" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<c:choose>
	<c:when test="${not empty model.mess}">
		<h2><c:out value="${model.mess.title}" /></h2>
		<p><small><c:out value="${model.mess.created_time}" /></small></p>
		<div>${model.mess.content}</div>
	</c:when>
	<c:otherwise><p style="color: red;">Không tìm thấy tin nhắn.</p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
