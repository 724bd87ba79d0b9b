package vn.bravotra.vietnamese;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class VnUtils {

	private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

	/**
	 * Vietnamese text without its tone and vowel marks, e.g. "Hợp đồng" gives "Hop dong". Null
	 * stays null.
	 */
	public static String removeTone(String text) {
		if (text == null) {
			return null;
		}
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return COMBINING_MARKS.matcher(decomposed).replaceAll("").replace('đ', 'd').replace('Đ', 'D');
	}
}
