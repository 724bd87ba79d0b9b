<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Sinh đối soát từ sản lượng" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/comparison_index.html">Danh sách</a></p>
<h2>Sinh đối soát từ sản lượng</h2>
<c:if test="${not empty model.exception}"><p style="color: red;"><c:out value="${model.exception}" /></p></c:if>
<form method="post">
	<input type="hidden" name="action" value="import">
	<p>Tháng <input name="month" size="2" value="${model.month}"> Năm <input name="year" size="4" value="${model.year}">
	Chu kỳ <select name="paymentPolicy"><option value="30_1">30_1</option><option value="30_15">30_15</option>
		<option value="15_1_1">15_1 kỳ 1</option><option value="15_1_2">15_1 kỳ 2</option></select></p>
	<p>Merchant:<br>
	<c:choose>
		<c:when test="${not empty model.merchants}"><select name="merchant" multiple size="8">
			<c:forEach items="${model.merchants}" var="m"><option><c:out value="${m}" /></option></c:forEach></select></c:when>
		<c:otherwise><input name="merchant"> <input name="merchant"> <input name="merchant"></c:otherwise>
	</c:choose></p>
	<p><input type="submit" value="Sinh đối soát"></p>
</form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
