<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Kịch bản SMS" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Kịch bản trả lời SMS</h2>
<p><a href="${ctx}/protected/create-sms-scenario.html">Tạo kịch bản</a> |
	<a href="${ctx}/protected/sms-sand-box.html">Sandbox SMS</a> | <a href="${ctx}/protected/iac-sand-box.html">Sandbox IAC</a></p>
<%-- The MO URL of a scenario is this program's /sms-scenario.html with its id: it answers an MO with the scenario's reply. --%>
<c:set var="base" value="${pageContext.request.scheme}://${pageContext.request.serverName}:${pageContext.request.serverPort}${ctx}" />
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Tiêu đề</th><th>Merchant</th><th>Mô tả</th><th>MT mặc định</th><th>Ngày tạo</th><th>Địa chỉ nhận MO</th><th></th></tr>
	<c:forEach items="${model.scenarios}" var="s">
		<tr>
			<td><c:out value="${s.title}" /></td>
			<td><c:out value="${s.merchant}" /></td>
			<td><c:out value="${s.description}" /></td>
			<td><c:out value="${s.defaultResp}" /></td>
			<td><fmt:formatDate value="${s.createdTime}" pattern="dd/MM/yyyy HH:mm" /></td>
			<td><code>${base}/sms-scenario.html?id=${s.id}</code></td>
			<td><a href="${ctx}/protected/edit-sms-scenario.html?id=${s.id}">Sửa</a> |
				<a href="${ctx}/protected/delete-sms-scenario.html?id=${s.id}" onclick="return confirm('Xóa kịch bản?');">Xóa</a></td>
		</tr>
	</c:forEach>
	<c:if test="${empty model.scenarios}"><tr><td colspan="7">Chưa có kịch bản nào.</td></tr></c:if>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
