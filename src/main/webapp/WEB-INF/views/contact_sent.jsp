<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Liên hệ" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đã gửi thông tin liên hệ</h2>
<p>Cảm ơn bạn đã liên hệ với chúng tôi. Chúng tôi sẽ phản hồi bạn trong thời gian sớm nhất.</p>
<p><a href="${ctx}/index.html">Về trang chủ</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
