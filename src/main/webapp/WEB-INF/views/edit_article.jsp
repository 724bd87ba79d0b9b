<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:set var="pageTitle" value="Sửa bài viết" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Sửa bài viết của trang</h2>
<%-- Choosing a category reloads the form with that category's article. --%>
<form:form method="post" commandName="command">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Chủ đề (*)</td><td>
			<form:select path="category" onchange="location.href='?c=' + this.value">
				<form:option value="NONE">-- Chọn chủ đề --</form:option>
				<form:options items="${categories}" />
			</form:select> <form:errors path="category" cssStyle="color: red;" /></td></tr>
		<tr><td>Tiêu đề (*)</td><td><form:input path="title" size="60" /> <form:errors path="title" cssStyle="color: red;" /></td></tr>
		<tr><td>Nội dung (*)<br><small>HTML</small></td><td><form:textarea path="content" rows="14" cols="80" /> <form:errors path="content" cssStyle="color: red;" /></td></tr>
		<tr><td>Xuất bản</td><td><form:checkbox path="is_published" /></td></tr>
		<tr><td></td><td><input type="submit" value="Lưu"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
