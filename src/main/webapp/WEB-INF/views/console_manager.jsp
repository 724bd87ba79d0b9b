<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Quản lý sản phẩm" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sản phẩm của bạn</h2>
<p><a href="${ctx}/console/rule.wss">Đăng ký sản phẩm mới</a> | <a href="${ctx}/console/about.wss">Giới thiệu</a></p>
<c:if test="${sessionScope.account_logined.staff}"><p><a href="${ctx}/console/sms-command-code-manager.wss">Kho mã lệnh SMS</a></p></c:if>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Sản phẩm</th><th>Merchant</th><th>Mã</th><th>Trạng thái</th><c:forEach items="card,sms,iac,wap,bank" var="charging"><th><c:out value="${charging}" /></th></c:forEach></tr>
	<c:forEach items="${model.products}" var="prod">
		<tr>
			<td><a href="${ctx}/console/product.wss?i=${prod.id}"><c:out value="${prod.title}" /></a></td>
			<td><c:out value="${prod.merchant}" /></td>
			<td><c:out value="${prod.app_code}" /></td>
			<td><c:out value="${prod.status}" /></td>
			<c:forEach items="card,sms,iac,wap,bank" var="charging">
				<c:set var="iconKey" value="${charging}_${prod.id}" /><c:set var="statusClass" value="${model.chargingStatusIcon[iconKey]}" />
				<td class="${statusClass}"><c:out value="${model.statusTitle[statusClass]}" /></td>
			</c:forEach>
		</tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
