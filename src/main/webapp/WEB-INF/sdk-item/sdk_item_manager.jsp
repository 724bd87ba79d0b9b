<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SDK items of a product (SdkItemManagerController). The forms post to the console's SDK item URLs, which answer
     each in plain text; the item form's URL takes the icon, so it is opened by a multipart post too. --%>
<c:set var="prod" value="${model.product}" />
<c:set var="pageTitle" value="Hàng hóa SDK" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Hàng hóa SDK <c:out value="${prod.title}" /></h2>
<c:choose><c:when test="${empty prod}"><p>Không tìm thấy sản phẩm.</p></c:when><c:otherwise>
<p><a href="${ctx}/console/product.wss?i=${prod.id}">Trở về sản phẩm</a></p>
<form method="post" action="${ctx}/console/sdk-add-or-edit-item.wss" enctype="multipart/form-data"><input type="hidden" name="access_key" value="<c:out value="${prod.access_key}" />" />
	<input type="submit" value="Thêm hàng hóa" /></form>
<form method="get" action="${ctx}/console/sdk-item-manager.wss"><input type="hidden" name="access_key" value="<c:out value="${prod.access_key}" />" />
	Tên <input name="itemName" value="<c:out value="${param.itemName}" />" />
	Loại <select name="category"><option value="">Tất cả</option><c:forEach items="${categories}" var="cat"><option <c:if test="${cat == param.category}">selected</c:if>><c:out value="${cat}" /></option></c:forEach></select>
	Trạng thái <select name="status"><option value="">Tất cả</option><c:forEach items="${model.status}" var="st"><option <c:if test="${st == param.status}">selected</c:if>>${st}</option></c:forEach></select>
	<c:forEach items="${model.allCharging}" var="ct"><label><input type="checkbox" name="ct" value="${ct}" />${ct}</label></c:forEach>
	<input type="submit" value="Lọc" /></form>
<p>Tổng: ${model.total}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Tên</th><th>Loại</th><th>Giá</th><th>Thanh toán</th><th>Trạng thái</th><th>Icon</th><th></th></tr>
	<c:forEach items="${model.list}" var="item">
		<tr><td><c:out value="${item.title}" /></td><td><c:out value="${item.category}" /></td><td>${item.price}</td>
			<td><c:forEach items="${item.charging_methods}" var="cm"><c:out value="${cm}" /> </c:forEach></td><td><c:out value="${item.status}" /></td>
			<td><c:out value="${item.icon_path}" /></td>
			<td><form method="post" action="${ctx}/console/sdk-add-or-edit-item.wss" enctype="multipart/form-data"><input type="hidden" name="i" value="${item.id}" />
				<input type="hidden" name="access_key" value="<c:out value="${prod.access_key}" />" /><input type="submit" value="Sửa" /></form>
				<a href="${ctx}/console/sdk-delete-item.wss?i=${item.id}">Xóa</a></td></tr>
	</c:forEach>
</table>
<c:if test="${model.total > model.limit}"><p>Trang: <c:forEach begin="1" end="${(model.total + model.limit - 1) / model.limit}" var="page">
	<a href="${ctx}/console/sdk-item-manager.wss?access_key=${prod.access_key}&d-49520-p=${page}">${page}</a> </c:forEach></p></c:if>
<h3>Loại hàng hóa</h3>
<form method="post" action="${ctx}/console/sdk-add-or-edit-category"><input type="hidden" name="access_key" value="<c:out value="${prod.access_key}" />" />
	<select name="oldCategoryName"><option value="">(loại mới)</option><c:forEach items="${categories}" var="cat"><option><c:out value="${cat}" /></option></c:forEach></select>
	Tên mới <input name="newCategoryName" maxlength="30" /> <input type="submit" value="Lưu" /></form>
<form method="post" action="${ctx}/console/sdk-delete-category"><input type="hidden" name="access_key" value="<c:out value="${prod.access_key}" />" />
	<select name="category"><c:forEach items="${categories}" var="cat"><option><c:out value="${cat}" /></option></c:forEach></select>
	<input type="submit" value="Xóa loại" /></form>
</c:otherwise></c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
