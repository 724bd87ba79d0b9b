package vn.bravotra.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class URLUtil {

	/**
	 * The parameters of the request as a URL-encoded (UTF-8) query string, without the leading
	 * "?". Names in removeParameters are left out; each entry of parameters (may be null) replaces
	 * the request's values of that name or is added.
	 */
	public static String getQueryString(HttpServletRequest request, Map<String, String> parameters,
			List<String> removeParameters) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Map<String, String[]> requestParameters = request.getParameterMap();
		for (Map.Entry<String, String[]> entry : requestParameters.entrySet()) {
			String name = entry.getKey();
			if ((removeParameters != null && removeParameters.contains(name))
					|| (parameters != null && parameters.containsKey(name))) {
				continue;
			}
			for (String value : entry.getValue()) {
				append(sb, name, value);
			}
		}
		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (removeParameters == null || !removeParameters.contains(entry.getKey())) {
					append(sb, entry.getKey(), entry.getValue());
				}
			}
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value) throws UnsupportedEncodingException {
		if (sb.length() > 0) {
			sb.append("&");
		}
		sb.append(URLEncoder.encode(name, "UTF-8")).append("=");
		if (value != null) {
			sb.append(URLEncoder.encode(value, "UTF-8"));
		}
	}
}
