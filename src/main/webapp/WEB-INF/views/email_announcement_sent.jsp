<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Gửi thông báo" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đã gửi thông báo</h2>
<p>Email thông báo đã được gửi tới các merchant đã chọn.</p>
<p><a href="${ctx}/protected/email-announcement.html">Gửi thông báo khác</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
