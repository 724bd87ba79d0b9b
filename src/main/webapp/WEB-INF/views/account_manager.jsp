<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Quản lý tài khoản" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Quản lý tài khoản</h2>
<%@ include file="/WEB-INF/views/include/growth_summary.jsp" %>
<form method="get" action="${ctx}/protected/account-manager.html">
	Tài khoản: <input name="userName" value="<c:out value="${param.userName}" />" size="12" />
	Họ tên: <input name="fullName" value="<c:out value="${param.fullName}" />" size="12" />
	Người giới thiệu: <input name="referer" value="<c:out value="${param.referer}" />" size="12" />
	Ngày tạo (dd/MM/yyyy - dd/MM/yyyy): <input name="reservation" value="<c:out value="${not empty param.reservation ? param.reservation : model.today}" />" size="25" />
	<input type="submit" value="Tìm kiếm" />
</form>
<p>Tìm thấy <b id="total">${model.total}</b> tài khoản |
	Xuất tài khoản trùng: <a href="${ctx}/protected/export-account-same-info.html?type=email">e-mail</a>, <a href="${ctx}/protected/export-account-same-info.html?type=phone">số điện thoại</a></p>
<table border="1" cellpadding="3" style="border-collapse: collapse; font-size: small;">
	<tr><th>Tài khoản</th><th>Họ tên</th><th>E-mail</th><th>Điện thoại</th><th>Người giới thiệu</th><th>Trạng thái</th><th>Ngày tạo</th></tr>
	<c:forEach items="${model.list}" var="a">
	<tr><td><c:out value="${a.username}" /></td><td><c:out value="${a.full_name}" /></td><td><c:out value="${a.email}" /></td><td><c:out value="${a.phone}" /></td>
		<td><c:out value="${a.referer}" /></td><td><c:out value="${not empty model.status[a.status] ? model.status[a.status] : a.status}" /></td><td><fmt:formatDate value="${a.created_time}" pattern="dd/MM/yyyy HH:mm" /></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/cdr_paging.jsp" %>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
