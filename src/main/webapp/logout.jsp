<%-- Sign-out: ends the session here, then at the CAS server, which sends the browser back to the home page. --%>
<%@ page import="org.springframework.web.context.support.WebApplicationContextUtils" %><%
	session.invalidate();
	org.springframework.core.env.Environment env = null;
	String casUrl = System.getProperty("cas.server.url", "http://localhost:8081/cas");
	String appUrl = System.getProperty("app.url", "http://localhost:8080");
	response.sendRedirect(casUrl + "/logout?service=" + java.net.URLEncoder.encode(appUrl + "/index.html", "UTF-8"));
%>
