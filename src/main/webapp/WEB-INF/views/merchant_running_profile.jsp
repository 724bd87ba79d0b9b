<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Profile đang chạy" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<c:set var="mp" value="${model.merchantProfile}" />
<h2>Profile đang chạy của <c:out value="${mp.merchant}" /></h2>
<p>Mã <c:out value="${mp.profileCode}" />, version ${mp.version}, hiệu lực từ <fmt:formatDate value="${mp.effectiveDate}" pattern="dd/MM/yyyy HH:mm" />,
	hợp đồng <c:out value="${mp.contractInfo.contractNo}" /> <c:out value="${model.contract_date}" /></p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Dịch vụ</th><th>Nhà mạng</th><th>Mức phí : tỷ lệ</th></tr>
	<c:forEach items="card,sms,wap,iac,bank" var="service">
		<c:set var="telcoKey" value="ls_${service}_telco" />
		<c:forEach items="${model[telcoKey]}" var="t">
			<tr><td>${service}</td><td><c:out value="${t.telco}" /></td>
				<td><c:forEach items="${t.rates}" var="r">${r.amount} : ${r.rate}<br></c:forEach></td></tr>
		</c:forEach>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
