<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Trang chủ" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>PaySite - Nền tảng thanh toán di động đơn giản nhất</h2>
<p>Thu tiền từ người dùng của bạn qua thẻ cào, SMS, WAP, SMSplus và ngân hàng chỉ với một tài khoản.</p>
<ul>
	<li><a href="${ctx}/dich-vu.html?n=card">Thanh toán qua thẻ cào</a></li>
	<li><a href="${ctx}/dich-vu.html?n=sms">Thanh toán qua SMS</a></li>
	<li><a href="${ctx}/dich-vu.html?n=wap">Thanh toán qua WAP</a></li>
	<li><a href="${ctx}/dich-vu.html?n=iac">Thanh toán qua SMSplus</a></li>
	<li><a href="${ctx}/dich-vu.html?n=bank">Thanh toán qua ngân hàng</a></li>
</ul>
<p>
	<a href="${ctx}/dang-ky.html">Đăng ký tài khoản</a> |
	<a href="${ctx}/login.html">Đăng nhập</a> |
	<a href="${ctx}/quen-mat-khau.html">Quên mật khẩu?</a>
</p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
