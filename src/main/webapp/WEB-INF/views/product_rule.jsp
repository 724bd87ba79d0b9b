<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Quy định sản phẩm" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Quy định đăng ký sản phẩm</h2>
<p>Sản phẩm phải hợp pháp, đúng mô tả và không vi phạm <a href="${ctx}/dieu-khoan.html">điều khoản sử dụng</a>.
	Mọi phương thức thanh toán của sản phẩm đều được nhân viên xét duyệt.</p>
<c:if test="${model.err == '1'}"><p style="color: red;">Bạn cần đồng ý với các quy định trước khi đăng ký.</p></c:if>
<form method="post">
	<label><input type="checkbox" name="confirm" value="1" /> Tôi đồng ý với các quy định</label>
	<input type="submit" name="submit" value="Tiếp tục" />
</form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
