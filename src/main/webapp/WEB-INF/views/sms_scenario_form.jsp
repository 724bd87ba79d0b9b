<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<spring:htmlEscape defaultHtmlEscape="true" />
<c:set var="pageTitle" value="Kịch bản SMS" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>${empty command.idScenario ? 'Tạo kịch bản trả lời SMS' : 'Sửa kịch bản trả lời SMS'}</h2>
<p><a href="${ctx}/protected/list-sms-scenario.html">Danh sách kịch bản</a></p>
<%-- Each criterion is a pair of hd_dieukien (text looked for in the MO) and hd_mt (the reply), read by position. --%>
<form:form method="post" commandName="command">
	<form:hidden path="idScenario" />
	<table id="criteria">
		<tr><td>Tiêu đề</td><td><form:input path="title" size="50" /> <form:errors path="title" cssStyle="color: red;" /></td></tr>
		<tr><td>Mô tả</td><td><form:input path="description" size="50" /> <form:errors path="description" cssStyle="color: red;" /></td></tr>
		<tr><td>MT mặc định</td><td><form:input path="mtDefault" size="50" /> <form:errors path="mtDefault" cssStyle="color: red;" /></td></tr>
		<c:forEach items="${smsScenarioCriterias}" var="crit">
			<tr><td>Điều kiện ${crit.stt}</td><td><input name="hd_dieukien" value="<c:out value="${crit.criteria}" />"> trả lời
				<input name="hd_mt" size="40" value="<c:out value="${crit.respMessage}" />"></td></tr>
		</c:forEach>
	</table>
	<p><button type="button" onclick="addCriterion()">Thêm điều kiện</button> <input type="submit" value="Lưu kịch bản"></p>
</form:form>
<script>
function addCriterion() {
	var row = document.getElementById('criteria').insertRow(-1);
	row.insertCell(0).textContent = 'Điều kiện';
	row.insertCell(1).innerHTML = '<input name="hd_dieukien"> trả lời <input name="hd_mt" size="40">';
}
</script>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
