package vn.bravotra.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class UrlUtil {

	/**
	 * A host name such as "example.com" or "localhost", with an optional port.
	 */
	private static final Pattern HOST_REGEX = Pattern.compile(
			"^([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)*[a-z0-9]([a-z0-9-]*[a-z0-9])?(:[0-9]{1,5})?$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * True for an absolute http or https URL with a host; false for null.
	 */
	public static boolean isValidUrl(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		try {
			URL u = new URL(url.trim());
			return ("http".equalsIgnoreCase(u.getProtocol()) || "https".equalsIgnoreCase(u.getProtocol()))
					&& StringUtils.isNotEmpty(u.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * True for one entry of a referer list: a host name (e.g. "shop.example.vn") or an http(s)
	 * URL. An empty entry is accepted, so that an empty list clears the restriction.
	 */
	public static boolean validate(String referer) {
		if (StringUtils.isEmpty(referer)) {
			return true;
		}
		return HOST_REGEX.matcher(referer).matches() || isValidUrl(referer);
	}
}
