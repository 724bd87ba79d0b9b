<%-- Sign-out: ends the session here, then at the CAS server, which sends the browser back to the home page. --%>
<%@ page import="vn.bravotra.common.SharedConstants, java.net.URLEncoder" %><%
	session.invalidate();
	response.sendRedirect(SharedConstants.getSetting("cas.server.url") + "/logout?service="
			+ URLEncoder.encode(SharedConstants.getSetting("app.url") + "/index.html", "UTF-8"));
%>
