package vn.bravotra.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import com.openhtmltopdf.extend.FSSupplier;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FSFontUseCase;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import vn.bravotra.common.GeneratorUtil;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;

public class Utils {

	private static final Logger logger = Logger.getLogger(Utils.class);

	/**
	 * Times are stored in MongoDB shifted by the Viet Nam offset (UTC+7, no daylight saving), so
	 * that the UTC value Mongo holds reads as Viet Nam wall-clock time.
	 */
	private static final TimeZone VN_TIME_ZONE = TimeZone.getTimeZone("Asia/Ho_Chi_Minh");

	private static final Pattern EMAIL_REGEX = Pattern
			.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	/**
	 * Codes of the mobile operators, in the order the SMS reports list them.
	 */
	public static final String[] mobileOperators = { "VNP", "VMS", "VTM", "SFE", "VNM", "BEL" };

	private static final Map<String, String> operatorNames = new HashMap<String, String>();

	/**
	 * Number prefixes (with the leading 0) of each operator: the 10-digit numbers of today and the
	 * 11-digit 01xx numbers they replaced in 2018.
	 */
	private static final Map<String, String> operatorPrefixes = new HashMap<String, String>();

	static {
		operatorNames.put("VNP", "Vinaphone");
		operatorNames.put("VMS", "Mobifone");
		operatorNames.put("VTM", "Viettel");
		operatorNames.put("SFE", "SFone");
		operatorNames.put("VNM", "Vietnamobile");
		operatorNames.put("BEL", "Beeline");

		addPrefixes("VNP", "088", "091", "094", "081", "082", "083", "084", "085", "0123", "0124", "0125", "0127", "0129");
		addPrefixes("VMS", "089", "090", "093", "070", "076", "077", "078", "079", "0120", "0121", "0122", "0126", "0128");
		addPrefixes("VTM", "086", "096", "097", "098", "032", "033", "034", "035", "036", "037", "038", "039",
				"0162", "0163", "0164", "0165", "0166", "0167", "0168", "0169");
		addPrefixes("SFE", "095");
		addPrefixes("VNM", "092", "052", "056", "058", "0186", "0188");
		addPrefixes("BEL", "099", "059", "0199");
	}

	private static void addPrefixes(String operator, String... prefixes) {
		for (String prefix : prefixes) {
			operatorPrefixes.put(prefix, operator);
		}
	}

	/**
	 * Display time to the form stored in MongoDB. Null stays null.
	 */
	public static Date convertToMongoDBTime(Date date) {
		if (date == null) {
			return null;
		}
		return new Date(date.getTime() + VN_TIME_ZONE.getOffset(date.getTime()));
	}

	/**
	 * The inverse of convertToMongoDBTime. Null stays null.
	 */
	public static Date mongoDbTimeToDisplayTime(Date date) {
		if (date == null) {
			return null;
		}
		return new Date(date.getTime() - VN_TIME_ZONE.getOffset(date.getTime()));
	}

	/**
	 * date moved by the given number of days (negative goes back), keeping the time of day.
	 */
	public static Date dateAdd(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * Whole calendar days from fromDate to toDate, ignoring the time of day: 10/03 to 16/03 gives
	 * 6, and a toDate before fromDate gives a negative number.
	 */
	public static int daysBetween(Date fromDate, Date toDate) {
		long from = getStartOfDay(fromDate).getTime();
		long to = getStartOfDay(toDate).getTime();
		// Rounding absorbs the hour a daylight-saving change adds or removes.
		return (int) Math.round((to - from) / (24d * 60 * 60 * 1000));
	}

	/**
	 * True when both dates fall on the same calendar day; false when either is null.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 00:00:00.000 of the day of date.
	 */
	public static Date getStartOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * 23:59:59.999 of the day of date.
	 */
	public static Date getEndOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * hh:00:00.000 of the hour of date.
	 */
	public static Date getStartOfHour(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * hh:59:59.999 of the hour of date.
	 */
	public static Date getEndOfHour(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * Start of the first day of the month of date.
	 */
	public static Date getStartOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getStartOfDay(date));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * End of the last day of the month of date.
	 */
	public static Date getEndOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getEndOfDay(date));
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * Quarter (1 to 4) of date.
	 */
	public static int getQuarterOfDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH) / 3 + 1;
	}

	/**
	 * Start of the first day of the given quarter (1 to 4) of the current year.
	 */
	public static Date getFirstDayOfQuarter(int quarter) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getStartOfDay(new Date()));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, (quarter - 1) * 3);
		return cal.getTime();
	}

	/**
	 * End of the last day of the given quarter (1 to 4) of the current year.
	 */
	public static Date getEndDayOfQuarter(int quarter) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getFirstDayOfQuarter(quarter));
		cal.add(Calendar.MONTH, 2);
		return getEndOfMonth(cal.getTime());
	}

	/**
	 * Number of days in the given quarter (1 to 4) of the current year, e.g. 91 for the second.
	 */
	public static int getDaysOfQuarter(int quarter) {
		return daysBetween(getFirstDayOfQuarter(quarter), getEndDayOfQuarter(quarter)) + 1;
	}

	/**
	 * Hour of the day (0 to 23) of date.
	 */
	public static int hourOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Month (1 to 12) of date.
	 */
	public static int monthOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH) + 1;
	}

	/**
	 * Year of date.
	 */
	public static int yearOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * True for a real date written dd/MM/yyyy, such as 29/02/2016; 30/02/2016 and null are false.
	 */
	public static boolean isValidDate(String date) {
		if (date == null) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		sdf.setLenient(false);
		try {
			sdf.parse(date.trim());
			return date.trim().matches("\\d{1,2}/\\d{1,2}/\\d{4}");
		} catch (ParseException e) {
			return false;
		}
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL_REGEX.matcher(email).matches();
	}

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lower-case hex characters.
	 */
	public static String encryptMD5(String text) {
		return DigestUtils.md5Hex(text);
	}

	/**
	 * The stored form of an account password: MD5 of the password followed by the salt.
	 */
	public static String getAccountHashedPassword(String password, String salt) {
		return encryptMD5(password + salt);
	}

	public static String generateAccountAccessKey() {
		return GeneratorUtil.generateAccessKey();
	}

	public static String generateAccountSecret() {
		return GeneratorUtil.generateSecret();
	}

	/**
	 * A new password salt: 16 random lower-case hex characters.
	 */
	public static String generateAccountSalt() {
		return GeneratorUtil.randomHex(8);
	}

	/**
	 * A phone number in the 84xxxxxxxxx form: non-digits are dropped, a leading 0 becomes 84, and
	 * a number without country code or 0 gets 84 in front. Null gives "".
	 */
	public static String getFormatedMsisdn(String msisdn) {
		String digits = StringUtils.trimToEmpty(msisdn).replaceAll("\\D", "");
		if (digits.length() == 0) {
			return digits;
		}
		if (digits.startsWith("84") && digits.length() >= 11) {
			return digits;
		}
		if (digits.startsWith("0")) {
			return "84" + digits.substring(1);
		}
		return "84" + digits;
	}

	/**
	 * Operator code (see mobileOperators) of a mobile number given in any of the forms
	 * getFormatedMsisdn accepts, or null when the number is not a known mobile number.
	 */
	public static String findMobileOperatorCode(String msisdn) {
		String formated = getFormatedMsisdn(msisdn);
		if (formated.length() == 0) {
			return null;
		}
		String number = "0" + formated.substring(2);
		// 10 digits for 0[35789]x numbers, 11 for the former 01xx numbers
		int expectedLength = number.startsWith("01") ? 11 : 10;
		if (number.length() != expectedLength) {
			return null;
		}
		return operatorPrefixes.get(number.substring(0, expectedLength - 7));
	}

	/**
	 * Operator name of a code, e.g. "Viettel" for "VTM" (any case). An unknown code is returned
	 * as it is.
	 */
	public static String findMobileOperatorByCode(String code) {
		String name = operatorNames.get(StringUtils.trimToEmpty(code).toUpperCase());
		return name != null ? name : code;
	}

	/**
	 * Client address: the first address of X-Forwarded-For when a proxy set it, otherwise the
	 * remote address of the connection.
	 */
	public static String getIP(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(forwarded)) {
			String ip = StringUtils.trimToEmpty(forwarded.split(",")[0]);
			if (ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
				return ip;
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * Rounds to the nearest whole number.
	 */
	public static long doubleToLong(double value) {
		return Math.round(value);
	}

	/**
	 * Entries of map ordered by value: ascending when asc is true, descending when false. Ties
	 * keep the order of map.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByComparator(Map<K, V> map, final boolean asc) {
		return MapUtil.sortMapByValues(map, !asc);
	}

	private static final String[] DIGITS = { "không", "một", "hai", "ba", "bốn", "năm", "sáu", "bảy", "tám",
			"chín" };

	/**
	 * An amount in Vietnamese words, rounded to a whole number and starting with a capital, e.g.
	 * 1250000 gives "Một triệu hai trăm năm mươi nghìn". The currency word is not added.
	 */
	public static String numberToText(double number) {
		long n = Math.round(Math.abs(number));
		String text = n == 0 ? DIGITS[0] : readNumber(n, false);
		if (n != 0 && number < 0) {
			text = "âm " + text;
		}
		return StringUtils.capitalize(text);
	}

	/**
	 * n (above 0) in words. full is true when a higher part has already been read, so that the
	 * groups of three are read in full ("không trăm lẻ năm").
	 */
	private static String readNumber(long n, boolean full) {
		StringBuilder sb = new StringBuilder();
		long billions = n / 1000000000L;
		long rest = n % 1000000000L;
		if (billions > 0) {
			sb.append(readNumber(billions, full)).append(" tỷ");
			full = true;
		}
		int[] groups = { (int) (rest / 1000000), (int) (rest / 1000 % 1000), (int) (rest % 1000) };
		String[] scales = { " triệu", " nghìn", "" };
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] > 0) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(readGroup(groups[i], full)).append(scales[i]);
				full = true;
			}
		}
		return sb.toString();
	}

	private static String readGroup(int group, boolean full) {
		int hundreds = group / 100;
		int tens = group / 10 % 10;
		int units = group % 10;
		StringBuilder sb = new StringBuilder();
		if (hundreds > 0 || full) {
			sb.append(DIGITS[hundreds]).append(" trăm");
		}
		if (tens == 0) {
			if (units > 0) {
				if (sb.length() > 0) {
					sb.append(" lẻ ");
				}
				sb.append(DIGITS[units]);
			}
		} else {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			if (tens == 1) {
				sb.append("mười");
			} else {
				sb.append(DIGITS[tens]).append(" mươi");
			}
			if (units == 5) {
				sb.append(" lăm");
			} else if (units == 1 && tens > 1) {
				sb.append(" mốt");
			} else if (units == 4 && tens > 1) {
				sb.append(" tư");
			} else if (units > 0) {
				sb.append(" ").append(DIGITS[units]);
			}
		}
		return sb.toString();
	}

	/**
	 * Font with Vietnamese glyphs that PDFBox ships, used for all contract text.
	 */
	private static final String PDF_FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

	/**
	 * Renders the contract HTML of an account as PDF, keeps a copy as
	 * UPLOAD_FOLDER/contracts/&lt;userName&gt;/&lt;category&gt;.pdf and returns its bytes, or
	 * null when the rendering fails.
	 */
	public static byte[] exportContractPDF(String userName, String category, String content) {
		byte[] pdf;
		try {
			org.w3c.dom.Document doc = new W3CDom().fromJsoup(Jsoup.parse(StringUtils.trimToEmpty(content)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfRendererBuilder builder = new PdfRendererBuilder();
			FSSupplier<InputStream> font = new FSSupplier<InputStream>() {
				public InputStream supply() {
					return Utils.class.getResourceAsStream(PDF_FONT);
				}
			};
			// Used before the built-in PDF fonts, which have no Vietnamese letters, whatever font
			// family the contract names.
			builder.useFont(font, "Liberation Sans", 400, FontStyle.NORMAL, true,
					EnumSet.of(FSFontUseCase.DOCUMENT, FSFontUseCase.FALLBACK_PRE));
			builder.withW3cDocument(doc, null);
			builder.toStream(out);
			builder.run();
			pdf = out.toByteArray();
		} catch (Exception e) {
			logger.error("Cannot export contract " + category + " of " + userName, e);
			return null;
		}
		try {
			File file = new File(new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/contracts/")
					.append(safeFileName(userName)).append("/").append(safeFileName(category)).append(".pdf")
					.toString());
			FileUtils.writeByteArrayToFile(file, pdf);
		} catch (IOException e) {
			logger.error("Cannot save contract " + category + " of " + userName, e);
		}
		return pdf;
	}

	/**
	 * True when the URL's host is this machine or on a private network (loopback, an address of
	 * this machine, site- or link-local, IPv6 unique-local), unless the URL is a page of this
	 * application (under the app.url setting). A URL whose host doesn't parse or resolve is not
	 * counted as internal: fetching it fails on its own.
	 */
	public static boolean isInternalUrl(String url) {
		url = StringUtils.trimToEmpty(url);
		String appUrl = SharedConstants.getSetting("app.url");
		if (StringUtils.isNotEmpty(appUrl) && url.startsWith(appUrl + "/")) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(new URL(url).getHost());
			return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isSiteLocalAddress()
					|| address.isLinkLocalAddress() || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)
					|| NetworkInterface.getByInetAddress(address) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static String safeFileName(String name) {
		return StringUtils.trimToEmpty(name).replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_");
	}
}
