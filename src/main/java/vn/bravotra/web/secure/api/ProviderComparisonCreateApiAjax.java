/*
 * Serves AJAX lookups of a provider profile's charging rates, chosen by the request parameter "a".
 * Each action looks up the profile named by "merchant" with getProviderProfile(merchant, 1) and
 * uses the default active profile when none is found. It then splits the profile's charging rates
 * by service (CARD, BANK, SMS, IAC or WAP) through getListSpecailities. The result is written
 * straight to the response as JSON with content type text/javascript, and handleRequest returns
 * null so no view is rendered. "change_merchant_create" and "change_telco_merchant" also fall back
 * to the default profile's rates when the chosen profile has none for a service.
 */
package vn.bravotra.web.secure.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.provider.comparison.utils.ConvertDateUtil;
import vn.bravotra.provider.comparison.utils.ProviderComparisonUtil;
import vn.bravotra.web.models.TelcoRateCommand;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;

public class ProviderComparisonCreateApiAjax extends AbstractProtectedController {
	/**
	 * Injected through setProviderProfileManager; every action reads profiles through it.
	 */
	private ProviderProfileManager providerProfileManager;


	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		String action = request.getParameter("a");
		// A missing or empty action gets an empty body instead of an error.
		if (action == null || "".equalsIgnoreCase(action)) {
			response.setContentType("text/javascript");
			response.getWriter().write(String.format(""));
			return null;
		}
		
		// change_merchant returns the profile name, the optional payment policy, contract number
		// and contract date, and one list_telco_<service> array for each service that has at least
		// one rate; a service with no rates is left out of the JSON rather than sent as an empty
		// array.
		if ("change_merchant".equalsIgnoreCase(action)) {
			String merchant = request.getParameter("merchant").toString();
			
			try {
				ProviderProfile providerProfile = null;
				providerProfile = providerProfileManager.getProviderProfile(merchant, 1);
				if (providerProfile == null) {
					// The response then describes the default profile, including its name and
					// contract fields, instead of the requested merchant.
					providerProfile = providerProfileManager.getDefaultProviderActivedProfile();
				}
				
				List<TelcoRateCommand> result_card = this.getListSpecailities(request, providerProfile, "CARD");
				List<TelcoRateCommand> result_bank = this.getListSpecailities(request, providerProfile, "BANK");
				List<TelcoRateCommand> result_sms = this.getListSpecailities(request, providerProfile, "SMS");
				List<TelcoRateCommand> result_iac = this.getListSpecailities(request, providerProfile, "IAC");
				List<TelcoRateCommand> result_wap = this.getListSpecailities(request, providerProfile, "WAP");

				JSONObject obj = new JSONObject();
				obj.put("merchant_name", providerProfile.getProviderName());
				if (providerProfile.getPaymentPolicy() != null) {
					obj.put("paymentPolicy", providerProfile.getPaymentPolicy());
				}

				if (providerProfile.getContractNo() != null) {
					obj.put("contractNo", providerProfile.getContractNo());
				}

				if (providerProfile.getContractDate() != null) {
					// The contract date is sent as a string formatted by ConvertDateUtil.toDateVN,
					// not as a raw date.
					obj.put("contractDate", ConvertDateUtil.toDateVN(providerProfile.getContractDate()));
				}
				
				if (result_card.size() > 0) {
					// The JSONArray collection constructor wraps each TelcoRateCommand, and
					// org.json turns bean objects into JSON objects built from their getters.
					JSONArray jsa = new JSONArray(result_card);
					obj.put("list_telco_card", jsa);
				}
				
				if (result_bank.size() > 0) {
					JSONArray jsa = new JSONArray(result_bank);
					obj.put("list_telco_bank", jsa);
				}
				
				if (result_sms.size() > 0) {
					JSONArray jsa = new JSONArray(result_sms);
					obj.put("list_telco_sms", jsa);
				}
				if (result_iac.size() > 0) {
					JSONArray jsa = new JSONArray(result_iac);
					obj.put("list_telco_iac", jsa);
				}
				
				if (result_wap.size() > 0) {
					JSONArray jsa = new JSONArray(result_wap);
					obj.put("list_telco_wap", jsa);
				}
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
				response.setContentType("text/javascript");
				response.getWriter().write(String.format(""));
			}
			return null;
		}
		
		// change_merchant_create returns the same shape as change_merchant, but each service with
		// no rates on the chosen profile is filled from the default active profile; name, policy
		// and contract fields still come from the chosen profile. Example: a profile with only
		// CARD rates returns its own CARD list plus the default profile's BANK, SMS, IAC and WAP
		// lists.
		if ("change_merchant_create".equalsIgnoreCase(action)) {
			String merchant = request.getParameter("merchant").toString();
			
			try {
				ProviderProfile providerProfile = null;
				providerProfile = providerProfileManager.getProviderProfile(merchant, 1);
				if (providerProfile == null) {
					providerProfile = providerProfileManager.getDefaultProviderActivedProfile();
				}
				// Fetched once up front, even when every service ends up using the chosen
				// profile's own rates.
				ProviderProfile defaultMerchantProfile=providerProfileManager.getDefaultProviderActivedProfile();
				
				List<TelcoRateCommand> result_card = this.getListSpecailities(request, providerProfile, "CARD");
				if(result_card==null ||result_card.size()==0){
					result_card=this.getListSpecailities(request, defaultMerchantProfile, "CARD");
				}
				List<TelcoRateCommand> result_bank = this.getListSpecailities(request, providerProfile, "BANK");
				if(result_bank==null ||result_bank.size()==0){
					result_bank=this.getListSpecailities(request, defaultMerchantProfile, "BANK");
				}
				List<TelcoRateCommand> result_sms = this.getListSpecailities(request, providerProfile, "SMS");
				if(result_sms==null ||result_sms.size()==0){
					result_sms=this.getListSpecailities(request, defaultMerchantProfile, "SMS");
				}
				List<TelcoRateCommand> result_iac = this.getListSpecailities(request, providerProfile, "IAC");
				if(result_iac==null ||result_iac.size()==0){
					result_iac=this.getListSpecailities(request, defaultMerchantProfile, "IAC");
				}
				List<TelcoRateCommand> result_wap = this.getListSpecailities(request, providerProfile, "WAP");
				if(result_wap==null ||result_wap.size()==0){
					result_wap=this.getListSpecailities(request, defaultMerchantProfile, "WAP");
				}

				JSONObject obj = new JSONObject();
				obj.put("merchant_name", providerProfile.getProviderName());
				if (providerProfile.getPaymentPolicy() != null) {
					obj.put("paymentPolicy", providerProfile.getPaymentPolicy());
				}

				if (providerProfile.getContractNo() != null) {
					obj.put("contractNo", providerProfile.getContractNo());
				}

				if (providerProfile.getContractDate() != null) {
					obj.put("contractDate", ConvertDateUtil.toDateVN(providerProfile.getContractDate()));
				}
				
				if (result_card.size() > 0) {
					JSONArray jsa = new JSONArray(result_card);
					obj.put("list_telco_card", jsa);
				}
				
				if (result_bank.size() > 0) {
					JSONArray jsa = new JSONArray(result_bank);
					obj.put("list_telco_bank", jsa);
				}
				
				if (result_sms.size() > 0) {
					JSONArray jsa = new JSONArray(result_sms);
					obj.put("list_telco_sms", jsa);
				}
				if (result_iac.size() > 0) {
					JSONArray jsa = new JSONArray(result_iac);
					obj.put("list_telco_iac", jsa);
				}
				
				if (result_wap.size() > 0) {
					JSONArray jsa = new JSONArray(result_wap);
					obj.put("list_telco_wap", jsa);
				}
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
				response.setContentType("text/javascript");
				response.getWriter().write(String.format(""));
			}
			return null;
		}
		
		// change_telco_merchant returns {"rate": ...} for one service and telco pair. The service
		// is upper-cased, so "card" matches "CARD", and the telco is compared ignoring case. If
		// several entries match, the last one wins because put overwrites. If none match, {} is
		// written.
		if ("change_telco_merchant".equalsIgnoreCase(action)) {			
			String merchant = request.getParameter("merchant").toString();
			ProviderProfile providerProfile = null;
			providerProfile = providerProfileManager.getProviderProfile(merchant, 1);
			if (providerProfile == null) {
				providerProfile = providerProfileManager.getDefaultProviderActivedProfile();
			}
			String service = request.getParameter("service").toString();
			String telco = request.getParameter("telco").toString();
			List<TelcoRateCommand> result_card = this.getListSpecailities(request, providerProfile, service.toUpperCase());
			
			JSONObject obj = new JSONObject();
			if (result_card.size() > 0) {
				for (TelcoRateCommand telcoRateCommand : result_card) {
					if(telcoRateCommand.getTelco().equalsIgnoreCase(telco)) {
						obj.put("rate", telcoRateCommand.getRate());
					}
				}
			} else {
				// The default profile is used only when the chosen profile has no rates at all for
				// the service; if it has rates but none for this telco, there is no fallback and
				// the object stays empty.
				ProviderProfile defaultMerchantProfile=providerProfileManager.getDefaultProviderActivedProfile();
				result_card = this.getListSpecailities(request, defaultMerchantProfile, service.toUpperCase());
				for (TelcoRateCommand telcoRateCommand : result_card) {
					if(telcoRateCommand.getTelco().equalsIgnoreCase(telco)) {
						obj.put("rate", telcoRateCommand.getRate());
					}
				}
			}
			
			response.setContentType("text/javascript");
			response.getWriter().write(obj.toString());
			
		}
		
		// Unknown actions end here, and so does change_telco_merchant after writing its JSON; null
		// means no view is rendered.
		return null;
	}

	/**
	 * Passes the profile's charging rates and the service code to
	 * ProviderComparisonUtil.getListTelcoRate; the request argument is not used. Callers call
	 * size() on the result.
	 */
	public List<TelcoRateCommand> getListSpecailities(HttpServletRequest request, ProviderProfile providerProfile, String service) {
		List<TelcoRateCommand> ls_card_telco =ProviderComparisonUtil.getListTelcoRate(providerProfile.getChargingRates(), service);
		return ls_card_telco;		
	}

	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}



}
