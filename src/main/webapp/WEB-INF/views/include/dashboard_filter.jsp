<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Filters and tabs shared by the traffic and the revenue dashboards; the form posts back to dashUrl. --%>
<form method="get" action="${dashUrl}">
	Ngày (dd/MM/yyyy - dd/MM/yyyy): <input name="reservation" value="<c:out value="${not empty param.reservation ? param.reservation : model.today}" />" size="25" />
	Dịch vụ: <select name="chargingService"><option value="">Tất cả</option><c:forEach items="${fn:split('CARD,SMS,WAP,IAC,BANK', ',')}" var="s"><option ${param.chargingService == s ? 'selected' : ''}>${s}</option></c:forEach></select>
	<c:if test="${not empty model.departments}">Phòng: <select name="department"><option value="">Tất cả</option><c:forEach items="${model.departments}" var="d"><option ${param.department == d ? 'selected' : ''}><c:out value="${d}" /></option></c:forEach></select></c:if>
	<c:if test="${not empty model.merchants}">Merchant: <select name="merchant"><option value="">Tất cả</option><c:forEach items="${model.merchants}" var="m"><option ${param.merchant == m ? 'selected' : ''}><c:out value="${m}" /></option></c:forEach></select></c:if>
	<c:if test="${not empty model.providers}">Provider: <select name="paymentProvider"><option value="">Tất cả</option><c:forEach items="${model.providers}" var="m"><option ${param.paymentProvider == m ? 'selected' : ''}><c:out value="${m}" /></option></c:forEach></select></c:if>
	<c:if test="${not empty model.merchantPolicies}">Chính sách: <select name="merchantPolicy"><option value="">Tất cả</option><c:forEach items="${model.merchantPolicies}" var="m"><option ${param.merchantPolicy == m ? 'selected' : ''}>${m}</option></c:forEach></select></c:if>
	<c:if test="${not empty model.merchantContracts}">Hợp đồng: <select name="merchantContract"><option value="">Tất cả</option><c:forEach items="${model.merchantContracts}" var="m"><option ${param.merchantContract == m ? 'selected' : ''}>${m}</option></c:forEach></select></c:if>
	<input type="hidden" name="tab" value="<c:out value="${param.tab}" />" />
	<input type="submit" value="Xem" />
</form>
<p>Xem theo:
<c:forEach items="${fn:split('cont:Nội dung|merchant:Merchant|new_merchant:Merchant mới|merchant_policy:Chính sách|merchant_contract:Hợp đồng|provider:Provider|service:Dịch vụ|price:Mệnh giá|telco:Nhà mạng', '|')}" var="t">
	<c:set var="tabName" value="${fn:substringBefore(t, ':')}" />
	<c:url var="tabUrl" value="${dashUrl}"><c:forEach items="${param}" var="p"><c:if test="${p.key != 'tab'}"><c:param name="${p.key}" value="${p.value}" /></c:if></c:forEach><c:param name="tab" value="${tabName}" /></c:url>
	<a href="${tabUrl}">${param.tab == tabName ? '<b>' : ''}${fn:substringAfter(t, ':')}${param.tab == tabName ? '</b>' : ''}</a> |
</c:forEach>
</p>
