/*
 * Request helpers for the web layer: rebuilding the current URL, collecting parameter values and
 * choosing the layout folder by language. initFolderLayout tries, in order, an explicit ver
 * parameter, the folder cached in the session, the ver cookie, and then a GeoIP lookup of the
 * client IP, and it caches the result in the session.
 */
package vn.bravotra.service.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.todomap.minigeoip.GeoipResolver;

import vn.bravotra.service.HttpService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.CookieUtil;
import vn.bravotra.utils.Utils;

@Service
public class HttpServiceImpl implements HttpService {

	@Override
	public String getCurrentUrl(HttpServletRequest request) {
		// The query string is appended only when it is non-blank, so /a with no query gives just
		// /a.
		return request.getRequestURI() + (StringUtils.isBlank(request.getQueryString()) ? "" : "?" + request.getQueryString());
	}
	
	@Override
	public String getCurrentPostUrl(HttpServletRequest request) {
		String paramName = null;
		String[] paramValues = null;
		
		//request URI, then every request parameter (query-string ones included) appended to it
		String querySt = request.getRequestURI();
		// Uses ? unless the URI already has ? or &. Each value adds name=value& and the final & is
		// cut, so /pay with a=1 and b="x y" gives /pay?a=1&b=x+y, while no parameters leave /pay?.
		querySt += (!querySt.contains("?") && !querySt.contains("&") ? "?" : "&");
		Enumeration<?> e = request.getParameterNames();
		while (e.hasMoreElements()) {
			paramName = (String) e.nextElement();
			paramValues = request.getParameterValues(paramName);
			try {
				for (String paramValue : paramValues) {
					querySt += paramName + "=" + URLEncoder.encode(paramValue, "UTF-8") + "&";
				}
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		if (querySt.endsWith("&")) querySt = querySt.substring(0, querySt.length() - 1);
		return querySt;
	}
		
	@Override
	public List<String> getParamValues(HttpServletRequest request, String paramName) {
		// Missing and blank values are dropped, and the result is an empty list rather than null
		// when nothing remains.
		List<String> valuesTmp = request.getParameterValues(paramName) != null ? Arrays.asList(request.getParameterValues(paramName)) : null;
		List<String> values = new ArrayList<String>();
		if (valuesTmp != null && valuesTmp.size() > 0) {
			for (String value : valuesTmp) {
				if (!StringUtils.isBlank(value)) values.add(value);
			}
			return values;
		}
		
		return values;
	}

	final private String LAYOUT_FOLDER_KEY="LAYOUT_FOLDER_KEY";
	@Override
	public String initFolderLayout(HttpServletRequest request,
			HttpServletResponse response) {
		String folderLayout="";
		try {
			
			
			String version = StringUtils.trimToEmpty(request.getParameter("ver"));
			
			// An explicit en or vi parameter overrides any stored choice and is kept in a
			// long-lived cookie; en maps to english/ and vi to the root folder.
			if ("en".equalsIgnoreCase(version) || "vi".equalsIgnoreCase(version)) {
				if (response!=null) {
					CookieUtil.setCookieValue(response,"ver",version, Integer.MAX_VALUE);
				}
				if ("en".equalsIgnoreCase(version)) {
					folderLayout="english/";
				} else {
					folderLayout="";
				}
	 		} else {
	 			// The empty string cached for vi is still non-null, so a Vietnamese choice is also
	 			// served from the session without reading the cookie.
	 			if (request.getSession().getAttribute(LAYOUT_FOLDER_KEY)!=null) {
	 				folderLayout = StringUtils.trimToEmpty((String)request.getSession().getAttribute(LAYOUT_FOLDER_KEY));
	 			} else {
	 				version = CookieUtil.getCookieValue(request,"ver");
	 				if (!("en".equalsIgnoreCase(version) || "vi".equalsIgnoreCase(version))) {
			 			GeoipResolver geoipResolver = ServiceFinder.getContext(request).getBean("geoipResolver",GeoipResolver.class);
			 			String coutryCode = geoipResolver.getCountryCode(Utils.getIP(request));
			 			// An unknown country or VN gives vi, and any other country gives en;
			 			// either choice is then stored in the cookie.
			 			if (StringUtils.isEmpty(coutryCode) || "VN".equalsIgnoreCase(coutryCode)) {
			 				version = "vi";	
						} else {
							version = "en";
						}
			 			if (response!=null) {
							CookieUtil.setCookieValue(response,"ver",version, Integer.MAX_VALUE);
						}
		 			}
	 				if ("en".equalsIgnoreCase(version)) {
		 				folderLayout="english/";
		 			} else {
		 				folderLayout="";
		 			}
				}
	 		}

		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			System.out.println(folderLayout);
			request.getSession().setAttribute(LAYOUT_FOLDER_KEY,StringUtils.trimToEmpty(folderLayout));
		}
		
		return folderLayout;
	}


}
