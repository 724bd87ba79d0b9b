/*
 * Renders the detail page of one merchant profile after deciding whether the logged-in account may
 * see it. The profile comes either from the "id" parameter or from the "merchant" parameter; with
 * "merchant", the merchant's currently active profile is used, or else the shared default profile
 * stamped with that merchant's contract. Access checks run against the session account's roles and
 * its own merchant list, and any failed check redirects to the profile manager page. The model is
 * then filled with contract, per-channel rates, change log, billing, identity and default-rate
 * comparison data for the web view.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.dao.IdentityDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Identity;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.dao.MerchantProfileLogDAO;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.model.MerchantProfileLog;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;
import vn.bravotra.merchantprofile.util.MerchantProfileConvert;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.web.models.ListAmountTelcoRate;
import vn.bravotra.web.util.ConvertDateUtil;

public class MerchantProfileDetailController extends AbstractProtectedController {
   
    /**
     * Collaborators and the two path values are injected through the setters below; the paths go
     * to the view unchanged.
     */
    private MerchantProfileService merchantProfileService;
    private String path_identity_image;
    private String path_contract_uri;
    private MerchantProfileLogDAO merchantProfileLogDAO;
    private BillingInformationDAO billingInformationDAO;
    private IdentityDAO identityDAO;
    
    /**
     * Model keys for this profile's per-channel rate lists.
     */
    public static final String LIST_CARD_TELCO = "ls_card_telco";
    public static final String LIST_SMS_TELCO = "ls_sms_telco";
    public static final String LIST_WAP_TELCO = "ls_wap_telco";
    public static final String LIST_IAC_TELCO = "ls_iac_telco";
    public static final String LIST_BANK_TELCO = "ls_bank_telco";
    
    public static final String LIST_CARD_ELEMENT = "ls_card_element";
    public static final String LIST_SMS_ELEMENT = "ls_sms_element";
    public static final String LIST_WAP_ELEMENT = "ls_wap_element";
    public static final String LIST_IAC_ELEMENT = "ls_iac_element";
    public static final String LIST_BANK_ELEMENT = "ls_bank_element";
    
    protected ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response, ModelMap model) throws Exception {
    	
    	Account account = (Account) request.getSession().getAttribute("account_logined");
    	
    	// Runs before the try block, so a missing session account or a role failure here
    	// propagates instead of being swallowed.
    	if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
		}
    	
    	try {    		
    		
    		// Merchant accounts count as staff here too, so they enter the own-merchant lookup
    		// below.
    		boolean isStaff = CheckRolesAction.isEnabledMerchantProfile(account) || account.isMerchant();
    		boolean isSupportProfile = account.isBizSupporter() || account.isBizSupportManager();
    		boolean isCustomerCareManager = account.isCustomerCareManager();
    		boolean isOperator = account.isOperator();
    		boolean isMerchantManager = account.isBizManager();
    		
    		// Non-staff accounts get a one-element list holding their own username; staff get
    		// their list from findMyOwnMerchants.
    		List<String> myOwnMerchants = isStaff ? null : Arrays.asList(account.getUsername());
    		
    		//Staff without own merchants is treated as non-staff unless admin or operation manager
    		if(isStaff){
    			// A staff account that is demoted keeps whatever this call returned, possibly null
    			// or empty, not its own username.
    			myOwnMerchants = findMyOwnMerchants(account);
        		if(myOwnMerchants != null && myOwnMerchants.size() > 0){
        			model.put("merchants", myOwnMerchants);
        		}else if(!account.checkRoles(new String[] { "admin", "operation_manager" }))
    				isStaff = false;
        	}
    		
    		MerchantProfile merchantProfile = null;
    		// A non-empty "id" takes precedence over "merchant", and the per-merchant ownership
    		// check at the next branch is skipped for it.
    		String profileId = StringUtils.trimToEmpty(request.getParameter("id"));
    		if(StringUtils.isNotEmpty(profileId)){
    			merchantProfile = merchantProfileService.findMerchantProfileById(profileId);
    		}else{
    			String merchant = StringUtils.trimToEmpty(request.getParameter("merchant"));
    			// Matching is case-insensitive, so merchant "ShopA" is accepted for username
    			// "shopa"; an empty merchant also fails this test for non-staff.
    			if(!isStaff && !merchant.equalsIgnoreCase(account.getUsername())){
    				return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
    			}
    			if (StringUtils.isNotEmpty(merchant)) {
    				// Looks up the profile active at the current moment.
    				merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant, new Date());
    				if(merchantProfile == null){
        				// Falls back to the default profile; it only becomes tied to the merchant
        				// when a contract is found.
        				merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
                		
                		MerchantContract contractInfo = merchantProfileService.findMerchantContractByMerchant(merchant);
                		
                		if(contractInfo != null){
                			merchantProfile.setMerchant(contractInfo.getMerchant());
                			// For example, contract merchant "shopA" gives profile code
                			// "shopA_merchant_profile".
                			merchantProfile.setProfileCode(contractInfo.getMerchant() + "_merchant_profile");
                			merchantProfile.setContractInfo(contractInfo);
                		}
        			}
				} else {
					return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
				}
    		}
    		if(merchantProfile == null){
    			return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
    		}
    		
    		//A non-staff merchant can only access its own profile
    		if(!isStaff && !merchantProfile.getMerchant().equalsIgnoreCase(account.getUsername())){
    			return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
    		}
    		
    		//Merchant manager can not access profiles of merchants outside his own list
    		if(!isSupportProfile && !isOperator && !isCustomerCareManager){
    			// Uses case-sensitive contains, unlike the equalsIgnoreCase checks elsewhere in
    			// this method.
    			if(isMerchantManager && !myOwnMerchants.contains(merchantProfile.getMerchant())){
    				return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
    			}
    		}
    		
    		
    		model.put("merchantProfile", merchantProfile);
    		
    		// The date is added only when set, so the view must handle a missing "contract_date".
    		if (merchantProfile.getContractInfo().getContractDate() != null) {
    			model.put("contract_date", ConvertDateUtil.toDateVN(merchantProfile.getContractInfo().getContractDate()));
			}
    		
    		model.put("merchantContract", merchantProfile.getContractInfo());
    		model.put("path_identity_image", path_identity_image);
    		model.put("path_contract_uri", path_contract_uri);
    		
    		boolean isOwnProfile = false;
    		// Case-insensitive ownership test over the own-merchant list; it stays false when that
    		// list is null or empty.
    		if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
    			for (String mc : myOwnMerchants) {
					if(mc.equalsIgnoreCase(merchantProfile.getMerchant())){
						isOwnProfile = true;
						break;
					}
				}
			}

    		// Show EDIT link only if the profile status is not above 6
    		if ((isOperator || isSupportProfile || (isMerchantManager && isOwnProfile)) && merchantProfile.getStatus() <= 6) {
    			model.put("viewEditLink", true);
			}else
    			model.put("viewEditLink", false);
    		
    		// Splits the profile's charging rates by channel code: CARD, SMS, WAP, IAC and BANK.
    		List<ListAmountTelcoRate> ls_card_telco = MerchantProfileConvert.getListAllTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(),"CARD");
    		List<ListAmountTelcoRate> ls_sms_telco = MerchantProfileConvert.getListAllTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(),"SMS");
    		List<ListAmountTelcoRate> ls_wap_telco = MerchantProfileConvert.getListAllTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(),"WAP");
    		List<ListAmountTelcoRate> ls_iac_telco = MerchantProfileConvert.getListAllTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(),"IAC");
    		List<ListAmountTelcoRate> ls_bank_telco = MerchantProfileConvert.getListAllTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(),"BANK");
    		
    		model.put(LIST_CARD_TELCO, ls_card_telco);
    		model.put(LIST_SMS_TELCO, ls_sms_telco);
    		model.put(LIST_WAP_TELCO, ls_wap_telco);
    		model.put(LIST_IAC_TELCO, ls_iac_telco);
    		model.put(LIST_BANK_TELCO, ls_bank_telco);
    		
    		// Count keys are added only for non-empty lists, so their presence signals that the
    		// channel has rates.
    		if(ls_card_telco.size()>0){
    			model.put("ls_card_telco_number", ls_card_telco.size());
    		}
    		if(ls_sms_telco.size()>0){
    			model.put("ls_sms_telco_number", ls_sms_telco.size());
    		}
    		if(ls_wap_telco.size()>0){
    			model.put("ls_wap_telco_number", ls_wap_telco.size());
    		}
    		if(ls_iac_telco.size()>0){
    			model.put("ls_iac_telco_number", ls_iac_telco.size());
    		}
    		if(ls_bank_telco.size()>0){
    			model.put("ls_bank_telco_number", ls_bank_telco.size());
    		}
    		
    		// Rate visibility depends on both the account and the profile status.
    		boolean isViewRate = CheckRolesAction.enableViewRates(account, merchantProfile.getStatus());
    		
    		model.put("isViewRate", isViewRate);
    		
    		//LOG
    		// A merchant without a profile of its own is shown the shared default, whose log is not theirs.
    		List<MerchantProfileLog> merchantProfileLogs = merchantProfileLogDAO.findLogOfMerchantProfile(merchantProfile.getIs_default() ? profileId : merchantProfile.getId());
			
			if (merchantProfileLogs != null) {
				model.put("merchantProfileLogs", merchantProfileLogs);
	            // Total and page size are both the full count, so all log entries appear on a
	            // single page.
	            model.put("total", merchantProfileLogs.size());
	            model.put("pagesize", merchantProfileLogs.size());
			}
			
			BillingInformation billingInformation = merchantProfile.getBillingInformation();
			// When the profile carries no billing data, it is looked up by merchant and attached
			// to the profile for later use.
			if(billingInformation == null){
				billingInformation = billingInformationDAO.findByMerchant(merchantProfile.getMerchant());
				if(billingInformation != null){
					merchantProfile.setBillingInformation(billingInformation);
				}
			}
			if(billingInformation != null){
				model.put("billingInformation", billingInformation);
			}
			Identity identity = merchantProfile.getIdentity();
			// Identity follows the same fallback as billing information: looked up by merchant and
			// attached when found.
			if(identity == null){
				 identity = identityDAO.findByMerchant(merchantProfile.getMerchant());
				 if(identity != null) 
					 merchantProfile.setIdentity(identity);
			}
			if(identity != null){
				model.put("identity", identity);
				model.put("dateOfIssue", ConvertDateUtil.toDateVN(identity.getDateOfIssue()));
			}else{
				// Without an identity, the issue date shows a fixed placeholder text instead of a
				// formatted date.
				model.put("dateOfIssue", "chưa có");
			}
			
			// Each flag tells whether one channel falls back to default rates, judged from the
			// rate set's default flag and its rates for that channel.
			boolean cardUsingDefaultRate = MerchantProfileUtil.isDefaultChargingService(merchantProfile.getMerchantChargingRate().getIs_default(), merchantProfile.getMerchantChargingRate().getChargingRates(), "CARD");
			boolean smsUsingDefaultRate = MerchantProfileUtil.isDefaultChargingService(merchantProfile.getMerchantChargingRate().getIs_default(), merchantProfile.getMerchantChargingRate().getChargingRates(), "SMS");
			boolean wapUsingDefaultRate = MerchantProfileUtil.isDefaultChargingService(merchantProfile.getMerchantChargingRate().getIs_default(), merchantProfile.getMerchantChargingRate().getChargingRates(), "WAP");
			boolean iacUsingDefaultRate = MerchantProfileUtil.isDefaultChargingService(merchantProfile.getMerchantChargingRate().getIs_default(), merchantProfile.getMerchantChargingRate().getChargingRates(), "IAC");
			boolean bankUsingDefaultRate = MerchantProfileUtil.isDefaultChargingService(merchantProfile.getMerchantChargingRate().getIs_default(), merchantProfile.getMerchantChargingRate().getChargingRates(), "BANK");
			
			boolean haveChargingUsingDafaultRate = false;
			
			// True when at least one of the five channels uses default rates.
			if(cardUsingDefaultRate || smsUsingDefaultRate || wapUsingDefaultRate || iacUsingDefaultRate || bankUsingDefaultRate){
				haveChargingUsingDafaultRate = true;
			}
    		
			model.put("haveChargingUsingDafaultRate", haveChargingUsingDafaultRate);
			model.put("cardUsingDefaultRate", cardUsingDefaultRate);
			model.put("smsUsingDefaultRate", smsUsingDefaultRate);
			model.put("wapUsingDefaultRate", wapUsingDefaultRate);
			model.put("iacUsingDefaultRate", iacUsingDefaultRate);
			model.put("bankUsingDefaultRate", bankUsingDefaultRate);
			
			// Reloads the default profile so its rates can be shown next to this profile's rates.
			MerchantProfile merchantProfileDF = merchantProfileService.findDefaultMerchantActivedProfile();
			
			List<ListAmountTelcoRate> ls_card_telco_df = MerchantProfileConvert.getListAllTelcoRates(merchantProfileDF.getMerchantChargingRate().getChargingRates(),"CARD");
    		List<ListAmountTelcoRate> ls_sms_telco_df = MerchantProfileConvert.getListAllTelcoRates(merchantProfileDF.getMerchantChargingRate().getChargingRates(),"SMS");
    		List<ListAmountTelcoRate> ls_wap_telco_df = MerchantProfileConvert.getListAllTelcoRates(merchantProfileDF.getMerchantChargingRate().getChargingRates(),"WAP");
    		List<ListAmountTelcoRate> ls_iac_telco_df = MerchantProfileConvert.getListAllTelcoRates(merchantProfileDF.getMerchantChargingRate().getChargingRates(),"IAC");
    		List<ListAmountTelcoRate> ls_bank_telco_df = MerchantProfileConvert.getListAllTelcoRates(merchantProfileDF.getMerchantChargingRate().getChargingRates(),"BANK");
			
    		// Default rates are placed under "ls_*_telco_df" only for channels that use them,
    		// while the "list_*_telco_df" keys below always carry them.
    		if(cardUsingDefaultRate )
    			model.put("ls_card_telco_df", ls_card_telco_df);
    		if(smsUsingDefaultRate)
    			model.put("ls_sms_telco_df", ls_sms_telco_df);
    		if(wapUsingDefaultRate)
    			model.put("ls_wap_telco_df", ls_wap_telco_df);
    		if(iacUsingDefaultRate)
    			model.put("ls_iac_telco_df", ls_iac_telco_df);
    		if(bankUsingDefaultRate)
    			model.put("ls_bank_telco_df", ls_bank_telco_df);
    		
    		if(ls_card_telco_df.size()>0){
    			model.put("ls_card_telco_number_df", ls_card_telco_df.size());
    		}
    		if(ls_sms_telco_df.size()>0){
    			model.put("ls_sms_telco_number_df", ls_sms_telco_df.size());
    		}
    		if(ls_wap_telco_df.size()>0){
    			model.put("ls_wap_telco_number_df", ls_wap_telco_df.size());
    		}
    		if(ls_iac_telco_df.size()>0){
    			model.put("ls_iac_telco_number_df", ls_iac_telco_df.size());
    		}
    		if(ls_bank_telco_df.size()>0){
    			model.put("ls_bank_telco_number_df", ls_bank_telco_df.size());
    		}
    		
    		model.put("list_card_telco_df", ls_card_telco_df);
    		model.put("list_sms_telco_df", ls_sms_telco_df);
    		model.put("list_wap_telco_df", ls_wap_telco_df);
    		model.put("list_iac_telco_df", ls_iac_telco_df);
    		model.put("list_bank_telco_df", ls_bank_telco_df);
    		
    		if(request.getParameter("call_back_url") != null){
    			// Appends a row anchor for the list page; for example, "list.html" with id "42"
    			// gives "list.html#row42", and the id part is empty when the page was opened by
    			// merchant.
    			String callback_parameter = request.getParameter("call_back_url")+"#row"+profileId;
    			
    			model.put("callback_parameter", callback_parameter);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// The whole model is exposed to the view under the name "model".
    	return new ModelAndView(getWebView(), "model", model);
    }

	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

	public void setMerchantProfileLogDAO(MerchantProfileLogDAO merchantProfileLogDAO) {
		this.merchantProfileLogDAO = merchantProfileLogDAO;
	}

	public void setBillingInformationDAO(BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}

	public void setIdentityDAO(IdentityDAO identityDAO) {
		this.identityDAO = identityDAO;
	}

	public void setPath_contract_uri(String path_contract_uri) {
		this.path_contract_uri = path_contract_uri;
	}
    
}
