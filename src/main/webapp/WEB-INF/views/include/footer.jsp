<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Page bottom, included statically after the page body. --%>
</div>
<div style="border-top: 1px solid #ccc; padding: 8px 0; font-size: small; color: #666;">
	&copy; PaySite - Nền tảng thanh toán di động đơn giản nhất |
	<a href="${ctx}/dieu-khoan.html">Điều khoản sử dụng</a> |
	<a href="${ctx}/lien-he.html">Liên hệ</a>
</div>
</body>
</html>
