<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Nhà phát triển" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Thông tin cho nhà phát triển</h2>
<table>
	<tr><td>Tài khoản</td><td><c:out value="${model.account.username}" /></td></tr>
	<tr><td>Access key</td><td><code><c:out value="${model.account.access_key}" /></code></td></tr>
	<tr><td>Secret</td><td><code><c:out value="${model.account.secret}" /></code></td></tr>
</table>
<h3>Hợp đồng dịch vụ</h3>
<ul>
	<c:forEach items="${model.chargingConfirms}" var="confirm">
		<li><c:out value="${confirm.key}" />: ${confirm.value ? 'đã ký hợp đồng' : 'chưa ký hợp đồng'}</li>
	</c:forEach>
</ul>
<c:if test="${not empty model.product}">
	<h3>Sản phẩm mặc định: <c:out value="${model.product.title}" /></h3>
	<table>
		<tr><td>Access key</td><td><code><c:out value="${model.product.access_key}" /></code></td></tr>
		<tr><td>Secret</td><td><code><c:out value="${model.product.secret}" /></code></td></tr>
		<c:forEach items="card,sms,wap,iac" var="charging">
			<c:set var="iconKey" value="${charging}_${model.product.id}" /><c:set var="statusClass" value="${model.chargingStatusIcon[iconKey]}" />
			<tr><td><c:out value="${charging}" /></td><td class="${statusClass}"><c:out value="${model.statusTitle[statusClass]}" /></td></tr>
		</c:forEach>
	</table>
</c:if>
<h3>Mã lệnh</h3>
<c:forEach items="${model.cmdCodeMap}" var="cmd"><p><c:out value="${cmd.key}" />: <c:forEach items="${cmd.value}" var="code"><code><c:out value="${code}" /></code> </c:forEach></p></c:forEach>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
