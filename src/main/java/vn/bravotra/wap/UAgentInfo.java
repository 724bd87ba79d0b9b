package vn.bravotra.wap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Tells the kind of browser from the request's User-Agent and Accept headers, both compared in
 * lower case. RegisterController sends every mobile browser, tablets included, to the .mobi
 * screens.
 */
public class UAgentInfo {

	private final String userAgent;
	private final String httpAccept;

	public UAgentInfo(HttpServletRequest request) {
		this.userAgent = StringUtils.lowerCase(StringUtils.trimToEmpty(request.getHeader("User-Agent")));
		this.httpAccept = StringUtils.lowerCase(StringUtils.trimToEmpty(request.getHeader("Accept")));
	}

	private boolean has(String part) {
		return userAgent.indexOf(part) != -1;
	}

	private boolean detectAndroidPhone() {
		return has("android") && has("mobile");
	}

	/**
	 * iPhone and iPod, Android phones, Windows Phone, BlackBerry 10 and webOS phones: the touch
	 * smartphones.
	 */
	public boolean detectTierIphone() {
		return has("iphone") || has("ipod") || detectAndroidPhone() || has("windows phone") || has("bb10")
				|| ((has("webos") || has("hpwos")) && !has("tablet"));
	}

	/**
	 * Opera Mobile on an Android phone.
	 */
	public boolean detectOperaAndroidPhone() {
		return has("opera") && has("android") && has("mobi");
	}

	/**
	 * The Windows Mobile and Windows CE browsers (not Windows Phone).
	 */
	public boolean detectWindowsMobile() {
		return has("windows ce") || has("windows mobile") || has("iemobile");
	}

	/**
	 * iPad, Android without "mobile", and other tablets (Kindle, Silk, PlayBook, webOS tablets).
	 */
	public boolean detectTierTablet() {
		return has("ipad") || (has("android") && !has("mobile")) || has("kindle") || has("silk") || has("playbook")
				|| has("tablet");
	}

	/**
	 * Any mobile browser: smartphones, tablets, Windows Mobile, and feature phones known by their
	 * user agent or by accepting WAP content.
	 */
	public boolean detectMobileLong() {
		if (detectTierIphone() || detectTierTablet() || detectWindowsMobile() || detectOperaAndroidPhone()) {
			return true;
		}
		String[] parts = { "mobile", "mobi", "midp", "j2me", "symbian", "series60", "series40", "nokia", "opera mini",
				"blackberry", "palm", "up.browser", "up.link", "maemo", "brew" };
		for (String part : parts) {
			if (has(part)) {
				return true;
			}
		}
		return httpAccept.indexOf("vnd.wap") != -1;
	}
}
