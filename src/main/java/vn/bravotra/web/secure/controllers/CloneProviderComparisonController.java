/*
 * Spring form controller that clones a stored provider comparison record into a new one. For
 * bookkeeper or operator accounts that send an id, formBackingObject loads the record, copies its
 * fields into a CreateProviderComparisonCommand, and puts the record, the provider's profile and
 * per-service telco rate lists into the HTTP session. referenceData reads those session attributes
 * back to build dropdown options, per-service totals and the tab to open. showForm and onSubmit
 * both check role, id and record status again, and redirect to the comparison list when any check
 * fails. onSubmit applies the edited command to the record, clears its id, inserts it as a new
 * record pointing back to the source, and writes the new id onto the source's copyId field.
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
 * Form controller whose handlers share state only through the HTTP session attributes named by the
 * constants below, so formBackingObject must run before referenceData can show a record.
 */
public class CloneProviderComparisonController extends AbstractProtectedFormController{
	
	/**
	 * Injected through the setters at the end of the class; used to load the source record, insert
	 * the copy and mark the source.
	 */
	private ProviderComparisonDAO providerComparisonDAO;
	private ProviderProfileManager providerProfileManager;
	
	/**
	 * Session key for the source ProviderComparison. It is filled by formBackingObject and read by
	 * referenceData and onSubmit.
	 */
	public static final String SESSION_PROVIDER_COMPARISON = "session_comparison_info";
	public static final  String SESSION_PROVIDER_PROFILE = "session_merchant_profile";
	/**
	 * Session keys for the per-service TelcoRateCommand lists. The same strings are reused as
	 * model keys in referenceData, so the view reads them under these names.
	 */
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";
	/**
	 * The element key constants are not read anywhere in this class.
	 */
	public static final String LIST_CARD_ELEMENT = "ls_card_element";
	public static final String LIST_BANK_ELEMENT = "ls_bank_element";
	public static final String LIST_SMS_ELEMENT = "ls_sms_element";
	public static final String LIST_WAP_ELEMENT = "ls_wap_element";
	public static final String LIST_IAC_ELEMENT = "ls_iac_element";
	
	/**
	 * Status value passed to ProviderProfileManager.getProviderProfile when looking up the
	 * provider's own profile.
	 */
	private static int MERCHANT_STATUS_ON = 1;
	
	/**
	 * Returns an empty command unless the account is staff, the id parameter is non-empty and the
	 * record exists. In that case it fills the command from the record, refreshes every session
	 * attribute this controller uses, and pre-fills one rate per service.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {	
		CreateProviderComparisonCommand create_com = new CreateProviderComparisonCommand();
		Account account = (Account)request.getSession().getAttribute("account_logined");
		String merchant = null;
		boolean isStaff = (account.isBookKeeper() || account.isOperator());
		ProviderComparison comparisonInfo = null;
		HttpSession theSession = request.getSession();
		if(isStaff) {
			String id =  request.getParameter("id");
			// An empty id string is treated the same as a missing one.
			if(id != null && !"".equalsIgnoreCase(id)) {
				comparisonInfo= providerComparisonDAO.findById(id);
				if(comparisonInfo != null){
					
					merchant = comparisonInfo.getProvider();
					create_com.setProvider(comparisonInfo.getProvider());
					create_com.setProviderName(comparisonInfo.getProvider_name());
					create_com.setTitle(comparisonInfo.getTitle());				
					if(comparisonInfo.getContract_no() != null)
						create_com.setContractNo(comparisonInfo.getContract_no());
					if(comparisonInfo.getContract_date() != null)
						create_com.setContractDate(ConvertDateUtil.toDateVN(comparisonInfo.getContract_date()));
					
					create_com.setPaymentPolicy(comparisonInfo.getPayment_policy());
					create_com.setBillingCycle(comparisonInfo.getBilling_cycle());
					
					create_com.setMonthComparison(comparisonInfo.getMonth());
					create_com.setYearComparison(comparisonInfo.getYear());
					
					//set thong tin vap ban ghi vao session
					if(theSession.getAttribute(SESSION_PROVIDER_COMPARISON) != null)
						theSession.removeAttribute(SESSION_PROVIDER_COMPARISON);
					// The record is kept in the session so referenceData can show it. onSubmit
					// reuses it only when its id matches the submitted id.
					theSession.setAttribute(SESSION_PROVIDER_COMPARISON, comparisonInfo);
					
					
					// Only reached when the record has no provider. In that case the first of the
					// account's own merchants is used; if that list is empty or null, merchant
					// stays null.
					if(merchant == null) {
						List<String> myOwnMerchants = findMyOwnMerchants(account);
						if (myOwnMerchants != null && myOwnMerchants.size() > 0)
							merchant = myOwnMerchants.get(0);
					}
					
					//lay profile hien tai cua nha cung cap
					ProviderProfile providerProfile = null;
					
					// Looks for the provider's own profile with status 1 first. When none is
					// found, the default active profile is used, so providerProfile is set after
					// this block.
					providerProfile =providerProfileManager.getProviderProfile(merchant,MERCHANT_STATUS_ON);	
					if(providerProfile == null) {
						providerProfile = providerProfileManager.getDefaultProviderActivedProfile();
					}
					//lat profile mac dinh
					ProviderProfile defaultMerchantProfile = providerProfileManager.getDefaultProviderActivedProfile();
					//set profile moi nhat vao session
					if(theSession.getAttribute(SESSION_PROVIDER_PROFILE)!= null)
						theSession.removeAttribute(SESSION_PROVIDER_PROFILE);
					// Replaces any profile left by an earlier request. referenceData reads it for
					// merchantProfile and contractDate.
					theSession.setAttribute(SESSION_PROVIDER_PROFILE, providerProfile);
					
					//Khoi tao danh sach cac dich vu cua nha cung cap
					double amount_card =0.0, amount_bank=0.0, amount_sms=0.0, amount_wap=0.0, amount_iac=0.0;
					
					// Each amount_* variable works as a 0/1 flag that records whether the record
					// has a group for that service. Matching is case-insensitive, so "card" and
					// "CARD" both set amount_card to 1, and repeated groups just set it again.
					List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();
					if(chargingComparisonGroups != null && chargingComparisonGroups.size() >0) {
						for(ChargingComparisonGroup chargingComparisonGroup :chargingComparisonGroups) {							
							if("CARD".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){								
								amount_card = 1;
							}
							if("BANK".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){								
								amount_bank = 1;
							}
							if("SMS".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){						
								amount_sms = 1;
							}
							if("WAP".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){							
								amount_wap = 1;
							}
							if("IAC".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){													
								amount_iac = 1;
							}							
						}
					}
					
					
					//List the nha mang theo dich vu cua nha cung cap
					List<TelcoRateCommand> ls_card_telco = ProviderComparisonUtil.getListTelcoRate(providerProfile.getChargingRates(),"CARD");
					// Each service's list comes from the provider's own rates through
					// ProviderComparisonUtil. The private getListTelcoRate below is not what is
					// called here.
					List<TelcoRateCommand> ls_bank_telco = ProviderComparisonUtil.getListTelcoRate(providerProfile.getChargingRates(),"BANK");
					List<TelcoRateCommand> ls_sms_telco = ProviderComparisonUtil.getListTelcoRate(providerProfile.getChargingRates(),"SMS");
					List<TelcoRateCommand> ls_wap_telco = ProviderComparisonUtil.getListTelcoRate(providerProfile.getChargingRates(),"WAP");
					List<TelcoRateCommand> ls_iac_telco = ProviderComparisonUtil.getListTelcoRate(providerProfile.getChargingRates(),"IAC");
					
					//session the cao
					if(theSession.getAttribute(LIST_CARD_TELCO)!= null)
						theSession.removeAttribute(LIST_CARD_TELCO);
					// The stale session list is removed first, so a list from an earlier record
					// never survives. A non-empty provider list is stored as-is. Otherwise, only
					// when the record has a CARD group, the default profile's CARD list is stored
					// and also kept locally for the rate pre-fill. With neither, the attribute
					// stays absent and referenceData leaves it out of the model.
					if(ls_card_telco != null && ls_card_telco.size() >0) {
						theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);
					}
					else {
						if(amount_card>0) {
							theSession.setAttribute(LIST_CARD_TELCO, ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"CARD"));
							ls_card_telco =ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"CARD");
						}
					}
					
					// Same replace-or-fallback rule as for cards, keyed on the BANK flag.
					if(theSession.getAttribute(LIST_BANK_TELCO)!= null)
						theSession.removeAttribute(LIST_BANK_TELCO);
					//session ngan hang
					if(ls_bank_telco != null && ls_bank_telco.size() >0) {
						theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);
					}else {
						if(amount_bank>0) {
							theSession.setAttribute(LIST_BANK_TELCO, ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"BANK"));
							ls_bank_telco =ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"BANK");
						}
					}
					
					// Same rule for SMS, keyed on amount_sms.
					if(theSession.getAttribute(LIST_SMS_TELCO)!= null)
						theSession.removeAttribute(LIST_SMS_TELCO);
					//session sms
					if(ls_sms_telco != null && ls_sms_telco.size() >0) {
						theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);
					}else {
						if(amount_sms>0) {
							theSession.setAttribute(LIST_SMS_TELCO, ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"SMS"));
							ls_sms_telco =ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"SMS");
						}						
					}
					//end list cac ma nha mang sms
					
					if(theSession.getAttribute(LIST_WAP_TELCO)!= null)
						theSession.removeAttribute(LIST_WAP_TELCO);
					//session wap
					if(ls_wap_telco != null && ls_wap_telco.size() >0) {
						theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);
					}else {
						if(amount_wap>0) {
							theSession.setAttribute(LIST_WAP_TELCO, ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"WAP"));
							ls_wap_telco =ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"WAP");
						}						
						
					}
					
					// Same rule for IAC, keyed on amount_iac.
					if(theSession.getAttribute(LIST_IAC_TELCO)!= null)
						theSession.removeAttribute(LIST_IAC_TELCO);
					//session iac telco					
					if(ls_iac_telco != null && ls_iac_telco.size() >0) {
						theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);
						
					}else {
						if(amount_iac>0) {
							theSession.setAttribute(LIST_IAC_TELCO, ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"IAC"));
							ls_iac_telco =ProviderComparisonUtil.getListTelcoRate(defaultMerchantProfile.getChargingRates(),"IAC");
						}						
					}
					
					// Each rate field is pre-filled from the first telco entry of its list. Lists
					// that are null or empty leave the command's rate untouched. Any exception is
					// printed and swallowed, so rates set before the failure stay and the command
					// is still returned.
					try {
						if(ls_card_telco != null && ls_card_telco.size() > 0) {
							create_com.setCard_rate(ls_card_telco.get(0).getRate());
						}
						if(ls_bank_telco != null && ls_bank_telco.size() > 0) {
							create_com.setBank_rate(ls_bank_telco.get(0).getRate());
						}
						if(ls_sms_telco != null && ls_sms_telco.size() > 0) {
							create_com.setSms_rate(ls_sms_telco.get(0).getRate());
						}
						if(ls_wap_telco != null && ls_wap_telco.size() > 0) {
							create_com.setWap_rate(ls_wap_telco.get(0).getRate());
						}
						if(ls_iac_telco != null && ls_iac_telco.size() > 0) {
							create_com.setIac_rate(ls_iac_telco.get(0).getRate());
						}
					}catch (Exception e) {
						e.printStackTrace();						
					}
					
					//Khoi tao ten provider
					create_com.setProviderName(providerProfile.getProviderName());
					// The provider name set earlier from the record is overwritten by the
					// profile's name. The profile may be the default one when the provider has
					// none of its own.
					create_com.setContractType(comparisonInfo.getContract_type());
					return create_com;
					
				}
			}
			
			
					
					
		}
		// Reached for non-staff accounts, a missing or empty id, or an id with no record. The
		// blank command is returned and no session attribute is touched.
		return create_com;
	}
	
	/**
	 * Builds one TelcoRateCommand per telco of the given service and skips the key "DEFAULT" in
	 * any case. For each telco, the value of the last entry iterated in its inner map becomes the
	 * rate, and a telco with an empty inner map gets a null rate. Example: service CARD mapped to
	 * {"VT": {10.0: 0.8}, "DEFAULT": {...}} yields a single ("VT", 0.8). The result follows the
	 * key order of the passed map.
	 */
	List<TelcoRateCommand> getListTelcoRate(Map<String, Map<String, Map<Double, Double>>> merchant_profile, String service){
		List<TelcoRateCommand> result = new ArrayList<TelcoRateCommand>();
		Map<String, Map<Double, Double>> card = merchant_profile.get(service);
		TelcoRateCommand telcoRateCommand = null;
		 for (String key: card.keySet()) {
	    	  
			 System.out.println(key);
			 if(!"DEFAULT".equalsIgnoreCase(key)) {
				 Map<Double, Double> telco_ = card.get(key);
	    	  Double key_ = null;
	    	  Double value =null;
	    	  for (Map.Entry<Double, Double> entry : telco_.entrySet()) {
	    	      key_ = entry.getKey();
	    	      value = entry.getValue();	    	       
	    	  }	    	 
	    	  telcoRateCommand = new TelcoRateCommand(key,value);
	    	  result.add(telcoRateCommand);
			 }
	    }
		 
		 return result;
	}
	
	
	/**
	 * Lets the form render only for staff with a non-empty id whose record passes
	 * checkStatusComparison. Every other case redirects to the comparison list page, so the rule
	 * matches onSubmit's guard.
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request,
			HttpServletResponse response, BindException errors) throws Exception {
		Account account = (Account)request.getSession().getAttribute("account_logined");
		boolean isStaff = (account.isBookKeeper() || account.isOperator());
		if(isStaff && request.getParameter("id") != null && !"".equalsIgnoreCase(request.getParameter("id"))) {
			
			String id =  request.getParameter("id");
			ProviderComparison comparisonInfo= providerComparisonDAO.findById(id);
			if(comparisonInfo != null && checkStatusComparison(comparisonInfo))
				return super.showForm(request, response, errors);
			else {
				return  new ModelAndView(new RedirectView(
						new StringBuilder(request.getContextPath())
						.append("/protected/provider_comparison.html")
						.toString()));
			}
		}
		return  new ModelAndView(new RedirectView(
				new StringBuilder(request.getContextPath())
				.append("/protected/provider_comparison.html")
				.toString()));
		
	}
	
	/**
	 * Builds the model from fixed option lists and from the session attributes left by
	 * formBackingObject. Without those attributes, only the options are returned.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		
		Map referenceData = new HashMap();
		
		// LinkedHashMap keeps insertion order, so the options render in the order they are put
		// here.
		Map<String, String> paymentPolicy = new LinkedHashMap<String, String>(); 
		paymentPolicy.put("15_1", "15+1");
		paymentPolicy.put("30_1", "30+1");
		paymentPolicy.put("30_15", "30+15");
		referenceData.put("paymentPolicy", paymentPolicy);
		HttpSession theSession = request.getSession();
		if(theSession.getAttribute(SESSION_PROVIDER_COMPARISON) != null) {
			
			ProviderComparison comparisonInfo = (ProviderComparison)theSession.getAttribute(SESSION_PROVIDER_COMPARISON);
			referenceData.put("provider", comparisonInfo.getProvider());
			referenceData.put("providerName", comparisonInfo.getProvider_name());
			referenceData.put("title", comparisonInfo.getTitle());
			// The int casts drop any fractional part, so 1500.75 is shown as 1500.
			referenceData.put("fee_other", (int)comparisonInfo.getFee_other());
			referenceData.put("advance_payment", (int)comparisonInfo.getAdvance_payment());
			// index_tab ends as the lowest-numbered service whose group has elements: CARD 1, SMS
			// 2, WAP 3, IAC 4, BANK 5, or 0 if none do. The result does not depend on group order.
			// Example: BANK first sets 5, then a non-empty SMS group sets 2 because the value is
			// not 1, and the result is 2.
			int index_tab =0;
			referenceData.put("comparisonInfo", comparisonInfo);
			if(comparisonInfo != null) {
				List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();
				if(chargingComparisonGroups != null) {
					double total_amount = 0;
					double total_revenue = 0;
					double total__provider_revenue = 0;
					// For each group, the element amounts, revenues and provider revenues are
					// summed. The telco names are joined with a trailing dash, so telcos A and B
					// give "A-B-". A group whose service matches no branch still adds to the grand
					// totals. A second group of the same service overwrites that service's keys
					// but is added to the totals again.
					for(ChargingComparisonGroup chargingComparisonGroup :chargingComparisonGroups) {
						List<ChargingComparisonElement> chargingComparisonElements = chargingComparisonGroup.getChargingComparisonElements();
						String ls_telco = "";
						double total_amount_group =0;
						double total_revenue_group =0;
						double total_provider_revenue_group =0;
						if(chargingComparisonElements.size() > 0) {
							for(ChargingComparisonElement chargingComparisonElement :chargingComparisonElements) {
								ls_telco += chargingComparisonElement.getTelco()+"-";
								total_amount_group += chargingComparisonElement.getAmount();
								total_revenue_group += chargingComparisonElement.getRevenue();
								total_provider_revenue_group += chargingComparisonElement.getProvider_revenue();
							}
						}
						if("CARD".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){
							referenceData.put("cardChargingComparisonElements", chargingComparisonElements);
							if(chargingComparisonElements != null && chargingComparisonElements.size() > 0)
								index_tab =1;
							referenceData.put("list_telco_card", ls_telco);
							referenceData.put("total_amount_group_card", total_amount_group);
							referenceData.put("total_revenue_group_card", total_revenue_group);
							referenceData.put("total_provider_revenue_group_card", total_provider_revenue_group);
						}else if("SMS".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){
							referenceData.put("smsChargingComparisonElements", chargingComparisonElements);
							if(chargingComparisonElements != null && chargingComparisonElements.size() > 0 && index_tab!=1)
								index_tab =2;
							referenceData.put("list_telco_sms", ls_telco);
							referenceData.put("total_amount_group_sms", total_amount_group);
							referenceData.put("total_revenue_group_sms", total_revenue_group);
							referenceData.put("total_provider_revenue_group_sms", total_provider_revenue_group);
						}else if("WAP".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){
							referenceData.put("wapChargingComparisonElements", chargingComparisonElements);
							if(chargingComparisonElements != null && chargingComparisonElements.size() > 0  && index_tab!=1 && index_tab!=2)
								index_tab =3;
							referenceData.put("list_telco_wap", ls_telco);
							referenceData.put("total_amount_group_wap", total_amount_group);
							referenceData.put("total_revenue_group_wap", total_revenue_group);
							referenceData.put("total_provider_revenue_group_wap", total_provider_revenue_group);
						}else if("IAC".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){
							referenceData.put("iacChargingComparisonElements", chargingComparisonElements);
							if(chargingComparisonElements != null && chargingComparisonElements.size() > 0  && index_tab!=1 && index_tab!=2 && index_tab!=3)
								index_tab =4;
							referenceData.put("list_telco_iac", ls_telco);
							referenceData.put("total_amount_group_iac", total_amount_group);
							referenceData.put("total_revenue_group_iac", total_revenue_group);
							referenceData.put("total_provider_revenue_group_iac", total_provider_revenue_group);
						}else if("BANK".equalsIgnoreCase(chargingComparisonGroup.getChargingService())){
							referenceData.put("bankChargingComparisonElements", chargingComparisonElements);
							if(chargingComparisonElements != null && chargingComparisonElements.size() > 0 && index_tab!=1 && index_tab!=2 && index_tab!=3 && index_tab!=4)
								index_tab =5;
							referenceData.put("list_telco_bank", ls_telco);
							referenceData.put("total_amount_group_bank", total_amount_group);
							referenceData.put("total_revenue_group_bank", total_revenue_group);
							referenceData.put("total_provider_revenue_group_bank", total_provider_revenue_group);
						}
						total_amount += total_amount_group;
						total_revenue += total_revenue_group;
						total__provider_revenue += total_provider_revenue_group;					
					}
					// The grand totals cover every group, not only the five named services.
					referenceData.put("total_amount", total_amount);
					referenceData.put("total_revenue", total_revenue);
					referenceData.put("total_provider_revenue", total__provider_revenue);
				}
			}
			referenceData.put("index_tab", index_tab);
		}	
		
        // A session list is copied into the model only when it is non-empty, under the same key it
        // has in the session.
        if(theSession.getAttribute(LIST_CARD_TELCO)!= null) {
        	
        	List<TelcoRateCommand> ls_card_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_CARD_TELCO);
        	if(ls_card_telco.size() >0)
        		referenceData.put(LIST_CARD_TELCO, ls_card_telco);
        }

        if(theSession.getAttribute(LIST_BANK_TELCO)!= null) {
        	
        	List<TelcoRateCommand> ls_bank_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_BANK_TELCO);
        	if(ls_bank_telco.size() >0)
        		referenceData.put(LIST_BANK_TELCO, ls_bank_telco);
        }

        if(theSession.getAttribute(LIST_SMS_TELCO)!= null) {
            
        	List<TelcoRateCommand> ls_sms_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_SMS_TELCO);
        	if(ls_sms_telco.size() >0)
        		referenceData.put(LIST_SMS_TELCO, ls_sms_telco);
        }
        if(theSession.getAttribute(LIST_WAP_TELCO)!= null) {
            
        	List<TelcoRateCommand> ls_wap_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_WAP_TELCO);
        	if(ls_wap_telco.size() >0)
        		referenceData.put(LIST_WAP_TELCO, ls_wap_telco);
        }
        if(theSession.getAttribute(LIST_IAC_TELCO)!= null) {
        	
        	List<TelcoRateCommand> ls_iac_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_IAC_TELCO);
        	if(ls_iac_telco.size() >0)
        		referenceData.put(LIST_IAC_TELCO, ls_iac_telco);
        }
		//list thang
		Map<String, String> months = new LinkedHashMap<String, String>(); 
		// Month options run from "1" to "12", each labelled with its number.
		for(int i=1; i<=12; i++){
			months.put(Integer.toString(i), "Tháng "+ i);
		}
		referenceData.put("months", months);
		
		//list nam: tu nam truoc nam hien tai, 10 nam
		@SuppressWarnings("deprecation")
		int currentYear_1 = new Date().getYear() + 1900 - 1;
		// Date.getYear counts years from 1900, so currentYear_1 is last year. The loop offers ten
		// years: with current year Y, it lists Y-1 through Y+8.
		Map<String, String> years = new LinkedHashMap<String, String>();
		int year =0;
		for(int i=0; i<10; i++ ){
			year = currentYear_1 + i;					
			years.put(Integer.toString(year), "Năm "+year);			
		}
		
		referenceData.put("years", years);
		
		//list contract_type
		Map<String, String> contractType = new LinkedHashMap<String, String>(); 
		// Contract type keys become the submitted value; the labels only prefix the key.
		contractType.put("A_B2B", "Loại A_B2B");
		contractType.put("A_B2C", "Loại A_B2C");
		contractType.put("B1_B2B", "Loại B1_B2B");
		contractType.put("B1_B2C", "Loại B1_B2C");
		contractType.put("B2_CN", "Loại B2_CN");
		contractType.put("C_CN", "Loại C_CN");
		referenceData.put("contractType", contractType);
		// The profile stored by formBackingObject supplies the merchantProfile model entry and the
		// contract date in the format produced by ConvertDateUtil.toDateVN.
		if(theSession.getAttribute(SESSION_PROVIDER_PROFILE) != null) {
			ProviderProfile providerProfile = (ProviderProfile)theSession.getAttribute(SESSION_PROVIDER_PROFILE);
			referenceData.put("merchantProfile", providerProfile);
			referenceData.put("contractDate", ConvertDateUtil.toDateVN(providerProfile.getContractDate()));
		}		
		
		return referenceData;
	}
    
	/**
	 * The guard repeats showForm's checks and loads the record fresh from the DAO for the status
	 * test. Failing it redirects to the list page without changing anything.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) throws Exception {

		
		String id = request.getParameter("id");
		Account account = (Account)request.getSession().getAttribute("account_logined");
		boolean isStaff = (account.isBookKeeper() || account.isOperator());
		if(!isStaff || id == null || "".equalsIgnoreCase(id)
				|| !checkStatusComparison(providerComparisonDAO.findById(id))) {
			return  new ModelAndView(new RedirectView(
					new StringBuilder(request.getContextPath())
					.append("/protected/provider_comparison.html")
					.toString()));
		}
		HttpSession theSession = request.getSession();
		ProviderComparison comparisonInfo = null;
		// The session record is used only when its id equals the submitted id. Otherwise the
		// record is reloaded, so a session record from a different id is never copied. The session
		// object is modified in place by the steps below.
		if(theSession.getAttribute(SESSION_PROVIDER_COMPARISON)!= null
				&& id.equals(String.valueOf(((ProviderComparison)theSession.getAttribute(SESSION_PROVIDER_COMPARISON)).getId()))) {			
			comparisonInfo = (ProviderComparison)theSession.getAttribute(SESSION_PROVIDER_COMPARISON);
		}
		else {
			comparisonInfo = providerComparisonDAO.findById(id);
		}
		
		CreateProviderComparisonCommand createComparisonCommand = (CreateProviderComparisonCommand) command;
		
			// The copy always starts with status 0, whatever the source's status was.
			comparisonInfo.setStatus(0);		
			comparisonInfo.setPayment_policy(createComparisonCommand.getPaymentPolicy());
			comparisonInfo.setBilling_cycle(createComparisonCommand.getBillingCycle());
			
			comparisonInfo.setMonth(createComparisonCommand.getMonth());
			comparisonInfo.setYear(createComparisonCommand.getYear());			
			
			// The month and year chosen on the form go to c_month and c_year, while month and year
			// come from the command's separate getMonth and getYear.
			comparisonInfo.setC_month(createComparisonCommand.getMonthComparison());
			comparisonInfo.setC_year(createComparisonCommand.getYearComparison());			
			
			
			
			if(createComparisonCommand.getContractNo()!= null) {
				comparisonInfo.setContract_no(createComparisonCommand.getContractNo());
			}
			
			if(createComparisonCommand.getContractDate() != null) {
				comparisonInfo.setContract_date( ConvertDateUtil.convertStringToDate(createComparisonCommand.getContractDate()));
			}
			
			//ma bang ke: provider-nam-thang
			String comparisonCode = comparisonInfo.getProvider() + "-" + comparisonInfo.getC_year()+"-"+comparisonInfo.getC_month();
			
			// The code joins provider, c_year and c_month with dashes, without padding. Example:
			// provider ABC, c_year Y and c_month 4 give "ABC-Y-4".
			comparisonInfo.setComparisonCode(comparisonCode);		
			
			// A negative fee or advance payment leaves the record's existing value in place. Zero
			// is accepted and overwrites it.
			if(createComparisonCommand.getFee_other() >= 0) {
				comparisonInfo.setFee_other(createComparisonCommand.getFee_other());
				
			}
			if(createComparisonCommand.getAdvance_payment() >= 0) {
				comparisonInfo.setAdvance_payment(createComparisonCommand.getAdvance_payment());
			}
		    
			comparisonInfo.setTitle(createComparisonCommand.getTitle());
			// Clearing the id makes the DAO insert a new record. After the insert, the id read
			// back from the object is the one written to the source's copyId and used in the
			// redirect. reference keeps the source id.
			comparisonInfo.setId(null);
			comparisonInfo.setContract_type(createComparisonCommand.getContractType());
			comparisonInfo.setCreated_time(new Date());
			comparisonInfo.setReference(id);
			// A rejection log is moved to refRejectLog, so the copy starts without an active
			// rejection but keeps the source's one for reference.
			if(comparisonInfo.getRejectLog() != null) {
				comparisonInfo.setRefRejectLog(comparisonInfo.getRejectLog());
				comparisonInfo.setRejectLog(null);
			}
			
		try{
			
			// valide runs before any write, so a failure there stores nothing. Any exception, from
			// validation or from the DAO calls, becomes a global error with code "providerName"
			// and the exception message as its text. The form is then shown again through
			// showForm, which checks the source's status again.
			comparisonInfo.valide();
			providerComparisonDAO.insert(comparisonInfo);
			providerComparisonDAO.update(id,"copyId",comparisonInfo.getId());
			return new ModelAndView(new RedirectView(
					new StringBuilder(request.getContextPath())
							.append("/protected/detail_provider_comparison.html?id=").append(comparisonInfo.getId())							
							.toString()));
		}catch (Exception e){
			errors.reject("providerName", e.getMessage());
			return showForm(request, response, errors);
		}
	}

	/**
	 * Returns true only for a non-null record whose status is 3, 5, 7 or 9. Both showForm and
	 * onSubmit rely on it to decide whether the record may be copied.
	 */
	boolean checkStatusComparison(ProviderComparison comparisonInfo) {
		if(comparisonInfo== null)
			return false;
		else if(comparisonInfo.getStatus() != 3 &&
				comparisonInfo.getStatus() != 5 &&
				comparisonInfo.getStatus() != 7 &&
				comparisonInfo.getStatus() != 9
				)
			return  false;
		else
			return true;
	
	}
	
	
	
	/**
	 * Setter for the DAO field above; it must be set before any handler runs because every handler
	 * calls the DAO.
	 */
	public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}
	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}
	

}
