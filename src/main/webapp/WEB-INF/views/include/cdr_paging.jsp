<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Pages of a search: the controllers read the 1-based page number from d-49520-p. --%>
<c:if test="${model.total > model.pagesize}">
	<p>Trang:
	<c:forEach begin="1" end="${(model.total + model.pagesize - 1) / model.pagesize}" var="page">
		<c:url var="pageUrl" value=""><c:forEach items="${paramValues}" var="p"><c:if test="${p.key != 'd-49520-p'}"><c:forEach items="${p.value}" var="v"><c:param name="${p.key}" value="${v}" /></c:forEach></c:if></c:forEach><c:param name="d-49520-p" value="${page}" /></c:url>
		<a href="${pageUrl}">${page}</a>
	</c:forEach>
	</p>
</c:if>
