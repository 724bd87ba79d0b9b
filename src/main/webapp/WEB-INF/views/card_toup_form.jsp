<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Form nạp thẻ nhúng" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Form nạp thẻ cào nhúng vào trang của bạn</h2>
<p>Sản phẩm đã duyệt:</p>
<ul><c:forEach items="${products}" var="p"><li><c:out value="${p.title}" /> (<c:out value="${p.app_code}" />), access key
	<code><c:out value="${p.access_key}" /></code></li></c:forEach></ul>
<c:choose>
	<%-- manhung is the HTML form of the first product, posting the card to ${merchantApiDeposit}. --%>
	<c:when test="${not empty manhung}">
		<p>Mã nhúng: chép đoạn HTML này vào trang của bạn.</p>
		<textarea id="ma_nhung" rows="8" cols="100" readonly><c:out value="${manhung}" /></textarea>
		<h3>Xem trước</h3>
		${manhung}
	</c:when>
	<c:otherwise><p style="color: red;">Bạn chưa có sản phẩm nào được duyệt.</p></c:otherwise>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
