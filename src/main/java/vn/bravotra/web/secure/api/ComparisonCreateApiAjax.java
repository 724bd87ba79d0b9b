/*
 * Protected AJAX endpoint that answers comparison-page requests with JSON describing a merchant's
 * contract and per-service telco rates. handleRequest dispatches on the a parameter.
 * change_merchant and change_merchant_create build an object with contract fields and list_telco_*
 * arrays, while change_telco_merchant returns only the rate for one service and telco. Each branch
 * resolves the merchant through MerchantProfileService and falls back to the default active
 * profile when none is found. getListSpecailities turns the profile's charging rates into
 * TelcoRateCommand lists. Every path writes straight to the response and returns null, so no view
 * is rendered.
 */
package vn.bravotra.web.secure.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.comparison.utils.ComparisonUtil;
import vn.bravotra.comparison.utils.ConvertDateUtil;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.models.TelcoRateCommand;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;

public class ComparisonCreateApiAjax extends AbstractProtectedController {
	/**
	 * Injected through the setter below and used by handleRequest without a null check, so it must
	 * be set before the first request arrives.
	 */
	private MerchantProfileService merchantProfileService;
	public ComparisonCreateApiAjax() {
		super();
	}
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	/**
	 * The action in parameter a is matched case-insensitively. A non-empty action that matches
	 * none of the three branches writes nothing and returns null.
	 */
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		String action = request.getParameter("a");
		// A missing or empty a takes the else branch, which replies with an empty text/javascript
		// body.
		if(action!=null && !"".equalsIgnoreCase(action))
		{
			// change merchant on comparison view
			if ("change_merchant".equalsIgnoreCase(action)) {
				
				// getParameter returns null when merchant is absent; toString then throws before
				// the try block, so the exception leaves the method.
				String merchant = request.getParameter("merchant").toString();
				try {
					MerchantProfile merchantProfile = null;
					// A null result (no active profile for this merchant) switches to the default
					// active profile, which feeds both the rates and the contract fields.
					merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant);
					if(merchantProfile==null)
					{
						merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
					}
					// One lookup per service code. Each list becomes a list_telco_* key only when
					// it is non-empty, so the client must treat a missing key as no rates for that
					// service.
					List<TelcoRateCommand> result_card = getListSpecailities(request,merchantProfile,"CARD");
					List<TelcoRateCommand> result_bank = getListSpecailities(request,merchantProfile,"BANK");
					List<TelcoRateCommand> result_sms = getListSpecailities(request,merchantProfile,"SMS");
					List<TelcoRateCommand> result_iac = getListSpecailities(request,merchantProfile,"IAC");
					List<TelcoRateCommand> result_wap = getListSpecailities(request,merchantProfile,"WAP");
					
					JSONObject obj=new JSONObject();    
					obj.put("merchant_name",merchantProfile.getContractInfo().getMerchantName());
					// Optional contract fields are added only when present, so the JSON omits the
					// key instead of sending an empty value. contractDate is formatted by
					// ConvertDateUtil.toDateVN.
					if (StringUtils.isNotEmpty(merchantProfile.getContractInfo().getPaymentPolicy()))
						obj.put("paymentPolicy",StringUtils.trimToEmpty(merchantProfile.getContractInfo().getPaymentPolicy()));
					if (StringUtils.isNotEmpty(merchantProfile.getContractInfo().getContractNo()))
						obj.put("contractNo",StringUtils.trimToEmpty(merchantProfile.getContractInfo().getContractNo()));
					if (merchantProfile.getContractInfo().getContractDate()!=null)
						obj.put("contractDate",ConvertDateUtil.toDateVN(merchantProfile.getContractInfo().getContractDate()));
					if(result_card.size()>0)
					{
						// A JSONArray built from a collection wraps each TelcoRateCommand, turning
						// its getters into JSON object properties.
						JSONArray jsa = new JSONArray(result_card);
						obj.put("list_telco_card",jsa);
					}
					if(result_bank.size()>0)
					{
						JSONArray jsa = new JSONArray(result_bank);
						obj.put("list_telco_bank",jsa);
					}
					if(result_sms.size()>0)
					{
						JSONArray jsa = new JSONArray(result_sms);
						obj.put("list_telco_sms",jsa);
					}
					if(result_iac.size()>0)
					{
						JSONArray jsa = new JSONArray(result_iac);
						obj.put("list_telco_iac",jsa);
					}
					if(result_wap.size()>0)
					{
						JSONArray jsa = new JSONArray(result_wap);
						obj.put("list_telco_wap",jsa);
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
			// change merchant on comparison create view
			if ("change_merchant_create".equalsIgnoreCase(action)) {
				String merchant = request.getParameter("merchant").toString();
				try {
					MerchantProfile merchantProfile = null;
					merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant);
					if(merchantProfile==null)
					{
						merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
					}
					// The default profile is fetched once, so each service below can fall back to
					// it separately. For example, a merchant with CARD rates but no SMS rates gets
					// its own CARD list and the default profile's SMS list.
					MerchantProfile defaultMerchantProfile =  merchantProfileService.findDefaultMerchantActivedProfile();
					List<TelcoRateCommand> result_card = getListSpecailities(request,merchantProfile,"CARD");
					
					if(result_card==null || result_card.size()==0)
						result_card =  getListSpecailities(request,defaultMerchantProfile,"CARD");
					
					List<TelcoRateCommand> result_sms = getListSpecailities(request,merchantProfile,"SMS");
					if(result_sms==null || result_sms.size()==0)
						result_sms = getListSpecailities(request,defaultMerchantProfile,"SMS");
					
					List<TelcoRateCommand> result_wap = getListSpecailities(request,merchantProfile,"WAP");
					if(result_wap==null || result_wap.size()==0)
						result_wap = getListSpecailities(request,defaultMerchantProfile,"WAP");
					
					List<TelcoRateCommand> result_iac = getListSpecailities(request,merchantProfile,"IAC");
					if(result_iac==null || result_iac.size()==0)
						result_iac = getListSpecailities(request,defaultMerchantProfile,"IAC");
					
					List<TelcoRateCommand> result_bank = getListSpecailities(request,merchantProfile,"BANK");
					if(result_bank==null || result_bank.size()==0)
						result_bank = getListSpecailities(request,defaultMerchantProfile,"BANK");
					
					JSONObject obj=new JSONObject();    
					// Unlike change_merchant, this branch trims merchant_name and sends contractNo
					// untrimmed.
					obj.put("merchant_name",StringUtils.trimToEmpty(merchantProfile.getContractInfo().getMerchantName()));
					if (StringUtils.isNotEmpty(merchantProfile.getContractInfo().getPaymentPolicy()))
						obj.put("paymentPolicy",StringUtils.trimToEmpty(merchantProfile.getContractInfo().getPaymentPolicy()));
					if (StringUtils.isNotEmpty(merchantProfile.getContractInfo().getContractNo()))
						obj.put("contractNo",merchantProfile.getContractInfo().getContractNo());
					if (merchantProfile.getContractInfo().getContractDate()!=null)
						obj.put("contractDate",ConvertDateUtil.toDateVN(merchantProfile.getContractInfo().getContractDate()));
					if(result_card.size()>0)
					{
						JSONArray jsa = new JSONArray(result_card);
						obj.put("list_telco_card",jsa);
					}
					
					if(result_sms.size()>0)
					{
						JSONArray jsa = new JSONArray(result_sms);
						obj.put("list_telco_sms",jsa);
					}
					if(result_wap.size()>0)
					{
						JSONArray jsa = new JSONArray(result_wap);
						obj.put("list_telco_wap",jsa);
					}
					if(result_iac.size()>0)
					{
						JSONArray jsa = new JSONArray(result_iac);
						obj.put("list_telco_iac",jsa);
					}
					if(result_bank.size()>0)
					{
						JSONArray jsa = new JSONArray(result_bank);
						obj.put("list_telco_bank",jsa);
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
			
			//change telco
			if ("change_telco_merchant".equalsIgnoreCase(action)) {
				// There is no try block here, so an absent merchant, service or telco parameter,
				// or any lookup failure, propagates out of handleRequest.
				String merchant = request.getParameter("merchant").toString();
				MerchantProfile merchantProfile = null;
				merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant);
				if(merchantProfile==null)
				{
					merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
				}
				String service = request.getParameter("service").toString();
				String telco = request.getParameter("telco").toString();
				
				// service is upper-cased, so card or Card select the same rates as CARD.
				List<TelcoRateCommand> result_card = getListSpecailities(request,merchantProfile,service.toUpperCase());
				
				JSONObject obj=new JSONObject();
				if(result_card.size()>0)
				{
					// Each matching telco overwrites rate, so with duplicates the last match in
					// list order wins. No match leaves the reply as {}.
					for(TelcoRateCommand telcoRateCommand:result_card)
					{
						if(telcoRateCommand.getTelco().equalsIgnoreCase(telco))
							obj.put("rate",telcoRateCommand.getRate());
					}
					
				}
				else
				{
					// fall back to the default merchant's rates
					MerchantProfile defaultMerchantProfile =  merchantProfileService.findDefaultMerchantActivedProfile();
					 // The default profile is consulted only when the merchant has no rates at all
					 // for this service, not when it merely lacks the requested telco.
					 result_card = getListSpecailities(request,defaultMerchantProfile,service.toUpperCase());
					 for(TelcoRateCommand telcoRateCommand:result_card)
						{
							if(telcoRateCommand.getTelco().equalsIgnoreCase(telco))
								obj.put("rate",telcoRateCommand.getRate());
						}
					
				}
				
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				
			}
			
			return null;
		}
		else
		{
			response.setContentType("text/javascript");
			response.getWriter().write(String.format(""));
			return null;
		}
	}

	/**
	 * The result comes from ComparisonUtil.getListTelcoRate over the profile's merchant charging
	 * rates and the service code (CARD, BANK, SMS, IAC, WAP, or the upper-cased service
	 * parameter).
	 */
	public List<TelcoRateCommand> getListSpecailities(
			HttpServletRequest request,MerchantProfile merchantProfile,String service) {
		List<TelcoRateCommand> ls_card_telco = ComparisonUtil.getListTelcoRate(merchantProfile.getMerchantChargingRate().getChargingRates(),service);
		return ls_card_telco;
	}

}
