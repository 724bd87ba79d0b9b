/*
 * Handles the link that confirms an account's email address. The username, email and expiry token
 * in the link are encrypted with the shared link key. When the token decrypts to a number equal to
 * the plain "v" value and that number is under 24 hours old, the email is stored and marked
 * verified. It is also copied to the merchant contract if one exists. The user is then logged in
 * by session and auth cookie, and a first-activation reward is granted when no earlier one is
 * logged. The view gets "err": 0 success, 1 bad link, unknown account or any exception, 2
 * mismatched or expired token, 3 wrong action.
 */
package vn.bravotra.web.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.CookieUtil;

public class AccountVerifyEmailConfirmController extends AbstractController {
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {

		if ("verify".equals(request.getParameter("a"))) {

			String userName = StringUtils.trimToEmpty(request.getParameter("un"));
			String email = StringUtils.trimToEmpty(request.getParameter("em"));
			String token = StringUtils.trimToEmpty(request.getParameter("t"));
			String value = StringUtils.trimToEmpty(request.getParameter("v"));

			// Only token and value are tested for blank; a blank or malformed username or email
			// fails later in decryption and ends as err 1.
			if (StringUtils.isBlank(token) || StringUtils.isBlank(value)) {
				// wrong active link
				model.put("err", 1);
				return new ModelAndView(getWebView(), "model", model);
			}

			try {

				// Spaces are turned back into '+' before decrypting, since a '+' in an unencoded
				// query string arrives as a space.
				userName = AES.decrypt(SharedConstants.LINK_KEY.getBytes(), userName.replace(' ', '+'));
				email = AES.decrypt(SharedConstants.LINK_KEY.getBytes(), email.replace(' ', '+'));
				long exp = Long.parseLong(AES.decrypt(SharedConstants.LINK_KEY.getBytes(), token.replace(' ', '+')));
				// "v" must equal the decrypted timestamp exactly, and the age is in milliseconds:
				// 24*60*60*1000 = 86,400,000, so a token stamped 86,400,001 ms ago gives err 2.
				if (value.equals(Long.toString(exp)) && System.currentTimeMillis() - exp < (24 * 60 * 60 * 1000)) {
					final Account account = accountDAO.find(userName);
					if (account != null) {

						// The in-memory account mirrors the two stored updates, so the account put
						// in the session below already carries the new email.
						account.setEmail(email);
						account.setVerify_email(true);

						accountDAO.update(account.getUsername(), "email", email);
						accountDAO.update(account.getUsername(), "verify_email", true);

						MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
						MerchantContract merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());

						if (merchantContract != null) {
							merchantContract.setEmail(StringUtils.trimToEmpty(email));
							merchantProfileService.saveMerchantContract(account, merchantContract);
						}

						// A failure building the cookie is only logged; the session login and the
						// success result still go ahead.
						try {
							String ticketValue = AES.encrypt(SharedConstants.LINK_KEY.getBytes(), userName);
							CookieUtil.setCookieValue(response, "auth_ticket", ticketValue, 10000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						request.getSession().setAttribute("account_logined", account);

						model.put("err", 0);

						// The reward runs only when no exp log entry exists for this reason.
						ExpLog expLog = gamificationService.findExpLog(userName, ExpLog.FIRST_ACTIVED_ACCOUNT_REASON);
						if (expLog == null) {
							gamificationService.incExp(userName, 10, ExpLog.FIRST_ACTIVED_ACCOUNT_REASON);
							gamificationService.createGiftCode(account, "MOMO2407");
						} 
					} else {
						model.put("err", 1);
					}
				} else {
					model.put("err", 2);
				}

			} catch (Exception e) {
				e.printStackTrace();
				model.put("err", 1);
			}

		} else {
			model.put("err", 3);
		}

		return new ModelAndView(getWebView(), "model", model);
	}

}
