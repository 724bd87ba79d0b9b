<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Form of one SDK item (SdkItemManagerController); posting it with btnSubmit saves the item and answers "1" or
     the error in plain text. --%>
<c:set var="pageTitle" value="Hàng hóa SDK" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>${empty sdkItem.id ? 'Thêm hàng hóa' : 'Sửa hàng hóa'}</h2>
<c:set var="accessKey" value="${empty sdkItem.access_key ? param.access_key : sdkItem.access_key}" />
<p><a href="${ctx}/console/sdk-item-manager.wss?access_key=<c:out value="${accessKey}" />">Danh sách hàng hóa</a></p>
<form method="post" action="${ctx}/console/sdk-add-or-edit-item.wss" enctype="multipart/form-data">
	<input type="hidden" name="i" value="${sdkItem.id}" /><input type="hidden" name="access_key" value="<c:out value="${accessKey}" />" />
	<table>
		<tr><td>Tên</td><td><input name="title" maxlength="100" value="<c:out value="${sdkItem.title}" />" /></td></tr>
		<tr><td>Loại</td><td><input name="category" maxlength="100" list="categories" value="<c:out value="${sdkItem.category}" />" />
			<datalist id="categories"><c:forEach items="${categories}" var="cat"><option value="<c:out value="${cat}" />" /></c:forEach></datalist></td></tr>
		<tr><td>Mô tả</td><td><textarea name="description" maxlength="255"><c:out value="${sdkItem.description}" /></textarea></td></tr>
		<tr><td>Giá</td><td><input name="price" value="${sdkItem.price}" /></td></tr>
		<tr><td>Thanh toán</td><td><c:forEach items="${allCharging}" var="ct"><c:set var="checked" value="" />
			<c:forEach items="${sdkItem.charging_methods}" var="cm"><c:if test="${cm == ct}"><c:set var="checked" value="checked" /></c:if></c:forEach>
			<label><input type="checkbox" name="charging_methods" value="${ct}" ${checked} />${ct}</label></c:forEach></td></tr>
		<tr><td>Trạng thái</td><td><select name="status"><c:forEach items="${allStatus}" var="st"><option <c:if test="${st == sdkItem.status}">selected</c:if>>${st}</option></c:forEach></select></td></tr>
		<tr><td>Icon</td><td><input type="file" name="icon" accept="image/*" /> <c:out value="${sdkItem.icon_path}" /></td></tr>
	</table>
	<input type="submit" name="btnSubmit" value="Lưu" /></form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
