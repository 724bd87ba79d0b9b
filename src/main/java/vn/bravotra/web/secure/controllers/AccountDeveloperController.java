/*
 * Builds the developer page model for the logged-in account. It takes the username from the
 * local-login session account or the CAS assertion, reloads the account, and adds the command code
 * map, per-service charging confirmations, and the default product with its charging status
 * classes. The merchant contract is looked up once and then cached in the session.
 * getProductChargingStatusClass reads the confirmations back out of the model, so they must be
 * stored before the status icons are built. Any exception in the main block is printed and
 * rethrown.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.Assertion;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;

public class AccountDeveloperController extends AbstractProtectedController {
	/**
	 * Injected through the setter and used twice: for the product list and for the access-key
	 * lookup of the default product.
	 */
	private MerchantProductDAO merchantProductDAO;


	public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}


	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {

		try {
			String userName = null;

			// in case of local login
			Account account = (Account) request.getSession().getAttribute("account_logined");
			if (account != null) {
				userName = account.getUsername();
			}

			// in case of CAS login
			Assertion assertion = (Assertion) request.getSession().getAttribute("_const_cas_assertion_");
			// Checked after the local account, so when both are present the CAS principal name
			// wins.
			if (assertion != null) {
				userName = assertion.getPrincipal().getName();
			}


			if (userName != null) {
				// Replaces the session account with a fresh copy from the DAO; with no username,
				// account keeps the session value.
				account = this.accountDAO.find(userName);
				model.put("account", account);
			}

			model.put("cmdCodeMap", getAllCmdCode());

			MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
			// Failures in this lookup are only printed, so the page still renders without a
			// contract.
			try {
				if (merchantContract == null) {
					// Get the merchant contract from database
					// Retrieve Bean
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					
					if (merchantContract != null) {
						// Cached in the session so later requests skip the service lookup; a null
						// result is not cached and is looked up again next time.
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			Hashtable<String, Boolean> chargingConfirms = new Hashtable<String, Boolean>();
			for (String chargingType : SharedConstants.ALL_CHARGING_SERVICES) {
				// Keys are lowercased, for example "card", to match the lowercase charging types
				// later passed to getProductChargingStatusClass.
				chargingConfirms.put(chargingType.toLowerCase(), isHaveChargingConstract(request, account.getUsername(), chargingType));
			}
			
			model.put("chargingConfirms", chargingConfirms);
			
			
			// Get default product
			MerchantProduct defaultProduct = null;
			List<String> restrictedMerchants = this.findMyOwnMerchants(account);
			List<MerchantProduct> products = this.merchantProductDAO.findMerchantProducts(
				account, 
				restrictedMerchants, null, 
				restrictedMerchants,
				null, null, null, null, null, null, null, null, 0, 0
			);
			
			// The first product flagged as default wins and any later ones are ignored.
			if (products != null && products.size() > 0) {
				for (MerchantProduct prod : products) {
					if (prod.getIs_default()) {
						defaultProduct = prod;
						break;
					}
				}
			}
			
			
			if (defaultProduct == null) {
				// the product lists leave default products out: the default one carries the account's access key
				defaultProduct = this.merchantProductDAO.findMerchantProductByAccessKey(account.getAccess_key());
			}
			if (defaultProduct != null) {
				
				model.put("product", defaultProduct);
				
				// Product's charging status classes and their titles
				Hashtable<String, String> chargingStatusIcon = new Hashtable<String, String>();
				Hashtable<String, String> statusTitle = new Hashtable<String, String>();
				// Titles are fetched by position in ALL_CHARGING_STATUS and keyed by the same
				// class names that getProductChargingStatusClass returns, so the view can pair an
				// icon class with its title.
				statusTitle.put("invi", SharedConstants.ALL_CHARGING_STATUS.get(3));
				statusTitle.put("normal", SharedConstants.ALL_CHARGING_STATUS.get(1));
				statusTitle.put("reject", SharedConstants.ALL_CHARGING_STATUS.get(2));
				statusTitle.put("active", SharedConstants.ALL_CHARGING_STATUS.get(4));
				statusTitle.put("avai", SharedConstants.ALL_CHARGING_STATUS.get(5));
				
				model.put("statusTitle", statusTitle);
				
				// Icon keys join the lowercase service and the product id, for example "card_42"
				// for product 42. A service with no charging record is treated as status "init".
				chargingStatusIcon.put(
					"CARD".toLowerCase() + "_" + defaultProduct.getId(),
					getProductChargingStatusClass((defaultProduct.getCard_charging() != null ? defaultProduct.getCard_charging().getStatus() : "init"), model, "CARD".toLowerCase() )
				);
				
				chargingStatusIcon.put(
					"SMS".toLowerCase()  + "_" + defaultProduct.getId(),
					getProductChargingStatusClass(( defaultProduct.getSms_charging() != null ? defaultProduct.getSms_charging().getStatus() : "init"), model, "SMS".toLowerCase())
				);
				
				chargingStatusIcon.put(
					"WAP".toLowerCase()  + "_" + defaultProduct.getId(),
					getProductChargingStatusClass((defaultProduct.getWap_charging() != null ? defaultProduct.getWap_charging().getStatus() : "init"), model, "WAP".toLowerCase())
				);
				
				chargingStatusIcon.put(
					"IAC".toLowerCase()  + "_" + defaultProduct.getId(),
					getProductChargingStatusClass((defaultProduct.getIac_charging() != null ? defaultProduct.getIac_charging().getStatus() : "init"), model, "IAC".toLowerCase())
				);
			
				model.put("chargingStatusIcon", chargingStatusIcon);
			
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return new ModelAndView(this.getWebView(), "model", model);
	}
	
	
	// Product command codes grouped by label
	private static Map<String, List<String>> cmdCodeMap = new HashMap<String, List<String>>();
	
	/**
	 * The static block gives each label a command list: "apps" (any case) maps to appCmd, and
	 * every other label maps to gameCmd.
	 */
	private static String[] label = new String[] {"apps", "games"};
	private static String[] appCmd = new String[]{"APP1", "APP2"};
	private static String[] gameCmd = new String[]{"GM1", "GM2"};
	
	static {
		for (String lb : label) {
			String[] cmd = "apps".equalsIgnoreCase(lb) ? appCmd : gameCmd;
			// Arrays.asList gives fixed-size lists backed by the arrays above.
			cmdCodeMap.put(lb, Arrays.asList(cmd));
		}
	}
	
	/**
	 * Returns the one shared static map, not a copy, so any change made through it is seen by
	 * every request.
	 */
	protected Map<String, List<String>> getAllCmdCode() {
		return cmdCodeMap;
	}

	

	
	/**
	 * Returns "invi" when the model's confirmations mark chargingType false. Otherwise it returns
	 * the class mapped to status in PRODUCT_CHARGING_STATUS_CLASS, or "avai" when status has no
	 * entry; so "init" yields "avai" unless it is mapped. When the model has no confirmations, the
	 * check is skipped.
	 */
	public static String getProductChargingStatusClass(String status, ModelMap model, String chargingType) {
		
		Hashtable<String, Boolean> chargingConfirms = null;
		if (model.containsKey("chargingConfirms")) {
			chargingConfirms = (Hashtable<String, Boolean>) model.get("chargingConfirms");
			
			if (chargingConfirms != null && !chargingConfirms.get(chargingType)) {
				return "invi";
			}
		}
		
		String value = "avai";
		// Set the status of the products
		if (SharedConstants.PRODUCT_CHARGING_STATUS_CLASS.containsKey(status)) {
			return SharedConstants.PRODUCT_CHARGING_STATUS_CLASS.get(status);
		}
		
		return value;
		
	}
	
	
	
	
	
}
