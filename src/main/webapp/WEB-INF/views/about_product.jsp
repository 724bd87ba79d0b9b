<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Giới thiệu sản phẩm" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2><c:out value="${empty model.article.title ? 'Giới thiệu' : model.article.title}" /></h2>
<%-- The page text is HTML kept by the editors, shown as it is. --%>
<c:choose>
	<c:when test="${empty model.article.content}"><p>Nội dung đang được cập nhật.</p></c:when>
	<c:otherwise><div>${model.article.content}</div></c:otherwise>
</c:choose>
<c:if test="${model.isAdmin}"><p><a href="${ctx}/protected/edit-article.html?c=${model.articleCategory}">Sửa nội dung</a></p></c:if>
<p><a href="${ctx}/console/index.wss">Về trang quản lý</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
