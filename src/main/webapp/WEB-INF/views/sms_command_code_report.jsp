<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Approved products with SMS charging (SmsCommandCodeReportController), updated in the chosen days; the same
     filters export to Excel at /console/export-sms-command-code.wss. --%>
<c:set var="pageTitle" value="Báo cáo sản phẩm SMS" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sản phẩm có thanh toán SMS</h2>
<p><a href="${ctx}/console/sms-command-code-manager.wss">Kho mã lệnh SMS</a></p>
<form method="get" action="${ctx}/console/sms-command-code-report.wss">
	Merchant <input name="searchMerchant" value="<c:out value="${param.searchMerchant}" />" size="12" /> Mã <input name="commandCode" value="<c:out value="${param.commandCode}" />" size="8" />
	Đầu số <select name="provider"><option value="">Tất cả</option><c:forEach items="${model.providers}" var="prv"><option <c:if test="${prv == param.provider}">selected</c:if>><c:out value="${prv}" /></option></c:forEach></select>
	Trạng thái SMS <select name="status"><option value="">Tất cả</option><c:forEach items="${model.status}" var="st"><option <c:if test="${st == param.status}">selected</c:if>>${st}</option></c:forEach></select>
	Ngày (dd/MM/yyyy - dd/MM/yyyy) <input name="reservation" value="<c:out value="${empty param.reservation ? model.today : param.reservation}" />" size="24" />
	<input type="submit" value="Xem" /></form>
<p>Tổng: ${model.total} | <a href="${ctx}/console/export-sms-command-code.wss?<c:out value="${pageContext.request.queryString}" />">Xuất Excel</a></p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Merchant</th><th>Sản phẩm</th><th>Đầu số</th><th>Mã</th><th>Trạng thái SMS</th><th>Cập nhật</th></tr>
	<c:forEach items="${model.list}" var="prod">
		<tr><td><c:out value="${prod.merchant}" /></td><td><a href="${ctx}/console/product.wss?i=${prod.id}"><c:out value="${prod.title}" /></a></td>
			<td>${prod.sms_charging.provider}</td><td><c:out value="${prod.sms_charging.command}" /></td><td>${prod.sms_charging.status}</td><td>${prod.updated_time_fmt}</td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/cdr_paging.jsp" %>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
