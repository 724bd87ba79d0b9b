<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Đổi mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đổi mật khẩu</h2>
<c:choose>
	<c:when test="${model.err == 2}"><p style="color: red;">Liên kết đổi mật khẩu đã hết hạn (quá 24 giờ).</p></c:when>
	<c:when test="${model.err == 3}"><p style="color: red;">Yêu cầu không hợp lệ.</p></c:when>
	<c:otherwise><p style="color: red;">Liên kết đổi mật khẩu không chính xác hoặc tài khoản không tồn tại.</p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
