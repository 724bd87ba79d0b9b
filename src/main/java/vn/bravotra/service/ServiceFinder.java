/*
 * Looks up the Spring root web context, either from a servlet context directly or from a request
 * through its session's servlet context. getRequiredWebApplicationContext throws
 * IllegalStateException when no root context was loaded.
 */
package vn.bravotra.service;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Hands out the web application context (the root context loaded from WEB-INF/applicationContext.xml).
 */
public class ServiceFinder {

	public static WebApplicationContext getContext(ServletContext servletContext) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
	}

	/**
	 * getSession() creates a session when the request has none, so calling this also starts a
	 * session.
	 */
	public static WebApplicationContext getContext(HttpServletRequest request) {
		return getContext(request.getSession().getServletContext());
	}
}
