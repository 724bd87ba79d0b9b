<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Merchant theo quản lý" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Merchant theo quản lý</h2>
<%@ include file="/WEB-INF/views/include/growth_summary.jsp" %>
<form method="get" action="${ctx}/protected/merchant-manager.html">
	Tài khoản: <input name="searchMerchant" value="<c:out value="${param.searchMerchant}" />" size="12" />
	Ngày tạo (dd/MM/yyyy - dd/MM/yyyy): <input name="reservation" value="<c:out value="${param.reservation}" />" size="25" />
	<br />Phòng: <c:forEach items="${model.allSues}" var="s"><label><input type="checkbox" name="su" value="${s}" <c:forEach items="${paramValues.su}" var="p"><c:if test="${p == s}">checked</c:if></c:forEach> />${s}</label> </c:forEach>
	<br />Quyền: <c:forEach items="${model.roleMap}" var="r"><label><input type="checkbox" name="${r.key}" value="true" ${param[r.key] == 'true' ? 'checked' : ''} /><c:out value="${r.value}" /></label> </c:forEach>
	<br /><input type="submit" value="Tìm kiếm" />
</form>
<p>Tìm thấy <b id="total">${model.size}</b> tài khoản</p>
<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
	<tr><th>Tài khoản</th><th>Họ tên</th><th>E-mail</th><th>Điện thoại</th><th>Quản lý</th><th>Phòng</th><th>Trạng thái</th><th>Ngày tạo</th></tr>
	<c:forEach items="${model.listAccount}" var="a">
	<tr><td><c:out value="${a.username}" /></td><td><c:out value="${a.full_name}" /></td><td><c:out value="${a.email}" /></td><td><c:out value="${a.phone}" /></td>
		<td><c:out value="${a.owner}" /></td><td><c:forEach items="${a.tags}" var="t"><c:out value="${t}" /> </c:forEach></td><td><c:out value="${a.status}" /></td><td><fmt:formatDate value="${a.created_time}" pattern="dd/MM/yyyy HH:mm" /></td></tr>
	</c:forEach>
</table>
<c:if test="${not empty model.ownerList}"><p>Quản lý: <c:forEach items="${model.ownerList}" var="o"><c:out value="${o.username}" /> (<c:forEach items="${model.mapDeptAccountManager[o.username]}" var="t"><c:out value="${t}" /> </c:forEach>) </c:forEach></p></c:if>
<c:if test="${model.size > model.pageSize}">
	<p>Trang: <c:forEach begin="1" end="${(model.size + model.pageSize - 1) / model.pageSize}" var="page">
		<c:url var="pageUrl" value=""><c:forEach items="${paramValues}" var="p"><c:if test="${p.key != 'd-49520-p'}"><c:forEach items="${p.value}" var="v"><c:param name="${p.key}" value="${v}" /></c:forEach></c:if></c:forEach><c:param name="d-49520-p" value="${page}" /></c:url>
		<a href="${pageUrl}">${page}</a></c:forEach></p>
</c:if>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
