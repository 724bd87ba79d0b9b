<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Hồ sơ provider" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<c:set var="pp" value="${model.providerProfile}" />
<h2>Hồ sơ provider <c:out value="${pp.providerCode}" /></h2>
<table>
	<tr><td>Tên</td><td><c:out value="${pp.providerName}" /></td></tr>
	<tr><td>Mã hồ sơ</td><td><c:out value="${pp.profileCode}" /></td></tr>
	<tr><td>Hợp đồng</td><td><c:out value="${pp.contractNo}" /> ngày <fmt:formatDate value="${pp.contractDate}" pattern="dd/MM/yyyy" />, loại <c:out value="${pp.contractType}" /></td></tr>
	<tr><td>Chu kỳ thanh toán</td><td><c:out value="${pp.paymentPolicy}" /></td></tr>
</table>
<c:if test="${model.isViewRate}">
<c:forEach items="CARD,SMS,WAP,IAC,BANK" var="svc">
	<c:set var="rates" value="${model['ls_'.concat(svc.toLowerCase()).concat('_telco')]}" />
	<c:if test="${not empty rates}">
	<h3>Tỷ lệ ${svc}</h3>
	<table border="1" cellpadding="4" style="border-collapse: collapse;">
		<tr><th>Nhà mạng</th><th>Doanh thu</th><th>Tỷ lệ (%)</th></tr>
		<c:forEach items="${rates}" var="t">
			<c:forEach items="${t.rates}" var="r" varStatus="i">
			<tr><c:if test="${i.first}"><td rowspan="${t.rates.size()}"><c:out value="${t.telco}" /></td></c:if>
				<td>từ <fmt:formatNumber value="${r.amount}" pattern="#,##0" /></td><td>${r.rate}</td></tr>
			</c:forEach>
		</c:forEach>
	</table>
	</c:if>
</c:forEach>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
