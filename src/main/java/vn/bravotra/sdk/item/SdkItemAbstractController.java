/*
 * Provides shared helpers for SDK item controllers: an ownership check on an item's access key,
 * the list of a product's approved charging methods, and a session-cached check for a merchant's
 * charging e-contract property. The two model-attribute methods run before each handler, so every
 * view gets the current URLs. The injected services and DAO are protected so subclasses can use
 * them.
 */
package vn.bravotra.sdk.item;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;

import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.AccountProperty;
import vn.bravotra.account.property.dao.AccountPropertyDAO;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.sdk.item.model.SdkItem;
import vn.bravotra.sdk.item.service.SdkItemService;
import vn.bravotra.service.AccountService;
import vn.bravotra.service.HttpService;
import vn.bravotra.service.ServiceFinder;

@SuppressWarnings("unused")
@Controller
public class SdkItemAbstractController {
	@Autowired
	protected SdkItemService sdkItemService;
	@Autowired
	protected AccountService accountService;
	@Autowired
	protected MerchantProductDAO merchantProductDAO;
	@Autowired
	protected HttpService httpService;
    private static final String CURR_URL_SESSION = "CURR_URL";
    private static final String CURR_POST_URL_SESSION = "CURR_POST_URL";
	
	/**
	 * Returns normally only when a product exists for the access key and the account is an
	 * operator, biz supporter or biz staff, or its username matches the product's merchant
	 * ignoring case. Otherwise it throws a plain Exception with a fixed message.
	 */
	protected void checkSdkItem(Account account, SdkItem sdkItem) throws Exception {
		boolean isStaff = account.isOperator() || account.isBizSupporter()|| account.isBizStaff();
		MerchantProduct merchantProduct = merchantProductDAO.findMerchantProductByAccessKey(sdkItem.getAccess_key());
		if (merchantProduct == null || 
				!(isStaff || merchantProduct.getMerchant().equalsIgnoreCase(account.getUsername()))) {
			throw new Exception("Item không hợp lệ");
		}
	}
	
	/**
	 * Adds approved methods in the fixed order CARD, SMS, WAP, IAC, and compares status ignoring
	 * case. A product with approved card and WAP charging yields ["CARD", "WAP"].
	 */
	protected List<String> getAllChargingMethods(String accessKey) {
		List<String> chargingMethods = new ArrayList<String>();
		// Any exception, including one raised when no product is found, is swallowed. The methods
		// gathered so far are returned, so the list may be empty.
		try {
			MerchantProduct merchantProduct = merchantProductDAO.findMerchantProductByAccessKey(accessKey);
			if (merchantProduct.getCard_charging() != null && "approved".equalsIgnoreCase(merchantProduct.getCard_charging().getStatus())) {
				chargingMethods.add("CARD");
			}
			if (merchantProduct.getSms_charging() != null && "approved".equalsIgnoreCase(merchantProduct.getSms_charging().getStatus())) {
				chargingMethods.add("SMS");
			}
			if (merchantProduct.getWap_charging() != null && "approved".equalsIgnoreCase(merchantProduct.getWap_charging().getStatus())) {
				chargingMethods.add("WAP");
			}
			if (merchantProduct.getIac_charging() != null && "approved".equalsIgnoreCase(merchantProduct.getIac_charging().getStatus())) {
				chargingMethods.add("IAC");
			}
		} catch (Exception ex) {
		}
		return chargingMethods;
	}
	
    /**
     * Spring calls these before each request handler, which exposes the URLs to views under the
     * names CURR_URL and CURR_POST_URL.
     */
    @ModelAttribute(CURR_URL_SESSION)
    public String getCurrUrl(HttpServletRequest request, HttpServletResponse response) {
    	return httpService.getCurrentUrl(request);
    }    
    @ModelAttribute(CURR_POST_URL_SESSION)
    public String getCurrPostUrl(HttpServletRequest request, HttpServletResponse response) {
    	return httpService.getCurrentPostUrl(request);
    }
	
	/**
	 * Matches the service name case-insensitively to a property name. Any other name, or null,
	 * leaves param null and answers false.
	 */
	public static boolean isHaveChargingConstract(HttpServletRequest request, String merchant, String chargingService) {
		try {
			String param = null;
			if ("CARD".equalsIgnoreCase(chargingService)) {
				param = "card_charging_has_econtract";
			} else if ("SMS".equalsIgnoreCase(chargingService)) {
				param = "sms_charging_has_econtract";
			} else if ("IAC".equalsIgnoreCase(chargingService)) {
				param = "iac_charging_has_econtract";
			} else if ("WAP".equalsIgnoreCase(chargingService)) {
				param = "wap_charging_has_econtract";
			} else if ("BANK".equalsIgnoreCase(chargingService)) {
				param = "bank_charging_has_econtract";
			}
			
			if (!StringUtils.isNotEmpty(param)) {
				return false;
			}
			// The session key is the property name with the merchant, so an entry cached for one
			// merchant answers only for that merchant. Only its presence is checked, not its
			// value.
			String sessionKey = param + "_" + merchant;
			// For "SMS" and merchant "m1" the key is "sms_charging_has_econtract_m1".
			if (request != null && request.getSession().getAttribute(sessionKey) != null) {
				return true;
			}
			// On a cache miss the DAO bean is fetched from the application context. A missing
			// property answers false and is not cached, so the next call queries it again.
			AccountPropertyDAO accountPropertyDAO = ServiceFinder.getContext(request).getBean("accountPropertyDAO", AccountPropertyDAO.class);
			AccountProperty accountProperty = accountPropertyDAO.getAccountProperty(merchant, param);
			if (accountProperty == null) {
				return false;
			}
			// Storing the value lets later calls in the same session skip the lookup.
			if (request != null) {
				request.getSession().setAttribute(sessionKey, accountProperty.getValue());
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
