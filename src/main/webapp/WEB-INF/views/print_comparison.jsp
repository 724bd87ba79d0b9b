<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Biên bản đối soát</title></head>
<body style="font-family: Arial, sans-serif; max-width: 800px; margin: 0 auto;" onload="window.print()">
<h2 style="text-align: center;">BIÊN BẢN ĐỐI SOÁT</h2>
<%@ include file="/WEB-INF/views/include/comparison_sheet.jsp" %>
<p style="text-align: right;">Hà Nội, ${model.dd_mm_yyyy}</p>
<table width="100%"><tr><td align="center"><b>ĐẠI DIỆN CỔNG THANH TOÁN</b></td><td align="center"><b>ĐẠI DIỆN MERCHANT</b></td></tr></table>
</body></html>
