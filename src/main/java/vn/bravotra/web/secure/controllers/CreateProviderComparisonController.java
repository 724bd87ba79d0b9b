/*
 * Drives a Spring form for creating a monthly provider comparison record. formBackingObject
 * pre-fills the command from the first merchant the staff account owns, falling back to the
 * default active provider profile, and stores one telco rate list per service in the HTTP session.
 * referenceData reads those session lists back and adds select-list options for the view, so it
 * relies on formBackingObject having run earlier in the same session; showForm turns non-staff
 * accounts away before anything is rendered. onSubmit rebuilds one charging group per service from
 * parallel request-parameter arrays, assembles a ProviderComparison, validates and inserts it
 * through the DAO, and on any exception there shows the form again with a global error.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * Expects the session attribute account_logined to hold an Account; formBackingObject, showForm
 * and referenceData each cast and dereference it without a null check, so they run only for
 * logged-in requests.
 */
public class CreateProviderComparisonController extends
		AbstractProtectedFormController {

	/**
	 * Both collaborators are injected through the setters at the end of the class: the DAO stores
	 * submitted comparisons and the profile manager supplies the profile used to pre-fill the
	 * form.
	 */
	private ProviderComparisonDAO providerComparisonDAO;
	private ProviderProfileManager providerProfileManager;
	/**
	 * Session and model keys for the per-service TelcoRateCommand lists; formBackingObject writes
	 * them into the session and referenceData copies them into the model under the same names, so
	 * the view reads them by these keys.
	 */
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";

	/**
	 * Status values for providerProfileManager.getProviderProfile; formBackingObject asks for the
	 * merchant's profile with MERCHANT_STATUS_ON.
	 */
	private static int MERCHANT_STATUS_OFF = 0;
	private static int MERCHANT_STATUS_ON = 1;

	/**
	 * Builds the comparison command pre-filled from the provider profile
	 * for staff accounts, and stores the telco rate lists in the session.
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		CreateProviderComparisonCommand create_com = new CreateProviderComparisonCommand();
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		String merchant = null;
		// Staff means bookkeeper or operator; showForm and referenceData apply the same test.
		boolean isStaff = account.isBookKeeper() || account.isOperator();
		if (isStaff) {
			// Only the first merchant returned is used; if the list is null or empty, merchant
			// stays null and is passed as null to setProvider and to the profile lookup.
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			if (myOwnMerchants != null && myOwnMerchants.size() > 0) {

				merchant = myOwnMerchants.get(0);

			}
			create_com.setProvider(merchant);
			ProviderProfile providerProfile = null;
			providerProfile = providerProfileManager.getProviderProfile(
					merchant, MERCHANT_STATUS_ON);
			// When the status-ON lookup returns null, the default active profile fills the fields
			// below while provider keeps the merchant value; the code then dereferences that
			// default without a check.
			if (providerProfile == null) {
				providerProfile = providerProfileManager
						.getDefaultProviderActivedProfile();
			}
			create_com.setProviderName(providerProfile.getProviderName());
			create_com.setContractNo(providerProfile.getContractNo());
			if (providerProfile.getContractDate() != null) {
				// The contract date is set as a display string only when the profile has one;
				// onSubmit turns it back into a Date with convertStringToDate.
				create_com.setContractDate(ConvertDateUtil
						.toDateVN(providerProfile.getContractDate()));
			}
			create_com.setPaymentPolicy((providerProfile.getPaymentPolicy()));

			// The billing cycle is pre-set to 1 whatever the profile holds.
			create_com.setBillingCycle(1);
			// chargingRates is keyed first by service name (CARD, BANK, SMS, WAP, IAC), then by a
			// telco key, then by a Long-keyed rate map; the loop below prints the CARD keys and
			// values to standard output and changes no state.
			Map<String, Map<String, Map<Long, Double>>> chargingRates = providerProfile
					.getChargingRates();
			Map<String, Map<Long, Double>> card = chargingRates
					.get("CARD");
			Iterator it = card != null ? card.keySet().iterator() : null;
			while (it != null && it.hasNext()) {
				Object key = it.next();
				System.out.println(key.toString());
				Map<Long, Double> telcoRates = card.get(key.toString());
				Iterator valueIterator = telcoRates.values().iterator();
				while (valueIterator.hasNext()) {
					Object value = valueIterator.next();
					System.out.println(value);
				}

			}

			// Each service's rates become a list of TelcoRateCommand; the lists go into the
			// session rather than the command so that referenceData can read them back.
			List<TelcoRateCommand> ls_card_telco = ProviderComparisonUtil
					.getListTelcoRate(providerProfile.getChargingRates(),
							"CARD");
			List<TelcoRateCommand> ls_bank_telco = ProviderComparisonUtil
					.getListTelcoRate(providerProfile.getChargingRates(),
							"BANK");
			List<TelcoRateCommand> ls_sms_telco = ProviderComparisonUtil
					.getListTelcoRate(providerProfile.getChargingRates(), "SMS");
			List<TelcoRateCommand> ls_wap_telco = ProviderComparisonUtil
					.getListTelcoRate(providerProfile.getChargingRates(), "WAP");
			List<TelcoRateCommand> ls_iac_telco = ProviderComparisonUtil
					.getListTelcoRate(providerProfile.getChargingRates(), "IAC");
			HttpSession theSession = request.getSession();
			// The old list is removed before the new one is set; all five keys are refreshed the
			// same way, so for a staff account the session holds the lists from the latest call.
			if (theSession.getAttribute(LIST_CARD_TELCO) != null) {
				theSession.removeAttribute(LIST_CARD_TELCO);
			}
			theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);

			if (theSession.getAttribute(LIST_BANK_TELCO) != null) {
				theSession.removeAttribute(LIST_BANK_TELCO);
			}
			theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);

			if (theSession.getAttribute(LIST_SMS_TELCO) != null) {
				theSession.removeAttribute(LIST_SMS_TELCO);
			}
			theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);

			if (theSession.getAttribute(LIST_WAP_TELCO) != null) {
				theSession.removeAttribute(LIST_WAP_TELCO);
			}
			theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);

			if (theSession.getAttribute(LIST_IAC_TELCO) != null) {
				theSession.removeAttribute(LIST_IAC_TELCO);
			}
			theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);

			// Each rate field takes the rate of the first entry in its list, so list order decides
			// the default; a null or empty list leaves the field unset, and any exception here is
			// printed and swallowed so the command is still returned.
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

			// Day, month and year of the current date are read separately as formatted strings and
			// parsed to int.
			int currentdate = Integer.parseInt(ConvertDateUtil.getDDMMYYYY(
					new Date(), "dd"));
			int currentMonth = Integer.parseInt(ConvertDateUtil.getDDMMYYYY(
					new Date(), "MM"));
			int currentYear = Integer.parseInt(ConvertDateUtil.getDDMMYYYY(
					new Date(), "yyyy"));
			// Before the 15th the comparison is for the previous month
			if (currentdate < 15) {
				// On day 10 of month 1 in year N, the decrement gives month 0, which wraps to
				// month 12 of year N-1; on day 20 of month 1 no change is made and month 1 of year
				// N is used.
				if (--currentMonth <= 0) {
					currentMonth = 12;
					currentYear--;
				}
			}
			// The same month and year fill both the comparison pair and the plain month/year pair;
			// onSubmit reads the comparison pair to build the code and title.
			create_com.setMonthComparison(currentMonth);
			create_com.setYearComparison(currentYear);
			create_com.setMonth(currentMonth);
			create_com.setYear(currentYear);

			return create_com;
		} else {
			// A non-staff account gets a blank command; showForm redirects such accounts before
			// the form is shown.
			return create_com;
		}
	}

	/**
	 * For one service, builds a TelcoRateCommand for each telco key except DEFAULT (compared
	 * ignoring case), using the value of the last entry visited in that telco's rate map; e.g. a
	 * telco with entries 0.0 to 0.8 then 1000000.0 to 0.85, in that iteration order, gives a rate
	 * of 0.85. The service must be present in the map, and a telco with an empty rate map gets a
	 * null rate.
	 */
	List<TelcoRateCommand> getListTelcoRate(
			Map<String, Map<String, Map<Double, Double>>> merchant_profile,
			String service) {
		List<TelcoRateCommand> result = new ArrayList<TelcoRateCommand>();
		Map<String, Map<Double, Double>> card = merchant_profile.get(service);
		TelcoRateCommand telcoRateCommand = null;
		// Telco keys are visited in the outer map's iteration order, which therefore fixes the
		// order of the result list.
		for (String key : card.keySet()) {
			System.out.println(key);
			if (!"DEFAULT".equalsIgnoreCase(key)) {
				Map<Double, Double> telcoRates = card.get(key);
				Double lastKey = null;
				Double value = null;
				// value is overwritten on every entry, so after the loop it holds the entry that
				// iterates last, which for a sorted map is the one with the highest key.
				for (Map.Entry<Double, Double> entry : telcoRates.entrySet()) {
					lastKey = entry.getKey();
					value = entry.getValue();
				}
				telcoRateCommand = new TelcoRateCommand(key, value);
				result.add(telcoRateCommand);
			}
		}
		return result;
	}

	/**
	 * Only show form to staff accounts (bookkeeper or operator)
	 * 
	 * @param request
	 * @return
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request,
			HttpServletResponse response, BindException errors)
			throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		boolean isStaff = account.isBookKeeper() || account.isOperator();
		// Non-staff accounts are redirected to the comparison page, and returning null tells
		// Spring the response is already handled, so no view is rendered. onSubmit redisplays
		// through this method on failure, so the check applies there as well.
		if (!isStaff) {
			response.sendRedirect(request.getContextPath()
					+ "/protected/comparison.html");
			return null;
		}

		return super.showForm(request, response, errors);
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Map referenceData = new HashMap();
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		boolean isStaff = account.isBookKeeper() || account.isOperator();
		if (isStaff) {
			// The merchant choice is offered only when the staff account owns more than one
			// merchant; with one or none the view gets no merchants entry and the provider
			// pre-filled by formBackingObject stands.
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				referenceData.put("merchants", myOwnMerchants);
			}
		}

		// The keys are what the form submits as paymentPolicy and are copied unchanged by
		// onSubmit; the values are display labels, and LinkedHashMap keeps the insertion order for
		// the select list.
		Map<String, String> paymentPolicy = new LinkedHashMap<String, String>();
		paymentPolicy.put("30_1", "1 th\u00e1ng");
		paymentPolicy.put("15_1", "15 ng\u00e0y");

		referenceData.put("paymentPolicy", paymentPolicy);
		HttpSession theSession = request.getSession();
		// Each list is added only if present in the session, that is after formBackingObject has
		// run for a staff account; otherwise the model has no entry under that key.
		if (theSession.getAttribute(LIST_CARD_TELCO) != null) {
			List<TelcoRateCommand> ls_card_telco = (List<TelcoRateCommand>) theSession
					.getAttribute(LIST_CARD_TELCO);

			referenceData.put(LIST_CARD_TELCO, ls_card_telco);
		}
		if (theSession.getAttribute(LIST_BANK_TELCO) != null) {
			List<TelcoRateCommand> ls_bank_telco = (List<TelcoRateCommand>) theSession
					.getAttribute(LIST_BANK_TELCO);
			referenceData.put(LIST_BANK_TELCO, ls_bank_telco);
		}

		if (theSession.getAttribute(LIST_SMS_TELCO) != null) {
			List<TelcoRateCommand> ls_sms_telco = (List<TelcoRateCommand>) theSession
					.getAttribute(LIST_SMS_TELCO);
			referenceData.put(LIST_SMS_TELCO, ls_sms_telco);
		}

		if (theSession.getAttribute(LIST_WAP_TELCO) != null) {
			List<TelcoRateCommand> ls_wap_telco = (List<TelcoRateCommand>) theSession
					.getAttribute(LIST_WAP_TELCO);
			referenceData.put(LIST_WAP_TELCO, ls_wap_telco);
		}

		if (theSession.getAttribute(LIST_IAC_TELCO) != null) {
			List<TelcoRateCommand> ls_iac_telco = (List<TelcoRateCommand>) theSession
					.getAttribute(LIST_IAC_TELCO);
			referenceData.put(LIST_IAC_TELCO, ls_iac_telco);
		}

		// Add month to select list
		Map<String, String> months = new LinkedHashMap<String, String>();
		// Keys are the month numbers 1 to 12 as strings, matching the int month set on the
		// command.
		for (int i = 1; i <= 12; i++) {
			months.put(Integer.toString(i), "Th\u00e1ng " + i);
		}
		referenceData.put("months", months);

		// Add year to list, starting from last year
		int baseYear = new Date().getYear() + 1900 - 1;
		Map<String, String> years = new LinkedHashMap<String, String>();
		int year = 0;
		for (int i = 0; i < 10; i++) {
			year = baseYear + i;
			years.put(Integer.toString(year), "N\u0103m " + year);
		}
		referenceData.put("years", years);

		// Add contract type select list
		Map<String, String> contractType = new LinkedHashMap<String, String>();
		// The keys A, B1, B2 and C are what the form submits as contractType, which onSubmit
		// copies unchanged into contract_type.
		contractType.put("A", "Lo\u1ea1i A");
		contractType.put("B1", "Lo\u1ea1i B1");
		contractType.put("B2", "Lo\u1ea1i B2");
		contractType.put("C", "Lo\u1ea1i C");
		referenceData.put("contractType", contractType);

		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		CreateProviderComparisonCommand createComparisonCommand = (CreateProviderComparisonCommand) command;

		// The provider from the bound command is copied onto the comparison and onto every group
		// and element built below.
		String provider = createComparisonCommand.getProvider();
		// for card
		ChargingComparisonGroup cardChargingComparisonGroup = null;
		// A service group is built only when its hd_nhamang_ array is non-empty. The hd_sanluong_,
		// hd_tyle_ and hd_revenue_ arrays are read at the same index, so the form has to post all
		// four with equal length; a shorter array throws ArrayIndexOutOfBoundsException, and blank
		// or non-numeric text makes Double.valueOf throw NumberFormatException, both raised before
		// the try block near the end.
		if (request.getParameterValues("hd_nhamang_card") != null
				&& request.getParameterValues("hd_nhamang_card").length > 0) {
			cardChargingComparisonGroup = new ChargingComparisonGroup();
			cardChargingComparisonGroup.setProvider(provider);
			cardChargingComparisonGroup
					.setChargingService("CARD");

			List<ChargingComparisonElement> cardChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			String[] varArr = request.getParameterValues("hd_nhamang_card");
			ChargingComparisonElement chargingComparisonElement = null;

			if (varArr != null && varArr.length > 0) {
				for (int i = 0; i < varArr.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(provider);
					chargingComparisonElement
							.setChargingService("CARD");
					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_card")[i]);
					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_card")[i]));
					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_card")[i]));
					// Revenue is taken as posted; it is not derived here from amount and rate.
					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_card")[i]));
					cardChargingComparisonElements
							.add(chargingComparisonElement);
				}
			}
			if (cardChargingComparisonElements.size() > 0) {
				cardChargingComparisonGroup
						.setChargingComparisonElements(cardChargingComparisonElements);
			}
		}
		// For bank
		ChargingComparisonGroup bankChargingComparisonGroup = null;
		// Same construction as the CARD block, for the BANK service and the *_bank parameters.
		if (request.getParameterValues("hd_nhamang_bank") != null
				&& request.getParameterValues("hd_nhamang_bank").length > 0) {
			bankChargingComparisonGroup = new ChargingComparisonGroup();
			bankChargingComparisonGroup.setProvider(provider);
			bankChargingComparisonGroup
					.setChargingService("BANK");

			List<ChargingComparisonElement> bankChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			String[] varArr = request.getParameterValues("hd_nhamang_bank");
			ChargingComparisonElement chargingComparisonElement = null;

			if (varArr != null && varArr.length > 0) {
				for (int i = 0; i < varArr.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(provider);
					chargingComparisonElement
							.setChargingService("BANK");
					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_bank")[i]);
					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_bank")[i]));
					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_bank")[i]));
					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_bank")[i]));
					bankChargingComparisonElements
							.add(chargingComparisonElement);
				}
			}
			if (bankChargingComparisonElements.size() > 0) {
				bankChargingComparisonGroup
						.setChargingComparisonElements(bankChargingComparisonElements);
			}
		}

		// for sms
		ChargingComparisonGroup smsChargingComparisonGroup = null;
		// Same construction as the CARD block, for the SMS service and the *_sms parameters.
		if (request.getParameterValues("hd_nhamang_sms") != null
				&& request.getParameterValues("hd_nhamang_sms").length > 0) {
			smsChargingComparisonGroup = new ChargingComparisonGroup();
			smsChargingComparisonGroup.setProvider(provider);
			smsChargingComparisonGroup
					.setChargingService("SMS");

			List<ChargingComparisonElement> smsChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			String[] varArr = request.getParameterValues("hd_nhamang_sms");
			ChargingComparisonElement chargingComparisonElement = null;

			if (varArr != null && varArr.length > 0) {
				for (int i = 0; i < varArr.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(provider);
					chargingComparisonElement
							.setChargingService("SMS");
					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_sms")[i]);
					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_sms")[i]));
					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_sms")[i]));
					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_sms")[i]));
					smsChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if (smsChargingComparisonElements.size() > 0) {
				smsChargingComparisonGroup
						.setChargingComparisonElements(smsChargingComparisonElements);
			}
		}

		// for wap
		ChargingComparisonGroup wapChargingComparisonGroup = null;
		// Same construction as the CARD block, for the WAP service and the *_wap parameters.
		if (request.getParameterValues("hd_nhamang_wap") != null
				&& request.getParameterValues("hd_nhamang_wap").length > 0) {
			wapChargingComparisonGroup = new ChargingComparisonGroup();
			wapChargingComparisonGroup.setProvider(provider);
			wapChargingComparisonGroup
					.setChargingService("WAP");

			List<ChargingComparisonElement> wapChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			String[] varArr = request.getParameterValues("hd_nhamang_wap");
			ChargingComparisonElement chargingComparisonElement = null;

			if (varArr != null && varArr.length > 0) {
				for (int i = 0; i < varArr.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(provider);
					chargingComparisonElement
							.setChargingService("WAP");
					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_wap")[i]);
					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_wap")[i]));
					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_wap")[i]));
					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_wap")[i]));
					wapChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if (wapChargingComparisonElements.size() > 0) {
				wapChargingComparisonGroup
						.setChargingComparisonElements(wapChargingComparisonElements);
			}
		}
		// for IAC
		ChargingComparisonGroup iacChargingComparisonGroup = null;
		// Same construction as the CARD block, for the IAC service and the *_iac parameters.
		if (request.getParameterValues("hd_nhamang_iac") != null
				&& request.getParameterValues("hd_nhamang_iac").length > 0) {
			iacChargingComparisonGroup = new ChargingComparisonGroup();
			iacChargingComparisonGroup.setProvider(provider);
			iacChargingComparisonGroup
					.setChargingService("IAC");

			List<ChargingComparisonElement> iacChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			String[] varArr = request.getParameterValues("hd_nhamang_iac");
			ChargingComparisonElement chargingComparisonElement = null;

			if (varArr != null && varArr.length > 0) {
				for (int i = 0; i < varArr.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setProvider(provider);
					chargingComparisonElement
							.setChargingService("IAC");
					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_iac")[i]);
					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_iac")[i]));
					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_iac")[i]));
					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_iac")[i]));
					iacChargingComparisonElements
							.add(chargingComparisonElement);
				}
			}
			if (iacChargingComparisonElements.size() > 0) {
				iacChargingComparisonGroup
						.setChargingComparisonElements(iacChargingComparisonElements);
			}
		}
		ProviderComparison comparisonInfo = new ProviderComparison();
		comparisonInfo.setProvider(provider);
		comparisonInfo.setProvider_name(createComparisonCommand.getProviderName());
		// Each new comparison is inserted with status 0.
		comparisonInfo.setStatus(0);
		comparisonInfo.setContract_type(createComparisonCommand
				.getContractType());
		// Contract number and date are copied only when present; the date string is parsed back to
		// a Date.
		if (createComparisonCommand.getContractNo() != null) {
			comparisonInfo.setContract_no(createComparisonCommand
					.getContractNo());
		}
		if (createComparisonCommand.getContractDate() != null) {
			comparisonInfo
					.setContract_date(ConvertDateUtil
							.convertStringToDate(createComparisonCommand
									.getContractDate()));
		}
		// Groups are added in the fixed order CARD, BANK, SMS, WAP, IAC, leaving out services the
		// form did not post; the list is also set when it is empty.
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
		comparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);

		comparisonInfo.setPayment_policy(createComparisonCommand
				.getPaymentPolicy());
		comparisonInfo
				.setBilling_cycle(createComparisonCommand.getBillingCycle());
		comparisonInfo
				.setC_month(createComparisonCommand.getMonthComparison());
		comparisonInfo.setC_year(createComparisonCommand.getYearComparison());
		// Provider, year and month are joined with hyphens and the month is not zero-padded:
		// provider P1 with month 3 of year Y gives P1-Y-3, and a null provider puts the text null
		// at the front.
		String comparisonCode = comparisonInfo.getProvider() + "-"
				+ comparisonInfo.getC_year() + "-"
				+ comparisonInfo.getC_month();
		comparisonInfo.setComparisonCode(comparisonCode);
		// Other fee and advance payment are copied only when positive, so zero or a negative
		// amount leaves the ProviderComparison value unset.
		if (createComparisonCommand.getFee_other() > 0) {
			comparisonInfo.setFee_other(createComparisonCommand.getFee_other());
		}
		if (createComparisonCommand.getAdvance_payment() > 0) {
			comparisonInfo.setAdvance_payment(createComparisonCommand
					.getAdvance_payment());
		}

		// The title is a fixed label followed by the comparison month and year.
		comparisonInfo.setTitle("\u0110\u1ed1i so\u00e1t th\u00e1ng "
				+ comparisonInfo.getC_month() + " n\u0103m "
				+ comparisonInfo.getC_year());
		// valide runs before insert, so a comparison it rejects is never written; any exception
		// from either becomes a global error carrying the exception message, and the form is shown
		// again through showForm.
		try {
			comparisonInfo.valide();
			providerComparisonDAO.insert(comparisonInfo);
			// The configured success view is appended to the context path and sent as a redirect,
			// not resolved as a view name.
			return new ModelAndView(new RedirectView(request.getContextPath()
					+ getSuccessView()));
		} catch (Exception e) {
			errors.reject("providerName", e.getMessage());
			return showForm(request, response, errors);
		}
	}

	/**
	 * Setter used by the bean configuration to supply the DAO that onSubmit inserts into.
	 */
	public void setProviderComparisonDAO(
			ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}

	/**
	 * Setter used by the bean configuration to supply the manager that formBackingObject reads
	 * provider profiles from.
	 */
	public void setProviderProfileManager(
			ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}
}
