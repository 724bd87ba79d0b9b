<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="pageTitle" value="Đề nghị profile" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<%@ include file="/WEB-INF/views/include/merchant_nav.jsp" %>
<h2>Đề nghị profile cho merchant</h2>
<form method="get">Merchant <input name="searchMerchant" value="<c:out value='${param.searchMerchant}' />"> <input type="submit" value="Tìm"></form>
<p>Tổng: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Merchant</th><th>Họ tên</th><th>Profile đang chạy</th><th>Đề nghị profile mới</th></tr>
	<c:forEach items="${model.list}" var="u">
		<c:set var="active" value="${model.mapMerchantActivedProfiles[u.username]}" />
		<tr><td><c:out value="${u.username}" /></td><td><c:out value="${u.full_name}" /></td>
			<td><c:if test="${not empty active}"><a href="${ctx}/protected/merchant_profile_detail.html?id=${active.id}">version ${active.version}</a></c:if></td>
			<td><form method="post" action="${ctx}/protected/merchant_profile_api.html">
				<input type="hidden" name="a" value="proposal_profile"><input type="hidden" name="popup_pid" value="${u.username}">
				<input type="hidden" name="popup_status" value="0"><input type="hidden" name="popup_puser" value="${u.username}">
				Tên đối tác <input name="popup_pfullname" value="<c:out value='${u.full_name}' />">
				<c:if test="${not empty active}">từ version <input name="tags" size="3" value="${active.version}"></c:if>
				<button name="submit2" value="approve">Đề nghị</button></form></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
