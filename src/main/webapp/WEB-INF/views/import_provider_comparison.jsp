<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Sinh đối soát provider" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<p><a href="${ctx}/protected/provider_comparison.html">Danh sách</a></p>
<h2>Sinh đối soát provider từ sản lượng</h2>
<c:if test="${not empty model.exception}"><p style="color: red;"><c:out value="${model.exception}" /></p></c:if>
<form method="get">
	Tháng <input name="month" size="2" value="${model.month}"> Năm <input name="year" size="4" value="${model.year}">
	<input type="submit" value="Xem provider">
</form>
<form method="post">
	<input type="hidden" name="action" value="import"><input type="hidden" name="month" value="${model.month}"><input type="hidden" name="year" value="${model.year}">
	<p>Chu kỳ <select name="paymentPolicy"><option value="30_1">30_1</option><option value="30_15">30_15</option>
		<option value="15_1_1">15_1 kỳ 1</option><option value="15_1_2">15_1 kỳ 2</option></select></p>
	<p>Provider:
	<c:choose>
		<c:when test="${not empty model.merchants}"><c:forEach items="${model.merchants}" var="m"><label><input type="checkbox" name="merchant" value="<c:out value='${m}' />"> <c:out value="${m}" /></label> </c:forEach></c:when>
		<c:otherwise><input name="merchant"></c:otherwise>
	</c:choose></p>
	<input type="submit" value="Sinh đối soát">
</form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
