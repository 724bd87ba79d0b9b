<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Page top, included statically: set pageTitle before the include. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}" />
<c:set var="loginName" value="${not empty sessionScope.account_logined ? sessionScope.account_logined.username : sessionScope['_const_cas_assertion_'].principal.name}" />
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><c:out value="${pageTitle}" /> - PaySite</title>
</head>
<body style="font-family: Arial, sans-serif; margin: 0 auto; max-width: 900px;">
<div style="border-bottom: 1px solid #ccc; padding: 8px 0;">
	<b><a href="${ctx}/index.html">PaySite</a></b> &nbsp;
	<a href="${ctx}/index.html">Trang chủ</a> |
	<a href="${ctx}/dich-vu.html?n=card">Dịch vụ</a> |
	<a href="${ctx}/gioi-thieu.html">Giới thiệu</a> |
	<a href="${ctx}/lien-he.html">Liên hệ</a> |
	<a href="${ctx}/lucky.html">Trúng thưởng</a> |
	<a href="${ctx}/dang-ky.html">Đăng ký</a>
	<span style="float: right;">
		<c:choose>
			<c:when test="${not empty loginName}">
				<b><a href="${ctx}/protected/profile.html"><c:out value="${loginName}" /></a></b> | <a href="${ctx}/logout.jsp">Đăng xuất</a>
			</c:when>
			<c:otherwise><a href="${ctx}/login.html">Đăng nhập</a></c:otherwise>
		</c:choose>
	</span>
</div>
<div style="padding: 8px 0;">
