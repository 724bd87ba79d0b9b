package vn.bravotra.common;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Values shared by the whole application. Folders and the link key come from bravotra.properties
 * on the classpath, and a system property of the same name wins over the file. MBIZ, MBIZ_MERCHANTS and MBIZ_RATE
 * are not constants: MBizServlet sets them from the stored MBizConfig at start-up and on every
 * refresh.
 */
public class SharedConstants {
	private static final Logger logger = Logger.getLogger(SharedConstants.class);

	/**
	 * Loaded once, before the folder constants below that read it.
	 */
	private static final Properties SETTINGS = loadSettings();

	// Thu muc luu tru
	public static final String UPLOAD_FOLDER = getSetting("upload.folder");
	public static final String PRODUCT_ICON_FOLDER = getSetting("product.icon.folder");
	public static final String SDK_FOLDER = getSetting("sdk.folder");
	public static final String SDK_ITEM_ICON_FOLDER = getSetting("sdk.item.icon.folder");

	/**
	 * Key of the links mailed to accounts (activation, password, e-mail and billing checks) and of
	 * the auth_ticket cookie: the link.key setting, else one drawn at start-up, whose links then
	 * last until a restart.
	 */
	public static final String LINK_KEY = StringUtils.defaultIfEmpty(getSetting("link.key"), new BigInteger(160, new SecureRandom()).toString(32));

	/**
	 * Bytes of default_app_icon.png in PRODUCT_ICON_FOLDER, the icon a product gets when it has
	 * none of its own. Empty when that file is missing.
	 */
	public static final byte[] DEFAULT_ICON_BYTE_ARRAY = readDefaultIcon();

	/**
	 * MBIZ on: admins are sent away from the merchant pages and their reports are narrowed to
	 * MBIZ_MERCHANTS. MBIZ_RATE, between 0 and 1, scales the figures admins see; 1 leaves them as
	 * they are.
	 */
	public static boolean MBIZ = false;
	public static String[] MBIZ_MERCHANTS = null;
	public static double MBIZ_RATE = 1.0;

	// Dich vu thanh toan
	public static final String[] ALL_CHARGING_SERVICES = new String[] { "CARD", "SMS", "IAC", "WAP", "BANK" };
	public static final String[] ALL_ACTIVED_CHARGING_SERVICES = new String[] { "CARD", "SMS", "IAC", "WAP", "BANK" };

	public static final String[] MOBILE_OPERATORS = new String[] { "VTM", "VMS", "VNP", "VNM", "BEL", "SFE" };

	public static final String[] IAC_ALL_ACTIVED_PROVIDERS = new String[] { "1pay_9029", "mw_9029" };

	// Menh gia hop le theo dich vu
	public static final List<Integer> CARD_PRICE_RANGES = Arrays.asList(10000, 20000, 30000, 50000, 100000, 200000, 300000,
			500000, 1000000);
	public static final List<Integer> SMS_PRICE_RANGES = Arrays.asList(500, 1000, 2000, 3000, 4000, 5000, 10000, 15000);
	public static final List<Integer> IAC_PRICE_RANGES = Arrays.asList(500, 1000, 2000, 3000, 4000, 5000, 10000, 15000);
	public static final List<Integer> WAP_PRICE_RANGES = Arrays.asList(500, 1000, 2000, 3000, 4000, 5000, 10000, 15000);

	// Phong ban kinh doanh, trung voi tags cua account
	public static final String[] DEPARTMENTS = new String[] { "SU0", "SU1", "SU2", "SU3" };

	// Loai hop dong
	public static final String[] ALL_CONTRACT = new String[] { "A_B2B", "A_B2C", "B1_B2B", "B1_B2C", "B2_CN", "C_CN" };

	/**
	 * Charging services for which a merchant on the given contract type (upper case) needs its own
	 * charging contract before registering a product.
	 */
	public static final Map<String, List<String>> REQUIRED_MERCHANT_PRODUCT_CONTRACT = new HashMap<String, List<String>>();
	static {
		REQUIRED_MERCHANT_PRODUCT_CONTRACT.put("A_B2B", Arrays.asList(new String[] {}));
		REQUIRED_MERCHANT_PRODUCT_CONTRACT.put("A_B2C", Arrays.asList(new String[] {}));
		REQUIRED_MERCHANT_PRODUCT_CONTRACT.put("B1_B2B", Arrays.asList("SMS", "IAC", "WAP"));
		REQUIRED_MERCHANT_PRODUCT_CONTRACT.put("B1_B2C", Arrays.asList("SMS", "IAC", "WAP"));
		REQUIRED_MERCHANT_PRODUCT_CONTRACT.put("B2_CN", Arrays.asList("CARD", "SMS", "IAC", "WAP", "BANK"));
		REQUIRED_MERCHANT_PRODUCT_CONTRACT.put("C_CN", Arrays.asList("CARD", "SMS", "IAC", "WAP", "BANK"));
	}

	/**
	 * Titles of the charging status icons: 1 normal, 2 reject, 3 invi, 4 active, 5 avai.
	 */
	public static final Map<Integer, String> ALL_CHARGING_STATUS = new LinkedHashMap<Integer, String>();
	static {
		ALL_CHARGING_STATUS.put(1, "Đang chờ duyệt");
		ALL_CHARGING_STATUS.put(2, "Bị từ chối");
		ALL_CHARGING_STATUS.put(3, "Chưa ký hợp đồng dịch vụ");
		ALL_CHARGING_STATUS.put(4, "Đã kích hoạt");
		ALL_CHARGING_STATUS.put(5, "Có thể đăng ký");
	}

	/**
	 * Icon class of a product charging status. A status missing here shows as "avai".
	 */
	public static final Map<String, String> PRODUCT_CHARGING_STATUS_CLASS = new HashMap<String, String>();
	static {
		PRODUCT_CHARGING_STATUS_CLASS.put("init", "avai");
		PRODUCT_CHARGING_STATUS_CLASS.put("pending", "normal");
		PRODUCT_CHARGING_STATUS_CLASS.put("approved", "active");
		PRODUCT_CHARGING_STATUS_CLASS.put("approved_pending", "active");
		PRODUCT_CHARGING_STATUS_CLASS.put("reject", "reject");
		PRODUCT_CHARGING_STATUS_CLASS.put("not_avaiable", "invi");
	}

	/**
	 * Title of each icon class, keyed like PRODUCT_CHARGING_STATUS_CLASS values.
	 */
	public static final Map<String, String> PRODUCT_CHARGING_STATUS_TITLE = new HashMap<String, String>();
	static {
		PRODUCT_CHARGING_STATUS_TITLE.put("normal", ALL_CHARGING_STATUS.get(1));
		PRODUCT_CHARGING_STATUS_TITLE.put("reject", ALL_CHARGING_STATUS.get(2));
		PRODUCT_CHARGING_STATUS_TITLE.put("invi", ALL_CHARGING_STATUS.get(3));
		PRODUCT_CHARGING_STATUS_TITLE.put("active", ALL_CHARGING_STATUS.get(4));
		PRODUCT_CHARGING_STATUS_TITLE.put("avai", ALL_CHARGING_STATUS.get(5));
	}

	public static final List<String> PRODUCT_CATEGORIES = Arrays.asList("Game", "Ứng dụng", "Giải trí", "Mạng xã hội",
			"Tin tức", "Giáo dục", "Tiện ích", "Khác");

	// Phi ma lenh SMS (VND): phi khoi tao moi dau so va phi duy tri hang thang
	public static final double SMS_CMD_CODE_CREATE_FEES = 1000000d;
	public static final double SMS_CMD_CODE_MAINTENANCE_FEES = 500000d;

	private static Properties loadSettings() {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = SharedConstants.class.getResourceAsStream("/bravotra.properties");
			if (in != null) {
				properties.load(in);
			} else {
				logger.error("bravotra.properties not found on the classpath");
			}
		} catch (Exception e) {
			logger.error("Cannot read bravotra.properties", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return properties;
	}

	public static String getSetting(String key) {
		return System.getProperty(key, SETTINGS.getProperty(key));
	}

	private static byte[] readDefaultIcon() {
		try {
			File iconFile = new File(PRODUCT_ICON_FOLDER, "default_app_icon.png");
			if (iconFile.isFile()) {
				return FileUtils.readFileToByteArray(iconFile);
			}
		} catch (Exception e) {
			logger.error("Cannot read the default product icon", e);
		}
		return new byte[0];
	}
}
