/*
 * Routes the comparison entry page by the session account's roles, using a server-side forward.
 * Staff that checkRoles accepts for book_keeper, operation_manager and billing go to the active
 * comparison page, and other staff with biz_supporter go to the business-support page. Everyone
 * else, including staff matching neither, gets the plain comparison page.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;

public class ComparisonIndexController extends AbstractProtectedController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		if (account.checkRole("staff")) {
			if (account.checkRoles(new String[]{"book_keeper","operation_manager","billing"})) {
				return new ModelAndView(
						"forward:/protected/comparison_active.html");
			}else if(account.checkRole("biz_supporter")){
				return new ModelAndView(
						"forward:/protected/biz_support_comparison.html");
			}
		}
		return new ModelAndView("forward:/protected/comparison.html");
	}

}
