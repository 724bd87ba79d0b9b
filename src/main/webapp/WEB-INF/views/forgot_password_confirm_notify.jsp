<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Đổi mật khẩu" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đổi mật khẩu</h2>
<p style="color: red;">Liên kết đổi mật khẩu không hợp lệ hoặc đã hết hạn.</p>
<p><a href="${ctx}/quen-mat-khau.html">Gửi lại yêu cầu lấy lại mật khẩu</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
