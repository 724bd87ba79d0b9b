/*
 * Handles the emailed link that lets a user reach the change-password page. It checks the
 * encrypted username and timestamp token: the token must decrypt to the plain "v" value and be
 * under 24 hours old. On success it logs the user in by session and auth cookie, then redirects to
 * the protected change-password page with the original encrypted "un" and "t" values. On failure
 * the web view gets "err" 1 (bad link, unknown account or exception), 2 (mismatch or expiry) or 3
 * (wrong action).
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
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.CookieUtil;

public class ActiveChangingPasswordController extends AbstractController {
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {

		if ("active".equals(request.getParameter("a"))) {

			String userName = StringUtils.trimToEmpty(request.getParameter("un"));
			String token = StringUtils.trimToEmpty(request.getParameter("t"));
			String value = StringUtils.trimToEmpty(request.getParameter("v"));

			if (StringUtils.isBlank(token) || StringUtils.isBlank(value)) {
				// wrong active link
				model.put("err", 1);
				return new ModelAndView(getWebView(), "model", model);
			}
			
			// Filled before decryption, so the redirect forwards the still-encrypted username and
			// token rather than the decrypted values.
			Map<String, String> params = new HashMap<String, String>();
			params.put("un", userName);
			params.put("t", token);

			try {

				// '+' characters that arrived as spaces are restored before decrypting.
				userName = AES.decrypt(SharedConstants.LINK_KEY.getBytes(), userName.replace(' ', '+'));
				long exp = Long.parseLong(AES.decrypt(SharedConstants.LINK_KEY.getBytes(), token.replace(' ', '+')));
				// Example: if "t" decrypts to 1000, "v" must be exactly "1000", and the current
				// time must be under 1000 + 86,400,000 ms.
				if (value.equals(Long.toString(exp)) && System.currentTimeMillis() - exp < (24 * 60 * 60 * 1000)) {
					final Account account = accountDAO.find(userName);
					if (account != null) {

						request.getSession().setAttribute("account_logined", account);

						try {
							String ticketValue = AES.encrypt(SharedConstants.LINK_KEY.getBytes(), userName);
							CookieUtil.setCookieValue(response, "auth_ticket", ticketValue, 10000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
						model.put("err", 0);
						// Success returns a redirect that is built without the model, so the err 0
						// put just above is not passed along.
						return new ModelAndView("redirect:" + "/protected/change-password.html?"+MapUtil.mapToHttpQueryString(params));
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
