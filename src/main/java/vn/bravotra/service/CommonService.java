package vn.bravotra.service;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for reading typed values from request parameters.
 */
public interface CommonService {

	/**
	 * Get Date param from request by <code>name</code> 
	 */
	Date getDate(HttpServletRequest request, String name);

}
