/*
 * Drives a form for creating a merchant profile: staff accounts get a command pre-filled from the
 * default active merchant profile, and that profile's per-service telco rate lists are stored in
 * the session. referenceData reads those session lists back into the model, adds a dash-joined
 * telco string per service, and adds the contract type and payment policy choices. On submit,
 * onSubmit parses per-service rate tables from paired request parameters and builds a
 * MerchantProfile with its contract and either the default or the parsed charging rate, then saves
 * it through MerchantProfileService. showForm sends admins (when SharedConstants.MBIZ is set) and
 * non-staff accounts away before the form is rendered. formBackingObject, showForm, referenceData
 * and onSubmit all read the logged-in Account from the "account_logined" session attribute.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.web.models.CreateMerchantProfileCommand;
import vn.bravotra.web.models.TelcoRateRangeCommand;
import vn.bravotra.web.util.ConvertDateUtil;

/**
 * Relies on accountDAO and findMyOwnMerchants, which are not declared here and so come from
 * AbstractProtectedFormController.
 */
public class CreateMerchantProfileController extends AbstractProtectedFormController {
	/**
	 * Session attribute names under which formBackingObject stores each service's
	 * TelcoRateRangeCommand list. referenceData reuses the same strings as model keys, so renaming
	 * one changes both the session slot and what the view reads.
	 */
	public static final String LIST_CARD_TELCO="ls_card_telco";
	public static final String LIST_BANK_TELCO="ls_bank_telco";
	public static final String LIST_SMS_TELCO="ls_sms_telco";
	public static final String LIST_IAC_TELCO="ls_iac_telco";
	public static final String LIST_WAP_TELCO="ls_wap_telco";
	/**
	 * Set through the setter below. Every profile, contract and rate lookup and the final save go
	 * through it, so it must be injected before any request is handled.
	 */
	private MerchantProfileService merchantProfileService;

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// Returned empty for accounts that fail the staff test below; only the staff branch fills
		// it.
		CreateMerchantProfileCommand create_com = new CreateMerchantProfileCommand();
		Account account = (Account) request.getSession().getAttribute("account_logined");
		String merchant = null;
		
		// The same staff test appears in showForm and referenceData. Keep the three in step, or an
		// account could pass one check and fail another.
		boolean isStaff = account.checkRole("staff")&& account.checkRoles(new String[]{"biz_supporter", "operation_manager"});
		if(isStaff){
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {//TH staff ko phai quan tri vien
				merchant = myOwnMerchants.get(0);
			}
			MerchantProfile merchantProfile = null;
			MerchantContract contractInfo = null;
		
			if(merchantProfile == null){
				// The form is seeded from the service's default active profile. Its merchant keys
				// the contract lookup below, so a null result from the service makes the next line
				// throw NullPointerException.
				merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
			}
			
			contractInfo = merchantProfileService.findMerchantContractByMerchant(merchantProfile.getMerchant());
			
			// With no stored contract, a fresh MerchantContract for the same merchant stands in,
			// so the getters below still have an object to read.
			if(contractInfo == null){
				contractInfo = new MerchantContract(merchantProfile.getMerchant());
			}
			
			merchantProfile.setContractInfo(contractInfo);
			
			//Fill data
			create_com.setMerchantName(contractInfo.getMerchantName());
			create_com.setContractNo(contractInfo.getContractNo());
			// The contract date is today's date formatted by ConvertDateUtil.toDateVN, not the
			// stored contract's date, and the billing cycle starts at 1.
			create_com.setContractDate( ConvertDateUtil.toDateVN(new java.util.Date()));

			create_com.setPaymentPolicy(contractInfo.getPaymentPolicy());
			create_com.setBillingCycle(1);
			
			//Lay ty le chiet khau
			Map<String, Map<String, Map<Long,Double>>> chargingRates = merchantProfile.getMerchantChargingRate().getChargingRates();
			Map<String, Map<Long, Double>> card = chargingRates.get("CARD");
			
			for(Iterator it = card.keySet().iterator();it.hasNext();){
				Object key = it.next();
				Map<Long, Double> telcoRates = card.get(key.toString());
				
				for(Iterator valueIterator = telcoRates.values().iterator(); valueIterator.hasNext();){
					valueIterator.next();
				}
				
			}
			
			//ty le the
			List<TelcoRateRangeCommand>  ls_card_telco = MerchantProfileUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "CARD");
			List<TelcoRateRangeCommand>  ls_bank_telco = MerchantProfileUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "BANK");
			List<TelcoRateRangeCommand>  ls_sms_telco = MerchantProfileUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "SMS");
			List<TelcoRateRangeCommand>  ls_wap_telco = MerchantProfileUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "WAP");
			List<TelcoRateRangeCommand>  ls_iac_telco = MerchantProfileUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(), "IAC");
			
			
			// Each list replaces any list left by an earlier visit in this session, so
			// referenceData shows the rates just loaded. The lists stay in the session after this
			// request ends.
			HttpSession theSession = request.getSession();
			if(theSession.getAttribute(LIST_CARD_TELCO) != null) theSession.removeAttribute(LIST_CARD_TELCO);
			theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);
			
			if(theSession.getAttribute(LIST_BANK_TELCO) != null) theSession.removeAttribute(LIST_BANK_TELCO);
			theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);
			
			if(theSession.getAttribute(LIST_SMS_TELCO) != null) theSession.removeAttribute(LIST_SMS_TELCO);
			theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);
			
			if(theSession.getAttribute(LIST_WAP_TELCO) != null) theSession.removeAttribute(LIST_WAP_TELCO);
			theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);
			
			if(theSession.getAttribute(LIST_IAC_TELCO) != null) theSession.removeAttribute(LIST_IAC_TELCO);
			theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);
			
			try {
				// The first row of each list supplies the single rate first shown for that
				// service; a null or empty list leaves that rate unset. Exceptions here are
				// printed and swallowed, so a bad row does not stop the form from showing.
				if(ls_card_telco != null && ls_card_telco.size() > 0) create_com.setCard_rate(ls_card_telco.get(0).getRate());
				if(ls_bank_telco != null && ls_bank_telco.size() > 0) create_com.setBank_rate(ls_bank_telco.get(0).getRate());
				if(ls_sms_telco != null && ls_sms_telco.size() > 0) create_com.setSms_rate(ls_sms_telco.get(0).getRate());
				if(ls_wap_telco != null && ls_wap_telco.size() > 0) create_com.setWap_rate(ls_wap_telco.get(0).getRate());
				if(ls_iac_telco != null && ls_iac_telco.size() > 0) create_com.setIac_rate(ls_iac_telco.get(0).getRate());

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// onSubmit checks this value: "yes" makes it save the default MerchantChargingRate
			// instead of the parsed ranges.
			create_com.setUsingDefaultRate("yes");
									
			return create_com;

		}else return create_com;
	}

	@SuppressWarnings("unchecked")
	List<TelcoRateRangeCommand> getListTelcoRate(Map<String, Map<String, Map<Double, Double>>> merchant_profile, String service){
		List<TelcoRateRangeCommand> result = new ArrayList<TelcoRateRangeCommand>();
		Map<String, Map<Double, Double>> card = merchant_profile.get(service);
		
		TelcoRateRangeCommand telcoRateCommand = null;
		for(String key: card.keySet()){
			if(!"DEFAULT".equalsIgnoreCase(key)){
				Map<Double, Double> telco_ = card.get(key);
				
				Double key_ = null;
				Double value = null;
				// Only the final iteration's value survives, so the inner map's order decides the
				// rate; for a TreeMap that is the rate of the largest amount.
				for(Map.Entry<Double, Double> entry : telco_.entrySet()) {
				     key_  = entry.getKey();
				     value  = entry.getValue();
				 }
				
				telcoRateCommand = new TelcoRateRangeCommand(key, value);
				result.add(telcoRateCommand);
			}
		}		
		return result;
	}
	
	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		//neu la admin chuyen ve trang chu
		if(account.isAdmin() && SharedConstants.MBIZ)
			return new ModelAndView(new RedirectView(request.getContextPath()+"/"));
		
		// Admins are handled first: when SharedConstants.MBIZ is true they go to the context root
		// before this test runs. Everyone else who fails the staff test goes to
		// merchant_profile_manager.html.
		boolean isStaff = account.checkRole("staff")&& account.checkRoles(new String[]{"biz_supporter", "operation_manager"});
		if(!isStaff){
			response.sendRedirect(request.getContextPath() + "/protected/merchant_profile_manager.html");
			// sendRedirect has already committed the response; returning null tells Spring that no
			// view should be rendered.
			return null;
		}else return super.showForm(request, response, errors); // pass it on to parent
	}
	
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		// Raw map of extra model entries that the form view receives next to the command.
		Map referenceData = new HashMap();
		String merchant = null;
		
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff")&& account.checkRoles(new String[]{"biz_supporter", "operation_manager"});
		if(isStaff){
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			// With more than one owned merchant, the view gets the full list plus its first entry
			// as merchant_name; with one merchant or none, neither key is set.
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {//TH staff ko phai quan tri vien
				referenceData.put("merchants", myOwnMerchants); // danh sach merchant
				merchant = myOwnMerchants.get(0);
				referenceData.put("merchant_name", merchant);
			}
		}
		
		//Load list telco va rate
		HttpSession theSession = request.getSession();
		
		//Card
		if(theSession.getAttribute(LIST_CARD_TELCO) != null){
			// The session lists exist only after formBackingObject has run for a staff account in
			// this session. Otherwise this service's keys are left out of the model.
			List<TelcoRateRangeCommand> ls_card_telco = (List<TelcoRateRangeCommand>) theSession.getAttribute(LIST_CARD_TELCO);
			referenceData.put(LIST_CARD_TELCO, ls_card_telco);
			// Telco names are joined with a trailing dash: telcos A and B give "A-B-", and an
			// empty list gives an empty string.
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_card_telco) {
				ls_telco = ls_telco + telcoRateRangeCommand.getTelco()+"-";
			}
			referenceData.put("list_telco_card", ls_telco);
		}	
		
		//BANK
		if(theSession.getAttribute(LIST_BANK_TELCO) != null){
			// BANK, SMS, WAP and IAC follow the card pattern, each with its own list key and
			// list_telco_ string.
			List<TelcoRateRangeCommand> ls_bank_telco = (List<TelcoRateRangeCommand>) theSession.getAttribute(LIST_BANK_TELCO);
			referenceData.put(LIST_BANK_TELCO, ls_bank_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_bank_telco) {
				ls_telco = ls_telco + telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_bank", ls_telco);
		}	
		
		//SMS
		if(theSession.getAttribute(LIST_SMS_TELCO) != null){
			List<TelcoRateRangeCommand> ls_sms_telco = (List<TelcoRateRangeCommand>) theSession.getAttribute(LIST_SMS_TELCO);
			referenceData.put(LIST_SMS_TELCO, ls_sms_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_sms_telco) {
				ls_telco = ls_telco + telcoRateRangeCommand.getTelco() + "-";
			}
			
			
			referenceData.put("list_telco_sms", ls_telco);
		}	
		
		//WAP
		if(theSession.getAttribute(LIST_WAP_TELCO) != null){
			List<TelcoRateRangeCommand> ls_wap_telco = (List<TelcoRateRangeCommand>) theSession.getAttribute(LIST_WAP_TELCO);
			referenceData.put(LIST_WAP_TELCO, ls_wap_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_wap_telco) {
				ls_telco = ls_telco + telcoRateRangeCommand.getTelco() + "-";
			}
			
			referenceData.put("list_telco_wap", ls_telco);
		}	
		
		//IAC
		if(theSession.getAttribute(LIST_IAC_TELCO) != null){
			List<TelcoRateRangeCommand> ls_iac_telco = (List<TelcoRateRangeCommand>) theSession.getAttribute(LIST_IAC_TELCO);
			referenceData.put(LIST_IAC_TELCO, ls_iac_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_iac_telco) {
				ls_telco = ls_telco + telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_iac", ls_telco);
		}	
		
		// The option lists for the contract type and payment policy selects are MerchantContract
		// constants and do not depend on the account.
		referenceData.put("contractType", MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE);
		referenceData.put("paymentPolicy", MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY);
		
		return referenceData;
	}

	/**
	 * Builds and saves a new profile from the bound command and the raw request parameters. A bad
	 * rate, or any exception while saving, becomes a global error and the form is shown again
	 * through showForm, which repeats the role checks. Success redirects to the success view under
	 * the context path.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		CreateMerchantProfileCommand createMerchantProfileCommand = (CreateMerchantProfileCommand) command;
		
		String merchant = createMerchantProfileCommand.getMerchant();
		MerchantProfile merchantProfile = new MerchantProfile();
		// An existing contract for the submitted merchant is reused, and the form values below
		// overwrite its fields; otherwise a new contract is created.
		MerchantContract contractInfo = merchantProfileService.findMerchantContractByMerchant(merchant);
		if (contractInfo == null) {
			contractInfo = new MerchantContract(merchantProfile.getMerchant());
		}
		merchantProfile.setContractInfo(contractInfo);
		
		//Charging Rates 
		Map<String, Map<String, Map<Long,Double>>> chargingRates = new HashMap<String, Map<String,Map<Long,Double>>>();

		//CARD
		if(request.getParameterValues("hd_khoangtyle_card") != null && request.getParameterValues("hd_khoangtyle_card").length > 0){
			// Rate tables arrive as two parallel parameter arrays per service: hd_nhamang_card
			// holds telco names, and hd_khoangtyle_card holds range texts at the same index. A
			// text such as "10000:2.5-50000:3" splits on "-" into pieces, and each piece splits on
			// ":" into an amount (Long) and a rate (Double), giving {10000=2.5, 50000=3.0}.
			String[] values = request.getParameterValues("hd_khoangtyle_card");
			if (values != null && values.length > 0) {
				
				Map<String, Map<Long, Double>> telco_amount_rate = new HashMap<String, Map<Long, Double>>();
				
				// The telco array must have at least as many values as the range array; if it is
				// shorter, the indexed lookup throws ArrayIndexOutOfBoundsException, which nothing
				// here catches.
				for(int i=0; i<values.length; i++){
					//Get telco
					String telco = request.getParameterValues("hd_nhamang_card")[i];
					//Get danh sach range tu page
					String rangeText = request.getParameterValues("hd_khoangtyle_card")[i];
					//split range
					String[] parts = rangeText.split("-");
					Map<Long, Double> element = new HashMap<Long, Double>();
					for (String range : parts) {
						// Empty pieces, such as the leading one from "-10000:2.5", are skipped.
						// Pieces without exactly one colon, like "10000" or "1:2:3", are dropped
						// without any error.
						if(range != null && !"".equalsIgnoreCase(range)){
							//split amount_range va rate
							String[] amount_rate_range = range.split(":");
							if(amount_rate_range.length == 2){//Dam bao co 1 amount va 1 rate
								try{
									// A repeated amount keeps the rate parsed last. A non-numeric
									// part, such as "abc:2", aborts the whole submit with a global
									// error quoting that piece.
									element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
								}catch (Exception e) {
									e.printStackTrace();
									errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + range);
									return showForm(request, response, errors);
								}
							}
						}
					}
					// TreeMap orders the amounts ascending and, below, the telcos alphabetically.
					// A telco name repeated in the parameters keeps only its last range text.
					Map<Long, Double> sortedElement = new TreeMap<Long, Double>(element);
					telco_amount_rate.put(telco, sortedElement);
				}
				Map<String, Map<Long, Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long, Double>>(telco_amount_rate);//add to charging rate
				chargingRates.put("CARD", sortedTelco_amount_rate);
			}
		}
		
		//BANK
		if(request.getParameterValues("hd_khoangtyle_bank") != null && request.getParameterValues("hd_khoangtyle_bank").length > 0){
			// The four blocks from here down repeat the CARD parsing with their own parameter
			// suffixes, so a change to the parsing rules must be made in all five.
			String[] values = request.getParameterValues("hd_khoangtyle_bank");
			if (values != null && values.length > 0) {
				Map<String, Map<Long,Double>> telco_amount_rate = new HashMap<String, Map<Long, Double>>();
				for(int i=0; i<values.length; i++){
					//Get telco
					String telco = request.getParameterValues("hd_nhamang_bank")[i];
					//Get danh sach range tu page
					String rangeText = request.getParameterValues("hd_khoangtyle_bank")[i];
					//split range
					String[] parts = rangeText.split("-");
					Map<Long, Double> element = new HashMap<Long, Double>();
					for (String range : parts) {
						if(range != null && !"".equalsIgnoreCase(range)){
							//split amount_range va rate
							String[] amount_rate_range = range.split(":");
							if(amount_rate_range.length == 2){//Dam bao co 1 amount va 1 rate
								try{
									element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
								}catch (Exception e) {
									e.printStackTrace();
									errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + range);
									return showForm(request, response, errors);
								}
							}
						}
					}
					
					Map<Long, Double> sortedElement = new TreeMap<Long, Double>(element);
					telco_amount_rate.put(telco, sortedElement);
				}
				Map<String, Map<Long, Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long, Double>>(telco_amount_rate);//add to charging rate
				// A service that sent no range parameter gets no key in chargingRates at all.
				chargingRates.put("BANK", sortedTelco_amount_rate);
			}
		}
		
		//SMS 
		if(request.getParameterValues("hd_khoangtyle_sms") != null && request.getParameterValues("hd_khoangtyle_sms").length > 0){
			String[] values = request.getParameterValues("hd_khoangtyle_sms");
			if (values != null && values.length > 0) {
				Map<String, Map<Long,Double>> telco_amount_rate = new HashMap<String, Map<Long, Double>>();
				for(int i=0; i<values.length; i++){
					//Get telco
					String telco = request.getParameterValues("hd_nhamang_sms")[i];
					//Get danh sach range tu page
					String rangeText = request.getParameterValues("hd_khoangtyle_sms")[i];
					//split range
					String[] parts = rangeText.split("-");
					Map<Long, Double> element = new HashMap<Long, Double>();
					for (String range : parts) {
						if(range != null && !"".equalsIgnoreCase(range)){
							//split amount_range va rate
							String[] amount_rate_range = range.split(":");
							if(amount_rate_range.length == 2){//Dam bao co 1 amount va 1 rate
								try{
									element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
								}catch (Exception e) {
									e.printStackTrace();
									errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + range);
									return showForm(request, response, errors);
								}
							}
						}
					}
					Map<Long, Double> sortedElement = new TreeMap<Long, Double>(element);
					telco_amount_rate.put(telco, sortedElement);
				}
				Map<String, Map<Long, Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long, Double>>(telco_amount_rate);//add to charging rate
				chargingRates.put("SMS", sortedTelco_amount_rate);
			}
		}
		
		//WAP
		if(request.getParameterValues("hd_khoangtyle_wap") != null && request.getParameterValues("hd_khoangtyle_wap").length > 0){
			String[] values = request.getParameterValues("hd_khoangtyle_wap");
			if (values != null && values.length > 0) {
				
				Map<String, Map<Long,Double>> telco_amount_rate = new HashMap<String, Map<Long, Double>>();
				
				for(int i=0; i<values.length; i++){
					//Get telco
					String telco = request.getParameterValues("hd_nhamang_wap")[i];
					//Get danh sach range tu page
					String rangeText = request.getParameterValues("hd_khoangtyle_wap")[i];
					//split range
					String[] parts = rangeText.split("-");
					Map<Long, Double> element = new HashMap<Long, Double>();
					for (String range : parts) {
						if(range != null && !"".equalsIgnoreCase(range)){
							//split amount_range va rate
							String[] amount_rate_range = range.split(":");
							if(amount_rate_range.length == 2){//Dam bao co 1 amount va 1 rate
								try{
									element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
								}catch (Exception e) {
									e.printStackTrace();
									errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + range);
									return showForm(request, response, errors);
								}
							}
						}
					}
					
					Map<Long, Double> sortedElement = new TreeMap<Long, Double>(element);
					telco_amount_rate.put(telco, sortedElement);
				}
				
				Map<String, Map<Long, Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long, Double>>(telco_amount_rate);//add to charging rate
				chargingRates.put("WAP", sortedTelco_amount_rate);
			}
		}
		
		//IAC
		if(request.getParameterValues("hd_khoangtyle_iac") != null && request.getParameterValues("hd_khoangtyle_iac").length > 0){
			String[] values = request.getParameterValues("hd_khoangtyle_iac");
			if (values != null && values.length > 0) {
				Map<String, Map<Long,Double>> telco_amount_rate = new HashMap<String, Map<Long, Double>>();
				
				for(int i=0; i<values.length; i++){
					//Get telco
					String telco = request.getParameterValues("hd_nhamang_iac")[i];
					//Get danh sach range tu page
					String rangeText = request.getParameterValues("hd_khoangtyle_iac")[i];
					//split range
					String[] parts = rangeText.split("-");
					Map<Long, Double> element = new HashMap<Long, Double>();
					for (String range : parts) {
						if(range != null && !"".equalsIgnoreCase(range)){
							//split amount_range va rate
							String[] amount_rate_range = range.split(":");
							if(amount_rate_range.length == 2){//Dam bao co 1 amount va 1 rate
								try{
									element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
								}catch (Exception e) {
									e.printStackTrace();
									errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + range);
									return showForm(request, response, errors);
								}
							}
						}
					}
					Map<Long, Double> sortedElement = new TreeMap<Long, Double>(element);
					
					telco_amount_rate.put(telco, sortedElement);
				}
				Map<String, Map<Long, Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long, Double>>(telco_amount_rate);//add to charging rate
				chargingRates.put("IAC", sortedTelco_amount_rate);
			}
		}
		
		// The merchant is set on both objects here, after parsing, whatever value the
		// MerchantContract constructor above received.
		merchantProfile.setMerchant(merchant);
		contractInfo.setMerchant(merchant);
		contractInfo.setMerchantName(createMerchantProfileCommand.getMerchantName());
		contractInfo.setMerchantDesc(createMerchantProfileCommand.getMerchantDesc());
		contractInfo.setPaymentPolicy(createMerchantProfileCommand.getPaymentPolicy());
		contractInfo.setContractType(createMerchantProfileCommand.getContractType());
		contractInfo.setContractNo(createMerchantProfileCommand.getContractNo());
		contractInfo.setContractDate(ConvertDateUtil.convertStringToDate(createMerchantProfileCommand.getContractDate()));
		
		// Email and phone are copied from the merchant's own account when that account is found. A
		// null field there leaves the contract's current value in place.
		Account merchantAccount = accountDAO.find(merchant);
		if(merchantAccount != null){
			if(merchantAccount.getEmail()!=null) contractInfo.setEmail(merchantAccount.getEmail());
			if(merchantAccount.getPhone()!=null) contractInfo.setPhone(merchantAccount.getPhone());
		}
		
		
		//Saving
		if("yes".equalsIgnoreCase(createMerchantProfileCommand.getUsingDefaultRate())){
			// With "yes", the parsed chargingRates map is discarded and the service's default
			// charging-rate object is attached as it is.
			MerchantChargingRate merchantChargingRateDefault = merchantProfileService.findDefaultMerchantChargingRate();
			
			merchantProfile.setMerchantChargingRate(merchantChargingRateDefault);
		}else{
			// Otherwise a new non-default rate owned by this merchant is built from the parsed
			// map, with services ordered by name; the created and modified times both take the
			// current time.
			MerchantChargingRate merchantChargingRate = new MerchantChargingRate();
			merchantChargingRate.setMerchant(merchant);
			merchantChargingRate.setIs_default(false);
			merchantChargingRate.setCreated_time(new java.util.Date());
			merchantChargingRate.setModified_time(new java.util.Date());
			
			Map<String, Map<String, Map<Long,Double>>> sortedMap = new TreeMap<String, Map<String,Map<Long,Double>>>(chargingRates);
			merchantChargingRate.setChargingRates(sortedMap);
			
			merchantProfile.setMerchantChargingRate(merchantChargingRate);
		}
		
		merchantProfile.setContractInfo(contractInfo);
		merchantProfile.setStatus(0);
		
		try {
			// The two boolean flags are passed as true; their meaning is defined by
			// MerchantProfileService. A false result is turned into an exception, so it shares the
			// catch below with any failure thrown by the save itself.
			boolean isDone = merchantProfileService.saveMerchantProfile(account, merchantProfile, true, true);
			if(isDone)
				return new ModelAndView(new RedirectView(request.getContextPath()+ getSuccessView()));
			else 
				throw new Exception("Không tạo Profile thành công");
		} catch (Exception e) {
			// The exception's message becomes a global error under the merchantName code, and the
			// form is redisplayed with the submitted values.
			errors.reject("merchantName", e.getMessage());
			return showForm(request, response, errors);
		}
	}
}
