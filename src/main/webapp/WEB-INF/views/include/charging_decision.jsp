<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The end of each charging request form of product_details.jsp: the staff's stored note on the request (note), then
     staff add a comment and their decision. --%>
	<c:if test="${not empty note}"><br />Ghi chú của nhân viên: <i><c:out value="${note}" /></i><br /></c:if>
	<c:if test="${model.isStaff}">ghi chú <input name="comment" /> <select name="approve_submit"><option value="approve">Duyệt</option><option value="reject">Từ chối</option></select></c:if>
	<input type="submit" value="${model.isStaff ? 'Xác nhận' : 'Đề nghị kết nối'}" />
