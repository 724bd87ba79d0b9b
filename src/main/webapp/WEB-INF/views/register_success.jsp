<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Đăng ký thành công" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đăng ký thành công</h2>
<p>Cảm ơn bạn đã đăng ký tài khoản. Chúng tôi đã gửi một email kích hoạt tới địa chỉ email bạn đăng ký;
	vui lòng mở email và bấm vào liên kết kích hoạt trong vòng 24 giờ.</p>
<p><a href="${ctx}/login.html">Đăng nhập</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
