<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="pageTitle" value="Đối soát" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Đối soát</h2>
<%@ include file="/WEB-INF/views/include/comparison_list.jsp" %>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
