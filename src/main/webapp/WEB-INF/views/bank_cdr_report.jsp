<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Tra cứu giao dịch ngân hàng" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Tra cứu giao dịch ngân hàng</h2>
<form method="get" action="${ctx}/protected/bank-cdr-report.html">
	<%@ include file="/WEB-INF/views/include/cdr_filter.jsp" %>
	<br />Mã đơn hàng: <input name="orderId" value="<c:out value="${param.orderId}" />" size="12" />
	Thông tin đơn hàng: <input name="orderInfo" value="<c:out value="${param.orderInfo}" />" size="15" />
	<br />Trạng thái: <c:forEach items="${model.status}" var="s"><label><input type="checkbox" name="status" value="${s}" <c:forEach items="${paramValues.status}" var="p"><c:if test="${p == s}">checked</c:if></c:forEach> /><c:out value="${s}" /></label> </c:forEach>
	<br />Mã phản hồi: <c:forEach items="${model.response_codes}" var="r"><label><input type="checkbox" name="response_code" value="${r}" <c:forEach items="${paramValues.response_code}" var="p"><c:if test="${p == r}">checked</c:if></c:forEach> /><c:out value="${r}" /></label> </c:forEach>
	<br /><input type="submit" name="submit" value="Tìm kiếm" />
	<button type="submit" name="export" value="true">Xuất Excel</button>
</form>
<p>Tổng số giao dịch: <b id="total"><fmt:formatNumber value="${model.sumary[0]}" maxFractionDigits="2" /></b> |
	Tổng tiền: <b id="amount"><fmt:formatNumber value="${model.sumary[1]}" maxFractionDigits="2" /></b></p>
<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
	<tr><th>Thời gian</th><th>Merchant</th><th>Provider</th><th>Mã đơn hàng</th><th>Thông tin đơn hàng</th><th>Loại thẻ</th><th>Số tiền</th><th>Mã phản hồi</th><th>Trạng thái</th></tr>
	<c:forEach items="${model.list}" var="cdr">
	<tr><td><fmt:formatDate value="${cdr.request_time}" pattern="dd/MM/yyyy HH:mm:ss" /></td><td><c:out value="${cdr.merchant}" /></td><td><c:out value="${cdr.provider}" /></td>
		<td><c:out value="${cdr.order_id}" /></td><td><c:out value="${cdr.order_info}" /></td><td><c:out value="${cdr.card_type}" /></td>
		<td>${cdr.amount}</td><td><c:out value="${cdr.response_code}" /></td><td><c:out value="${cdr.status}" /></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/cdr_paging.jsp" %>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
