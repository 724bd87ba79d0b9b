<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Đổi mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đổi mật khẩu</h2>
<c:choose>
	<c:when test="${model.accept}"><p>Chúng tôi đã gửi email xác nhận đổi mật khẩu tới địa chỉ email của bạn. Hãy bấm vào liên kết trong email để tiếp tục.</p></c:when>
	<c:otherwise><p>Để đổi mật khẩu, bạn cần xác nhận qua email. <a href="${ctx}/protected/prepare-change-password.html?accept=yes">Gửi email xác nhận</a></p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
