<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Kích hoạt tài khoản" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Kích hoạt tài khoản</h2>
<c:choose>
	<c:when test="${model.err == 0}">
		<p>Tài khoản của bạn đã được kích hoạt thành công.</p>
		<p><a href="${ctx}/login.html">Đăng nhập</a> | <a href="${ctx}/dich-vu.html?n=card">Xem các dịch vụ</a></p>
	</c:when>
	<c:when test="${model.err == 2}">
		<p style="color: red;">Liên kết kích hoạt đã hết hạn (quá 24 giờ).</p>
		<p>Vui lòng <a href="${ctx}/lien-he.html">liên hệ</a> với chúng tôi để được hỗ trợ.</p>
	</c:when>
	<c:when test="${model.err == 3}">
		<p style="color: red;">Yêu cầu kích hoạt không hợp lệ.</p>
	</c:when>
	<c:otherwise>
		<p style="color: red;">Liên kết kích hoạt không chính xác hoặc tài khoản không tồn tại.</p>
	</c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
