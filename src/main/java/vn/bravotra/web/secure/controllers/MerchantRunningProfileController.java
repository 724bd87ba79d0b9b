/*
 * Renders the active charging profile of one merchant, named by the request's merchant parameter,
 * for staff accounts. The logged-in account comes from the session. Admins on an MBIZ build are
 * sent to the site root, and the staff roles decide whether the account's own merchant list is
 * loaded. The requested merchant must be in that list. Its active profile, or the default profile
 * relabelled with the merchant's name, goes into the model with one rate list per channel built by
 * ComparisonUtil. Any exception is printed, and the view is still rendered with whatever the model
 * holds by then.
 */
package vn.bravotra.web.secure.controllers;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.comparison.utils.ComparisonUtil;
import vn.bravotra.comparison.utils.ConvertDateUtil;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.models.ListAmountRate;

public class MerchantRunningProfileController extends AbstractProtectedController {
	
	/**
	 * Model keys under which the per-channel rate lists are stored; the view reads the lists by
	 * these names.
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
	
	/**
	 * Injected through the setter below; every profile lookup in handleRequest goes through it.
	 */
	private MerchantProfileService merchantProfileService;
	
	
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
	
	 
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		// Relies on the session holding the logged-in Account under account_logined, since the
		// account is used straight away.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(new StringBuilder(request.getContextPath()).append("/").toString()));
		}
		
		try {
			// Staff status needs the staff role and a pass of checkRoles over the four listed
			// roles.
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] {"admin", "operation_manager", "biz_supporter", "merchant_manager"});
			List<String> myOwnMerchants = null;
			if (isStaff) {
				// findMyOwnMerchants is inherited from AbstractProtectedController; a non-empty
				// result is also shown to the view as the merchant picker.
				myOwnMerchants = findMyOwnMerchants(account);
				if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
					model.put("merchants", myOwnMerchants);
				} else {
					// NO MERCHANT
					if (!account.checkRoles(new String[] {"admin", "operation_manager", "biz_supporter"})) {
						// Without any merchants, only accounts that pass the narrower admin,
						// operation_manager or biz_supporter check stay staff.
						isStaff = false;
					}
				}
			}
			
			if (!isStaff) {
				return new ModelAndView("redirect:/");
			}
			
			String merchant = request.getParameter("merchant");
			if (StringUtils.isEmpty(merchant)) {
				return new ModelAndView("redirect:/");
			}
			
			// Every request must name a merchant from the account's own list; a null or empty list
			// therefore always redirects, even for staff kept above.
			if (myOwnMerchants == null || !myOwnMerchants.contains(merchant)) {
				return new ModelAndView("redirect:/");
			}
			
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant);
			// fall back to the default profile when the merchant has none
			if (merchantProfile == null) {
				// The default profile is relabelled with the requested merchant so the page shows
				// that merchant's name.
				merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
				merchantProfile.setMerchant(merchant);
				merchantProfile.getContractInfo().setMerchantName(merchant);
			}
			
			Map<String, Map<String, Map<Long, Double>>> map = merchantProfile.getMerchantChargingRate().getChargingRates();
			// Prints the raw charging-rate map to standard output on every request.
			System.out.println(map.toString());
			
			
			if (merchantProfile == null) {
				response.sendRedirect("");
				return null;
			}
			model.put("merchantProfile", merchantProfile);				
			
			if (merchantProfile.getContractInfo().getContractDate() != null) {
				// The contract date is formatted only when set, so the view must cope with
				// contract_date being absent.
				model.put("contract_date", ConvertDateUtil.toDateVN(merchantProfile.getContractInfo().getContractDate()));
			}
			
			
			
			// Each channel code picks its own slice of the same charging-rate map.
			List<ListAmountRate> ls_card_telco = ComparisonUtil.getListTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(), "CARD");
			List<ListAmountRate> ls_bank_telco = ComparisonUtil.getListTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(), "BANK");
			List<ListAmountRate> ls_sms_telco = ComparisonUtil.getListTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(), "SMS");
			List<ListAmountRate> ls_iac_telco = ComparisonUtil.getListTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(), "IAC");
			List<ListAmountRate> ls_wap_telco = ComparisonUtil.getListTelcoRates(merchantProfile.getMerchantChargingRate().getChargingRates(), "WAP");
			
			model.put(LIST_CARD_TELCO, ls_card_telco);
			model.put(LIST_BANK_TELCO, ls_bank_telco);
			model.put(LIST_SMS_TELCO, ls_sms_telco);
			model.put(LIST_IAC_TELCO, ls_iac_telco);
			model.put(LIST_WAP_TELCO, ls_wap_telco);
			
			// The count keys are added only for non-empty lists, so the view must treat a missing
			// count as zero.
			if (ls_card_telco.size() > 0) {
				model.put("ls_card_telco_number", ls_card_telco.size());
			}
			
			if (ls_bank_telco.size() > 0) {
				model.put("ls_bank_telco_number", ls_bank_telco.size());	
			}
			
			if (ls_sms_telco.size() > 0) {
				model.put("ls_sms_telco_number", ls_sms_telco.size());	
			}
			
			if (ls_iac_telco.size() > 0) {
				model.put("ls_iac_telco_number", ls_iac_telco.size());	
			}
			
			if (ls_wap_telco.size() > 0) {
				model.put("ls_wap_telco_number", ls_wap_telco.size());	
			}
			
		} catch (Exception e) {
			// Swallowed on purpose, so the view renders with a partly filled model instead of an
			// error page.
			e.printStackTrace();
		}
		return new ModelAndView(getWebView(), "model", model);
	} 
	
}
