/*
 * Spring form controller that lets staff build a monthly reconciliation record for a merchant
 * across the CARD, BANK, SMS, IAC and WAP charging services, then stores it through ComparisonDAO.
 * formBackingObject prefills the command from the merchant's active or default profile and stores
 * one telco rate list per service in the session under the LIST_* keys. referenceData copies those
 * session lists into the model on each display, along with fixed month, year, payment-policy and
 * contract-type options. showForm redirects accounts that fail the staff role check before
 * anything renders. onSubmit rebuilds service groups from parallel hd_* request arrays, assembles
 * a ComparisonInfo, then validates and inserts it, redisplaying the form with the exception
 * message on failure.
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

public class CreateComparisonController extends AbstractProtectedFormController {

	/**
	 * Both collaborators arrive by setter injection and are used without null checks, so both must
	 * be wired before any request. comparisonDAO stores new records; merchantProfileService
	 * supplies the contract and rate data used for prefilling.
	 */
	private ComparisonDAO comparisonDAO;
	private MerchantProfileService merchantProfileService;
	
	/**
	 * Session keys shared by two methods: formBackingObject writes these lists and referenceData
	 * copies them into the model. The view reads them under the same names.
	 */
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}
	
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
	
	
	/**
	 * Builds the command the form starts from. The account is read from the session attribute
	 * account_logined and dereferenced directly, so a logged-in session is a precondition. An
	 * account that fails the staff check gets a bare command and no session lists.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		CreateComparisonCommand create_com = new CreateComparisonCommand();
		
		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		String merchant  = null;
		
		// Combines checkRole on staff with checkRoles on two role names. referenceData checks only
		// book_keeper for its merchant list, so the two checks can give different answers for the
		// same account.
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"book_keeper", "operation_manager"});
				
		if(isStaff){
			//Danh sach cac merchant cua nhan vien dang xem bao cao
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			// The first owned merchant becomes the default. If the account owns none, merchant
			// stays null and that null is passed to the profile lookup.
			if(myOwnMerchants!=null && myOwnMerchants.size()>0){
				merchant = myOwnMerchants.get(0);
			}
			create_com.setMerchant(merchant);
		
			MerchantProfile merchantProfile = null;
			
			merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant);
					
			// Falls back to the default active profile when the merchant has none. The fallback
			// result is then dereferenced for contract info and rates.
			if(merchantProfile==null){
				merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
			}
			
			// trimToEmpty turns null contract text into an empty string, so the fields show blank
			// rather than the text null.
			create_com.setMerchantName(StringUtils.trimToEmpty(merchantProfile.getContractInfo().getMerchantName()));
			create_com.setContractNo(StringUtils.trimToEmpty(merchantProfile.getContractInfo().getContractNo()));
			// The contract date is optional and is formatted with toDateVN only when present.
			// onSubmit parses the submitted text back with convertStringToDate.
			if(merchantProfile.getContractInfo().getContractDate()!=null)
				create_com.setContractDate(ConvertDateUtil.toDateVN(merchantProfile.getContractInfo().getContractDate()));
			
			create_com.setPaymentPolicy(StringUtils.trimToEmpty(merchantProfile.getContractInfo().getPaymentPolicy()));
			// The billing cycle defaults to 1 whatever the profile holds.
			create_com.setBillingCycle(1);
			
			
			//--load ds nha mang 
			Map<String,Map<String,Map<Long,Double>>> xxx = merchantProfile.getMerchantChargingRate().getChargingRates();
			
			Map<String,Map<Long,Double>> card = xxx.get("CARD");
			
			Map<Long,Double> telco_ = null;
			
			
			// Walks the CARD entries and prints each key and its values to standard output;
			// nothing later in the method reads what this loop assigns. It throws
			// NullPointerException if the profile has no CARD entry.
			Iterator it = card.keySet().iterator();
			Object key = null;
			Object value = null;
			
			while(it.hasNext()){
				key = it.next();			
				System.out.println(key.toString());
				
				telco_ = card.get(key.toString());
				Iterator it_ = telco_.values().iterator();
				
				while(it_.hasNext()){				
					value = it_.next();
					System.out.println(value);
				}			
			}
			
			
			// These calls go to ComparisonUtil, not to this class's getListTelcoRate, whose inner
			// map is keyed by Double rather than Long.
			List<TelcoRateCommand> ls_card_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(),"CARD");
			List<TelcoRateCommand> ls_bank_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(),"BANK");
			List<TelcoRateCommand> ls_sms_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(),"SMS");
			List<TelcoRateCommand> ls_iac_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(),"IAC");
			List<TelcoRateCommand> ls_wap_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(),"WAP");
					
			
			// Each list overwrites whatever an earlier visit left in the session. referenceData
			// runs on every display, including a redisplay after a failed submit, so it sees the
			// current merchant's rates.
			HttpSession theSession = request.getSession();
			if(theSession.getAttribute(LIST_CARD_TELCO)!=null){
				theSession.removeAttribute(LIST_CARD_TELCO);
			}
			theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);
			
			if(theSession.getAttribute(LIST_BANK_TELCO)!=null){
				theSession.removeAttribute(LIST_BANK_TELCO);
			}
			theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);
			
			if(theSession.getAttribute(LIST_SMS_TELCO)!=null){
				theSession.removeAttribute(LIST_SMS_TELCO);
			}
			theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);
			
			if(theSession.getAttribute(LIST_IAC_TELCO)!=null){
				theSession.removeAttribute(LIST_IAC_TELCO);
			}
			theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);
			
			if(theSession.getAttribute(LIST_WAP_TELCO)!=null){
				theSession.removeAttribute(LIST_WAP_TELCO);
			}
			theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);
			
			
			//-- default rate
			try{
				if(ls_card_telco !=null && ls_card_telco.size()>0){
					create_com.setCard_rate(ls_card_telco.get(0).getRate());
				}
				if(ls_sms_telco !=null && ls_sms_telco.size()>0){
					create_com.setSms_rate(ls_sms_telco.get(0).getRate());
				}
				if(ls_wap_telco !=null && ls_wap_telco.size()>0){
					create_com.setWap_rate(ls_wap_telco.get(0).getRate());
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			// Day, month and year are each formatted with the patterns dd, MM and yyyy and parsed
			// to ints. Each call builds its own new Date.
			int currentdate		= Integer.parseInt(ConvertDateUtil.getDDMMYYYY(new Date(),"dd")); 
			int currentMonth		= Integer.parseInt(ConvertDateUtil.getDDMMYYYY(new Date(),"MM"));
			int currentYear		= Integer.parseInt(ConvertDateUtil.getDDMMYYYY(new Date(),"yyyy"));
			
			// before the 15th the previous month is compared
			if( (currentdate) < 15 ){
				currentMonth--;
				// Before day 15 the previous month is used, and January wraps to December of the
				// prior year. For example, day 10 of month 1 in year Y gives month 0, then 12, and
				// year Y-1. Day 20 of month 3 keeps month 3.
				if(currentMonth <= 0){
					currentMonth = 12;
					currentYear--;
				}
			}
			
			// The same month and year fill both the comparison period, which onSubmit copies into
			// ComparisonInfo, and the separate month and year fields.
			create_com.setMonthComparison(currentMonth);
			create_com.setYearComparison(currentYear);
			
			create_com.setMonth(currentMonth);
			create_com.setYear(currentYear);		
			
			return create_com;
		}
		
		// Accounts that fail the staff check reach this line with a bare command; showForm
		// redirects them before the form renders.
		return create_com;
	}

	/**
	 * Builds one TelcoRateCommand per key under the given service, skipping a key equal to DEFAULT
	 * in any letter case. The rate is the value of the last entry the inner map yields: an inner
	 * map {1.0=0.8} under telco T gives (T, 0.8). Because value is declared outside the loop, an
	 * empty inner map repeats the previous telco's rate, or null for the first. A missing service
	 * throws NullPointerException at card.keySet().
	 */
	@SuppressWarnings("unchecked")
	List<TelcoRateCommand> getListTelcoRate(Map<String,Map<String,Map<Double,Double>>> merchant_profile,String service){
		List<TelcoRateCommand> result  = new ArrayList<TelcoRateCommand>();
		
		Map<String,Map<Double,Double>> card = merchant_profile.get(service);

		Double key_ = null;
		Double value = null;

		TelcoRateCommand telcoRateCommand = null;

		for (String key : card.keySet()) {
			System.out.println(key);
			if(!"DEFAULT".equalsIgnoreCase(key)){
				Map<Double,Double> telco_ = card.get(key);
				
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
	
	/**
	 * Guards the form. Accounts that fail the staff check are redirected to
	 * /protected/comparison.html, and null is returned so no view is rendered on top of the
	 * redirect.
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		
		Account account = (Account)request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"book_keeper","operation_manager"});
		
		if(!isStaff){
			response.sendRedirect(request.getContextPath() + "/protected/comparison.html");
			return null;
		}else{
			return super.showForm(request, response, errors);
		}
		
	}
	
	/**
	 * Supplies the view's option lists on every form display, including redisplays after errors.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		
		Map referenceData = new HashMap();
		
		Account account = (Account)request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"book_keeper"});
		if(isStaff){
			//Danh sach cac merchant cua nhan vien dang xem bao cao
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			// The merchant choice is offered only when the book keeper owns more than one
			// merchant; with exactly one, formBackingObject has already fixed it.
			if(myOwnMerchants!=null && myOwnMerchants.size()>1){
				referenceData.put("merchants", myOwnMerchants);
			}
		}
		
		// LinkedHashMap keeps insertion order, so each select list renders in the order its
		// entries are put. Keys are the submitted values and map values are the shown labels.
		Map<String,String> paymentPolicy = new LinkedHashMap<String,String>(); 		
		paymentPolicy.put("30_1", "1 tháng");
		paymentPolicy.put("15_1", "15 ngày");
		referenceData.put("paymentPolicy", paymentPolicy);

		HttpSession theSession = request.getSession();
		// Each list is copied only if present. When formBackingObject skipped the staff branch,
		// these keys are absent from the model.
		if(theSession.getAttribute(LIST_CARD_TELCO)!=null){
			List<TelcoRateCommand> ls_card_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_CARD_TELCO);
			referenceData.put(LIST_CARD_TELCO, ls_card_telco);
		}
		if(theSession.getAttribute(LIST_BANK_TELCO)!=null){
			List<TelcoRateCommand> ls_bank_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_BANK_TELCO);
			referenceData.put(LIST_BANK_TELCO, ls_bank_telco);
		}
		if(theSession.getAttribute(LIST_SMS_TELCO)!=null){
			List<TelcoRateCommand> ls_sms_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_SMS_TELCO);
			referenceData.put(LIST_SMS_TELCO, ls_sms_telco);
		}
		if(theSession.getAttribute(LIST_IAC_TELCO)!=null){
			List<TelcoRateCommand> ls_iac_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_IAC_TELCO);
			referenceData.put(LIST_IAC_TELCO, ls_iac_telco);
		}
		if(theSession.getAttribute(LIST_WAP_TELCO)!=null){
			List<TelcoRateCommand> ls_wap_telco = (List<TelcoRateCommand>)theSession.getAttribute(LIST_WAP_TELCO);
			referenceData.put(LIST_WAP_TELCO, ls_wap_telco);
		}
		
		Map<String,String> months = new LinkedHashMap<String,String>();
		
		// Month keys run from 1 to 12 as unpadded strings, matching the int month set on the
		// command.
		for(int i = 1; i <= 12; i++){
			months.put(Integer.toString(i),"Tháng "+i);
		}
		
		referenceData.put("months",months);        
        
		// Date.getYear counts years since 1900. The range starts one year back and spans ten
		// entries, so for current year Y the options run from Y-1 to Y+8.
		int currentYear		= new Date().getYear() + 1900; 
		currentYear --;
		Map<String,String> years = new LinkedHashMap<String,String>();
		
		int year = 0;
		for(int i = 0; i <10; i++){
			year = currentYear+i;
			years.put(Integer.toString(year),"Năm "+year);
		}
		
		referenceData.put("years",years);
		
		//Loai hop dong
		Map<String,String>contractType = new LinkedHashMap<String,String>();
		// The selected code becomes the command's contractType, which onSubmit copies unchanged
		// into ComparisonInfo.
		contractType.put("A","Loại A");
		contractType.put("B1","Loại B1");
		contractType.put("B2","Loại B2");
		contractType.put("C","Loại C");
		
		referenceData.put("contractType", contractType);
		
		return referenceData;
	}
	
	/**
	 * Turns the bound command plus raw request arrays into one ComparisonInfo. For each service,
	 * the hd_nhamang_ array drives the loop, and the hd_sanluong_, hd_tyle_ and hd_revenue_ arrays
	 * with the same suffix are read at the same index. All four must therefore have at least as
	 * many values. A shorter array, or text that Double.valueOf cannot parse, throws before the
	 * try block and is not turned into a form error.
	 */
	protected ModelAndView onSubmit(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,	Object command, BindException errors) throws Exception {
		
		CreateComparisonCommand createComparisonCommand = (CreateComparisonCommand) command;
		
		String merchant = createComparisonCommand.getMerchant();
		//Xử lý đối soát trên thẻ
		ChargingComparisonGroup cardChargingComparisonGroup = null;
		// A service group is created only when its telco array has values. For example,
		// hd_nhamang_card=[A,B] with hd_sanluong_card=[100,200] gives two CARD elements: A with
		// amount 100 and B with 200, each carrying the merchant.
		if(httpServletRequest.getParameterValues("hd_nhamang_card")!=null && httpServletRequest.getParameterValues("hd_nhamang_card").length>0){
			
			cardChargingComparisonGroup = new ChargingComparisonGroup();
			cardChargingComparisonGroup.setMerchant(merchant);
			cardChargingComparisonGroup.setChargingService("CARD");
			
			List<ChargingComparisonElement> cardChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			ChargingComparisonElement chargingComparisonElement = null;
			
			String varArr [] = httpServletRequest.getParameterValues("hd_nhamang_card");
			
			if(varArr!=null && varArr.length>0) {
				for(int i=0;i<varArr.length;i++){
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("CARD");
					chargingComparisonElement.setTelco(httpServletRequest.getParameterValues("hd_nhamang_card")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(httpServletRequest.getParameterValues("hd_sanluong_card")[i]));
					chargingComparisonElement.setRate(Double.valueOf(httpServletRequest.getParameterValues("hd_tyle_card")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(httpServletRequest.getParameterValues("hd_revenue_card")[i]));
					cardChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if(cardChargingComparisonElements.size()>0) cardChargingComparisonGroup.setChargingComparisonElements(cardChargingComparisonElements);
		}
		//Xử lý đối soát trên ATM
		ChargingComparisonGroup bankChargingComparisonGroup = null;
		// Same pattern as CARD, with the _bank suffix and service name BANK.
		if(httpServletRequest.getParameterValues("hd_nhamang_bank")!=null && httpServletRequest.getParameterValues("hd_nhamang_bank").length>0){
			
			bankChargingComparisonGroup = new ChargingComparisonGroup();
			bankChargingComparisonGroup.setMerchant(merchant);
			bankChargingComparisonGroup.setChargingService("BANK");
			
			List<ChargingComparisonElement> bankChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			ChargingComparisonElement chargingComparisonElement = null;
			
			String varArr [] = httpServletRequest.getParameterValues("hd_nhamang_bank");
			
			if(varArr!=null && varArr.length>0) {
				for(int i=0;i<varArr.length;i++){
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("BANK");
					chargingComparisonElement.setTelco(httpServletRequest.getParameterValues("hd_nhamang_bank")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(httpServletRequest.getParameterValues("hd_sanluong_bank")[i]));
					chargingComparisonElement.setRate(Double.valueOf(httpServletRequest.getParameterValues("hd_tyle_bank")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(httpServletRequest.getParameterValues("hd_revenue_bank")[i]));
					bankChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if(bankChargingComparisonElements.size()>0) bankChargingComparisonGroup.setChargingComparisonElements(bankChargingComparisonElements);
		}
		//Xử lý đối soát trên thanh toán SMS
		ChargingComparisonGroup smsChargingComparisonGroup = null;
		// Same pattern, with the _sms suffix and service name SMS.
		if(httpServletRequest.getParameterValues("hd_nhamang_sms")!=null && httpServletRequest.getParameterValues("hd_nhamang_sms").length>0){
			
			smsChargingComparisonGroup = new ChargingComparisonGroup();
			smsChargingComparisonGroup.setMerchant(merchant);
			smsChargingComparisonGroup.setChargingService("SMS");
			
			List<ChargingComparisonElement> smsChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			ChargingComparisonElement chargingComparisonElement = null;
			
			String varArr [] = httpServletRequest.getParameterValues("hd_nhamang_sms");
			
			if(varArr!=null && varArr.length>0) {
				for(int i=0;i<varArr.length;i++){
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("SMS");
					chargingComparisonElement.setTelco(httpServletRequest.getParameterValues("hd_nhamang_sms")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(httpServletRequest.getParameterValues("hd_sanluong_sms")[i]));
					chargingComparisonElement.setRate(Double.valueOf(httpServletRequest.getParameterValues("hd_tyle_sms")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(httpServletRequest.getParameterValues("hd_revenue_sms")[i]));
					smsChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if(smsChargingComparisonElements.size()>0) smsChargingComparisonGroup.setChargingComparisonElements(smsChargingComparisonElements);
		}
		//Xử lý đối soát trên IAC
		ChargingComparisonGroup iacChargingComparisonGroup = null;
		// Same pattern, with the _iac suffix and service name IAC.
		if(httpServletRequest.getParameterValues("hd_nhamang_iac")!=null && httpServletRequest.getParameterValues("hd_nhamang_iac").length>0){
			
			iacChargingComparisonGroup = new ChargingComparisonGroup();
			iacChargingComparisonGroup.setMerchant(merchant);
			iacChargingComparisonGroup.setChargingService("IAC");
			
			List<ChargingComparisonElement> iacChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			ChargingComparisonElement chargingComparisonElement = null;
			
			String varArr [] = httpServletRequest.getParameterValues("hd_nhamang_iac");
			
			if(varArr!=null && varArr.length>0) {
				for(int i=0;i<varArr.length;i++){
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("IAC");
					chargingComparisonElement.setTelco(httpServletRequest.getParameterValues("hd_nhamang_iac")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(httpServletRequest.getParameterValues("hd_sanluong_iac")[i]));
					chargingComparisonElement.setRate(Double.valueOf(httpServletRequest.getParameterValues("hd_tyle_iac")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(httpServletRequest.getParameterValues("hd_revenue_iac")[i]));
					iacChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if(iacChargingComparisonElements.size()>0) iacChargingComparisonGroup.setChargingComparisonElements(iacChargingComparisonElements);
		}
		//Xử lý đối soát trên WAP
		ChargingComparisonGroup wapChargingComparisonGroup = null;
		// Same pattern, with the _wap suffix and service name WAP.
		if(httpServletRequest.getParameterValues("hd_nhamang_wap")!=null && httpServletRequest.getParameterValues("hd_nhamang_wap").length>0){
			
			wapChargingComparisonGroup = new ChargingComparisonGroup();
			wapChargingComparisonGroup.setMerchant(merchant);
			wapChargingComparisonGroup.setChargingService("WAP");
			
			List<ChargingComparisonElement> wapChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
			ChargingComparisonElement chargingComparisonElement = null;
			
			String varArr [] = httpServletRequest.getParameterValues("hd_nhamang_wap");
			
			if(varArr!=null && varArr.length>0) {
				for(int i=0;i<varArr.length;i++){
					chargingComparisonElement = new ChargingComparisonElement();
					chargingComparisonElement.setMerchant(merchant);
					chargingComparisonElement.setChargingService("WAP");
					chargingComparisonElement.setTelco(httpServletRequest.getParameterValues("hd_nhamang_wap")[i]);
					chargingComparisonElement.setAmount(Double.valueOf(httpServletRequest.getParameterValues("hd_sanluong_wap")[i]));
					chargingComparisonElement.setRate(Double.valueOf(httpServletRequest.getParameterValues("hd_tyle_wap")[i]));
					chargingComparisonElement.setRevenue(Double.valueOf(httpServletRequest.getParameterValues("hd_revenue_wap")[i]));
					wapChargingComparisonElements.add(chargingComparisonElement);
				}
			}
			if(wapChargingComparisonElements.size()>0) wapChargingComparisonGroup.setChargingComparisonElements(wapChargingComparisonElements);
		}
		//Tạo comparisonInfo và truyền vào từng charging comparison group
		ComparisonInfo comparisonInfo = new ComparisonInfo();
		
		comparisonInfo.setMerchant(merchant);
		comparisonInfo.setMerchant_name(createComparisonCommand.getMerchantName());
		
		// Every record created here starts with status -1.
		comparisonInfo.setStatus(-1);
		
		comparisonInfo.setContract_type(createComparisonCommand.getContractType());
		
		if(createComparisonCommand.getContractNo()!=null) comparisonInfo.setContract_no(createComparisonCommand.getContractNo());
		
		// The prefilled value came from toDateVN, so an untouched field round-trips only if
		// convertStringToDate accepts that format.
		if(createComparisonCommand.getContractDate()!=null) comparisonInfo.setContract_date(ConvertDateUtil.convertStringToDate(createComparisonCommand.getContractDate()));
		
		List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
		
		// Groups are added in the fixed order CARD, BANK, SMS, IAC, WAP. The list is then set on
		// ComparisonInfo even when it is empty.
		if(cardChargingComparisonGroup!=null) chargingComparisonGroups.add(cardChargingComparisonGroup);
		if(bankChargingComparisonGroup!=null) chargingComparisonGroups.add(bankChargingComparisonGroup);
		if(smsChargingComparisonGroup!=null) chargingComparisonGroups.add(smsChargingComparisonGroup);
		if(iacChargingComparisonGroup!=null) chargingComparisonGroups.add(iacChargingComparisonGroup);
		if(wapChargingComparisonGroup!=null) chargingComparisonGroups.add(wapChargingComparisonGroup);
		if(chargingComparisonGroups.size()>0) comparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);
			
		comparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);
		
		comparisonInfo.setPayment_policy(createComparisonCommand.getPaymentPolicy());
		comparisonInfo.setBilling_cycle(createComparisonCommand.getBillingCycle());
		
		comparisonInfo.setC_month(createComparisonCommand.getMonthComparison());
		
		comparisonInfo.setC_year(createComparisonCommand.getYearComparison());
		
		// The code joins merchant, year and month with hyphens and no zero padding, so month 4
		// ends in -4, not -04. A null merchant yields the text null at the start.
		String comparisonCode = comparisonInfo.getMerchant()+"-"+comparisonInfo.getC_year()+"-"+comparisonInfo.getC_month();
		
		comparisonInfo.setComparisonCode(comparisonCode);
		
		// Fees and the advance payment are copied only when positive, so zero or negative inputs
		// leave ComparisonInfo's own values.
		if(createComparisonCommand.getFee_chargeback()>0) comparisonInfo.setFee_chargeback(createComparisonCommand.getFee_chargeback());
		
		if(createComparisonCommand.getFee_maintain()>0) comparisonInfo.setFee_maintain(createComparisonCommand.getFee_maintain());
		
		if(createComparisonCommand.getFee_open()>0) comparisonInfo.setFee_open(createComparisonCommand.getFee_open());
		
		if(createComparisonCommand.getFee_other()>0) comparisonInfo.setFee_other(createComparisonCommand.getFee_other());
		
		if(createComparisonCommand.getAdvance_payment()>0) comparisonInfo.setAdvance_payment(createComparisonCommand.getAdvance_payment());
		
		//---set title "Đối soát tháng ... năm ..."
		comparisonInfo.setTitle("Đối soát tháng "+comparisonInfo.getC_month()+" năm "+comparisonInfo.getC_year());
		// valide runs before insert, so a record it rejects is never stored. Any exception from
		// either call becomes a global error, with code merchantName and the exception message as
		// default text, and the form is shown again with the bound values.
		try{
			comparisonInfo.valide();

			comparisonDAO.insert(comparisonInfo);
						
			// On success, redirects to the context path plus the configured successView, so a
			// browser refresh does not repost the form.
			return new ModelAndView(new RedirectView(httpServletRequest.getContextPath()+getSuccessView()));
		}catch (Exception e) {
			errors.reject("merchantName",e.getMessage());
			// This showForm call re-runs the staff check and referenceData, which reads the
			// session lists stored earlier by formBackingObject.
			return showForm(httpServletRequest, httpServletResponse, errors);
		}
	}
}
