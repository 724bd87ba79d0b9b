<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Xác thực email" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Xác thực email</h2>
<c:choose>
	<c:when test="${model.err == 0}"><p>Địa chỉ email của bạn đã được xác thực. <a href="${ctx}/protected/profile.html">Thông tin tài khoản</a></p></c:when>
	<c:when test="${model.err == 2}"><p style="color: red;">Liên kết xác thực đã hết hạn (quá 24 giờ).</p></c:when>
	<c:when test="${model.err == 3}"><p style="color: red;">Yêu cầu xác thực không hợp lệ.</p></c:when>
	<c:otherwise><p style="color: red;">Liên kết xác thực không chính xác hoặc tài khoản không tồn tại.</p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
