<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="pageTitle" value="Quản lý email marketing" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Email marketing</h2>
<p><a href="${ctx}/protected/email-marketing.html">Soạn email mới</a></p>
<p>
	<a href="?tab=all">Tất cả (${model.totalAll})</a> |
	<a href="?tab=inactive">Chờ duyệt (${model.totalInit})</a> |
	<a href="?tab=active">Đã duyệt (${model.totalApproved})</a> |
	<a href="?tab=reject">Từ chối (${model.totalRejected})</a> |
	<a href="?tab=sent">Đã gửi (${model.totalSent})</a>
</p>
<form method="get">
	<input type="hidden" name="tab" value="<c:out value="${param.tab}" />">
	Chủ đề <input name="subject" value="<c:out value="${param.subject}" />">
	Nội dung <input name="body" value="<c:out value="${param.body}" />">
	Ngày tạo <input name="reservation" size="25" value="<c:out value="${empty param.reservation ? model.today : param.reservation}" />">
	<input type="submit" value="Lọc">
</form>
<c:set var="statusNames" value="${fn:split('Chờ duyệt,Từ chối,Đã duyệt,Đã gửi', ',')}" />
<table border="1" cellpadding="4" cellspacing="0" style="border-collapse: collapse; margin-top: 8px;">
	<tr><th>Chủ đề</th><th>Người tạo</th><th>Số người nhận</th><th>Trạng thái</th><th>Thời gian gửi</th><th>Ngày tạo</th></tr>
	<c:forEach var="e" items="${model.list}">
		<tr>
			<td><a href="${ctx}/protected/email-marketing-detail.html?id=${e.id}"><c:out value="${empty e.subject ? '(không chủ đề)' : e.subject}" /></a></td>
			<td><c:out value="${e.owner}" /></td>
			<td>${fn:length(e.to)}</td>
			<td><c:out value="${statusNames[e.status]}" /></td>
			<td><fmt:formatDate value="${e.send_time}" pattern="dd/MM/yyyy HH:mm" /></td>
			<td><fmt:formatDate value="${e.created_time}" pattern="dd/MM/yyyy HH:mm" /></td>
		</tr>
	</c:forEach>
	<c:if test="${empty model.list}"><tr><td colspan="6">Không có email nào.</td></tr></c:if>
</table>
<p>Tổng: ${model.total}
	<c:if test="${model.total > model.pagesize}">| Trang:
		<c:forEach begin="0" end="${model.total - 1}" step="${model.pagesize}" varStatus="p">
			<a href="?tab=<c:out value="${param.tab}" />&amp;d-49520-p=${p.count}">${p.count}</a>
		</c:forEach>
	</c:if>
</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
