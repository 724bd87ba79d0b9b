<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Tra cứu giao dịch SMSplus (IAC)" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Tra cứu giao dịch SMSplus (IAC)</h2>
<form method="get" action="${ctx}/protected/iac-cdr-report.html">
	<%@ include file="/WEB-INF/views/include/cdr_filter.jsp" %>
	<br />Mã game: <input name="gameCode" value="<c:out value="${param.gameCode}" />" size="8" />
	Tin MO: <input name="moMessage" value="<c:out value="${param.moMessage}" />" size="10" />
	Tin MT: <input name="mtMessage" value="<c:out value="${param.mtMessage}" />" size="10" />
	Số điện thoại: <input name="msisdn" value="<c:out value="${param.msisdn}" />" size="12" />
	<br />Trạng thái: <select name="status"><option value="">Tất cả</option><option value="1" ${param.status == '1' ? 'selected' : ''}>Thành công</option><option value="0" ${param.status == '0' ? 'selected' : ''}>Thất bại</option></select>
	Tính cước: <select name="billingStatus"><option value="">Tất cả</option><option value="1" ${param.billingStatus == '1' ? 'selected' : ''}>Có</option><option value="0" ${param.billingStatus == '0' ? 'selected' : ''}>Không</option></select>
	<br />Mệnh giá: <c:forEach items="${model.amounts}" var="a"><label><input type="checkbox" name="amount" value="${a}" <c:forEach items="${paramValues.amount}" var="p"><c:if test="${p == a}">checked</c:if></c:forEach> />${a}</label> </c:forEach>
	<br />Nhà mạng: <c:forEach items="${model.types}" var="t"><label><input type="checkbox" name="type" value="${t.key}" <c:forEach items="${paramValues.type}" var="p"><c:if test="${p == t.key}">checked</c:if></c:forEach> /><c:out value="${t.value}" /></label> </c:forEach>
	<br /><input type="submit" name="submit" value="Tìm kiếm" />
	<button type="submit" name="export" value="true">Xuất Excel</button>
</form>
<p>Tổng số giao dịch: <b id="total"><fmt:formatNumber value="${model.sumary[0]}" maxFractionDigits="2" /></b> |
	Tổng tiền: <b id="amount"><fmt:formatNumber value="${model.sumary[1]}" maxFractionDigits="2" /></b></p>
<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
	<tr><th>Thời gian</th><th>Merchant</th><th>Provider</th><th>Số điện thoại</th><th>Nhà mạng</th><th>Mã game</th><th>Tin MO</th><th>Tin MT</th><th>Số tiền</th><th>Trạng thái</th><th>Tính cước</th></tr>
	<c:forEach items="${model.list}" var="cdr">
	<tr><td><fmt:formatDate value="${cdr.requestTime}" pattern="dd/MM/yyyy HH:mm:ss" /></td><td><c:out value="${cdr.merchant}" /></td><td><c:out value="${cdr.provider}" /></td>
		<td><c:out value="${cdr.msisdn}" /></td><td><c:out value="${cdr.telco}" /></td><td><c:out value="${cdr.command}" /></td>
		<td><c:out value="${cdr.moMessage}" /></td><td><c:out value="${cdr.mtMessage}" /></td><td>${cdr.amount}</td><td><c:out value="${cdr.status}" /></td><td><c:out value="${cdr.billingStatus}" /></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/cdr_paging.jsp" %>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
