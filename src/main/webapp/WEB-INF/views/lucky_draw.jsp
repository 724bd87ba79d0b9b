<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Quay thưởng" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Quay thưởng chương trình MOMO2407</h2>
<p>
	<a href="${ctx}/protected/lucky-draw.html?action=card">Quay giải thẻ cào</a> |
	<a href="${ctx}/protected/lucky-draw.html?action=galaxy">Quay giải Galaxy S3</a> |
	<a href="${ctx}/lucky.html">Xem kết quả</a>
</p>
<%-- The controller sets type only for an admin's draw. --%>
<c:choose>
	<c:when test="${not empty model.lucky_gift_code}">
		<p style="color: green;">Merchant trúng thưởng: <b><c:out value="${model.lucky_merchant}" /></b>,
			mã dự thưởng: <b><c:out value="${model.lucky_gift_code}" /></b>. Đã gửi SMS và email thông báo.</p>
		<c:url var="announceUrl" value="/lucky.html">
			<c:param name="t" value="${model.type}" />
			<c:param name="u" value="${model.lucky_merchant}" />
			<c:param name="c" value="${model.lucky_gift_code}" />
		</c:url>
		<p><a href="${announceUrl}">Công bố kết quả</a></p>
	</c:when>
	<c:when test="${not empty model.type}">
		<p style="color: red;">Không còn giải hoặc không có mã dự thưởng để quay.</p>
	</c:when>
	<c:when test="${param.action == 'card' or param.action == 'galaxy'}">
		<p style="color: red;">Bạn không có quyền thực hiện chức năng này.</p>
	</c:when>
</c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
