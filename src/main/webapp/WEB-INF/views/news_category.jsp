<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="${empty model.category ? 'Tin tức' : model.category.name}" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2><c:out value="${pageTitle}" /></h2>
<c:if test="${empty model.articles}"><p>Chưa có bài viết.</p></c:if>
<ul>
	<c:forEach var="a" items="${model.articles}">
		<li><a href="${ctx}/bai-viet.html?i=${a.articleId}"><c:out value="${a.title}" /></a>
			<fmt:formatDate value="${a.publishTime}" pattern="dd/MM/yyyy" /> - <c:out value="${a.description}" /></li>
	</c:forEach>
</ul>
<p>
	<c:if test="${not empty model.prev}"><a href="${ctx}/tin-tuc.html?cid=${model.category.categoryId}&amp;p=${model.prev}">Trang trước</a></c:if>
	Trang ${model.page} (${model.total} bài)
	<c:if test="${not empty model.next}"><a href="${ctx}/tin-tuc.html?cid=${model.category.categoryId}&amp;p=${model.next}">Trang sau</a></c:if>
</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
