/*
 * Builds, for a merchant account, a map from each SMS service number to its command-code lists,
 * grouped by label, using tab-separated tables that the static initializer loads once into static
 * lists. getAllServiceMap first asks getAllServiceContent for the full content, which uses
 * getLabel for the label keys, getCmds for each label's codes, and getMo/getMt for per-code
 * message texts. It then passes that content to filterServiceMap, which rebuilds each listed
 * number's entry. That rebuild drops codes that another merchant's approved product already uses.
 * When a product id is given, it also drops codes used by the merchant's own other approved
 * products and records the selected product's command.
 */
package vn.bravotra.merchant.product.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsChargingConfig;

@Service
public class SmsCommandCodeImporter {
	/**
	 * Used only by filterServiceMap, for the product lookups that decide which codes are taken.
	 */
	@Autowired
	MerchantProductDAO merchantProductDAO;

	/**
	 * Every path returns true, so each caller that filters service numbers through it keeps all of
	 * them. A null account still throws, because the staff check dereferences it.
	 */
	public boolean acceptSMS(Account account, String serviceNumber) {
		// The account needs the "staff" role and must also pass checkRoles on the listed manager
		// roles.
		boolean isStaff = account.checkRole("staff")
				&& account.checkRoles(new String[] { "admin",
						"operation_manager",
						"biz_supporter", "merchant_manager" });

		if (isStaff) {
			return true;
		}
		if ("8x38".equalsIgnoreCase(serviceNumber)) {
		}
		if ("6x86".equalsIgnoreCase(serviceNumber)) {
		}
		if ("7x69".equalsIgnoreCase(serviceNumber)) {
		}
		if ("8x77".equalsIgnoreCase(serviceNumber)) {
		}
		if ("8xx8".equalsIgnoreCase(serviceNumber)) {
		}
		return true;
	}

	/**
	 * Returns null when either account is null. Otherwise it returns the merchant's content after
	 * filtering, keyed by service number.
	 */
	public Map<String, Map<String, Object>> getAllServiceMap(Account account,
			String productId, Account merchantAccount,
			List<String> serviceNumbers) {
		if ((account == null) || (merchantAccount == null)) {
			return null;
		}
		// A null or empty list falls back to the six static service numbers.
		if ((serviceNumbers == null) || (serviceNumbers.size() == 0)) {
			serviceNumbers = Arrays.asList(SmsCommandCodeImporter.serviceNumbers);
		}
		// The content is built from merchantAccount, not from the calling account, so the
		// merchant's roles decide which numbers appear.
		Map<String, Map<String, Object>> allServiceMap = getAllServiceContent(merchantAccount);

		allServiceMap = filterServiceMap(account, allServiceMap, productId,
				merchantAccount, serviceNumbers);

		return allServiceMap;
	}

	/**
	 * Runs in two passes over the same map. The first pass removes codes held by other merchants,
	 * and the second, run only for a non-blank productId, removes the merchant's own codes that
	 * are in use. Each pass replaces a number's entry, so a number that is in serviceNumbers loses
	 * its moUrl, mtUrl, mo_ and mt_ keys. A number that is absent from serviceNumbers keeps its
	 * full content.
	 */
	private Map<String, Map<String, Object>> filterServiceMap(Account account,
			Map<String, Map<String, Object>> allServiceMap, String productId,
			Account merchantAccount, List<String> serviceNumbers) {
		if ((account == null) || (merchantAccount == null)) {
			return allServiceMap;
		}
		for (String serviceNumber : serviceNumbers) {
			if (acceptSMS(merchantAccount, serviceNumber)) {
				try {
					int offset = 0;
					int limit = 0;

					// Fetches the products whose SMS config matches this service number, with
					// offset and limit both 0. The shown code uses the result only for the
					// ownership check below.
					List<MerchantProduct> merchantProducts = this.merchantProductDAO
							.findMerchantProductsBySMSConfig(serviceNumber,
									null, null, offset, limit);

					// A fresh map replaces the old entry, so only label lists survive this pass.
					Map<String, Object> serviceMap = new HashMap<String, Object>();
					for (String lb : getLabel(serviceNumber)) {
						List<String> commandCodes = new ArrayList<String>();
						// The label lists come from the content map. If a service number has no
						// entry there, the lookup throws, the catch skips the number, and its
						// entry stays unchanged.
						for (String cmdCode : (List<String>) allServiceMap.get(
								serviceNumber).get(lb)) {

							if (StringUtils.isEmpty(cmdCode)) {
								continue;
							}
							if (("8xx8".equalsIgnoreCase(serviceNumber)) && ("app".equalsIgnoreCase(cmdCode)))
							{
								System.out.println("FUCK");
							}
							boolean temp = true;
							for (MerchantProduct prod : merchantProducts) {
								SmsChargingConfig config = prod
										.getSms_charging();
								String merchantTmp = StringUtils
										.trimToEmpty(prod.getMerchant());
								// A code is dropped only if some product has an approved config
								// with the same command, ignoring case, and a trimmed merchant
								// name that differs from the merchant's username. For example,
								// "G1" approved for another merchant is removed, while "G1"
								// approved for this merchant or still pending is kept.
								if ((config != null)
										&& (StringUtils.isNotEmpty(config.getCommand()))
										&& (cmdCode.equalsIgnoreCase(config
												.getCommand()))
										&& (("approved"
												.equalsIgnoreCase(config.getStatus())))
										&& ((!merchantTmp
												.equalsIgnoreCase(merchantAccount
														.getUsername())))) {
									temp = false;
									break;
								}
							}
							if (temp) {
								commandCodes.add(cmdCode);
							}
						}
						serviceMap.put(lb, commandCodes);
					}
					allServiceMap.put(serviceNumber, serviceMap);
				} catch (Exception e) {
				}
			}
		}
		// The second pass runs only if the merchant has at least one SMS product. Otherwise the
		// first-pass result is returned unchanged.
		if (!StringUtils.isBlank(productId)) {
			List<String> restrictedMerchants = Arrays.asList(new String[] { merchantAccount
					.getUsername() });
			// The query passes the merchant's username list twice and the single type "SMS", with
			// no paging.
			List<MerchantProduct> products = this.merchantProductDAO
					.findMerchantProducts(merchantAccount, restrictedMerchants, null, restrictedMerchants, Arrays.asList(new String[]{"SMS"}), null, null, null, null, null, null, null, 0, 0);
			if ((products != null) && (products.size() > 0)) {
				List<String> approvedSms = new ArrayList<String>();

				String selectedCmd = null;
				String selectedServiceNumber = null;
				for (MerchantProduct prod : products) {
					// Only this loop and its branches sit outside any try, so a product whose id
					// or SMS config is null throws out of the method. Another product that is
					// approved adds its uppercased command, and an unapproved one is ignored.
					if ((!prod.getId().equalsIgnoreCase(productId)) && ((prod.getSms_charging().getStatus().equalsIgnoreCase("approved")))) {
						approvedSms.add(prod.getSms_charging().getCommand().toUpperCase());
					} else if (prod.getId().equalsIgnoreCase(productId)) {
						selectedCmd = prod.getSms_charging().getCommand();
						selectedServiceNumber = prod.getSms_charging().getProvider();
					}

				}
				// If the product was not among the merchant's products, or its command or provider
				// is blank, the product is loaded directly by id. It is used only if it has an SMS
				// config.
				if ((StringUtils.isBlank(selectedServiceNumber)) || (StringUtils.isBlank(selectedCmd))) {
					MerchantProduct mp = this.merchantProductDAO.findMerchantProductById(productId);
					if ((mp != null) && (mp.getSms_charging() != null)) {
						selectedCmd = mp.getSms_charging().getCommand();
						selectedServiceNumber = mp.getSms_charging().getProvider();
					}
				}
				for (String serviceNumber : serviceNumbers) {
					if (acceptSMS(merchantAccount, serviceNumber)) {
						try {
							Map<String, Object> serviceMap = new HashMap<String, Object>();
							for (String lb : getLabel(serviceNumber)) {
								List<String> commandCodes = new ArrayList<String>();
								// These lists were already filtered by the first pass, so both
								// removals apply together.
								for (String cmdCode : (List<String>) allServiceMap.get(serviceNumber).get(lb)) {
									if (StringUtils.isEmpty(cmdCode)) {
										continue;
									}
									if (("8xx8".equalsIgnoreCase(serviceNumber)) && ("app".equalsIgnoreCase(cmdCode))) {
										System.out.println("FUCK");
									}
									boolean temp = true;
									for (String smsCode : approvedSms) {
										// The commands were stored uppercased, but the comparison
										// ignores case anyway. For example, "abc" in a table
										// matches a stored "ABC".
										if ((StringUtils.isNotEmpty(smsCode)) && (cmdCode.equalsIgnoreCase(smsCode))) {
											temp = false;
											break;
										}
									}
									if (temp) {
										commandCodes.add(cmdCode);
									}
								}
								serviceMap.put(lb, commandCodes);
							}
							// The selected product's provider is compared with the service number,
							// ignoring case. For example, provider "8x38" with command "XYZ" adds
							// the key "8x38_selected_cmd" with the value "XYZ".
							if (serviceNumber.equalsIgnoreCase(selectedServiceNumber)) {
								serviceMap.put(serviceNumber + "_selected_cmd", selectedCmd);
							}
							allServiceMap.put(serviceNumber, serviceMap);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return allServiceMap;
			}
		}
		return allServiceMap;
	}

	/**
	 * Returns null for a null account. A staff account gets a fixed-size list view of the static
	 * array, and any other account gets a new list holding the accepted numbers.
	 */
	public List<String> getAllServiceNumbers(Account account) {
		if (account == null) {
			return null;
		}
		boolean isStaff = account.checkRole("staff")
				&& account.checkRoles(new String[] { "admin",
						"operation_manager",
						"biz_supporter", "merchant_manager" });

		if (isStaff) {
			return Arrays.asList(serviceNumbers);
		}
		List<String> svNumbers = new ArrayList<String>();
		for (String serviceNumber : serviceNumbers) {
			if (acceptSMS(account, serviceNumber)) {
				svNumbers.add(serviceNumber);
			}
		}
		return svNumbers;
	}

	/**
	 * For each number, stores moUrl and mtUrl (both empty), one code list per label, and the keys
	 * "mo_<code>" and "mt_<code>". A null account makes getAllServiceNumbers return null, so the
	 * loop throws.
	 */
	public Map<String, Map<String, Object>> getAllServiceContent(Account account) {
		Map<String, Map<String, Object>> allServiceContent = new HashMap<String, Map<String, Object>>();
		List<String> svNumbers = getAllServiceNumbers(account);

		for (String serviceNumber : svNumbers) {
			if (acceptSMS(account, serviceNumber)) {
				Map<String, Object> serviceMap = new HashMap<String, Object>();

				serviceMap.put("moUrl", getMoUrl(serviceNumber));
				serviceMap.put("mtUrl", getMtUrl(serviceNumber));

				for (String lb : getLabel(serviceNumber)) {
					String[] cmdCodes = getCmds(serviceNumber, lb);
					serviceMap.put(lb, Arrays.asList(cmdCodes));

					// A code listed under two labels writes the same mo_/mt_ keys twice with
					// identical values, because both texts depend only on the number and the code.
					for (String cmdCode : cmdCodes) {
						serviceMap.put("mo_" + cmdCode,
								getMo(serviceNumber, cmdCode));
						serviceMap.put("mt_" + cmdCode,
								getMt(serviceNumber, cmdCode));
					}
				}

				allServiceContent.put(serviceNumber, serviceMap);
			}
		}
		return allServiceContent;
	}

	/**
	 * Fixes the order in which service numbers are listed and is the default list for
	 * getAllServiceMap. Of these numbers, only "9029" reads inAppGameCodes rather than its own
	 * table.
	 */
	public static String[] serviceNumbers = { "8x38", "6x86", "8x77", "8xx8", "7x69", "9029" };
	/**
	 * Each row holds a table line's tab-separated fields: the label first, then its codes. Only
	 * lines with at least two fields are kept.
	 */
	public static List<String[]> cmd8x38Configs = new ArrayList<String[]>();
	public static List<String[]> cmd6x86Configs = new ArrayList<String[]>();
	public static List<String[]> cmd8x77Configs = new ArrayList<String[]>();
	public static List<String[]> cmd8xx8Configs = new ArrayList<String[]>();
	public static List<String[]> cmd7x69Configs = new ArrayList<String[]>();

	/**
	 * Fallback labels that getLabel returns for a number it does not recognise.
	 */
	public static String[] labels = { "cmd ứng dụng", "cmd Games" };
	/**
	 * Fallback codes that getCmds returns when no row matches.
	 */
	public static String[] appCmds = { "APP1", "APP2" };
	protected static List<String[]> inAppGameCodes;

	// Loads the tab-separated command code tables (label, codes...) from the classpath
	static {
		// Each file has its own try, so a missing resource, for which getResourceAsStream returns
		// null, leaves only that list empty.
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							SmsCommandCodeImporter.class
									.getResourceAsStream("/vn/bravotra/web/apps/secure/sms_8x38_command_code.txt"),
							"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// String.split drops trailing empty fields, so "Games\tG1\t" gives {"Games","G1"},
				// while a line with no tab has one field and is skipped.
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					cmd8x38Configs.add(arr);
				}
			}
		} catch (Exception e) {
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							SmsCommandCodeImporter.class
									.getResourceAsStream("/vn/bravotra/web/apps/secure/sms_6x86_command_code.txt"),
							"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					cmd6x86Configs.add(arr);
				}
			}
		} catch (Exception e) {
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							SmsCommandCodeImporter.class
									.getResourceAsStream("/vn/bravotra/web/apps/secure/sms_8x77_command_code.txt"),
							"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					cmd8x77Configs.add(arr);
				}
			}
		} catch (Exception e) {
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							SmsCommandCodeImporter.class
									.getResourceAsStream("/vn/bravotra/web/apps/secure/sms_8xx8_command_code.txt"),
							"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					cmd8xx8Configs.add(arr);
				}
			}
		} catch (Exception e) {
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							SmsCommandCodeImporter.class
									.getResourceAsStream("/vn/bravotra/web/apps/secure/sms_7x69_command_code.txt"),
							"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					cmd7x69Configs.add(arr);
				}
			}
		} catch (Exception e) {
		}
		
		inAppGameCodes = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							SmsCommandCodeImporter.class
									.getResourceAsStream("/vn/bravotra/web/apps/secure/iac_game_code.txt"),
							"UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					inAppGameCodes.add(arr);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Prefixes each row's first field with "cmd " and sorts the result by natural String order.
	 * For example, rows "Games" and "App" give {"cmd App","cmd Games"}. An empty table gives an
	 * empty array, and an unknown number gets the shared labels array.
	 */
	public String[] getLabel(String serviceNumber) {
		if ("8x38".equalsIgnoreCase(serviceNumber)) {
			List<String> rs = new ArrayList<String>();
			for (String[] arr : cmd8x38Configs) {
				rs.add("cmd " + arr[0]);
			}
			Collections.sort(rs);
			return rs.toArray(new String[rs.size()]);
		}
		if ("6x86".equalsIgnoreCase(serviceNumber)) {
			List<String> rs = new ArrayList<String>();
			for (String[] arr : cmd6x86Configs) {
				rs.add("cmd " + arr[0]);
			}
			Collections.sort(rs);

			return rs.toArray(new String[rs.size()]);
		}
		if ("8x77".equalsIgnoreCase(serviceNumber)) {
			List<String> rs = new ArrayList<String>();
			for (String[] arr : cmd8x77Configs) {
				rs.add("cmd " + arr[0]);
			}
			Collections.sort(rs);

			return rs.toArray(new String[rs.size()]);
		}
		if ("8xx8".equalsIgnoreCase(serviceNumber)) {
			List<String> rs = new ArrayList<String>();
			for (String[] arr : cmd8xx8Configs) {
				rs.add("cmd " + arr[0]);
			}
			Collections.sort(rs);

			return rs.toArray(new String[rs.size()]);
		}
		if ("7x69".equalsIgnoreCase(serviceNumber)) {
			List<String> rs = new ArrayList<String>();
			for (String[] arr : cmd7x69Configs) {
				rs.add("cmd " + arr[0]);
			}
			Collections.sort(rs);

			return rs.toArray(new String[rs.size()]);
		}
		if ("9029".equalsIgnoreCase(serviceNumber)) {
			List<String> rs = new ArrayList<String>();
			for (String[] arr : inAppGameCodes) {
				rs.add("cmd " + arr[0]);
			}
			Collections.sort(rs);

			return rs.toArray(new String[rs.size()]);
		}
		return labels;
	}

	private static String getMoUrl(String serviceNumber) {
		return "";
	}

	private static String getMtUrl(String serviceNumber) {
		return "";
	}

	/**
	 * For cmdCode "G1" and number "8x38", this gives "G1 ABC gui 8x38". A null code becomes the
	 * text "null".
	 */
	private static String getMo(String serviceNumber, String cmdCode) {
		return new StringBuilder(String.valueOf(cmdCode)).append(" ABC gui ")
				.append(serviceNumber).toString();
	}

	/**
	 * For the same inputs, this gives "Gui G1 thanh cong den dau so DV 8x38".
	 */
	private static String getMt(String serviceNumber, String cmdCode) {
		return "Gui " + cmdCode + " thanh cong den dau so DV "
				+ serviceNumber + "";
	}

	/**
	 * Strips a leading "cmd" and trims, so "cmd Games" becomes "Games". It then returns a sorted
	 * copy of the codes from the first row whose trimmed first field matches, ignoring case. If
	 * two rows share a label, only the first row's codes are returned.
	 */
	private static String[] getCmds(String serviceNumber, String label) {
		if (label.startsWith("cmd")) {
			label = StringUtils.trimToEmpty(label.substring(3));
		}

		if ("8x38".equalsIgnoreCase(serviceNumber)) {
			for (String[] arr : cmd8x38Configs) {
				if (label.equalsIgnoreCase(StringUtils.trimToEmpty(arr[0]))) {
					// The copy starts at index 1, so the label is left out, and sorting the copy
					// leaves the static row untouched.
					String[] rs = new String[arr.length - 1];
					System.arraycopy(arr, 1, rs, 0, rs.length);
					Arrays.sort(rs);
					return rs;
				}
			}
		}

		if ("6x86".equalsIgnoreCase(serviceNumber)) {
			for (String[] arr : cmd6x86Configs) {
				if (label.equalsIgnoreCase(StringUtils.trimToEmpty(arr[0]))) {
					String[] rs = new String[arr.length - 1];
					System.arraycopy(arr, 1, rs, 0, rs.length);
					Arrays.sort(rs);
					return rs;
				}
			}
		}

		if ("8x77".equalsIgnoreCase(serviceNumber)) {
			for (String[] arr : cmd8x77Configs) {
				if (label.equalsIgnoreCase(StringUtils.trimToEmpty(arr[0]))) {
					String[] rs = new String[arr.length - 1];
					System.arraycopy(arr, 1, rs, 0, rs.length);
					Arrays.sort(rs);
					return rs;
				}
			}
		}

		if ("8xx8".equalsIgnoreCase(serviceNumber)) {
			for (String[] arr : cmd8xx8Configs) {
				if (label.equalsIgnoreCase(StringUtils.trimToEmpty(arr[0]))) {
					String[] rs = new String[arr.length - 1];
					System.arraycopy(arr, 1, rs, 0, rs.length);
					Arrays.sort(rs);
					return rs;
				}
			}
		}

		if ("7x69".equalsIgnoreCase(serviceNumber)) {
			for (String[] arr : cmd7x69Configs) {
				if (label.equalsIgnoreCase(StringUtils.trimToEmpty(arr[0]))) {
					String[] rs = new String[arr.length - 1];
					System.arraycopy(arr, 1, rs, 0, rs.length);
					Arrays.sort(rs);
					return rs;
				}
			}
		}
		
		if ("9029".equalsIgnoreCase(serviceNumber)) {
			for (String[] arr : inAppGameCodes) {
				if (label.equalsIgnoreCase(StringUtils.trimToEmpty(arr[0]))) {
					String[] rs = new String[arr.length - 1];
					System.arraycopy(arr, 1, rs, 0, rs.length);
					Arrays.sort(rs);
					return rs;
				}
			}
		}

		// Reached for an unknown number, or when no row matches the label, for example a fallback
		// label such as "cmd Games".
		return appCmds;
	}
}
