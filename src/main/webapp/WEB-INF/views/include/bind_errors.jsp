<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The validator's errors of the form "command", included statically by the sandbox screens. --%>
<spring:hasBindErrors name="command">
	<ul style="color: red;"><c:forEach items="${errors.allErrors}" var="error"><li><spring:message message="${error}" /></li></c:forEach></ul>
</spring:hasBindErrors>
