<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Đổi mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đổi mật khẩu thành công</h2>
<p>Mật khẩu của tài khoản <b><c:out value="${username}" /></b> đã được thay đổi.</p>
<p><a href="${ctx}/login.html">Đăng nhập</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
