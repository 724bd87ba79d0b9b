<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Lịch sử profile" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2>Lịch sử profile</h2>
<p><a href="${ctx}/protected/merchant_profile_detail.html?id=${model.profileId}">Về profile</a> | Số bước: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Thời gian</th><th>Người thực hiện</th><th>Hành động</th><th>Trạng thái</th><th>Mô tả</th><th>Lý do</th></tr>
	<c:forEach items="${model.merchantProfileLogs}" var="l">
		<tr><td><fmt:formatDate value="${l.created_time}" pattern="dd/MM/yyyy HH:mm:ss" /></td><td><c:out value="${l.username}" /></td>
			<td><c:out value="${l.action}" /></td><td>${l.status_before} → ${l.status_after}</td>
			<td><c:out value="${l.description}" /></td><td><c:out value="${l.reason}" /></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
