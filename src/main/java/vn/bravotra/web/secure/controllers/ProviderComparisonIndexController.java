package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;

/**
 * Forwards to one of three provider comparison pages depending on the account's roles.
 */
public class ProviderComparisonIndexController extends AbstractProtectedController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		// This test runs first, so a staff account that also matches the biz_supporter test still
		// goes to the active page; all other accounts fall back to provider_comparison.html.
		if (account.checkRole("staff") && (account.checkRoles(new String[] { "book_keeper", "operation_manager", "billing" }))) {
			return new ModelAndView("forward:/protected/provider_comparison_active.html");
		} else {
			if (account.checkRole("staff") && account.checkRole("biz_supporter")) {
				return new ModelAndView("forward:/protected/biz_support_provider_comparison.html");
			}
		}
		return new ModelAndView("forward:/protected/provider_comparison.html");
	}

}
