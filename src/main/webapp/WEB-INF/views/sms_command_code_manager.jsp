<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SMS command codes (SmsCommandCodeManagerController): figures by status and service number, or the store
     (tab=sms_store) with its filters and the Excel export (export=true). The forms of /console/sms-command-code-api
     are posted as multipart, as that API takes the provider's file. --%>
<c:set var="pageTitle" value="Kho mã lệnh SMS" />
<%@ include file="/WEB-INF/views/include/header.jsp" %>
<h2>Kho mã lệnh SMS</h2>
<p><a href="${ctx}/console/sms-command-code-manager.wss">Thống kê</a> | <a href="${ctx}/console/sms-command-code-manager.wss?tab=sms_store">Kho mã</a> |
	<a href="${ctx}/console/sms-command-code-import">Nhập mã từ danh sách có sẵn</a> |
	<a href="${ctx}/console/sms-command-code-report.wss">Báo cáo sản phẩm SMS</a> |
	<a href="${ctx}/console/merchant-provider-allocation.wss">Cấp đầu số cho merchant</a></p>
<form method="post" action="${ctx}/console/sms-command-code-api" enctype="multipart/form-data"><input type="hidden" name="a" value="sms_command_code_add_or_edit" />
	<input type="submit" value="Thêm mã" /></form>
<c:choose><c:when test="${param.tab != 'sms_store'}">
<p>Tổng số mã: ${model.totalSms}; đã duyệt: ${model.statistic.status_approved}; chờ duyệt: ${model.statistic.status_pending};
	chưa dùng: ${model.totalUnUsed}; có doanh thu: ${model.totalRevenueArising}</p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Đầu số</th><th>Tổng</th><th>Đã duyệt</th><th>Chưa dùng</th><th>Có doanh thu</th></tr>
	<c:forEach items="${model.providers}" var="prv"><c:set var="prvKey" value="provider_${prv}" />
		<tr><td><a href="${ctx}/console/sms-command-code-manager.wss?tab=sms_store&provider=${prv}">${prv}</a></td><td>${model.statistic[prvKey]}</td>
			<td>${model.data[prv].totalApproved}</td><td>${model.data[prv].totalUnUsed}</td><td>${model.data[prv].totalRevenueArising}</td></tr>
	</c:forEach>
</table>
<h3>Mã chưa dùng</h3>
<c:forEach items="${model.unUsedList}" var="cmd"><c:out value="${cmd.provider} ${cmd.command_code}" />; </c:forEach>
<h3>Mã có doanh thu</h3>
<c:forEach items="${model.revenueArisingList}" var="cmd"><c:out value="${cmd.provider} ${cmd.command_code}" /> (${cmd.amount}); </c:forEach>
<h3>Phí duy trì mã của merchant</h3>
<form method="post" action="${ctx}/console/sms-command-code-api" enctype="multipart/form-data"><input type="hidden" name="a" value="sms_command_code_merchant" />
	<select name="merchant"><c:forEach items="${model.merchants}" var="mc"><option><c:out value="${mc}" /></option></c:forEach></select> <input type="submit" value="Xem" /></form>
<h3>Nhập mã do nhà cung cấp duyệt (Excel)</h3>
<p>Dòng 4 là tiêu đề cột, từ dòng 5: mã lệnh, đầu số dịch vụ (cách nhau bởi dấu phẩy), nhóm, mô tả, ngày đăng ký, ngày kích hoạt
	(HH:mm:ss dd-MM-yyyy); dòng cuối là dòng tổng, không đọc.</p>
<form method="post" action="${ctx}/console/sms-command-code-api" enctype="multipart/form-data"><input type="hidden" name="a" value="sms_command_code_provider_approved" />
	<select name="provider"><c:forEach items="${model.providers}" var="prv"><option>${prv}</option></c:forEach></select>
	<input type="file" name="smsCommandCodeFile" /> <input type="submit" value="Đọc file" /></form>
</c:when><c:otherwise>
<form method="get" action="${ctx}/console/sms-command-code-manager.wss"><input type="hidden" name="tab" value="sms_store" />
	Mã <input name="commandCode" value="<c:out value="${param.commandCode}" />" size="8" /> Merchant <input name="searchMerchant" value="<c:out value="${param.searchMerchant}" />" size="12" />
	Đầu số <select name="provider"><option value="">Tất cả</option><c:forEach items="${model.providers}" var="prv"><option <c:if test="${prv == param.provider}">selected</c:if>>${prv}</option></c:forEach></select>
	Trạng thái <select name="status"><option value="">Tất cả</option><c:forEach items="${model.status}" var="st"><option <c:if test="${st == param.status}">selected</c:if>>${st}</option></c:forEach></select>
	Nhà cung cấp <select name="prvStatus"><option value="">Tất cả</option><c:forEach items="${model.status}" var="st"><option <c:if test="${st == param.prvStatus}">selected</c:if>>${st}</option></c:forEach></select>
	Ngày (dd/MM/yyyy - dd/MM/yyyy) <input name="reservation" value="<c:out value="${param.reservation}" />" size="24" />
	<input type="submit" value="Lọc" /></form>
<p>Tổng: ${model.total} | <a href="${ctx}/console/sms-command-code-manager.wss?<c:out value="${pageContext.request.queryString}" />&amp;export=true">Xuất Excel</a></p>
<table border="1" cellpadding="4" style="border-collapse: collapse;">
	<tr><th>Mã</th><th>Đầu số</th><th>Số dịch vụ</th><th>Nhóm</th><th>Merchant</th><th>Sản phẩm</th><th>Nhà cung cấp</th><th>Trạng thái</th><th>Doanh thu</th><th></th></tr>
	<c:forEach items="${model.list}" var="cmd"><c:set var="mcpKey" value="${cmd.provider}_${cmd.command_code}" />
		<tr><td><c:out value="${cmd.command_code}" /></td><td>${cmd.provider}</td><td><c:out value="${cmd.short_codes_string}" /></td><td><c:out value="${cmd.group}" /></td>
			<td><c:out value="${cmd.merchant}" /></td><td><c:out value="${model.mcpMap[mcpKey].title}" /></td><td>${cmd.provider_action}</td><td>${cmd.status}</td><td>${cmd.amount}</td>
			<td><form method="post" action="${ctx}/console/sms-command-code-api" enctype="multipart/form-data"><input type="hidden" name="a" value="sms_command_code_add_or_edit" />
				<input type="hidden" name="i" value="${cmd.id}" /><input type="submit" value="Sửa" /></form></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/include/cdr_paging.jsp" %>
</c:otherwise></c:choose>
<%@ include file="/WEB-INF/views/include/footer.jsp" %>
