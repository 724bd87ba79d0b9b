<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Chưa có sản phẩm" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Bạn chưa có sản phẩm nào</h2>
<p>Hãy đăng ký một sản phẩm (ứng dụng) để nhận mã truy cập và đăng ký các phương thức thanh toán.</p>
<p><a href="${ctx}/console/rule.wss">Đăng ký sản phẩm</a> | <a href="${ctx}/console/about.wss">Giới thiệu</a></p>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
