<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="${empty model.article ? 'Tin tức' : model.article.title}" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<c:choose>
	<c:when test="${empty model.article}"><p>Không tìm thấy bài viết.</p></c:when>
	<c:otherwise>
		<p><a href="${ctx}/tin-tuc.html?cid=${model.category.categoryId}"><c:out value="${model.category.name}" /></a></p>
		<h2><c:out value="${model.article.title}" /></h2>
		<p><c:out value="${model.article.description}" /></p>
		<%-- The body is HTML kept by the editors, shown as it is. --%>
		<div>${model.article.body}</div>
	</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
