<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:set var="pageTitle" value="Soạn email marketing" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Soạn email marketing</h2>
<p><a href="${ctx}/protected/manage-email-marketing.html">Danh sách email</a></p>
<form:form method="post" commandName="command" enctype="multipart/form-data">
	<p style="color: red;"><form:errors /></p>
	<table>
		<tr><td>Gửi tới<br><small>email, cách nhau bởi dấu phẩy, chấm phẩy hoặc xuống dòng</small></td><td><form:textarea path="to" rows="4" cols="70" /></td></tr>
		<tr><td>Hoặc file danh sách email</td><td><input type="file" name="bytes"></td></tr>
		<tr><td>Chủ đề</td><td><form:input path="subject" size="70" /></td></tr>
		<tr><td>Nội dung<br><small>HTML</small></td><td><form:textarea path="content" rows="10" cols="70" /></td></tr>
		<tr><td>Mẫu email</td><td><form:select path="template">
			<form:option value="">-- Không dùng mẫu --</form:option>
			<c:forEach var="t" items="${emailTemplates}"><form:option value="${t}"><c:out value="${t}" /></form:option></c:forEach>
		</form:select></td></tr>
		<tr><td>File đính kèm</td><td><input type="file" name="attach_files"><br><input type="file" name="attach_files"><br><input type="file" name="attach_files"></td></tr>
		<tr><td>Thời gian gửi<br><small>dd/MM/yyyy HH:mm</small></td><td><form:input path="send_time" /></td></tr>
		<tr><td></td><td><input type="submit" value="Tạo email"></td></tr>
	</table>
</form:form>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
