<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Quên mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đã gửi email lấy lại mật khẩu</h2>
<p>Chúng tôi đã gửi liên kết đổi mật khẩu tới email <b><c:out value="${email}" /></b>.
	Liên kết có hiệu lực trong 24 giờ.</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
