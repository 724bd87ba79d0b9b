/*
 * Request helpers: the current URL for GET and for POST, all values of a named parameter, and
 * initFolderLayout, which returns a String.
 */
package vn.bravotra.service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpService {
	String getCurrentUrl(HttpServletRequest request);
	String getCurrentPostUrl(HttpServletRequest request);
	
	List<String> getParamValues(HttpServletRequest request, String paramName);
	
	String initFolderLayout(HttpServletRequest request, HttpServletResponse response);
	
}
