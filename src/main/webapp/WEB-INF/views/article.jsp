<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="${model.article.title}" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2><c:out value="${model.article.title}" /></h2>
<%-- The page text is HTML kept by the editors, shown as it is. --%>
<c:choose>
	<c:when test="${empty model.article.content}"><p>Nội dung đang được cập nhật.</p></c:when>
	<c:otherwise><div>${model.article.content}</div></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
