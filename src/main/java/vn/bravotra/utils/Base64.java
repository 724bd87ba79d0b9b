package vn.bravotra.utils;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Base64 of UTF-8 text, so that any text (Vietnamese included) passes through channels made for
 * ASCII.
 */
public class Base64 {

	public static String encodeString(String text) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(StringUtils.getBytesUtf8(text));
	}

	public static String decodeString(String base64) {
		return StringUtils.newStringUtf8(org.apache.commons.codec.binary.Base64.decodeBase64(base64));
	}
}
