/*
 * Builds the read-only detail page for one merchant product and refuses the request when the
 * viewer may not see that product. It first works out from the session account whether the viewer
 * acts as a manager, and from that the merchant usernames whose products they may open. It then
 * fills the model with lookup data: service contents, unused approved command codes, charging
 * services and categories. Only after that does it load the product by id or code. It ends with
 * per-channel charging status icons, and for non-managers also per-channel contract confirmations.
 */
package vn.bravotra.merchant.product.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsCommandCode;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;

public class ProductDetailsController extends AbstractConsoleManagerController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		try {
			Account account = (Account) request.getSession().getAttribute(
					"account_logined");

			// Java binds && tighter than ||, so a "merchant_manager" alone qualifies, and a
			// "staff" account qualifies only if the three-role checkRole call also passes.
			boolean requiredManagerPermission = account
					.checkRole("merchant_manager")
					|| account.checkRole("staff")
					&& account
							.checkRole("operation_manager",
									"biz_supporter",
									"merchant_manager");
			model.put("isStaff", requiredManagerPermission);

			// Managers may see every merchant findMyOwnMerchants returns, while anyone else is
			// limited to their own username; the access check further down relies on this list.
			List<String> restrictedMerchants = requiredManagerPermission ? findMyOwnMerchants(account)
					: Arrays.asList(new String[] { account.getUsername() });

			model.put("allServiceContent",
					smsCommandCodeDAO.getAllSMSServiceContent(account));

			List<String> gameCodes = new ArrayList<String>();
			// A failure while collecting command codes is swallowed, so the page still renders and
			// "gameCodes" holds the codes gathered so far, usually none.
			try {
				List<SmsCommandCode> unUsedCmd = smsCommandCodeDAO
						.findUnUsedSmsCommandCodes(smsCommandCodeDAO
								.getAllIACServiceNumbers(account),
								restrictedMerchants, Arrays
										.asList(new String[] {
												"approved" }), -1,
								0);
				if (unUsedCmd != null && unUsedCmd.size() > 0) {
					for (SmsCommandCode smsCommandCode : unUsedCmd) {
						gameCodes.add(smsCommandCode.getCommand_code());
					}
				}
				if (gameCodes.size() > 0) {
					Collections.sort(gameCodes);
				}
			} catch (Exception ex) {
			}
			model.put("gameCodes", gameCodes);
			model.put("allCharging",
					Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES));

			model.put("categories", SharedConstants.PRODUCT_CATEGORIES);

			String id = request.getParameter("i");
			String code = request.getParameter("code");

			MerchantProduct prod = null;

			// The "i" parameter wins over "code" when both are given.
			if (StringUtils.isNotEmpty(id)) {
				prod = merchantProductDAO.findMerchantProductById(id);
			} else if (StringUtils.isNotEmpty(code)) {
				prod = merchantProductDAO.findMerchantProductByCode(code);
			}

			if (prod == null)
				return new ModelAndView("redirect:/login.html");

			// Stops a viewer from opening a product that belongs to a merchant outside their
			// allowed list, even when they know its id or code.
			if (!restrictedMerchants.contains(prod.getMerchant())) {
				return new ModelAndView("redirect:index.wss");
			}

			model.put("product", prod);

			// The contract is looked up only once per session and cached under
			// "merchant_contract_session", so later requests skip the service call; a lookup error
			// is printed and the page carries on.
			if (!requiredManagerPermission) {
				MerchantContract merchantContract = (MerchantContract) request
						.getSession().getAttribute(
								"merchant_contract_session");
				try {
					if (merchantContract == null) {
						MerchantProfileService merchantProfileService = ServiceFinder
								.getContext(request).getBean(
										"merchantProfileService",
										MerchantProfileService.class);
						merchantContract = merchantProfileService
								.findMerchantContractByMerchant(account
										.getUsername());
						if (merchantContract != null) {
							request.getSession().setAttribute(
									"merchant_contract_session",
									merchantContract);
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				Hashtable<String, Boolean> chargingConfirms = new Hashtable<String, Boolean>();
				// Keys are lower-cased charging type names, for the view to look up per channel.
				for (String chargingType : SharedConstants.ALL_CHARGING_SERVICES) {
					chargingConfirms.put(
							chargingType.toLowerCase(),
							isHaveChargingConstract(request,
									account.getUsername(), chargingType));
				}
				model.put("chargingConfirms", chargingConfirms);
			}

			model.put("statusTitle",
					SharedConstants.PRODUCT_CHARGING_STATUS_TITLE);
			// Each key is the lower-case channel plus "_" plus the product id, so product 42 gives
			// "card_42", "sms_42" and so on. A channel with no charging object is passed the
			// status "init".
			Hashtable<String, String> chargingStatusIcon = new Hashtable<String, String>();
			chargingStatusIcon
					.put("CARD".toLowerCase() + "_" + prod.getId(),
							getProductChargingStatusClass(
									(prod.getCard_charging() != null) ? prod
											.getCard_charging().getStatus()
											: "init", model,
									"CARD".toLowerCase()));
			chargingStatusIcon.put(
					"SMS".toLowerCase() + "_" + prod.getId(),
					getProductChargingStatusClass(
							(prod.getSms_charging() != null) ? prod
									.getSms_charging().getStatus()
									: "init", model,
							"SMS".toLowerCase()));
			chargingStatusIcon
					.put("WAP".toLowerCase() + "_" + prod.getId(),
							getProductChargingStatusClass(
									(prod.getWap_charging() != null) ? prod
											.getWap_charging().getStatus()
											: "init", model,
									"WAP".toLowerCase()));
			chargingStatusIcon
					.put("IAC".toLowerCase() + "_" + prod.getId(),
							getProductChargingStatusClass(
									(prod.getIac_charging() != null) ? prod
											.getIac_charging().getStatus()
											: "init", model,
									"IAC".toLowerCase()));
			chargingStatusIcon
					.put("BANK".toLowerCase() + "_"
							+ prod.getId(),
							getProductChargingStatusClass(
									(prod.getBank_charging() != null) ? prod
											.getBank_charging().getStatus()
											: "init", model,
									"BANK".toLowerCase()));

			model.put("chargingStatusIcon", chargingStatusIcon);

		} catch (Exception ex) {
			// Any error is only printed, and the normal view is still returned with whatever the
			// model held at that point.
			ex.printStackTrace();
		}
		return new ModelAndView(getWebView(), "model", model);
	}

}
