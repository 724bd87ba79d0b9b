<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Lịch sử đối soát" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/detail_comparison.html?id=${model.comparison_id}">Chi tiết</a></p>
<h2>Lịch sử: <c:out value="${model.comparison.title}" /></h2>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Thời gian</th><th>Người thực hiện</th><th>Thao tác</th><th>Trạng thái</th><th>Lý do</th></tr>
	<c:forEach items="${model.comparisonLogs}" var="l">
	<tr><td><fmt:formatDate value="${l.created_time}" pattern="dd/MM/yyyy HH:mm:ss" /></td><td><c:out value="${l.username}" /></td>
		<td><c:out value="${l.description}" /></td><td>${l.status_before} &rarr; ${l.status_after}</td><td><c:out value="${l.reason}" /></td></tr>
	</c:forEach>
</table>
<p>Tổng số: ${model.total}</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
