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
<p>Bước 1/3. Để sử dụng dịch vụ <c:out value="${serviceName}" />, bạn cần ký hợp đồng điện tử với PaySite.
	Hợp đồng gồm hợp đồng chung và phụ lục của dịch vụ, được lập từ thông tin tài khoản của bạn.</p>
<p><a href="${ctx}/dich-vu.html?n=${service}">Tìm hiểu dịch vụ</a> |
	<a href="${ctx}/protected/${service}_contract_step_02.html"><b>Bắt đầu ký hợp đồng</b></a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
