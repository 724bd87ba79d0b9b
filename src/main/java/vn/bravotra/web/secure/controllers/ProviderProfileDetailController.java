/*
 * Shows one provider profile's details to staff holding the biz_supporter or operation_manager
 * role. The "code" request parameter selects the profile through the injected
 * ProviderProfileManager. MerchantProfileConvert splits the profile's charging rates into one list
 * per channel (CARD, SMS, WAP, IAC, BANK). Each list, and its size when non-empty, goes into the
 * model under the constant keys. The manager must be set through its setter before any request is
 * handled.
 */
package vn.bravotra.web.secure.controllers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchantprofile.util.MerchantProfileConvert;
import vn.bravotra.web.models.ListAmountTelcoRate;

public class ProviderProfileDetailController extends AbstractProtectedController {
	
	/**
	 * Injected via setProviderProfileManager; handleRequest reads the profile through it, so it
	 * must be set before the first request.
	 */
	private ProviderProfileManager providerProfileManager;

	/**
	 * Model keys for the per-channel rate lists; the view also reads each key with "_number"
	 * appended for that list's size.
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
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		
		Account account = (Account) (request.getSession().getAttribute("account_logined"));
		
		// With MBIZ on, admin accounts go to the context root before any role check is made.
		if (account.isAdmin() && SharedConstants.MBIZ) {//ADMIN
			return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
		}
		
		try {
			
			// Only staff accounts that also pass checkRoles for biz_supporter or operation_manager
			// continue; everyone else is redirected home.
			boolean isStaff= account.checkRole("staff") && account.checkRoles(new String[]{"biz_supporter", "operation_manager"});
			if (!isStaff) return new ModelAndView("redirect:/");
			
			boolean isSupportProfile = account.checkRole("staff") && account.checkRoles(new String[]{"biz_supporter"});
			boolean isOperator = account.checkRole("staff") && account.checkRoles(new String[]{"operation_manager"});
							
			ProviderProfile providerProfile = null;
			
			String providerCode = StringUtils.trimToEmpty(request.getParameter("code"));
			// A missing or blank code, trimmed to empty, redirects home without querying the
			// manager.
			if (!StringUtils.isNotEmpty(providerCode)) return new ModelAndView("redirect:/");
			
			providerProfile = providerProfileManager.getProviderProfile(providerCode, 1);
			// An unknown provider code also redirects home, so the view always receives a profile.
			if (providerProfile == null) return new ModelAndView("redirect:/");
					
			model.put("providerProfile", providerProfile);
			
			// Each call filters the same chargingRates collection by channel name, giving one list
			// per channel.
			List<ListAmountTelcoRate> ls_card_telco = MerchantProfileConvert.getListAllTelcoRates(providerProfile.getChargingRates(), "CARD");
			List<ListAmountTelcoRate> ls_sms_telco = MerchantProfileConvert.getListAllTelcoRates(providerProfile.getChargingRates(), "SMS");
			List<ListAmountTelcoRate> ls_wap_telco = MerchantProfileConvert.getListAllTelcoRates(providerProfile.getChargingRates(), "WAP");
			List<ListAmountTelcoRate> ls_iac_telco = MerchantProfileConvert.getListAllTelcoRates(providerProfile.getChargingRates(), "IAC");
			List<ListAmountTelcoRate> ls_bank_telco = MerchantProfileConvert.getListAllTelcoRates(providerProfile.getChargingRates(), "BANK");
			
			model.put(LIST_CARD_TELCO, ls_card_telco);
			model.put(LIST_SMS_TELCO, ls_sms_telco);
			model.put(LIST_WAP_TELCO, ls_wap_telco);
			model.put(LIST_IAC_TELCO, ls_iac_telco);
			model.put(LIST_BANK_TELCO, ls_bank_telco);
			
			// The "_number" key is set only for a non-null, non-empty list, so the view can treat
			// its absence as no rates; e.g. three CARD entries put ls_card_telco_number = 3.
			if (ls_card_telco != null && ls_card_telco.size() > 0) model.put(LIST_CARD_TELCO + "_number", (ls_card_telco.size()));
			if (ls_sms_telco != null && ls_sms_telco.size() > 0) model.put(LIST_SMS_TELCO + "_number", (ls_sms_telco.size()));
			if (ls_wap_telco != null && ls_wap_telco.size() > 0) model.put(LIST_WAP_TELCO + "_number", (ls_wap_telco.size()));
			if (ls_iac_telco != null && ls_iac_telco.size() > 0) model.put(LIST_IAC_TELCO + "_number", (ls_iac_telco.size()));
			if (ls_bank_telco != null && ls_bank_telco.size() > 0) model.put(LIST_BANK_TELCO + "_number", (ls_bank_telco.size()));
							
			// isViewRate is only ever put as true, so viewers without either role simply find it
			// absent.
			if (isOperator || isSupportProfile) model.put("isViewRate", true);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing so the framework's error handling still sees the failure.
			throw e;
		}
		
		return new ModelAndView(getWebView(), "model", model);
	}

	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}

}
