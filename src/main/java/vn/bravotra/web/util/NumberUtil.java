package vn.bravotra.web.util;

public class NumberUtil {
	/**
	 * Groups digits from the right in threes with a space. For example, "1234567" gives " 567",
	 * then " 234 567", then "1 234 567".
	 */
	public static String thousandseperate(String value) {
		String thausandSepCh = " ";
		String result = "";
		int len = value.length();
		while (len > 3) {
			result = thausandSepCh + value.substring(len - 3, len) + result;
			len -= 3;
		}
		result = value.substring(0, len) + result;
		return result;
	}
}
