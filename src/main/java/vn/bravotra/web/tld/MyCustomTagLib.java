/*
 * Static helpers that a page layer can call to turn stored codes, numbers, timestamps and workflow
 * statuses into display text, mostly Vietnamese, to rewrite URL query strings, and to look up
 * merchant and account data. Data lookups fetch Spring beans by name through
 * ServiceFinder.getContext(request), and some results are kept in a PassiveDynaCache with a timed
 * lifetime. The two permission checks read the logged-in account from the session of the request
 * bound to the current thread. Many code-to-text mappers compare case-insensitively and return the
 * input unchanged when no entry matches. Most lookups catch exceptions and return null, false or a
 * placeholder rather than throwing.
 */
package vn.bravotra.web.tld;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vn.bravotra.account.cache.AccountCacheBuilder;
import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.dao.mongodb.AccountDAOMongo;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.cache.dynacache.PassiveDynaCache;
import vn.bravotra.cache.dynacache.PassiveDynaHashTableCache;
import vn.bravotra.card.model.ChargeStatus;
import vn.bravotra.common.MapUtil;
import vn.bravotra.merchant.dao.MerchantProfileLogDAO;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfileLog;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class MyCustomTagLib
{
	/**
	 * Shared by every call to date(), so each use is wrapped in a synchronized block, because
	 * SimpleDateFormat keeps internal state while formatting.
	 */
	protected static final DateFormat	DATE_FORMAT		= new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Takes epoch milliseconds as a string and renders them relative to now: minutes ("phút
	 * trước"), then hours ("giờ trước"), then days ("ngày trước"). Ages of three days or more fall
	 * back to an absolute dd/MM/yyyy date.
	 */
	public static String date(String date)
	{
		try
		{
			// Both instants are cut to whole minutes before subtracting, so the age is counted in
			// minute steps rather than by exact milliseconds.
			long currentTime = System.currentTimeMillis() / 60000;
			long ldate = Long.parseLong(date);
			long time = ldate / 60000;
			long d = currentTime - time;
			// A timestamp in the future gives a negative age, which is clamped so it reads as "0
			// phút trước".
			if (d <= 0)
			{
				d = 0;
			}
			String text = "";
			if ((d < 60) && (d >= 0))
			{
				text = d + " phút trước";
			}
			else
			{
				// Integer division moves the age up one unit. 150 minutes becomes 2 here and reads
				// "2 giờ trước".
				d = d / 60;
				if ((d < 24) && (d > 0))
				{
					text = d + " giờ trước";
				}
				else
				{
					// 3000 minutes gives 50 hours, then 2 days, which reads "2 ngày trước". 5000
					// minutes gives 83 hours, then 3 days, which falls through to the absolute
					// date.
					d = d / 24;
					if (d < 3)
					{
						text = d + " ngày trước";
					}
					else
					{
						synchronized (DATE_FORMAT)
						{
							text = DATE_FORMAT.format(new Date(ldate));
						}
					}
				}
			}
			return text;
		}
		catch (Exception e)
		{
			// A value that is not a number, or null, makes parseLong throw, and this branch
			// returns an empty string.
			return "";
		}
	}
	
	/**
	 * Percent-encodes with UTF-8, so a space becomes "+". Any exception yields an empty string
	 * instead of propagating.
	 */
	public static String urlEncode(String str)
	{
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Reverses urlEncode with UTF-8. Malformed escapes or any other exception give an empty
	 * string.
	 */
	public static String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Strips markup with plain() first, so maxlength counts visible characters. Text that is too
	 * long is cut at the last space at or before maxlength, so whole words survive, and "..." is
	 * appended. With "hello world foo" and maxlength 8, the space at index 5 is found and the
	 * result is "hello...". With no space the cut falls exactly at maxlength, so the result can
	 * reach maxlength plus three characters.
	 */
	public static String substringTitle(String s, int maxlength)
	{
		if (s == null)
			return "";
		String str = plain(s);
		if (str.length() > maxlength)
		{
			int pos = str.lastIndexOf(' ', maxlength);
			if (pos == -1)
				pos = maxlength;
			str = (str.substring(0, pos)) + "...";
		}
		return str;
	}
	
	/**
	 * The lazy quantifier stops each match at the first '>', so "<b>x</b>" yields two separate
	 * tags rather than one match across the text. Because '.' does not cross line breaks, a tag
	 * must lie on a single line to match.
	 */
	private static final Pattern	TAG	= Pattern.compile("<.+?>", Pattern.MULTILINE);
	
	/**
	 * Entities are unescaped before stripping, so encoded markup such as &lt;b&gt; is removed too.
	 * Each tag becomes a space so the words on either side do not run together.
	 */
	public static String plain(String text)
	{
		return TAG.matcher(StringEscapeUtils.unescapeHtml(text)).replaceAll(" ");
	}
	
	/**
	 * The operator lookup's result is treated as a miss when it equals the input ignoring case. In
	 * that case the code is tried as a bank short code, and bankCode2Name also hands back the
	 * input when it finds nothing.
	 */
	public static String getOperatorName(String code)
	{
		String operator = Utils.findMobileOperatorByCode(code);
		if (operator.equalsIgnoreCase(code))
		{
			operator = bankCode2Name(code);
		}
		return operator;
	}
	
	/**
	 * A cache owned by this class alone, used only by getContentName. It is separate from the
	 * "passiveDynaCache" bean used in getContractTypeOfMerchant.
	 */
	private static PassiveDynaCache	passiveDynaCache	= new PassiveDynaHashTableCache();
	
	/**
	 * Resolves a product code to its title, and falls back to the code itself when no product
	 * exists.
	 */
	public static String getContentName(String appCode, HttpServletRequest request)
	{
		// The key is trimmed and lower-cased, so " ABC" and "abc" share one entry, although the
		// DAO below is queried with the raw appCode.
		String key = "merchant_product_" + StringUtils.trimToEmpty(appCode).toLowerCase();
		MerchantProduct merchantProduct = (MerchantProduct) passiveDynaCache.getCachedItem(key);
		if (merchantProduct == null)
		{
			MerchantProductDAO merchantProductDAO = ServiceFinder.getContext(request).getBean("merchantProductDAO", MerchantProductDAO.class);
			merchantProduct = merchantProductDAO.findMerchantProductByCode(appCode);
			// Only found products are cached, for a lifetime of 1800. A code with no product
			// therefore hits the DAO on every call.
			if (merchantProduct != null)
			{
				passiveDynaCache.setCachedItem(key, merchantProduct, 1800);
			}
		}
		if (merchantProduct != null)
		{
			return merchantProduct.getTitle();
		}
		else
		{
			return appCode;
		}
	}
	
	/**
	 * Parses the query string into a map, then adds the parameter or overwrites an existing one,
	 * and serializes the map back. Parameter order and encoding follow MapUtil.
	 */
	public static String setParam(String queryString, String paramName, String paramValue)
	{
		Map<String, String> map = MapUtil.httpQueryStringToMap(queryString);
		map.put(paramName, paramValue);
		return MapUtil.mapToHttpQueryString(map);
	}
	
	public static String getParam(String queryString, String paramName, String defaultValue)
	{
		Map<String, String> map = MapUtil.httpQueryStringToMap(queryString);
		// containsKey is checked instead of testing for null, so a parameter present with a null
		// value returns null rather than defaultValue.
		return map.containsKey(paramName) ? map.get(paramName) : defaultValue;
	}
	
	public static String removeParam(String queryString, String paramName)
	{
		Map<String, String> map = MapUtil.httpQueryStringToMap(queryString);
		map.remove(paramName);
		return MapUtil.mapToHttpQueryString(map);
	}
	
	public static String getFullRequestUrl(HttpServletRequest request)
	{
		String uri = request.getScheme() + "://" + request.getServerName() + (("http".equals(request.getScheme()) && request.getServerPort() == 80) || ("https".equals(request.getScheme()) && request.getServerPort() == 443) ? "" : ":" + request.getServerPort())
				+ request.getRequestURI();
		// The query part is rebuilt from the parsed parameters rather than copied from the raw
		// request line. Body parameters of a form post are therefore included as well.
		String queryString = getQueryString(request);
		if (StringUtils.isNotEmpty(queryString))
		{
			uri = uri + "?" + queryString;
		}
		return uri;
	}
	
	/**
	 * Emits one name=value pair for every value of every parameter, with "&" only between pairs.
	 * Parameters a=[1,2] and b=["x y"] give "a=1&a=2&b=x+y". Pair order follows the container's
	 * getParameterNames enumeration.
	 */
	public static String getQueryString(HttpServletRequest request)
	{
		StringBuilder stringBuilder = new StringBuilder();
		@SuppressWarnings("unchecked")
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements())
		{
			String paramName = parameterNames.nextElement();
			String[] paramValues = request.getParameterValues(paramName);
			for (int i = 0; i < paramValues.length; i++)
			{
				String paramValue = paramValues[i];
				// Parameters with an empty name are skipped entirely.
				if (StringUtils.isNotEmpty(paramName))
				{
					if (stringBuilder.length() > 0)
					{
						stringBuilder.append("&");
					}
					try
					{
						stringBuilder.append(paramName != null ? URLEncoder.encode(paramName, "UTF-8") : "");
						stringBuilder.append("=");
						stringBuilder.append(paramValue != null ? URLEncoder.encode(paramValue, "UTF-8") : "");
					}
					catch (UnsupportedEncodingException e)
					{
						throw new RuntimeException("This method requires UTF-8 encoding support", e);
					}
				}
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Same output as getQueryString(request), restricted by two lists. A null acceptedParams
	 * admits every name, otherwise only the listed names pass. removeParams is checked afterwards
	 * and wins, so accepted [a,b] with remove [b] keeps only a.
	 */
	public static String getQueryString(HttpServletRequest request, List<String> acceptedParams, List<String> removeParams)
	{
		StringBuilder stringBuilder = new StringBuilder();
		@SuppressWarnings("unchecked")
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements())
		{
			String paramName = parameterNames.nextElement();
			boolean verify = acceptedParams == null;
			if (acceptedParams != null && acceptedParams.contains(paramName))
			{
				verify = true;
			}
			if (removeParams != null && removeParams.contains(paramName))
			{
				verify = false;
			}
			if (verify)
			{
				String[] paramValues = request.getParameterValues(paramName);
				for (int i = 0; i < paramValues.length; i++)
				{
					String paramValue = paramValues[i];
					if (StringUtils.isNotEmpty(paramName))
					{
						if (stringBuilder.length() > 0)
						{
							stringBuilder.append("&");
						}
						try
						{
							stringBuilder.append(paramName != null ? URLEncoder.encode(paramName, "UTF-8") : "");
							stringBuilder.append("=");
							stringBuilder.append(paramValue != null ? URLEncoder.encode(paramValue, "UTF-8") : "");
						}
						catch (UnsupportedEncodingException e)
						{
							throw new RuntimeException("This method requires UTF-8 encoding support", e);
						}
					}
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * The pattern has no fraction digits, so the value is rounded to a whole number with
	 * DecimalFormat's default half-even rounding. Thousands are grouped using the default locale's
	 * separator, so 1234567.6 becomes "1,234,568" where the separator is a comma.
	 */
	public static String formatNumber(double number){
		double value = number;
		String pattern = "###,###";
	    DecimalFormat myFormatter = new DecimalFormat(pattern);
	    String output = myFormatter.format(value);
	    return output;
	}
	
	public static String numberToText(double number){
		// The grouping separators from formatNumber are stripped again by the string overload, so
		// the default locale does not affect the words.
		return numberToText(formatNumber(number));
	}
	
	/**
	 * Spells a non-negative integer in Vietnamese words and capitalizes the first letter. Every
	 * non-digit is removed first, so "1.500.000" and "1500000" read the same.
	 */
	public static String numberToText(String number) {
		number = number.replaceAll("\\D+","");
	    String[] dv = { "", "mươi", "trăm", "nghìn", "triệu", "tỉ" };
	    String[] cs = { "không", "một", "hai", "ba", "bốn", "năm", "sáu", "bảy", "tám", "chín" };

	    // len is taken before the padding is appended, so the loops count only real digits.
	    int len = number.length();

	    number=number+"ss";
	    String doc="";
	    int n;

	    int found=0,ddv=0,rd=0;		

	    for (int i = 0; i < len; i = i + n) {

	        // Splits the digits into groups read left to right. The first group holds len mod 3
	        // digits, or 3 when that remainder is zero, and every later group holds 3. For len 7,
	        // n is 1, then 3, then 3.
	        n = (len - i + 2) % 3 + 1;

	        found = 0;

	        // A group of all zeros stays silent, and found also controls whether its scale word is
	        // added after the loop.
	        for (int j = 0; j < n; j++) {
	            if (number.charAt(i + j) != '0') {
	                found = 1;
	                break;

	            }
	        }
	        
	        if (found == 1) {
	            // rd records that words were written since the last "tỉ", so a run of zero groups
	            // adds no repeated "tỉ".
	            rd = 1;
	            for (int j = 0; j < n; j++) {
	                ddv = 1;
	                // Within a group, n - j is the place of the digit: 3 for hundreds, 2 for tens,
	                // 1 for units. After each digit, dv[n - j - 1] adds "trăm", "mươi" or an empty
	                // word unless ddv was cleared.
	                switch (number.charAt(i + j)) {
	                case '0':
	                    // A zero hundreds digit still reads "không trăm", as in 1005 read as "một
	                    // nghìn không trăm lẻ năm". A zero tens digit adds "lẻ" only when a units
	                    // digit follows, and ddv = 0 suppresses "mươi".
	                    if (n - j == 3)
	                        doc += cs[0] + " ";
	                    if (n - j == 2) {
	                        if (number.charAt(i + j + 1) != '0')
	                            doc += "lẻ ";
	                        ddv = 0;
	                    }
	                    break;
	                case '1':
	                    if (n - j == 3)
	                        doc += cs[1] + " ";
	                    if (n - j == 2) {
	                        // A tens digit of 1 reads "mười" and never "một mươi".
	                        doc += "mười ";
	                        ddv = 0;
	                    }
	                    if (n - j == 1) {
	                    	int k;
	                    	// The index of the digit before this units digit is taken, or 0 when
	                    	// this is the very first digit. A 1 after a tens digit from 2 to 9
	                    	// reads "mốt" (21 reads "hai mươi mốt"), while after 1 or 0 it reads
	                    	// "một" (11 reads "mười một", 101 reads "một trăm lẻ một").
	                    	if(i + j == 0){
	                    		k=0;
	                    	}else{
	                    		k=i + j - 1;
	                    	}
	                        if (number.charAt(k) != '1' && number.charAt(k) != '0')
	                            doc +="mốt ";
	                        else
	                            doc += cs[1] + " ";
	                    }
	                    break;
	                case '5':
	                    // "lăm" is used only for a 5 in the units place of a group whose tens digit
	                    // is non-zero. So 25 reads "hai mươi lăm" and 15000 "mười lăm nghìn", while
	                    // 105 ends in "lẻ năm" and the 5 in 5000 reads "năm".
	                    if (n - j == 1 && j > 0 && number.charAt(i + j - 1) != '0')
	                        doc += "lăm ";
	                    else
	                        doc += cs[5] + " ";
	                    break;
	                default:
	                    // Subtracting 48, the code of '0', turns the digit character into its
	                    // index in cs.
	                    doc += cs[(int) number.charAt(i + j) - 48] + " ";
	                    break;
	                }
	                if (ddv == 1){
	                    doc += dv[n - j - 1] + " "; 
	                }

	            }
	        }
	        
	        // len - i - n is the number of digits still to the right of this group, and it picks
	        // the scale word for the group.
	        if (len - i - n > 0) {

	            // Every 9 remaining digits add one "tỉ", written only if some group since the
	            // previous "tỉ" produced words.
	            if ((len - i - n) % 9 == 0) {
	                if (rd == 1){
	                    for (int k = 0; k < (len - i - n) / 9; k++){
	                        doc += "tỉ ";
	                    }
	                }
	                rd = 0;

	            }
	            else
	                if (found != 0)
	                    doc += dv[((len - i - n + 1) % 9) / 3 + 2] + " ";
	        }

	    }

	    // A lone 0 or 5 is answered directly in lower case. The loop writes nothing for 0.
	    if(len==1 && (number.charAt(0)=='0' || number.charAt(0)=='5')){
	        return  cs[(int) number.charAt(0)-48];

	    }
	    // Input with no digits leaves doc empty, so this charAt(0) throws.
	    doc = Character.toUpperCase(doc.charAt(0)) + doc.substring(1);
	    return doc;
	}
	
	/**
	 * Describes a reconciliation step by the status it left. An even afterStatus selects the
	 * forward action and an odd one its cancellation. Statuses -1 and 0 have no cancellation text
	 * and give "", as does any unlisted beforeStatus.
	 */
	public static String describeCamparisonAction(int beforeStatus, int afterStatus) {
		String result = "";
		switch (beforeStatus) {
			case -1:
				// Parity is tested with % 2 == 0, so a negative odd afterStatus (remainder -1)
				// also counts as a cancellation.
				result = afterStatus % 2 == 0 ? "Đề nghị đối soát" : "";
				break;
				
			case 0:
				result = afterStatus % 2 == 0 ? "Đề nghị duyệt sơ bộ đối soát" : "";
				break;
				
			case 2:
				result = afterStatus % 2 == 0 ? "Duyệt sơ bộ đối soát" : "Huỷ duyệt sơ bộ đối soát";
				break;
				
			case 4:
				result = afterStatus % 2 == 0 ? "Merchant xác nhận đối soát" : "Merchant huỷ xác nhận đối soát";
				break;
				
			case 6:
				result = afterStatus % 2 == 0 ? "Duyệt chính thức đối soát" : "Huỷ duyệt chính thức đối soát";
				break;
				
			case 8:
				result = afterStatus % 2 == 0 ? "Xác nhận hoàn thành thanh toán" : "Huỷ xác nhận hoàn thành thanh toán";
				break;
				
			case 10:
				result = afterStatus % 2 == 0 ? "Merchant xác nhận đã nhận được tiền" : "Merchant huỷ xác nhận đã nhận được tiền";
				break;

			default:
				break;
		}
		return result;
	}
	
	/**
	 * Provider-side counterpart of describeCamparisonAction over statuses 0 to 8. An even
	 * afterStatus means the action and an odd one its cancellation, and unknown statuses give "".
	 */
	public static String describeProviderCamparisonAction(int beforeStatus, int afterStatus) {
		String result = "";
		switch (beforeStatus) {				
			case 0:
				result = afterStatus % 2 == 0 ? "Đề nghị duyệt đối soát" : "";
				break;
				
			case 2:
				result = afterStatus % 2 == 0 ? "Duyệt đối soát" : "Huỷ duyệt đối soát";
				break;
				
			case 4:
				result = afterStatus % 2 == 0 ? "Provider xác nhận đối soát" : "Provider huỷ xác nhận đối soát";
				break;
				
			case 6:
				result = afterStatus % 2 == 0 ? "Provider xác nhận hoàn thành thanh toán" : "Provider xác nhận hủy hoàn thành thanh toán";
				break;
				
			case 8:
				result = afterStatus % 2 == 0 ? "1PAY xác nhận đã được thanh toán" : "1PAY hủy xác nhận đã được thanh toán";
				break;

			default:
				break;
		}
		return result;
	}

	/**
	 * Same even/odd scheme for the merchant profile workflow. Unlike the two reconciliation
	 * variants, an unlisted beforeStatus yields the "Không xác định" label instead of "".
	 */
	public static String describeMerchantProfileAction(int beforeStatus, int afterStatus) {
		String result = "";
		switch (beforeStatus) {
			case -1:
				result = afterStatus % 2 == 0 ? "Đề nghị profile" : "";
				break;
				
			case 0:
				result = afterStatus % 2 == 0 ? "Đề nghị thông tin HĐ" : "";
				break;
				
			case 2:
				result = afterStatus % 2 == 0 ? "Duyệt thông tin HĐ" : "Huỷ duyệt thông tin HĐ";
				break;
				
			case 4:
				result = afterStatus % 2 == 0 ? "Đề nghị tỷ lệ" : "Hủy đề nghị tỷ lệ";
				break;
				
			case 6:
				result = afterStatus % 2 == 0 ? "Merchant xác nhận profile" : "Merchant hủy xác nhận profile";
				break;
				
			case 8:
				result = afterStatus % 2 == 0 ? "Operator duyệt profile" : "Operator hủy duyệt profile";
				break;
				
			default:
				result = "Không xác định";
				break;
		}
		return result;
	}

	/**
	 * Maps provider codes to internal route names, ignoring case. An unknown code, including null,
	 * is returned unchanged.
	 */
	public static String providerCode2Text(String providerCode) {
		if ("1pay_wap_charging".equalsIgnoreCase(providerCode)) {
			return "mw_wap_charging";
		}
		else if ("8x38".equalsIgnoreCase(providerCode)) {
			return "mw_8x38";
		}
		else if ("6x86".equalsIgnoreCase(providerCode)) {
			return "mw_6x86";
		}
		else if ("7x69".equalsIgnoreCase(providerCode)) {
			return "mw_7x69";
		}else if ("8x77".equalsIgnoreCase(providerCode)) {
        return "bluesea_8x77";
		}else if ("8xx8".equalsIgnoreCase(providerCode)) {
        return "abc_a_15_1_8xx8";
		}else if ("8x69".equalsIgnoreCase(providerCode)) {
      return "gapit_a_15_1_8x69";
		}else if ("6x58".equalsIgnoreCase(providerCode)) {
      return "miu_a_15_1_6x58";
		}else if ("1pay_6x86".equalsIgnoreCase(providerCode)) {
      return "vnptg_a_15_1_6x86";
		}else if ("1pay_7x69".equalsIgnoreCase(providerCode)) {
      return "vttc_a_15_1_7x69";
		}
		else {
			return providerCode;
		}
	}
	
	public static String merchantPolicyCode2Text(String policyCode) {
		// Both the underscore and the plus spelling are accepted for 15+1, 30+1 and 30+15, while
		// the two period variants of 15+1 exist only with underscores.
		if ("15_1".equalsIgnoreCase(policyCode) || "15+1".equalsIgnoreCase(policyCode)) {
			return "Chính sách 15+1";
		}
		else if ("15_1_1".equalsIgnoreCase(policyCode)) {
			return "Chính sách 15+1 kỳ I";
		}
		else if ("15_1_2".equalsIgnoreCase(policyCode)) {
			return "Chính sách 15+1 kỳ II";
		}
		else if ("30_1".equalsIgnoreCase(policyCode) || "30+1".equalsIgnoreCase(policyCode)) {
			return "Chính sách 30+1";
		}
		else if ("30_15".equalsIgnoreCase(policyCode) || "30+15".equalsIgnoreCase(policyCode)) {
			return "Chính sách 30+15";
		}
		else {
			return policyCode;
		}
	}

	/**
	 * Same codes as merchantPolicyCode2Text, returning the label without the "Chính sách" prefix.
	 */
	public static String merchantPolicyCode2ShortText(String policyCode) {
		if ("15_1".equalsIgnoreCase(policyCode) || "15+1".equalsIgnoreCase(policyCode)) {
			return "15+1";
		}
		else if ("15_1_1".equalsIgnoreCase(policyCode)) {
			return "15+1 kỳ I";
		}
		else if ("15_1_2".equalsIgnoreCase(policyCode)) {
			return "15+1 kỳ II";
		}
		else if ("30_1".equalsIgnoreCase(policyCode) || "30+1".equalsIgnoreCase(policyCode)) {
			return "30+1";
		}
		else if ("30_15".equalsIgnoreCase(policyCode) || "30+15".equalsIgnoreCase(policyCode)) {
			return "30+15";
		}
		else {
			return policyCode;
		}
	}
	
	/**
	 * Plain prefixing, so a null contract yields "Hợp đồng null".
	 */
	public static String merchantContractCode2Text(String merchantContract) {
		return "Hợp đồng " + merchantContract;
	}

	/**
	 * Known service codes get fixed labels, and "IAC" is the one whose label differs from its
	 * code.
	 */
	public static String chargingServiceCode2Text(String chargingService) {
		if ("CARD".equalsIgnoreCase(chargingService)) {
			return "CARD Charging";
		}
		else if ("SMS".equalsIgnoreCase(chargingService)) {
			return "SMS Charging";
		}
		else if ("WAP".equalsIgnoreCase(chargingService)) {
			return "WAP Charging";
		}
		else if ("IAC".equalsIgnoreCase(chargingService)) {
			return "SMSplus Charging";
		}
		else if ("BANK".equalsIgnoreCase(chargingService)) {
			return "BANK Charging";
		}
		else {
			// Unknown codes are trimmed and capitalized, so "topup" becomes "Topup Charging". Null
			// or blank input gives " Charging".
			return WordUtils.capitalize(StringUtils.trimToEmpty(chargingService)) + " Charging";
		}
	}

	/**
	 * Returns the contract type of a merchant, preferring the cached contract. On a miss it uses
	 * the merchant's own contract, or the default active contract when none exists, and caches the
	 * result for 300.
	 */
	public static String getContractTypeOfMerchant(String merchant, HttpServletRequest request) {
		// This is the Spring-managed cache bean, not the class's own passiveDynaCache field, so
		// entries here are shared with whatever else uses that bean.
		PassiveDynaCache passiveDynaCache = ServiceFinder.getContext(request).getBean("passiveDynaCache", PassiveDynaCache.class);
		
		merchant = StringUtils.trimToEmpty(merchant);
		// A blank or null merchant returns null before any cache key is built, so no
		// "_current_merchant_contract" key without a merchant is ever read or written.
		if (StringUtils.isEmpty(merchant)) {
			return null;
		}

		MerchantContract merchantContract = null;
		String cacheKey = merchant + "_current_merchant_contract";
		try {
			merchantContract = (MerchantContract) passiveDynaCache.getCachedItem(cacheKey);
			if (merchantContract != null) {
				return merchantContract.getContractType();
			}
		}
		catch (Exception e) {
			// A failed cache read is only printed, and the lookup continues with the service
			// below.
			e.printStackTrace();
		}

		try {
			MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
			merchantContract = merchantProfileService.findMerchantContractByMerchant(merchant);
			if (merchantContract == null) {
				// get default 
				merchantContract = merchantProfileService.findDefaultActivedMerchantContract();
			}
			
			// put to cache service
			passiveDynaCache.setCachedItem(cacheKey, merchantContract, 300);
			
			// When both service lookups return null, this call throws and the catch below leads to
			// the null return.
			return merchantContract.getContractType();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Scans the department map for the first department whose merchant list contains the merchant.
	 * If a merchant appears under several departments, the key-set iteration order decides which
	 * is returned. The result is null when none matches.
	 */
	public static String getDepartmentOfMerchant(String merchant) {
		for (String derpartment : AccountCacheBuilder.MAP_DEPARTMENT_MERCHANTS.keySet()) {
			List<String> merchants = AccountCacheBuilder.MAP_DEPARTMENT_MERCHANTS.get(derpartment);
			if (merchants != null && merchants.size() > 0 && merchants.contains(merchant)) {
				return derpartment;
			}
		}
		return null;
	}
	
	/**
	 * True only when the account exists, has an email and is marked email-verified. A missing
	 * argument, bean or account, or any exception, gives false.
	 */
	public static boolean getStatusVerifyEmail(String merchant, HttpServletRequest request) {
		try {
			if(merchant==null || request==null)
				return false;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return false;
			
			Account account = accountDAO.find(merchant);
			if(account==null)
				return false;
			
			if(account.getEmail()==null ||							
					account.getVerify_email()==false){				
				return false;
			}
			else{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only when the account exists, has a phone and is marked phone-verified. Any missing
	 * piece or exception gives false.
	 */
	public static boolean getStatusVerifyPhone(String merchant, HttpServletRequest request) {
		try {
			if(merchant==null || request==null)
				return false;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return false;
			
			Account account = accountDAO.find(merchant);
			if(account==null || account.getPhone()==null)
				return false;
			
			if(account.getPhone()==null ||							
					account.getVerify_phone()==false){			
				return false;
			}
			else{
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * True only when billing information exists for the merchant and its verify flag is set.
	 */
	public static boolean getStatusVerifyBillingInfo(String merchant, HttpServletRequest request) {
		try {
			if(merchant==null || request==null)
				return false;
			
			BillingInformationDAO billingInformationDAO = ServiceFinder.getContext(request).getBean("billingInformationDAO", BillingInformationDAO.class);
			if(billingInformationDAO==null)
				return false;
			
			BillingInformation billingInformation = billingInformationDAO.findByMerchant(merchant);
			if(billingInformation==null || 
					!billingInformation.getVerify()){				
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Returns the account's email, or null when the merchant, request, bean, account or email is
	 * missing, or when the lookup throws.
	 */
	public static String getEmail(String merchant, HttpServletRequest request) {
		try {
			
			if(merchant==null || request==null)
				return null;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return null;
			Account account = accountDAO.find(merchant);
			if(account==null || account.getEmail()==null)
				return null;
						
			return account.getEmail();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

	/**
	 * Unlike getPhoneAccount, a missing or empty phone falls back to the email argument. So the
	 * result can be an email address, and it is null only when both are absent.
	 */
	public static String getPhone(String merchant,String email, HttpServletRequest request) {
		try {
			
			if(merchant==null || request==null)
				return null;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return null;
			Account account = accountDAO.find(merchant);
			if(account==null || 
					account.getPhone()==null || "".equalsIgnoreCase(account.getPhone())){
				
				if(email!=null && !"".equalsIgnoreCase(email)){
					return email;
				}
				else{
					return null;
				}
			}
						
			return account.getPhone();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the stored phone, or null when it is missing or empty, with no fallback.
	 */
	public static String getPhoneAccount(String merchant, HttpServletRequest request) {
		try {
			
			if(merchant==null || request==null)
				return null;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return null;
			Account account = accountDAO.find(merchant);
			if(account==null || 
					account.getPhone()==null || "".equalsIgnoreCase(account.getPhone())){
				return null;									
			}		
			return account.getPhone();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the account's email only when it is unverified and differs, ignoring case, from the
	 * given email. Otherwise the result is null, and exceptions also give null without being
	 * printed.
	 */
	public static String getEmailNotVerifiedAccountOtherContract(String merchant, String email, HttpServletRequest request) {
		try {
			if(merchant==null || email==null || request==null)
				return null;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return null;
			Account account = accountDAO.find(merchant);
			if(account==null || account.getEmail()==null)
				return null;
				
			if(!account.getVerify_email() &&
					!account.getEmail().equalsIgnoreCase(email)){				
				return account.getEmail();
			}
			else{
				return null;
			}

		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Phone counterpart: returns the account's phone only when it is unverified and differs from
	 * the given phone. A null stored phone throws inside the try and yields null.
	 */
	public static String getPhoneNotVerifiedAccountOtherContract(String merchant, String phone, HttpServletRequest request) {
		try {
			if(merchant==null || phone==null || request==null)
				return null;
			
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
			if(accountDAO==null)
				return null;
			Account account = accountDAO.find(merchant);
			if(account==null)
				return null;
				
			if(!account.getVerify_phone() &&
					!account.getPhone().equalsIgnoreCase(phone)){				
				return account.getPhone();
			}
			else{
				return null;
			}

		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Reads the request bound to the current thread through RequestContextHolder, which throws
	 * when called outside a request thread. The account comes from the "account_logined" session
	 * attribute, and getSession() creates a session if none exists.
	 */
	public static boolean viewEditMerchantProfile(int status) {
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account == null) {
			return false;
		}
		// Editing is allowed only when profile editing is enabled for the account and either the
		// contract or the rates may be edited at this status.
		if (CheckRolesAction.enableEditingProfile(account) && 
				(CheckRolesAction.isEditContract(account, status)
						|| CheckRolesAction.isEditRates(account, status))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same session lookup as viewEditMerchantProfile. The decision is left entirely to
	 * CheckRolesAction.isCloneProfile.
	 */
	public static boolean viewCloneMerchantProfile(int status,String activate) {
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account == null) {
			return false;
		}
		return CheckRolesAction.isCloneProfile(account, status, activate);
	}
	
	/**
	 * Unlike the other account lookups, this one has no try/catch, so DAO exceptions propagate to
	 * the caller.
	 */
	public static String getOwner(String merchant, HttpServletRequest request) {
		if(merchant==null || request==null)
			return null;
		
		AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAOMongo.class);
		if(accountDAO==null)
			return null;
		Account account = accountDAO.find(merchant);
		if(account==null)
			return null;
		
		return account.getOwner();
	}
	
	/**
	 * Builds the label by concatenation, so 3 gives "ver 1.3" and 12 gives "ver 1.12".
	 */
	public static String profileVerson2Text(int ver) {
		return "ver 1." + ver;
	}
	
	/**
	 * Each pattern is applied with String.matches, so it must cover the whole input. "+84
	 * 912-345-678" passes the first pattern, "123-456-7890 ext123" passes only the extension
	 * pattern, and a seven-digit number fails all four.
	 */
	public static boolean validatePhoneNumber(String phoneNo) {  
		if (StringUtils.isEmpty(phoneNo)) {
			return false;
		}
		//validating 10 to 25 digits, dots, spaces, brackets or dashes, optionally prefixed with +  
		if (phoneNo.matches("^(?=.*[0-9])\\+?[0-9. ()-]{10,25}$")) return true;  
		//validating phone number with - , . or spaces  
		else if(phoneNo.matches("\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}")) return true;  
		//validating phone number with extension length from 3 to 5  
		else if(phoneNo.matches("\\d{3}-\\d{3}-\\d{4}\\s(x|(ext))\\d{3,5}")) return true;   
		//validating phone number where area code is in braces ()  
		else if(phoneNo.matches("\\(\\d{3}\\)-\\d{3}-\\d{4}")) return true;        
		//return false if nothing matches the input  	     
		else return false;    
    } 
	
	/**
	 * Masks numOfCharacter characters at the start (beginOrEnd true) or at the end (false). With
	 * "84912345678" and 3, the end mask gives "84912345***" and the start mask "***12345678". A
	 * count of at least the length masks everything. replaceAll treats replaceCharacter as a regex
	 * replacement, so '$' and '\' in it have special meaning.
	 */
	public static String invisibleString(String content, int numOfCharacter, String replaceCharacter, boolean beginOrEnd) {
		if (numOfCharacter >= content.length()) {
			return content.replaceAll(".", replaceCharacter);
		}
		
		if (beginOrEnd) {
			int pos = numOfCharacter;
			return content.substring(0, pos).replaceAll(".", replaceCharacter) + content.substring(pos);
		}
		else {
			int pos = content.length() - numOfCharacter;
			return content.substring(0, pos) + content.substring(pos).replaceAll(".", replaceCharacter);
		}
	}
	
	public static String base64Decode(String stringToDecode) {
		try {
			// getBytes and new String use the platform default charset, so non-ASCII text
			// round-trips only when both sides share that charset. On any exception the input is
			// returned as it was.
			return new String(Base64.decodeBase64(stringToDecode.getBytes()));
		}
		catch (Exception e) {
			return stringToDecode;
		}
    }
	
	public static String base64Encode(String stringToEncode) {
		try {
			// Also uses the default charset. A null input throws inside the try, and null is
			// returned.
			return new String(Base64.encodeBase64(stringToEncode.getBytes()));
		}
		catch (Exception e) {
			return stringToEncode;
		}
    }
	
	/**
	 * Delegates to MerchantProfileUtil.getBillingTypeNameByCode with no handling of its own.
	 */
	public static String billingType2Text(String code) {
		return MerchantProfileUtil.getBillingTypeNameByCode(code);
	}
	
	public static String cardStatus2Text(String status) {
		// Delegates to ChargeStatus.getMessage with no handling of its own.
		return ChargeStatus.getMessage(status);
	}
	
	/**
	 * Returns the reason of the first log, in DAO order, whose action equals the given action
	 * ignoring case. When nothing matches, or on any exception, it returns an HTML fragment in red
	 * italics meant for direct page output.
	 */
	public static String getMerchantProfileLogs(String profileId, String action, HttpServletRequest request) {
		try {
			MerchantProfileLogDAO merchantProfileLogDAO = ServiceFinder.getContext(request).getBean("merchantProfileLogDAO", MerchantProfileLogDAO.class);
			List<MerchantProfileLog> logs = merchantProfileLogDAO.findLogOfMerchantProfile(profileId);
			if (logs != null && logs.size() > 0) {
				for (MerchantProfileLog log : logs) {
					if (log.getAction().equalsIgnoreCase(action)) {
						return log.getReason();
					}
				}
			}
			return "<i style='color:#f00;'>Chưa có</i>";
		}
		catch (Exception e) {
			return "<i style='color:#f00;'>Chưa có</i>";
		}
	}
	
	/**
	 * Maps two-digit bank response codes to messages. "99" has an explicit unknown label, and any
	 * other code is returned unchanged.
	 */
	public static String bankResponseCode2Text(String respCode) {
		if ("00".equalsIgnoreCase(respCode)) {
			return "Giao dịch thành công";
		}
		else if ("01".equalsIgnoreCase(respCode)) {
			return "Ngân hàng từ chối thanh toán: thẻ/tài khoản bị khóa";
		}
		else if ("03".equalsIgnoreCase(respCode)) {
			return "Thẻ hết hạn";
		}
		else if ("04".equalsIgnoreCase(respCode)) {
			return "Lỗi người mua hàng: Quá số lần cho phép. (Sai OTP, quá hạn mức trong ngày)";
		}
		else if ("05".equalsIgnoreCase(respCode)) {
			return "Không có trả lời của Ngân hàng";
		}
		else if ("06".equalsIgnoreCase(respCode)) {
			return "Lỗi giao tiếp với Ngân hàng";
		}
		else if ("07".equalsIgnoreCase(respCode)) {
			return "Tài khoản không đủ tiền";
		}
		else if ("08".equalsIgnoreCase(respCode)) {
			return "Lỗi checksum dữ liệu";
		}
		else if ("09".equalsIgnoreCase(respCode)) {
			return "Kiểu giao dịch không được hỗ trợ";
		}		
		else if ("99".equalsIgnoreCase(respCode)) {
			return "Không xác định";
		}		
		else {
			return respCode;
		}
	}
	
	/**
	 * Maps the lifecycle states init, processing, finish and close to labels. Other values,
	 * including null, are returned unchanged.
	 */
	public static String bankTransactionStatus2Text(String status) {
		if ("init".equalsIgnoreCase(status)) {
			return "Đăng ký giao dịch";
		}
		else if ("processing".equalsIgnoreCase(status)) {
			return "Chuyển qua Ngân hàng xử lý";
		}
		else if ("finish".equalsIgnoreCase(status)) {
			return "Kết thúc xử lý";
		}		
		else if ("close".equalsIgnoreCase(status)) {
			return "Kết thúc và đóng giao dịch";
		}
		else {
			return status;
		}
	}
	
	/**
	 * Rows hold three columns, and several rows share a short code with the same name. The match
	 * is made on the short code in the second column, ignoring case, and the first matching row
	 * gives the full name.
	 */
	public static String bankCode2Name(String bankCode) {
		String[][] MAP_BANK = { { "970425", "ABB", "Ngân hàng TMCP An Bình" }, { "191919", "ABB", "Ngân hàng TMCP An Bình" },
				{ "970416", "ACB", "Ngân hàng Á Châu" }, { "970438", "BVB", "Ngân hàng TMCP Bảo Việt" }, { "707070", "EIB", "Ngân hàng TMCP Xuất nhập khẩu Việt Nam" },
				{ "970431", "EIB", "Ngân hàng TMCP Xuất nhập khẩu Việt Nam" }, { "970408", "GPB", "Ngân hàng TMCP Dầu khí toàn cầu" }, { "970437", "HDB", "Ngân hàng TMCP Phát triển nhà TP.HCM" },
				{ "970438", "BVB", "Ngân hàng TMCP Bảo Việt" }, { "888999", "IVB", "Ngân hàng TNHH Indovina" }, { "970434", "IVB", "Ngân hàng TNHH Indovina" },
				{ "970422", "MB", "Ngân hàng TMCP Quân Đội" }, { "193939", "MB", "Ngân hàng TMCP Quân Đội" }, { "120791", "MSB", "NH TMCP Hàng Hải" }, { "970426", "MSB", "NH TMCP Hàng Hải" },
				{ "970419", "NVB", "Ngân hàng TMCP Nam Việt" }, { "818188", "NVB", "Ngân hàng TMCP Nam Việt" }, { "970417", "PNB", "Ngân hàng TMCP Phương Nam" }, { "188188", "PNB", "Ngân hàng TMCP Phương Nam" },
				{ "157979", "SCB", "Ngân hàng TMCP Sài Gòn" }, { "970429", "SCB", "Ngân hàng TMCP Sài Gòn" }, { "970468", "SeAb", "Ngân hàng TMCP Đông Nam Á" }, { "970440", "SeAb", "Ngân hàng TMCP Đông Nam Á" },
				{ "970403", "STB", "Ngân hàng TMCP Sài Gòn Thương Tín" }, { "000002", "SVB", "Ngân hàng Liên doanh Shinhanvina" }, { "970424", "SVB", "Ngân hàng Liên doanh Shinhanvina" },
				{ "970407", "TCB", "Ngân hàng TMCP Kỹ thương Việt Nam" }, { "888899", "TCB", "Ngân hàng TMCP Kỹ thương Việt Nam" }, { "889988", "TCB", "Ngân hàng TMCP Kỹ thương Việt Nam" },
				{ "970423", "TPB", "Ngân hàng TMCP Tiên Phong" }, { "970427", "VAB", "Ngân hàng TMCP Việt Á" }, { "166888", "VAB", "Ngân hàng TMCP Việt Á" }, { "686868", "VCB", "Ngân hàng TMCP Ngoại thương Việt Nam" }, { "970436", "VCB", "Ngân hàng TMCP Ngoại thương Việt Nam" }, { "180906", "VIB", "Ngân hàng TMCP Quốc tế" },
				{ "180909", "VIB", "Ngân hàng TMCP Quốc tế" }, { "970441", "VIB", "Ngân hàng TMCP Quốc tế" }, { "970439", "VID", "Ngân hàng Liên doanh VID Public" }, { "668868", "VID", "Ngân hàng Liên doanh VID Public" },
				{ "981957", "VPB", "Ngân hàng TMCP Việt Nam Thịnh Vượng" }, { "970432", "VPB", "Ngân hàng TMCP Việt Nam Thịnh Vượng" }, { "121058", "NASB", "Ngân hàng TMCP Bắc Á" },
				{ "177777", "OCB", "Ngân hàng Phương Đông" }, { "668899", "BIDV", "Ngân hàng Đầu Tư và Phát Triển Việt Nam" }, { "970418", "BIDV", "Ngân hàng Đầu Tư và Phát Triển Việt Nam" },
				{ "676767", "Vietin", "Ngân hàng Công Thương Việt Nam" }, { "201010", "Vietin", "Ngân hàng Công Thương Việt Nam" }, { "620101", "Vietin", "Ngân hàng Công Thương Việt Nam" },
				{ "970415", "Vietin", "Ngân hàng Công Thương Việt Nam" }, { "970406", "DAB", "Ngân hàng Đông Á" } };
		
		for (String[] arr : MAP_BANK) {
			String bBin = arr[0];
			String bCode = arr[1];
			String bName = arr[2];
			if (bCode.equalsIgnoreCase(bankCode)) {
				return bName;
			}
		}
		
		// No match, including a null code, returns the input. getOperatorName relies on this to
		// pass an unknown code through.
		return bankCode;
	}
	
	/**
	 * Maps the two IAC provider codes to short display names, and any other value is returned
	 * unchanged.
	 */
	public static String iacProviderCode2Name(String providerCode) {
		if ("1pay_9029".equalsIgnoreCase(providerCode)) {
			return "1PAY";
		}
		else if ("mw_9029".equalsIgnoreCase(providerCode)) {
			return "MW";
		}
		else {
			return providerCode;
		}
	}
	
	/**
	 * Prints a sample number with its last three and then its first three characters masked, as a
	 * quick check of invisibleString.
	 */
	public static void main(String[] args) {
		String msisdn = "84912345678";
		System.out.println(msisdn);
		System.out.println(invisibleString(msisdn, 3, "*", false));
		System.out.println(invisibleString(msisdn, 3, "*", true));
	}
}
