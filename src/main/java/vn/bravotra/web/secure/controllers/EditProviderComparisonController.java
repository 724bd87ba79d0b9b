/*
 * Drives a staff-only edit form for a provider comparison, a per-period record made of
 * charging-service groups (CARD, BANK, SMS, WAP, IAC), each holding per-telco elements with
 * amount, rate and revenue. formBackingObject loads the comparison named by the id request
 * parameter, copies its header fields into a CreateProviderComparisonCommand, and caches three
 * things in the HTTP session: the comparison, the provider's charging profile and per-service
 * telco rate lists. referenceData reads those session entries back to give the page its
 * per-service element lists, totals, the tab to open and option maps. onSubmit rebuilds every
 * service group from parallel request-parameter arrays, overwrites the comparison's header fields
 * from the command, then validates and updates it through the DAO. showForm and onSubmit both turn
 * away accounts that are neither bookkeeper nor operator, and comparisons whose status is above 3.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.model.ChargingComparisonElement;
import vn.bravotra.provider.comparison.model.ChargingComparisonGroup;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.provider.comparison.utils.ConvertDateUtil;
import vn.bravotra.provider.comparison.utils.ProviderComparisonUtil;
import vn.bravotra.web.models.CreateProviderComparisonCommand;
import vn.bravotra.web.models.TelcoRateCommand;

/**
 * Collaborators are injected through the two setters at the bottom, and both must be set before
 * use, since any request carrying an id reaches the DAO.
 */
public class EditProviderComparisonController extends AbstractProtectedFormController {
	private ProviderComparisonDAO providerComparisonDAO;
	private ProviderProfileManager providerProfileManager;
	/**
	 * Session key for the comparison loaded by formBackingObject; referenceData builds the page
	 * from it, and onSubmit edits that same object in place when its id matches the request's.
	 */
	public static final String SESSION_PROVIDER_COMPARISON = "session_comparison_info";
	/**
	 * Session key for the charging profile chosen for the provider; referenceData exposes it as
	 * merchantProfile together with its formatted contract date.
	 */
	public static final String SESSION_PROVIDER_PROFILE = "session_merchant_profile";

	/**
	 * Session keys for the per-service telco rate lists built in formBackingObject. A key is
	 * removed and not set again when the profile has no rates for that service and the comparison
	 * has no group for it.
	 */
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";

	public static final String LIST_CARD_ELEMENT = "ls_card_element";
	public static final String LIST_BANK_ELEMENT = "ls_bank_element";
	public static final String LIST_SMS_ELEMENT = "ls_sms_element";
	public static final String LIST_WAP_ELEMENT = "ls_wap_element";
	public static final String LIST_IAC_ELEMENT = "ls_iac_element";

	/**
	 * PROVIDER_STATUS_ON is the status passed to getProviderProfile when formBackingObject looks
	 * up the provider's profile.
	 */
	private static int PROVIDER_STATUS_OFF = 0;
	private static int PROVIDER_STATUS_ON = 1;

	/**
	 * Builds the command for the edit form. A non-staff account, a missing or empty id, or an id
	 * the DAO cannot find each yield an empty command and leave the session untouched. Otherwise
	 * the header fields are copied, the session entries used by referenceData are replaced, and
	 * each service's rate field is seeded from the first telco in its rate list.
	 */
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		System.out.println("formBackingObject");

		CreateProviderComparisonCommand create_com = new CreateProviderComparisonCommand();

		// The logged-in account is cast from the session without a null check, so this method
		// needs an authenticated session and throws NullPointerException without one.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		String provider = null;
		// Staff means bookkeeper or operator; showForm and onSubmit apply the same test before
		// allowing an edit.
		boolean isStaff = (account.isBookKeeper() || account.isOperator()) ? true : false;

		ProviderComparison comparisonInfo = null;

		HttpSession theSession = request.getSession();

		if (isStaff) { // neu la staff thi cho phep sua

			String id = request.getParameter("id"); // id tong hop

			// Returning early here leaves whatever session entries an earlier request stored;
			// showForm redirects requests without an id to the list page.
			if (id == null || "".equalsIgnoreCase(id)) {

				return create_com;
			}

			// A null result skips every step below, so the command comes back empty.
			comparisonInfo = providerComparisonDAO.findById(id);

			if (comparisonInfo != null) {

				comparisonInfo.setId(comparisonInfo.getId());

				provider = comparisonInfo.getProvider();
				create_com.setProvider(comparisonInfo.getProvider());
				create_com.setProviderName(comparisonInfo.getProvider_name());
				create_com.setTitle(comparisonInfo.getTitle());

				if (comparisonInfo.getContract_no() != null) {
					create_com.setContractNo(comparisonInfo.getContract_no());
				}

				if (comparisonInfo.getContract_date() != null) {
					create_com.setContractDate(ConvertDateUtil.toDateVN(comparisonInfo.getContract_date()));
				}

				create_com.setPaymentPolicy(comparisonInfo.getPayment_policy());
				create_com.setBillingCycle(comparisonInfo.getBilling_cycle());
				create_com.setMonthComparison(comparisonInfo.getC_month());
				create_com.setYearComparison(comparisonInfo.getC_year());
				create_com.setMonth(comparisonInfo.getMonth());
				create_com.setYear(comparisonInfo.getYear());

				// Replacing the cached comparison makes referenceData and onSubmit work on the
				// record just loaded, not on one opened earlier in the same session.
				if (theSession.getAttribute(SESSION_PROVIDER_COMPARISON) != null) {
					theSession.removeAttribute(SESSION_PROVIDER_COMPARISON);
				}
				theSession.setAttribute(SESSION_PROVIDER_COMPARISON, comparisonInfo);

				// A comparison without a provider falls back to the first merchant
				// findMyOwnMerchants returns for this account; if that list is empty, provider
				// stays null and is passed to the profile lookup as is.
				if (provider == null) {
					List<String> myOwnMerchants = findMyOwnMerchants(account);
					if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
						provider = myOwnMerchants.get(0);
					}
				}

				ProviderProfile providerProfile = null;

				// lay danh sach cac nguong cua provider
				providerProfile = providerProfileManager.getProviderProfile(provider, PROVIDER_STATUS_ON);

				// A provider without an active profile uses the default active profile; the
				// getChargingRates calls below need providerProfile to be non-null.
				if (providerProfile == null) {
					providerProfile = providerProfileManager.getDefaultProviderActivedProfile(); // ngưỡng mặc định
				}

				// danh sach nguong mac dinh cua provider
				ProviderProfile defaultMerchantProfile = providerProfileManager.getDefaultProviderActivedProfile(); // ngưỡng mặc định

				// The profile stored here, the provider's own or the default, is what
				// referenceData later shows as merchantProfile.
				if (theSession.getAttribute(SESSION_PROVIDER_PROFILE) != null) {
					theSession.removeAttribute(SESSION_PROVIDER_PROFILE);
				}
				theSession.setAttribute(SESSION_PROVIDER_PROFILE, providerProfile);

				// danh dau cac dich vu co trong doi chieu

				double amount_card = 0d, amount_bank = 0d, amount_sms = 0d, amount_wap = 0d, amount_iac = 0d;

				// A service's flag becomes 1 when the comparison already has a group for it,
				// matched ignoring case, and only a flagged service may fall back to the default
				// profile's rates. Example: groups CARD and SMS set amount_card and amount_sms and
				// leave the other three at 0.
				List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();

				if (chargingComparisonGroups != null && chargingComparisonGroups.size() > 0) {

					for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {

						if ("CARD".equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							amount_card = 1;
						}

						if ("BANK".equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							amount_bank = 1;
						}

						if ("SMS".equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							amount_sms = 1;
						}
						if ("WAP".equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							amount_wap = 1;
						}
						if ("IAC".equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							amount_iac = 1;
						}

					}
				}

				// These calls go through ProviderComparisonUtil.getListTelcoRate, not the method
				// of the same name in this class.
				List<TelcoRateCommand> ls_card_telco = ProviderComparisonUtil
						.getListTelcoRate(providerProfile.getChargingRates(), "CARD");
				List<TelcoRateCommand> ls_bank_telco = ProviderComparisonUtil
						.getListTelcoRate(providerProfile.getChargingRates(), "BANK");
				List<TelcoRateCommand> ls_sms_telco = ProviderComparisonUtil
						.getListTelcoRate(providerProfile.getChargingRates(), "SMS");
				List<TelcoRateCommand> ls_wap_telco = ProviderComparisonUtil
						.getListTelcoRate(providerProfile.getChargingRates(), "WAP");
				List<TelcoRateCommand> ls_iac_telco = ProviderComparisonUtil
						.getListTelcoRate(providerProfile.getChargingRates(), "IAC");

				// dung nguong mac dinh neu provider khong co nguong cho dich vu

				if (theSession.getAttribute(LIST_CARD_TELCO) != null) {
					theSession.removeAttribute(LIST_CARD_TELCO);
				}

				// The same rule repeats for each service below. The profile's own non-empty list
				// wins; otherwise the default profile's list is used, but only if the comparison
				// has a group for the service; otherwise the key stays removed. Example: provider
				// has no SMS rates but the comparison has an SMS group, so the default SMS rates
				// are stored and seed sms_rate. With no WAP rates and no WAP group, nothing is
				// stored and wap_rate is left unset.
				if (ls_card_telco != null && ls_card_telco.size() > 0) {
					theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);
				} else {
					// The local list is reassigned as well, so the rate seeding below sees the
					// default rates.
					if (amount_card > 0) {
						theSession.setAttribute(LIST_CARD_TELCO, ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "CARD"));

						ls_card_telco = ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "CARD");
					}

				}

				if (theSession.getAttribute(LIST_BANK_TELCO) != null) {
					theSession.removeAttribute(LIST_BANK_TELCO);
				}

				if (ls_bank_telco != null && ls_bank_telco.size() > 0) {
					theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);
				} else {
					if (amount_bank > 0) {
						theSession.setAttribute(LIST_BANK_TELCO, ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "BANK"));

						ls_bank_telco = ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "BANK");
					}

				}

				if (theSession.getAttribute(LIST_SMS_TELCO) != null) {
					theSession.removeAttribute(LIST_SMS_TELCO);
				}
				if (ls_sms_telco != null && ls_sms_telco.size() > 0) {
					theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);
				} else {
					if (amount_sms > 0) {
						theSession.setAttribute(LIST_SMS_TELCO, ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "SMS"));

						ls_sms_telco = ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "SMS");
					}

				}

				if (theSession.getAttribute(LIST_WAP_TELCO) != null) {
					theSession.removeAttribute(LIST_WAP_TELCO);
				}

				if (ls_wap_telco != null && ls_wap_telco.size() > 0) {
					theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);
				} else {
					if (amount_wap > 0) {
						theSession.setAttribute(LIST_WAP_TELCO, ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "WAP"));

						ls_wap_telco = ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "WAP");
					}

				}

				if (theSession.getAttribute(LIST_IAC_TELCO) != null) {
					theSession.removeAttribute(LIST_IAC_TELCO);
				}

				if (ls_iac_telco != null && ls_iac_telco.size() > 0) {
					theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);
				} else {
					if (amount_iac > 0) {
						theSession.setAttribute(LIST_IAC_TELCO, ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "IAC"));

						ls_iac_telco = ProviderComparisonUtil
								.getListTelcoRate(defaultMerchantProfile.getChargingRates(), "IAC");
					}
				}

				// Only the first telco's rate in each list becomes the command's service rate, so
				// list order decides which telco that is. An exception here is printed and
				// swallowed, so the header fields set after the block are still filled.
				try {
					if (ls_card_telco != null && ls_card_telco.size() > 0) {
						create_com.setCard_rate(ls_card_telco.get(0).getRate());
					}

					if (ls_bank_telco != null && ls_bank_telco.size() > 0) {
						create_com.setBank_rate(ls_bank_telco.get(0).getRate());
					}

					if (ls_sms_telco != null && ls_sms_telco.size() > 0) {
						create_com.setSms_rate(ls_sms_telco.get(0).getRate());
					}

					if (ls_wap_telco != null && ls_wap_telco.size() > 0) {
						create_com.setWap_rate(ls_wap_telco.get(0).getRate());
					}

					if (ls_iac_telco != null && ls_iac_telco.size() > 0) {
						create_com.setIac_rate(ls_iac_telco.get(0).getRate());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The provider name is replaced by the chosen profile's name, overriding the one
				// copied from the comparison above; when the default profile was chosen, the
				// command carries the default profile's name.
				create_com.setProviderName(providerProfile.getProviderName());
				create_com.setContractType(comparisonInfo.getContract_type());

			}

		}

		return create_com;
	}

	/**
	 * Turns a service → telco → (key → rate) map into one TelcoRateCommand per telco of the given
	 * service, skipping the telco keyed DEFAULT in any letter case. A service absent from the map
	 * leaves card null, and the loop throws NullPointerException. A telco with an empty inner map
	 * yields a command with a null rate.
	 */
	List<TelcoRateCommand> getListTelcoRate(Map<String, Map<String, Map<Double, Double>>> merchant_profile,
			String service) {
		List<TelcoRateCommand> result = new ArrayList<TelcoRateCommand>();
		Map<String, Map<Double, Double>> card = merchant_profile.get(service);

		TelcoRateCommand telcoRateCommand = null;

		for (String key : card.keySet()) {
			System.out.println(key);
			if (!"DEFAULT".equalsIgnoreCase(key)) {
				Map<Double, Double> telco_ = card.get(key);
				Double key_ = null;
				Double value = null;
				// the last entry's value is used
				for (Map.Entry<Double, Double> entry : telco_.entrySet()) {
					// Each pass overwrites the previous one, so the result depends on the inner
					// map's iteration order. Example: an inner map iterating {0.0=80.0,
					// 1000.0=85.0} gives rate 85.0.
					key_ = entry.getKey();
					value = entry.getValue();
				}

				telcoRateCommand = new TelcoRateCommand(key, value);
				result.add(telcoRateCommand);
			}

		}
		return result;
	}

	/**
	 * Guards the form page. A non-staff account, a missing or empty id, an unknown id and a status
	 * above 3 each redirect to the comparison list; only the remaining case is handed to the
	 * parent form rendering.
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
			throws Exception {
		System.out.println("showForm");
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = (account.isBookKeeper() || account.isOperator()) ? true : false;

		if (!isStaff) {
			return new ModelAndView(
					new RedirectView(request.getContextPath() + "/protected/provider_comparison.html"));
		}

		String id = request.getParameter("id");

		if (id == null || "".equalsIgnoreCase(id)) {
			return new ModelAndView(
					new RedirectView(request.getContextPath() + "/protected/provider_comparison.html"));
		}

		// chi cho sua khi status <= 3
		ProviderComparison comparisonInfo = providerComparisonDAO.findById(id);
		// Statuses up to 3 are editable; for example, status 4 redirects to the list.
		if (comparisonInfo == null || comparisonInfo.getStatus() > 3) {
			return new ModelAndView(new RedirectView(request.getContextPath() + "/protected/provider_comparison.html"));
		}

		return super.showForm(request, response, errors);
	}

	/**
	 * Builds the view's model from the session entries left by formBackingObject plus fixed option
	 * maps. Without a cached comparison, the comparison keys and index_tab are left out, but the
	 * payment policy, month, year and contract type maps are always present.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		System.out.println("referenceData");
		Map referenceData = new HashMap();
		// Keys use an underscore where labels show a plus, e.g. key 30_15 displays as 30+15; the
		// LinkedHashMap keeps the listed order for the view.
		Map<String, String> paymentPolicy = new LinkedHashMap<String, String>();
		paymentPolicy.put("15_1", "15+1");
		paymentPolicy.put("30_1", "30+1");
		paymentPolicy.put("30_15", "30+15");
		referenceData.put("paymentPolicy", paymentPolicy);

		HttpSession theSession = request.getSession();

		if (theSession.getAttribute(SESSION_PROVIDER_COMPARISON) != null) {

			ProviderComparison comparisonInfo = (ProviderComparison) theSession
					.getAttribute(SESSION_PROVIDER_COMPARISON);

			referenceData.put("merchant", comparisonInfo.getProvider());

			referenceData.put("title", comparisonInfo.getTitle());
			// The int casts drop any fraction, so a stored fee of 1500.75 is shown as 1500.
			referenceData.put("fee_other", (int) comparisonInfo.getFee_other());
			referenceData.put("advance_payment", (int) comparisonInfo.getAdvance_payment());

			// index_tab picks the tab to open: 1 CARD, 2 SMS, 3 WAP, 4 IAC, 5 BANK, or 0 when no
			// group has elements. CARD always takes 1, and every other branch takes its number
			// only when no lower number is set, so the result is the lowest number among services
			// with elements, whatever the group order. Example: BANK then SMS, both with elements,
			// gives 5 and then 2.
			int index_tab = 0;
			referenceData.put("comparisonInfo", comparisonInfo);
			if (comparisonInfo != null) {
				List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();
				if (chargingComparisonGroups != null) {
					double total_amount = 0;
					double total_revenue = 0;
					double total__provider_revenue = 0;

					for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
						List<ChargingComparisonElement> chargingComparisonElements = chargingComparisonGroup
								.getChargingComparisonElements();

						// Telco names are joined with a trailing dash, so telcos A and B give
						// "A-B-". Amount, revenue and provider revenue are summed per group.
						String ls_telco = "";
						double total_amount_group = 0;
						double total_revenue_group = 0;
						double total_provider_revenue_group = 0;

						if (chargingComparisonElements.size() > 0) {
							for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
								ls_telco += chargingComparisonElement.getTelco() + "-";
								total_amount_group += chargingComparisonElement.getAmount();
								total_revenue_group += chargingComparisonElement.getRevenue();
								total_provider_revenue_group += chargingComparisonElement.getProvider_revenue();
							}

						}

						// put list element vao dung group
						if ("CARD".equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							// If a service appears in two groups, the later group's keys overwrite
							// the earlier one's, but both still add to the grand totals.
							referenceData.put("cardChargingComparisonElements", chargingComparisonElements);

							if (chargingComparisonElements != null && chargingComparisonElements.size() > 0) {
								index_tab = 1;
							}

							referenceData.put("list_telco_card", ls_telco);

							referenceData.put("total_amount_group_card", total_amount_group);
							referenceData.put("total_revenue_group_card", total_revenue_group);
							referenceData.put("total_provider_revenue_group_card", total_provider_revenue_group);

						} else if ("SMS"
								.equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							referenceData.put("smsChargingComparisonElements", chargingComparisonElements);

							if (chargingComparisonElements != null && chargingComparisonElements.size() > 0
									&& index_tab != 1) {
								index_tab = 2;
							}

							referenceData.put("list_telco_sms", ls_telco);

							referenceData.put("total_amount_group_sms", total_amount_group);
							referenceData.put("total_revenue_group_sms", total_revenue_group);
							referenceData.put("total_provider_revenue_group_sms", total_provider_revenue_group);

						} else if ("WAP"
								.equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							referenceData.put("wapChargingComparisonElements", chargingComparisonElements);

							if (chargingComparisonElements != null && chargingComparisonElements.size() > 0
									&& index_tab != 1 && index_tab != 2) {
								index_tab = 3;
							}

							referenceData.put("list_telco_wap", ls_telco);

							referenceData.put("total_amount_group_wap", total_amount_group);
							referenceData.put("total_revenue_group_wap", total_revenue_group);
							referenceData.put("total_provider_revenue_group_wap", total_provider_revenue_group);

						} else if ("IAC"
								.equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {
							referenceData.put("iacChargingComparisonElements", chargingComparisonElements);

							if (chargingComparisonElements != null && chargingComparisonElements.size() > 0
									&& index_tab != 1 && index_tab != 2 && index_tab != 3) {
								index_tab = 4;
							}

							referenceData.put("list_telco_iac", ls_telco);

							referenceData.put("total_amount_group_iac", total_amount_group);
							referenceData.put("total_revenue_group_iac", total_revenue_group);
							referenceData.put("total_provider_revenue_group_iac", total_provider_revenue_group);

						} else if ("BANK"
								.equalsIgnoreCase(chargingComparisonGroup.getChargingService())) {

							referenceData.put("bankChargingComparisonElements", chargingComparisonElements);

							if (chargingComparisonElements != null && chargingComparisonElements.size() > 0
									&& index_tab != 1 && index_tab != 2 && index_tab != 3 && index_tab != 4) {
								index_tab = 5;
							}

							referenceData.put("list_telco_bank", ls_telco);

							referenceData.put("total_amount_group_bank", total_amount_group);
							referenceData.put("total_revenue_group_bank", total_revenue_group);
							referenceData.put("total_provider_revenue_group_bank", total_provider_revenue_group);
						}

						// The grand totals include every group, even one whose service matches
						// none of the five names.
						total_amount += total_amount_group;
						total_revenue += total_revenue_group;
						total__provider_revenue += total_provider_revenue_group;

					}

					referenceData.put("total_amount", total_amount);
					referenceData.put("total_revenue", total_revenue);
					referenceData.put("total_provider_revenue", total__provider_revenue);

				}
			}

			// index_tab is published only inside this block, so a session without a cached
			// comparison gives the view no index_tab.
			referenceData.put("index_tab", index_tab);
		}

		// Each list is published under the same name as its session key, and only when non-empty,
		// so the view sees the same absent key whether the list is missing or empty.
		if (theSession.getAttribute(LIST_CARD_TELCO) != null) {
			List<TelcoRateCommand> ls_card_telco = (List<TelcoRateCommand>) theSession.getAttribute(LIST_CARD_TELCO);
			if (ls_card_telco.size() > 0) {
				referenceData.put("ls_card_telco", ls_card_telco);
			}

		}

		if (theSession.getAttribute(LIST_BANK_TELCO) != null) {
			List<TelcoRateCommand> ls_bank_telco = (List<TelcoRateCommand>) theSession.getAttribute(LIST_BANK_TELCO);
			if (ls_bank_telco.size() > 0) {
				referenceData.put("ls_bank_telco", ls_bank_telco);
			}

		}

		if (theSession.getAttribute(LIST_SMS_TELCO) != null) {
			List<TelcoRateCommand> ls_sms_telco = (List<TelcoRateCommand>) theSession.getAttribute(LIST_SMS_TELCO);
			if (ls_sms_telco.size() > 0) {
				referenceData.put("ls_sms_telco", ls_sms_telco);
			}

		}

		if (theSession.getAttribute(LIST_WAP_TELCO) != null) {
			List<TelcoRateCommand> ls_wap_telco = (List<TelcoRateCommand>) theSession.getAttribute(LIST_WAP_TELCO);
			if (ls_wap_telco.size() > 0) {
				referenceData.put("ls_wap_telco", ls_wap_telco);
			}

		}

		if (theSession.getAttribute(LIST_IAC_TELCO) != null) {
			List<TelcoRateCommand> ls_iac_telco = (List<TelcoRateCommand>) theSession.getAttribute(LIST_IAC_TELCO);
			if (ls_iac_telco.size() > 0) {
				referenceData.put("ls_iac_telco", ls_iac_telco);
			}

		}

		// danh sach thang
		Map<String, String> months = new LinkedHashMap<String, String>();
		// Month keys run "1" to "12" without zero padding, and labels read Tháng followed by the
		// number.
		for (int i = 1; i <= 12; i++) {
			months.put(Integer.toString(i), "Tháng " + i);
		}
		referenceData.put("months", months);

		// bat dau tu nam truoc nam hien tai
		int currentYear = 1900 + new Date().getYear() - 1;

		// currentYear is the year before this one, because Date.getYear counts from 1900; the loop
		// lists ten years from there, so for a current year Y the options run from Y-1 through
		// Y+8.
		Map<String, String> years = new LinkedHashMap<String, String>();
		int year = 0;
		for (int i = 0; i < 10; i++) {
			year = currentYear + i;
			years.put(Integer.toString(year), "Năm " + year);
		}
		referenceData.put("years", years);

		// Each label is its key prefixed with Loại; the LinkedHashMap keeps the six types in the
		// listed order.
		Map<String, String> contractType = new LinkedHashMap<String, String>();
		contractType.put("A_B2B", "Loại A_B2B");
		contractType.put("A_B2C", "Loại A_B2C");
		contractType.put("B1_B2B", "Loại B1_B2B");
		contractType.put("B1_B2C", "Loại B1_B2C");
		contractType.put("B2_CN", "Loại B2_CN");
		contractType.put("C_CN", "Loại C_CN");
		referenceData.put("contractType", contractType);

		// The profile's contract date is formatted by ConvertDateUtil.toDateVN, the same helper
		// formBackingObject uses for the comparison's contract date.
		if (theSession.getAttribute(SESSION_PROVIDER_PROFILE) != null) {

			ProviderProfile providerProfile = (ProviderProfile) theSession.getAttribute(SESSION_PROVIDER_PROFILE);
			referenceData.put("merchantProfile", providerProfile);

			referenceData.put("contractDate", ConvertDateUtil.toDateVN(providerProfile.getContractDate()));
		}

		return referenceData;
	}

	/**
	 * Applies the submitted form to the comparison and saves it. Every service group is rebuilt
	 * from the request arrays, so services not posted are dropped from the comparison. On success
	 * it redirects to the detail page. If validation or the update throws, the exception message
	 * is registered as a global error under code providerName, and showForm runs again with its
	 * staff, id and status checks.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) throws Exception {
		System.out.println("onSubmit");

		String id = request.getParameter("id");
		System.out.println("id: " + id);

		HttpSession theSession = request.getSession();
		ProviderComparison comparisonInfo = (ProviderComparison) theSession.getAttribute(SESSION_PROVIDER_COMPARISON);

		// The cached comparison is reused when the id parameter is missing, empty or equal to its
		// id; a different id reloads from the DAO. With nothing cached and no id, findById
		// receives the null or empty id.
		if (comparisonInfo == null || (id != null && !"".equals(id) && !id.equals(String.valueOf(comparisonInfo.getId())))) {
			comparisonInfo = providerComparisonDAO.findById(id);
		}

		// chi staff duoc sua va chi khi status <= 3
		Account account = (Account) theSession.getAttribute("account_logined");
		// The check comes after loading, so the same redirect also covers an id the DAO cannot
		// find.
		if (!(account.isBookKeeper() || account.isOperator()) || comparisonInfo == null
				|| comparisonInfo.getStatus() > 3) {
			return new ModelAndView(new RedirectView(request.getContextPath() + "/protected/provider_comparison.html"));
		}

		CreateProviderComparisonCommand createComparisonCommand = (CreateProviderComparisonCommand) command;

		// Every new group and element is stamped with the provider from the bound command, not
		// with the stored comparison's provider.
		String merchant = createComparisonCommand.getProvider();

		// lay het thong tin doi chieu lan nay
		ChargingComparisonGroup cardChargingComparisonGroup = null;
		// The same block repeats for BANK, SMS, WAP and IAC below: a service gets a group only
		// when its hd_nhamang array is posted.
		if (request.getParameterValues("hd_nhamang_card") != null
				&& request.getParameterValues("hd_nhamang_card").length > 0) {
			cardChargingComparisonGroup = new ChargingComparisonGroup();
			cardChargingComparisonGroup.setProvider(merchant);
			cardChargingComparisonGroup.setChargingService("CARD");

			List<ChargingComparisonElement> cardChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			// The telco array sets the loop length. hd_sanluong, hd_tyle and hd_revenue for the
			// same service are read at the same index, so each needs at least as many entries or
			// ArrayIndexOutOfBoundsException is thrown. A missing array throws
			// NullPointerException, and a non-numeric value throws NumberFormatException. These
			// arise outside the try below and leave onSubmit. Example: telcos [A, B] with amounts
			// [100, 200] make elements A/100 and B/200.
			String[] cardNetworks = request.getParameterValues("hd_nhamang_card");
			if (cardNetworks != null && cardNetworks.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < cardNetworks.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(merchant);
					chargingComparisonElement.setChargingService("CARD");

					chargingComparisonElement.setTelco(request.getParameterValues("hd_nhamang_card")[i]);
					chargingComparisonElement
							.setAmount(Double.valueOf(request.getParameterValues("hd_sanluong_card")[i]));
					chargingComparisonElement.setRate(Double.valueOf(request.getParameterValues("hd_tyle_card")[i]));
					chargingComparisonElement
							.setRevenue(Double.valueOf(request.getParameterValues("hd_revenue_card")[i]));

					// them vao phan tu
					cardChargingComparisonElements.add(chargingComparisonElement);
				}
			}

			// luu danh sach phan tu vao group
			if (cardChargingComparisonElements.size() > 0) {
				cardChargingComparisonGroup.setChargingComparisonElements(cardChargingComparisonElements);
			}

		}

		ChargingComparisonGroup bankChargingComparisonGroup = null;

		if (request.getParameterValues("hd_nhamang_bank") != null
				&& request.getParameterValues("hd_nhamang_bank").length > 0) {
			bankChargingComparisonGroup = new ChargingComparisonGroup();
			bankChargingComparisonGroup.setProvider(merchant);
			bankChargingComparisonGroup.setChargingService("BANK");

			List<ChargingComparisonElement> bankChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			String[] bankNetworks = request.getParameterValues("hd_nhamang_bank");
			if (bankNetworks != null && bankNetworks.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < bankNetworks.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(merchant);
					chargingComparisonElement.setChargingService("BANK");

					chargingComparisonElement.setTelco(request.getParameterValues("hd_nhamang_bank")[i]);
					chargingComparisonElement
							.setAmount(Double.valueOf(request.getParameterValues("hd_sanluong_bank")[i]));
					chargingComparisonElement.setRate(Double.valueOf(request.getParameterValues("hd_tyle_bank")[i]));
					chargingComparisonElement
							.setRevenue(Double.valueOf(request.getParameterValues("hd_revenue_bank")[i]));

					// them vao phan tu
					bankChargingComparisonElements.add(chargingComparisonElement);
				}
			}

			if (bankChargingComparisonElements.size() > 0) {
				bankChargingComparisonGroup.setChargingComparisonElements(bankChargingComparisonElements);
			}
		}

		ChargingComparisonGroup smsChargingComparisonGroup = null;
		if (request.getParameterValues("hd_nhamang_sms") != null
				&& request.getParameterValues("hd_nhamang_sms").length > 0) {
			smsChargingComparisonGroup = new ChargingComparisonGroup();
			smsChargingComparisonGroup.setProvider(merchant);
			smsChargingComparisonGroup.setChargingService("SMS");

			List<ChargingComparisonElement> smsChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			String[] smsNetworks = request.getParameterValues("hd_nhamang_sms");
			if (smsNetworks != null && smsNetworks.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < smsNetworks.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(merchant);
					chargingComparisonElement.setChargingService("SMS");

					chargingComparisonElement.setTelco(request.getParameterValues("hd_nhamang_sms")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(request.getParameterValues("hd_sanluong_sms")[i]));
					chargingComparisonElement.setRate(Double.valueOf(request.getParameterValues("hd_tyle_sms")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(request.getParameterValues("hd_revenue_sms")[i]));

					// them vao phan tu
					smsChargingComparisonElements.add(chargingComparisonElement);
				}
			}

			if (smsChargingComparisonElements.size() > 0) {
				smsChargingComparisonGroup.setChargingComparisonElements(smsChargingComparisonElements);
			}
		}

		ChargingComparisonGroup wapChargingComparisonGroup = null;

		if (request.getParameterValues("hd_nhamang_wap") != null
				&& request.getParameterValues("hd_nhamang_wap").length > 0) {
			wapChargingComparisonGroup = new ChargingComparisonGroup();
			wapChargingComparisonGroup.setProvider(merchant);
			wapChargingComparisonGroup.setChargingService("WAP");

			List<ChargingComparisonElement> wapChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			String[] wapNetworks = request.getParameterValues("hd_nhamang_wap");
			if (wapNetworks != null && wapNetworks.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < wapNetworks.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(merchant);
					chargingComparisonElement.setChargingService("WAP");

					chargingComparisonElement.setTelco(request.getParameterValues("hd_nhamang_wap")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(request.getParameterValues("hd_sanluong_wap")[i]));
					chargingComparisonElement.setRate(Double.valueOf(request.getParameterValues("hd_tyle_wap")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(request.getParameterValues("hd_revenue_wap")[i]));

					// them vao phan tu
					wapChargingComparisonElements.add(chargingComparisonElement);
				}
			}

			if (wapChargingComparisonElements.size() > 0) {
				wapChargingComparisonGroup.setChargingComparisonElements(wapChargingComparisonElements);
			}
		}

		ChargingComparisonGroup iacChargingComparisonGroup = null;

		if (request.getParameterValues("hd_nhamang_iac") != null
				&& request.getParameterValues("hd_nhamang_iac").length > 0) {
			iacChargingComparisonGroup = new ChargingComparisonGroup();
			iacChargingComparisonGroup.setProvider(merchant);
			iacChargingComparisonGroup.setChargingService("IAC");

			List<ChargingComparisonElement> iacChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			String[] iacNetworks = request.getParameterValues("hd_nhamang_iac");
			if (iacNetworks != null && iacNetworks.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;

				for (int i = 0; i < iacNetworks.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(merchant);
					chargingComparisonElement.setChargingService("IAC");

					chargingComparisonElement.setTelco(request.getParameterValues("hd_nhamang_iac")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(request.getParameterValues("hd_sanluong_iac")[i]));
					chargingComparisonElement.setRate(Double.valueOf(request.getParameterValues("hd_tyle_iac")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(request.getParameterValues("hd_revenue_iac")[i]));

					// them vao phan tu
					iacChargingComparisonElements.add(chargingComparisonElement);
				}
			}

			if (iacChargingComparisonElements.size() > 0) {
				iacChargingComparisonGroup.setChargingComparisonElements(iacChargingComparisonElements);
			}
		}

		// Groups are collected in the fixed order CARD, BANK, SMS, WAP, IAC; referenceData's tab
		// choice does not depend on this order.
		List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
		if (cardChargingComparisonGroup != null) {
			chargingComparisonGroups.add(cardChargingComparisonGroup);
		}
		if (bankChargingComparisonGroup != null) {
			chargingComparisonGroups.add(bankChargingComparisonGroup);
		}
		if (smsChargingComparisonGroup != null) {
			chargingComparisonGroups.add(smsChargingComparisonGroup);
		}
		if (wapChargingComparisonGroup != null) {
			chargingComparisonGroups.add(wapChargingComparisonGroup);
		}
		if (iacChargingComparisonGroup != null) {
			chargingComparisonGroups.add(iacChargingComparisonGroup);
		}

		if (chargingComparisonGroups.size() > 0) {
			comparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);
		}

		// The comparison always receives this list, replacing the groups it had; the list is empty
		// when no service arrays were posted.
		comparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);

		// luu thang vao day khi update
		comparisonInfo.setPayment_policy(createComparisonCommand.getPaymentPolicy());
		// These header fields are copied from the command without a null check, so a null from the
		// form overwrites the stored value. Contract number and date below are overwritten only
		// when non-null.
		comparisonInfo.setBilling_cycle(createComparisonCommand.getBillingCycle());
		comparisonInfo.setMonth(createComparisonCommand.getMonth());
		comparisonInfo.setYear(createComparisonCommand.getYear());

		comparisonInfo.setC_month(createComparisonCommand.getMonthComparison());
		comparisonInfo.setC_year(createComparisonCommand.getYearComparison());

		// set type
		comparisonInfo.setContract_type(createComparisonCommand.getContractType());

		if (createComparisonCommand.getContractNo() != null) {
			comparisonInfo.setContract_no(createComparisonCommand.getContractNo());
		}

		if (createComparisonCommand.getContractDate() != null) {
			comparisonInfo
					.setContract_date(ConvertDateUtil.convertStringToDate(createComparisonCommand.getContractDate()));
		}

		// update the ma code luon
		String comparisonCode = comparisonInfo.getProvider() + "-" + comparisonInfo.getC_year() + "-"
				+ comparisonInfo.getC_month();

		// The code joins the stored provider, c_year and c_month with dashes, so provider P, year
		// Y and month M give P-Y-M. It is rebuilt on every save, so changing the comparison period
		// changes the code.
		comparisonInfo.setComparisonCode(comparisonCode);

		// A negative fee or advance payment keeps the stored value; zero is accepted and stored.
		if (createComparisonCommand.getFee_other() >= 0) {
			comparisonInfo.setFee_other(createComparisonCommand.getFee_other());
		}

		if (createComparisonCommand.getAdvance_payment() >= 0) {
			comparisonInfo.setAdvance_payment(createComparisonCommand.getAdvance_payment());
		}
		comparisonInfo.setTitle(createComparisonCommand.getTitle());

		// valide runs before update, so nothing is written when it throws; an exception from
		// either call lands in the catch.
		try {
			// kiem tra du lieu
			comparisonInfo.valide();

			// luu tru vao database
			providerComparisonDAO.update(comparisonInfo);
			// The detail URL takes the id request parameter as sent, not the comparison's own id.
			return new ModelAndView(new RedirectView(
					request.getContextPath() + "/protected/detail_provider_comparison.html?id=" + id));
		} catch (Exception e) {
			errors.reject("providerName", e.getMessage());
			return showForm(request, response, errors);
		}

	}

	/**
	 * Injection point for the DAO that loads comparisons by id and updates them.
	 */
	public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}

	/**
	 * Injection point for the manager that supplies the provider's active profile and the default
	 * profile.
	 */
	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}

}
