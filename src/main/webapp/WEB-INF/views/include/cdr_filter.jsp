<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Filters shared by the transaction searches: date range, merchants and providers the controller offers. --%>
Thời gian (dd/MM/yyyy - dd/MM/yyyy): <input name="reservation" value="<c:out value="${not empty param.reservation ? param.reservation : model.today}" />" size="25" />
<c:if test="${model.isStaff}">Merchant chứa: <input name="searchMerchant" value="<c:out value="${param.searchMerchant}" />" size="10" /></c:if>
<c:if test="${not empty model.merchants}">
	<br />Merchant:
	<c:forEach items="${model.merchants}" var="m"><label><input type="checkbox" name="merchant" value="<c:out value="${m}" />" <c:forEach items="${paramValues.merchant}" var="p"><c:if test="${p == m}">checked</c:if></c:forEach> /><c:out value="${m}" /></label> </c:forEach>
</c:if>
<c:if test="${not empty model.providers}">
	<br />Provider:
	<c:forEach items="${model.providers}" var="m"><label><input type="checkbox" name="provider" value="<c:out value="${m}" />" <c:forEach items="${paramValues.provider}" var="p"><c:if test="${p == m}">checked</c:if></c:forEach> /><c:out value="${m}" /></label> </c:forEach>
</c:if>
