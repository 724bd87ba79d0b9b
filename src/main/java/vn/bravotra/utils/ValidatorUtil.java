package vn.bravotra.utils;

import java.util.regex.Pattern;

public class ValidatorUtil {

	/**
	 * A Vietnamese number: 0, 84 or +84 followed by 9 or 10 digits.
	 */
	private static final Pattern PHONE_REGEX = Pattern.compile("^(0|84|\\+84)[0-9]{9,10}$");

	public static boolean validatePhoneNumber(String phone) {
		return phone != null && PHONE_REGEX.matcher(phone.trim()).matches();
	}
}
