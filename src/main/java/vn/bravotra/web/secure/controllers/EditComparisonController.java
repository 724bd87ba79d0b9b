/*
 * Runs the edit form for a saved charging comparison record, and only bookkeeper or operator
 * accounts get past its checks. showForm turns the request away unless the account, the id and a
 * status of 3 or less allow editing. formBackingObject loads the record, picks a merchant profile
 * and stores the record, the profile and one telco rate list per charging service in the HTTP
 * session. referenceData reads those session entries back to build the dropdowns, the per-service
 * totals and the tab that opens first. onSubmit rebuilds the record's charging groups from
 * parallel request parameter arrays, copies the form fields onto the record, validates it and
 * saves it through the DAO, then redirects to the detail page, or redisplays the form with a
 * global error.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ChargingComparisonElement;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.utils.ComparisonUtil;
import vn.bravotra.comparison.utils.ConvertDateUtil;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.models.CreateComparisonCommand;
import vn.bravotra.web.models.TelcoRateCommand;

public class EditComparisonController extends AbstractProtectedFormController{
	
	/**
	 * Loads records by id in formBackingObject, showForm and onSubmit, and saves the edited record
	 * in onSubmit; it is injected through setComparisonDAO.
	 */
	private ComparisonDAO comparisonDAO;
	private MerchantProfileService merchantProfileService;
	
	/**
	 * Session key for the ComparisonInfo loaded by formBackingObject; referenceData reads it for
	 * display and onSubmit edits that same object unless the request id points to another record.
	 */
	public static final String SESSION_COMPARISONINFO = "session_comparison_info";
	/**
	 * Session key for the merchant profile picked in formBackingObject; referenceData takes the
	 * profile and its contract date from it.
	 */
	public static final String SESSION_MERCHANTPROFILE = "session_merchant_profile";
	
	/**
	 * Session keys for the telco rate list of each charging service. formBackingObject removes
	 * each one on every load and sets it again only when a list is found, so a list from an
	 * earlier record cannot carry over.
	 */
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	
	public static final String LIST_CARD_ELEMENT = "ls_card_element";
	public static final String LIST_BANK_ELEMENT = "ls_bank_element";
	public static final String LIST_SMS_ELEMENT = "ls_sms_element";
	public static final String LIST_IAC_ELEMENT = "ls_iac_element";
	public static final String LIST_WAP_ELEMENT = "ls_wap_element";
	
	
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		System.out.println("formBackingObject");
		
		CreateComparisonCommand create_com = new CreateComparisonCommand();
		Account account = (Account)request.getSession().getAttribute(
				 "account_logined");
		String merchant = null;
		// Only bookkeeper or operator accounts get data loaded; any other account gets an empty
		// command. The code expects a logged-in account under "account_logined".
		boolean isEnabledEdit = account.isBookKeeper() || account.isOperator();
		/* load du lieu cu cua doi soat len*/
		ComparisonInfo comparisonInfo = null;
		HttpSession theSession = request.getSession();
		if(isEnabledEdit){
			String id = request.getParameter("id");
			// A missing id, an empty id or an id the DAO cannot find leaves the command empty.
			if(id != null && !"".equalsIgnoreCase(id)){
				comparisonInfo = comparisonDAO.findById(id);
				if(comparisonInfo != null){
					comparisonInfo.setId(comparisonInfo.getId());
					merchant = comparisonInfo.getMerchant();
					create_com.setMerchant(comparisonInfo.getMerchant());
					create_com.setMerchantName(comparisonInfo.getMerchant_name());
					create_com.setTitle(comparisonInfo.getTitle());
					
					// Contract number and date are copied only when present; the date is turned
					// into text here and onSubmit parses it back with convertStringToDate.
					if(comparisonInfo.getContract_no() != null){
						create_com.setContractNo(comparisonInfo.getContract_no());
					}
					if(comparisonInfo.getContract_date() != null){
						create_com.setContractDate(ConvertDateUtil.toDateVN(comparisonInfo.getContract_date()));
					}
					
					create_com.setPaymentPolicy(comparisonInfo.getPayment_policy());
					create_com.setBillingCycle(comparisonInfo.getBilling_cycle());
					create_com.setMonthComparison(comparisonInfo.getC_month());
					create_com.setYearComparison(comparisonInfo.getC_year());
					create_com.setMonth(comparisonInfo.getMonth());
					create_com.setYear(comparisonInfo.getYear());
					
					if(theSession.getAttribute(SESSION_COMPARISONINFO) != null){
						theSession.removeAttribute(SESSION_COMPARISONINFO);
					}
					// The stored object is the one onSubmit later edits, so this session entry
					// ties a form load to its submit.
					theSession.setAttribute(SESSION_COMPARISONINFO, comparisonInfo);
					
					// A record without a merchant falls back to the first merchant that
					// findMyOwnMerchants returns for the account.
					if(merchant == null){
						List<String> myOwnMerchants = findMyOwnMerchants(account);
						if(myOwnMerchants != null && myOwnMerchants.size() > 0)
							merchant = myOwnMerchants.get(0);
					}
					
					/* find merchant profile da active moi nhat */
					MerchantProfile merchantProfile = null;
					merchantProfile = merchantProfileService
							.findMerchantActivedProfile(merchant);
					
					// A merchant without an active profile of its own falls back to the default
					// active profile, which the later rate lookups then use.
					if (merchantProfile == null) {
						merchantProfile = merchantProfileService
								.findDefaultMerchantActivedProfile();
					}
					
					/* lấy default merchant profile */
					MerchantProfile defaultMerchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();

					/*
					 * reset lai session merchant profile
					 */
					if (theSession.getAttribute(SESSION_MERCHANTPROFILE) != null) {
						theSession.removeAttribute(SESSION_MERCHANTPROFILE);
					}

					// referenceData reads this profile back to show the profile and its contract
					// date.
					theSession.setAttribute(SESSION_MERCHANTPROFILE, merchantProfile);
					
					// These act as 0/1 flags. Each is set to 1 when the saved record has a group
					// for that service (the name is matched ignoring case). They decide below
					// whether the default profile's rates stand in for a service the chosen
					// profile has no rates for.
					double amount_card = 0;
					double amount_bank = 0;
					double amount_sms = 0;
					double amount_iac = 0;
					double amount_wap = 0;
					List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();
					if(chargingComparisonGroups != null && chargingComparisonGroups.size() > 0){
						for( ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups){
							if("CARD".equalsIgnoreCase(chargingComparisonGroup.getChargingService()))
								amount_card = 1;
							if("BANK".equalsIgnoreCase(chargingComparisonGroup.getChargingService()))
								amount_bank= 1;
							if("SMS".equalsIgnoreCase(chargingComparisonGroup.getChargingService()))
								amount_sms = 1;
							if("WAP".equalsIgnoreCase(chargingComparisonGroup.getChargingService()))
								amount_wap = 1;
							if("IAC".equalsIgnoreCase(chargingComparisonGroup.getChargingService()))
								amount_iac = 1;
						}
					}
					
					// One telco rate list per service, taken from the chosen profile's charging
					// rates.
					List<TelcoRateCommand> ls_card_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "CARD");
					List<TelcoRateCommand> ls_bank_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "BANK");
					List<TelcoRateCommand> ls_sms_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "SMS");
					List<TelcoRateCommand> ls_wap_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "WAP");
					List<TelcoRateCommand> ls_iac_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "IAC");
					
					if(theSession.getAttribute(LIST_CARD_TELCO) != null){
						theSession.removeAttribute(LIST_CARD_TELCO);
					}
					// Rule repeated for every service: a non-empty list from the profile is
					// stored. Otherwise, if the record has a group for the service, the default
					// profile's list is stored and also kept locally for the rate defaults below.
					// Otherwise the session key stays absent. Example: the profile has no CARD
					// rates but the record has a CARD group, so the default CARD rates are shown.
					if(ls_card_telco != null && ls_card_telco.size() > 0){
						theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);
					}else if(amount_card > 0){
						theSession.setAttribute(LIST_CARD_TELCO, ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "CARD"));
						ls_card_telco = ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "CARD");
					}
					
					
					if(theSession.getAttribute(LIST_BANK_TELCO) != null){
						theSession.removeAttribute(LIST_BANK_TELCO);
					}
					if(ls_bank_telco != null && ls_bank_telco.size() > 0){
						theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);
					}else if(amount_bank > 0){
						theSession.setAttribute(LIST_BANK_TELCO, ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "BANK"));
						ls_bank_telco = ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "BANK");
					}
					
					if(theSession.getAttribute(LIST_SMS_TELCO) != null){
						theSession.removeAttribute(LIST_SMS_TELCO);
					}
					
					if(ls_sms_telco != null && ls_sms_telco.size() > 0){
						theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);
					}else if(amount_sms > 0){
						theSession.setAttribute(LIST_SMS_TELCO, ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "SMS"));
						ls_sms_telco = ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "SMS");
					}
					
					if(theSession.getAttribute(LIST_WAP_TELCO) != null){
						theSession.removeAttribute(LIST_WAP_TELCO);
					}
					
					if(ls_wap_telco != null && ls_wap_telco.size() > 0){
						theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);
					}else if(amount_wap > 0){
						theSession.setAttribute(LIST_WAP_TELCO, ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "WAP"));
						ls_wap_telco = ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "WAP");
					}
					
					if(theSession.getAttribute(LIST_IAC_TELCO) != null){
						theSession.removeAttribute(LIST_IAC_TELCO);
					}
					
					if(ls_iac_telco != null && ls_iac_telco.size() > 0){
						theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);
					}else if(amount_iac > 0){
						theSession.setAttribute(LIST_IAC_TELCO, ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "IAC"));
						ls_iac_telco = ComparisonUtil.getListTelcoRate(defaultMerchantProfile.getMerchantChargingRate().getChargingRates(), "IAC");
					}
					
					// The first telco's rate in each list becomes the pre-filled rate for that
					// service. Any exception is printed and ignored, so the form still loads
					// without those rates.
					try {
						
						if(ls_card_telco != null && ls_card_telco.size() >0){
							create_com.setCard_rate(ls_card_telco.get(0).getRate());
						}
						
						if(ls_bank_telco != null && ls_bank_telco.size() >0){
							create_com.setBank_rate(ls_bank_telco.get(0).getRate());
						}
						
						if(ls_sms_telco != null && ls_sms_telco.size() >0){
							create_com.setSms_rate(ls_sms_telco.get(0).getRate());
						}
						
						if(ls_wap_telco != null && ls_wap_telco.size() >0){
							create_com.setWap_rate(ls_wap_telco.get(0).getRate());
						}
						
						if(ls_iac_telco != null && ls_iac_telco.size() >0){
							create_com.setIac_rate(ls_iac_telco.get(0).getRate());
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Replaces the record's merchant name, set earlier, with the profile's
					// contract merchant name, trimmed; a null name becomes "".
					create_com.setMerchantName(StringUtils.trimToEmpty(merchantProfile
							.getContractInfo().getMerchantName()));
					
					create_com.setContractType(StringUtils.trimToEmpty(comparisonInfo
							.getContract_type()));
					
				}
			}
		}
		
		// The command is empty when the account may not edit or when no record was found.
		return create_com;
	}
	
	/**
	 * Turns a service's rate map (service, then telco, then a Double-to-Double map) into
	 * TelcoRateCommand entries and skips the "DEFAULT" telco key, ignoring case. The service must
	 * be present in the outer map.
	 */
	List<TelcoRateCommand> getListTelcoRate(Map<String, Map<String, Map<Double, Double>>> merchant_profile, String service){
		List<TelcoRateCommand> result = new ArrayList<TelcoRateCommand>();
		
		Map<String, Map<Double, Double>> card = merchant_profile.get(service);
		TelcoRateCommand telcoRateCommand = null;
		for(String key: card.keySet()){
			System.out.println(key);
            if(!"DEFAULT".equalsIgnoreCase(key)){
            	Map<Double, Double> telco_ = card.get(key);
            	Double key_ = null;
            	Double value = null;
            	// Only the last entry's value in the inner map's iteration order is kept. Example:
            	// a map iterating 0.0→10.0 then 100.0→12.0 gives a rate of 12.0. An empty inner
            	// map gives a null rate.
            	for (Map.Entry<Double, Double> entry : telco_.entrySet()) {
            		key_ = entry.getKey();
            		value = entry.getValue();
            	}
            	telcoRateCommand = new TelcoRateCommand(key, value);
            	result.add(telcoRateCommand);
            	
            }
        }
		return result;
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request,
			HttpServletResponse response, BindException errors)
			throws Exception {
		System.out.println("showForm");
		boolean isEnabledEdit = false;
			/* Neu user khong phai la operator hoac accountant thi tra ve home */
			Account account = (Account) request.getSession().getAttribute(
					 "account_logined");
			// Goes straight to the account, so a logged-in account must be present in the session.
			isEnabledEdit = (account.isBookKeeper() || account.isOperator());
			
			if (!isEnabledEdit) {
				return callbackHomeComparision(request, response);
			} else {
				String id = request.getParameter("id");
				if (id == null || "".equalsIgnoreCase(id)) {
					return callbackHomeComparision(request, response);
				}
				ComparisonInfo comparisonInfo = comparisonDAO.findById(id);
				// Only records with status 3 or lower can be edited: status 4 redirects to the
				// comparison list, status 3 goes on to the form.
				if(comparisonInfo == null || comparisonInfo.getStatus() > 3){
					return callbackHomeComparision(request, response);
				}
			}

		// All checks passed, so the parent class renders the form.
		return super.showForm(request, response, errors);
	}
	
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		System.out.println("referenceData");
		Map referenceData = new HashMap();
		
		// LinkedHashMap keeps the order in which entries are added, and the dropdown shows the
		// options in that order; the same holds for the other option maps below.
		Map<String, String> paymentPolicy = new LinkedHashMap<String, String>();
		paymentPolicy.put("15_1", "15+1");
		paymentPolicy.put("30_1", "30+1");
		paymentPolicy.put("30_15", "30+15");

		
		referenceData.put("paymentPolicy", paymentPolicy);
		
		HttpSession theSession = request.getSession();
		
		/* lay ve gia tri cu de hien thi */
		if(theSession.getAttribute(SESSION_COMPARISONINFO) != null){
			// This block runs only after formBackingObject has stored a record in the session.
			ComparisonInfo comparisonInfo = (ComparisonInfo)theSession.getAttribute(SESSION_COMPARISONINFO);
			referenceData.put("merchant", comparisonInfo.getMerchant());
			referenceData.put("title",comparisonInfo.getTitle());			
			// The int casts cut off any fraction, so a fee of 1500.7 is shown as 1500.
			referenceData.put("fee_chargeback", (int)comparisonInfo.getFee_chargeback());
			referenceData.put("fFee_maintain", (int)comparisonInfo.getFee_maintain());
			referenceData.put("fee_open", (int)comparisonInfo.getFee_open());
			referenceData.put("fee_other", (int)comparisonInfo.getFee_other());
			referenceData.put("advance_payment", (int)comparisonInfo.getAdvance_payment());
			referenceData.put("income_tax", (int)comparisonInfo.getIncome_tax());
			// Tab that opens first; it stays 0 when no group has elements.
			int index_tab = 0;

			// lay chi tiet
			referenceData.put("comparisonInfo", comparisonInfo);
			if (comparisonInfo != null) {
				// ve san luong theo nha cung cap dich vu
				List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();
				if (chargingComparisonGroups != null) {
					double total_amount = 0;
					double total_revenue = 0;
					for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
						// set danh sach cac gia tri san luong
						List<ChargingComparisonElement> chargingComparisonElements = chargingComparisonGroup
								.getChargingComparisonElements();
						
						// Telco names are joined with a trailing dash: telcos VT and MOBI give
						// "VT-MOBI-".
						String ls_telco = "";
						// tinh tong san luong va doanh thu
						double total_amount_group = 0;
						double total_revenue_group = 0;
						// The element list is used here without a null check, so every group must
						// carry a non-null list.
						if (chargingComparisonElements.size() > 0) {
							for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
								ls_telco += chargingComparisonElement.getTelco() + "-";
								total_amount_group += chargingComparisonElement
										.getAmount();
								total_revenue_group += chargingComparisonElement
										.getRevenue();
							}
						}
						if ("CARD".equalsIgnoreCase(chargingComparisonGroup
								.getChargingService())) {
							referenceData.put("cardChargingComparisonElements",
									chargingComparisonElements);
							// The end value is the smallest tab number among non-empty groups
							// (CARD 1, SMS 2, WAP 3, IAC 4, BANK 5), whatever their list order.
							// Example: BANK then SMS sets 5, then SMS overrides with 2. SMS then
							// BANK sets 2, and BANK may not override it.
							if (chargingComparisonElements != null
									&& chargingComparisonElements.size() > 0)
								index_tab = 1;
							referenceData.put("list_telco_card", ls_telco);
							// tong san luong
							referenceData.put("total_amount_group_card",
									total_amount_group);
							// tong doanh thu
							referenceData.put("total_revenue_group_card",
									total_revenue_group);

						} else if ("SMS".equalsIgnoreCase(chargingComparisonGroup
								.getChargingService())) {
							referenceData.put("smsChargingComparisonElements",
									chargingComparisonElements);
							if (chargingComparisonElements != null
									&& chargingComparisonElements.size() > 0
									&& index_tab != 1)
								index_tab = 2;
							referenceData.put("list_telco_sms", ls_telco);
							// tong san luong
							referenceData.put("total_amount_group_sms",
									total_amount_group);
							// tong doanh thu
							referenceData.put("total_revenue_group_sms",
									total_revenue_group);

						} else if ("WAP".equalsIgnoreCase(chargingComparisonGroup
								.getChargingService())) {
							referenceData.put("wapChargingComparisonElements",
									chargingComparisonElements);
							if (chargingComparisonElements != null
									&& chargingComparisonElements.size() > 0
									&& index_tab != 1 && index_tab != 2)
								index_tab = 3;
							referenceData.put("list_telco_wap", ls_telco);
							// tong san luong
							referenceData.put("total_amount_group_wap",
									total_amount_group);
							// tong doanh thu
							referenceData.put("total_revenue_group_wap",
									total_revenue_group);

						} else if ("IAC".equalsIgnoreCase(chargingComparisonGroup
								.getChargingService())) {
							referenceData.put("iacChargingComparisonElements",
									chargingComparisonElements);
							if (chargingComparisonElements != null
									&& chargingComparisonElements.size() > 0
									&& index_tab != 1 && index_tab != 2
									&& index_tab != 3)
								index_tab = 4;
							referenceData.put("list_telco_iac", ls_telco);
							// tong san luong
							referenceData.put("total_amount_group_iac",
									total_amount_group);
							// tong doanh thu
							referenceData.put("total_revenue_group_iac",
									total_revenue_group);

						} else if ("BANK".equalsIgnoreCase(chargingComparisonGroup
								.getChargingService())) {
							referenceData.put("bankChargingComparisonElements",
									chargingComparisonElements);
							if (chargingComparisonElements != null
									&& chargingComparisonElements.size() > 0
									&& index_tab != 1 && index_tab != 2
									&& index_tab != 3 && index_tab != 4)
								index_tab = 5;
							referenceData.put("list_telco_bank", ls_telco);
							// tong san luong
							referenceData.put("total_amount_group_bank",
									total_amount_group);
							// tong doanh thu
							referenceData.put("total_revenue_group_bank",
									total_revenue_group);

						}

						// The overall totals add up every group, including groups whose service
						// name matches none of the branches above.
						total_amount += total_amount_group;
						total_revenue += total_revenue_group;

					}
					// tong san luong
					referenceData.put("total_amount", total_amount);
					// tong doanh thu
					referenceData.put("total_revenue", total_revenue);
				}

			}
			referenceData.put("index_tab", index_tab);
		}
		
		/* du lieu nha mang */
		if(theSession.getAttribute(LIST_CARD_TELCO) != null){
			List<TelcoRateCommand> ls_card_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_CARD_TELCO);
			if(ls_card_telco.size() > 0)
				referenceData.put("ls_card_telco", ls_card_telco);
		}
		
		if(theSession.getAttribute(LIST_SMS_TELCO) != null){
			List<TelcoRateCommand> ls_sms_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_SMS_TELCO);
			if(ls_sms_telco.size() > 0)
				referenceData.put("ls_sms_telco", ls_sms_telco);
		}
		
		if(theSession.getAttribute(LIST_WAP_TELCO) != null){
			List<TelcoRateCommand> ls_wap_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_WAP_TELCO);
			if(ls_wap_telco.size() > 0)
				referenceData.put("ls_wap_telco", ls_wap_telco);
		}
		
		if(theSession.getAttribute(LIST_IAC_TELCO) != null){
			List<TelcoRateCommand> ls_iac_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_IAC_TELCO);
			if(ls_iac_telco.size() > 0)
				referenceData.put("ls_iac_telco", ls_iac_telco);
		}
		
		if(theSession.getAttribute(LIST_BANK_TELCO) != null){
			List<TelcoRateCommand> ls_bank_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_BANK_TELCO);
			if(ls_bank_telco.size() > 0)
				referenceData.put("ls_bank_telco", ls_bank_telco);
		}
		
		// khoi tao danh sach thang yeu cau sao ke
		Map<String, String> months = new LinkedHashMap<String, String>();
		// Month options run from 1 to 12; the value is the bare number and the label is in
		// Vietnamese.
		for (int i = 1; i <= 12; i++) {
			months.put(Integer.toString(i), "Tháng " + i);
		}
		referenceData.put("months", months);

		// khoi tao danh sach nam yeu cau sao ke
		int currentYear_1 = new Date().getYear() + 1900 - 1;
		// Date.getYear counts years from 1900, so adding 1900 and subtracting 1 gives the previous
		// year. The loop lists ten years from that year on: the previous year P, then P+1 up to
		// P+9.
		Map<String, String> years = new LinkedHashMap<String, String>();
		int year = 0;

		for (int i = 0; i < 10; i++) {
			year = (currentYear_1 + i);
			years.put(Integer.toString(year), "Năm " + year);
		}

		referenceData.put("years", years);
		
		// Thong tin ke hoach theo yeu cau
				Map<String, String> contractType = new LinkedHashMap<String, String>();
				// Contract type codes on the left are stored on the record; the labels on the
				// right are shown in the dropdown.
				contractType.put("A_B2B", "Loại A_B2B");
				contractType.put("A_B2C", "Loại A_B2C");
				contractType.put("B1_B2B", "Loại B1_B2B");
				contractType.put("B1_B2C", "Loại B1_B2C");
				contractType.put("B2_CN", "Loại B2_CN");
				contractType.put("C_CN", "Loại C_CN");

				referenceData.put("contractType", contractType);
		
		// The profile's contract date is turned into display text the same way formBackingObject
		// turns the record's contract date.
		if(theSession.getAttribute(SESSION_MERCHANTPROFILE) != null){
			MerchantProfile merchantProfile = (MerchantProfile)theSession.getAttribute(SESSION_MERCHANTPROFILE);
			referenceData.put("merchantProfile", merchantProfile);
			referenceData.put("contractDate",
					ConvertDateUtil.toDateVN(merchantProfile.getContractInfo()
							.getContractDate()));
		}
		
		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		System.out.println("onSubmit");
		String id = request.getParameter("id");
		System.out.println("id: " + id);
		HttpSession theSession = request.getSession();
		// Starts from the record that formBackingObject stored, so edits apply to the object
		// already in the session.
		ComparisonInfo comparisonInfo = (ComparisonInfo) theSession.getAttribute(SESSION_COMPARISONINFO);
		
		// The record is loaded again by id when the session has none, or when a non-empty request
		// id differs from the stored record's id. An empty id keeps the session record.
		if(comparisonInfo == null || (StringUtils.isNotEmpty(id)
				&& !id.equals(String.valueOf(comparisonInfo.getId()))))
			comparisonInfo = comparisonDAO.findById(id);
		
		/* Neu user khong phai la operator hoac accountant hoac doi soat khong con sua duoc thi tra ve home */
		Account account = (Account) theSession.getAttribute("account_logined");
		// Unlike showForm, this check also covers a missing account, which counts as not allowed.
		boolean isEnabledEdit = account != null
				&& (account.isBookKeeper() || account.isOperator());
		// Repeats the status-3 limit at submit time, so a record whose status rose after the form
		// was opened is not saved.
		if (!isEnabledEdit || comparisonInfo == null
				|| comparisonInfo.getStatus() > 3) {
			return callbackHomeComparision(request, response);
		}
		
		CreateComparisonCommand createComparisonCommand = (CreateComparisonCommand) command;
		String merchant = createComparisonCommand.getMerchant();
		// Parsing sits inside this try block. A RuntimeException, such as a NumberFormatException
		// from Double.valueOf or an index error when a parallel array is shorter, becomes a global
		// error on the form.
		try {
		// lấy về ĐỐI SOÁT số liệu card
		ChargingComparisonGroup cardChargingComparisonGroup = null;
		// The hd_nhamang_card array sets how many elements are built. Amount, rate and revenue are
		// read at the same index from hd_sanluong_card, hd_tyle_card and hd_revenue_card. Example:
		// two telcos give i = 0 and 1, and each element takes entry i of all three arrays.
		if (request.getParameterValues("hd_nhamang_card") != null
				&& request.getParameterValues("hd_nhamang_card").length > 0) {
			/* khoi tao doi tuong group doi soat: CARD */
			cardChargingComparisonGroup = new ChargingComparisonGroup();
			/* set merchant */
			cardChargingComparisonGroup.setMerchant(merchant);

			cardChargingComparisonGroup.setChargingService("CARD");

			/* khoi tao danh sach gia tri doi soat */
			List<ChargingComparisonElement> cardChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			/* lay gia tri */
			String[] telcos = request
					.getParameterValues("hd_nhamang_card");
			if (telcos != null && telcos.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < telcos.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("CARD");

					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_card")[i]);

					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_card")[i]));

					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_card")[i]));

					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_card")[i]));

					cardChargingComparisonElements
							.add(chargingComparisonElement);
				}
			}
			// add gia tri vao group doi soat
			if (cardChargingComparisonElements.size() > 0)
				cardChargingComparisonGroup
						.setChargingComparisonElements(cardChargingComparisonElements);
		}

		// lấy về ĐỐI SOÁT số liệu BANK
		ChargingComparisonGroup bankChargingComparisonGroup = null;
		// Same parallel-array reading as CARD, using the hd_*_bank parameters, and the elements
		// are tagged "BANK".
		if (request.getParameterValues("hd_nhamang_bank") != null
				&& request.getParameterValues("hd_nhamang_bank").length > 0) {
			/* khoi tao doi tuong group doi soat: BANK */
			bankChargingComparisonGroup = new ChargingComparisonGroup();
			/* set merchant */
			bankChargingComparisonGroup.setMerchant(merchant);

			bankChargingComparisonGroup.setChargingService("BANK");

			/* khoi tao danh sach gia tri doi soat */
			List<ChargingComparisonElement> bankChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			/* lay gia tri */
			String[] telcos = request
					.getParameterValues("hd_nhamang_bank");
			if (telcos != null && telcos.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < telcos.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("BANK");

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
			// add gia tri vao group doi soat
			if (bankChargingComparisonElements.size() > 0)
				bankChargingComparisonGroup
						.setChargingComparisonElements(bankChargingComparisonElements);
		}

		// lấy về ĐỐI SOÁT số liệu SMS
		ChargingComparisonGroup smsChargingComparisonGroup = null;
		// Same parallel-array reading as CARD, using the hd_*_sms parameters, and the elements are
		// tagged "SMS".
		if (request.getParameterValues("hd_nhamang_sms") != null
				&& request.getParameterValues("hd_nhamang_sms").length > 0) {
			/* khoi tao doi tuong group doi soat: SMS */
			smsChargingComparisonGroup = new ChargingComparisonGroup();
			/* set merchant */
			smsChargingComparisonGroup.setMerchant(merchant);

			smsChargingComparisonGroup.setChargingService("SMS");

			/* khoi tao danh sach gia tri doi soat */
			List<ChargingComparisonElement> smsChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			/* lay gia tri */
			String[] telcos = request
					.getParameterValues("hd_nhamang_sms");
			if (telcos != null && telcos.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < telcos.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("SMS");

					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_sms")[i]);

					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_sms")[i]));

					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_sms")[i]));

					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_sms")[i]));

					smsChargingComparisonElements
							.add(chargingComparisonElement);
				}
			}
			// add gia tri vao group doi soat
			if (smsChargingComparisonElements.size() > 0)
				smsChargingComparisonGroup
						.setChargingComparisonElements(smsChargingComparisonElements);
		}

		// lấy về ĐỐI SOÁT số liệu WAP
		ChargingComparisonGroup wapChargingComparisonGroup = null;
		// Same parallel-array reading as CARD, using the hd_*_wap parameters, and the elements are
		// tagged "WAP".
		if (request.getParameterValues("hd_nhamang_wap") != null
				&& request.getParameterValues("hd_nhamang_wap").length > 0) {
			/* khoi tao doi tuong group doi soat: WAP */
			wapChargingComparisonGroup = new ChargingComparisonGroup();
			/* set merchant */
			wapChargingComparisonGroup.setMerchant(merchant);

			wapChargingComparisonGroup.setChargingService("WAP");

			/* khoi tao danh sach gia tri doi soat */
			List<ChargingComparisonElement> wapChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			/* lay gia tri */
			String[] telcos = request
					.getParameterValues("hd_nhamang_wap");
			if (telcos != null && telcos.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < telcos.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("WAP");

					chargingComparisonElement.setTelco(request
							.getParameterValues("hd_nhamang_wap")[i]);

					chargingComparisonElement.setAmount(Double
							.valueOf(request.getParameterValues("hd_sanluong_wap")[i]));

					chargingComparisonElement.setRate(Double
							.valueOf(request.getParameterValues("hd_tyle_wap")[i]));

					chargingComparisonElement.setRevenue(Double
							.valueOf(request.getParameterValues("hd_revenue_wap")[i]));

					wapChargingComparisonElements
							.add(chargingComparisonElement);
				}
			}
			// add gia tri vao group doi soat
			if (wapChargingComparisonElements.size() > 0)
				wapChargingComparisonGroup
						.setChargingComparisonElements(wapChargingComparisonElements);
		}

		// lấy về ĐỐI SOÁT số liệu IAC
		ChargingComparisonGroup iacChargingComparisonGroup = null;
		// Same parallel-array reading as CARD, using the hd_*_iac parameters, and the elements are
		// tagged "IAC".
		if (request.getParameterValues("hd_nhamang_iac") != null
				&& request.getParameterValues("hd_nhamang_iac").length > 0) {
			/* khoi tao doi tuong group doi soat: IAC */
			iacChargingComparisonGroup = new ChargingComparisonGroup();
			/* set merchant */
			iacChargingComparisonGroup.setMerchant(merchant);

			iacChargingComparisonGroup.setChargingService("IAC");

			/* khoi tao danh sach gia tri doi soat */
			List<ChargingComparisonElement> iacChargingComparisonElements = new ArrayList<ChargingComparisonElement>();

			/* lay gia tri */
			String[] telcos = request
					.getParameterValues("hd_nhamang_iac");
			if (telcos != null && telcos.length > 0) {
				ChargingComparisonElement chargingComparisonElement = null;
				for (int i = 0; i < telcos.length; i++) {
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("IAC");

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
			// add gia tri vao group doi soat
			if (iacChargingComparisonElements.size() > 0)
				iacChargingComparisonGroup
						.setChargingComparisonElements(iacChargingComparisonElements);
		}

		// Groups are added in the order CARD, BANK, SMS, WAP, IAC, and a service with no submitted
		// rows is left out.
		List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
		if (cardChargingComparisonGroup != null)
			chargingComparisonGroups.add(cardChargingComparisonGroup);

		if (bankChargingComparisonGroup != null)
			chargingComparisonGroups.add(bankChargingComparisonGroup);

		if (smsChargingComparisonGroup != null)
			chargingComparisonGroups.add(smsChargingComparisonGroup);

		if (wapChargingComparisonGroup != null)
			chargingComparisonGroups.add(wapChargingComparisonGroup);

		if (iacChargingComparisonGroup != null)
			chargingComparisonGroups.add(iacChargingComparisonGroup);

		if (chargingComparisonGroups.size() > 0)
			comparisonInfo
					.setChargingComparisonGroups(chargingComparisonGroups);

		// The record always gets the submitted list, even an empty one, so its earlier groups are
		// fully replaced; submitting no rows clears them.
		comparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);
		} catch (RuntimeException e) {
			errors.reject("merchantName", e.getMessage());
			return showForm(request, response, errors);
		}

		// set payment policy
		comparisonInfo
				.setPayment_policy(createComparisonCommand.getPaymentPolicy());
		// set billing cycle
		comparisonInfo
				.setBilling_cycle(createComparisonCommand.getBillingCycle());
		// set month
		comparisonInfo.setMonth(createComparisonCommand.getMonth());

		// set year
		comparisonInfo.setYear(createComparisonCommand.getYear());

		// set month c
		comparisonInfo
				.setC_month(createComparisonCommand.getMonthComparison());

		// set year c
		comparisonInfo.setC_year(createComparisonCommand.getYearComparison());

		// set contract type
		comparisonInfo
				.setContract_type(createComparisonCommand.getContractType());

		// Contract number and date are overwritten only when the form sent them; the date text is
		// parsed back into a date.
		if (createComparisonCommand.getContractNo() != null) {
			comparisonInfo.setContract_no(createComparisonCommand
					.getContractNo());
		}

		if (createComparisonCommand.getContractDate() != null) {
			comparisonInfo.setContract_date(ConvertDateUtil
					.convertStringToDate(createComparisonCommand
							.getContractDate()));
		}

		// Ma doi soat
		String comparisonCode = comparisonInfo.getMerchant() + "-"
				+ comparisonInfo.getC_year() + "-"
				+ comparisonInfo.getC_month();
		// The code joins merchant, comparison year and comparison month with hyphens and is worked
		// out again on every save, so changing the comparison period changes the code.
		comparisonInfo.setComparisonCode(comparisonCode);

		// A negative value leaves the stored fee unchanged, while zero is written. Income tax is
		// shown on the form but not copied back here.
		if(createComparisonCommand.getFee_chargeback() >= 0)
			comparisonInfo.setFee_chargeback(createComparisonCommand.getFee_chargeback());
		if(createComparisonCommand.getFee_maintain() >= 0)
			comparisonInfo.setFee_maintain(createComparisonCommand.getFee_maintain());
		if(createComparisonCommand.getFee_open() >= 0)
			comparisonInfo.setFee_open(createComparisonCommand.getFee_open());
		if(createComparisonCommand.getFee_other() >= 0)
			comparisonInfo.setFee_other(createComparisonCommand.getFee_other());
		if(createComparisonCommand.getAdvance_payment() >= 0)
			comparisonInfo.setAdvance_payment(createComparisonCommand.getAdvance_payment());
		// The title is always overwritten, including with null when the form sends none.
		comparisonInfo.setTitle(createComparisonCommand.getTitle());

		try {
			// Kiem tra hop le
			comparisonInfo.valide();
			// The update time is set only after validation passes, just before the update.
			comparisonInfo.setUpdated_time(new Date());

			comparisonDAO.update(comparisonInfo);
			// The redirect builds the detail page address from the request's id parameter.
			return new ModelAndView(new RedirectView(
					request.getContextPath()+"/protected/detail_comparison.html?id="+id));
		} catch (Exception e) {
			errors.reject("merchantName", e.getMessage());
			return showForm(request, response, errors);
		}
	}

	/**
	 * Sends the redirect to the comparison list itself and returns null; a null ModelAndView tells
	 * Spring MVC the response is already handled, so no view is rendered.
	 */
	ModelAndView callbackHomeComparision(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.sendRedirect(request.getContextPath()
				+ "/protected/comparison.html");
		return null;
	}

	/**
	 * Setter used to inject the DAO; it must be called before any request is handled.
	 */
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

	/**
	 * Setter used to inject the profile service that formBackingObject uses to look up active
	 * profiles.
	 */
	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

}
