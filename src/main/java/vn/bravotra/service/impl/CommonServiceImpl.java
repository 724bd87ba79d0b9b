/*
 * Turns a dd/MM/yyyy request parameter into a Date at midnight, or null if the parameter is
 * missing or cannot be parsed.
 */
package vn.bravotra.service.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import vn.bravotra.service.CommonService;

@Service
public class CommonServiceImpl implements CommonService {

	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	@Override
	public Date getDate(HttpServletRequest request, String paramName) {
		try {
			// One static formatter serves every thread, so parsing is serialized on it.
			synchronized (dtFormat) {
				return dtFormat.parse(request.getParameter(paramName) + " 00:00:00");
			}
		} catch (Exception e) {
			return null;
		}
	}

}
