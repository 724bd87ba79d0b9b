<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="pageTitle" value="Chi tiết email marketing" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<c:set var="e" value="${model.emailMarketing}" />
<c:set var="statusNames" value="${fn:split('Chờ duyệt,Từ chối,Đã duyệt,Đã gửi', ',')}" />
<h2>Email marketing: <c:out value="${e.subject}" /></h2>
<p><a href="${ctx}/protected/manage-email-marketing.html">Danh sách email</a></p>
<p>Trạng thái: <b><c:out value="${statusNames[e.status]}" /></b> | Người tạo: <c:out value="${e.owner}" />
	<c:if test="${not empty e.sender}">| Người duyệt: <c:out value="${e.sender}" /></c:if>
	| Ngày tạo: <fmt:formatDate value="${e.created_time}" pattern="dd/MM/yyyy HH:mm" /></p>
<form method="post" action="${ctx}/protected/email-marketing-detail.html" enctype="multipart/form-data">
	<input type="hidden" name="id" value="${e.id}">
	<table>
		<tr><td>Gửi tới</td><td><textarea name="to" rows="4" cols="70"><c:forEach var="t" items="${e.to}"><c:out value="${t}" />
</c:forEach></textarea></td></tr>
		<tr><td>Chủ đề</td><td><input name="subject" size="70" value="<c:out value="${e.subject}" />"></td></tr>
		<tr><td>Nội dung<br><small>HTML</small></td><td><textarea name="body" rows="10" cols="70"><c:out value="${e.body}" /></textarea></td></tr>
		<tr><td>File đính kèm</td><td>
			<c:forEach var="a" items="${e.attachments}"><label><input type="checkbox" name="attach" value="<c:out value="${a}" />" checked> <c:out value="${a}" /></label><br></c:forEach>
			<input type="file" name="attach_files"></td></tr>
		<tr><td>Thời gian gửi<br><small>dd/MM/yyyy HH:mm</small></td><td><input name="send_time" value="<fmt:formatDate value="${e.send_time}" pattern="dd/MM/yyyy HH:mm" />"></td></tr>
		<tr><td></td><td>
			<c:if test="${e.status != 2}"><button name="action" value="update">Cập nhật</button></c:if>
			<c:if test="${model.isEmailManager}">
				<button name="action" value="approve">Duyệt</button>
				<button name="action" value="reject">Từ chối</button>
			</c:if>
			<c:if test="${e.status == 3}"><button name="action" value="clone">Nhân bản</button></c:if>
		</td></tr>
	</table>
</form>
<h3>Nhật ký</h3>
<%-- The log is written by the program with <br/> or <br /> between its lines. --%>
<div>${fn:replace(fn:replace(fn:escapeXml(e.log), '&lt;br /&gt;', '<br>'), '&lt;br/&gt;', '<br>')}</div>
<h3>Xem trước</h3>
<div style="border: 1px solid #ccc; padding: 8px;">${e.body}</div>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
