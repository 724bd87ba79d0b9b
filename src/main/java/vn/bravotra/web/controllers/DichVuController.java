/*
 * Services page for logged-in users. For each charging service type it records whether the account
 * has a contract, and it stores that map in the session only when at least one is active. On the
 * first visit it gives experience, plus a gift code if the account has a phone number. The web
 * view is returned whether or not the login check passes.
 */
package vn.bravotra.web.controllers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.gamification.model.ExpLog;

public class DichVuController extends AbstractController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {

		if (checkLogin(request, response)) {

			Account account = (Account) request.getSession().getAttribute("account_logined");

			Map<String, Boolean> activedChargings = new HashMap<String, Boolean>();

			// Set when any service is active; with none active the session attribute is left
			// unchanged.
			boolean chkTemp = false;

			for (String chargingType : SharedConstants.ALL_CHARGING_SERVICES) {
				boolean value = account != null ? isHaveChargingConstract(request, account.getUsername(), chargingType) : false;
				if (value) {
					chkTemp = true;
				}
				activedChargings.put(chargingType, value);
			}

			if (chkTemp) {
				request.getSession().setAttribute("account_activated_chargings", activedChargings);
			}

			// The exp log entry for this reason marks the first visit; experience goes to every
			// first visitor, the gift code only when the phone is non-empty.
			ExpLog expLog = gamificationService.findExpLog(account.getUsername(), ExpLog.FIRST_VISITED_CHARGING_SERVICE_REASON);
			if (expLog == null) {
				gamificationService.incExp(account.getUsername(), 10, ExpLog.FIRST_VISITED_CHARGING_SERVICE_REASON);
				if(StringUtils.isNotEmpty(account.getPhone())){
					gamificationService.createGiftCode(account, "MOMO2407");
				}				
			}

		}

		return new ModelAndView(getWebView(), "model", model);

	}

}
