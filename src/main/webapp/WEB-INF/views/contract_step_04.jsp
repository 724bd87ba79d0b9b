<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="my" uri="http://bravotra.vn/tags/functions" %>
<%-- One page for the five services: the service is the first word of the address, e.g. /protected/card_contract_step_02.html --%>
<c:set var="service" value="${fn:substringBefore(fn:substringAfter(requestScope['javax.servlet.forward.servlet_path'], '/protected/'), '_contract')}" />
<c:set var="serviceName" value="${my:chargingServiceCode2Text(fn:toUpperCase(service))}" />
<c:set var="pageTitle" value="Hợp đồng điện tử" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Hợp đồng điện tử: <c:out value="${serviceName}" /></h2>
<p>Bước 3/3. Hợp đồng điện tử của bạn đã được lập và lưu.</p>
<p><a href="${ctx}/protected/${service}_contract.html">Tải hợp đồng (PDF)</a> |
	<a href="${ctx}/dich-vu.html?n=${service}">Dịch vụ của bạn</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
