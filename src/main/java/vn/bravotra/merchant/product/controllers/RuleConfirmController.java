/*
 * Handles the terms-confirmation step before product creation. A submit with confirm equal to "1"
 * redirects to the create page. A submit without it sets the "err" flag and shows the page again,
 * and a plain visit just shows the page.
 */
package vn.bravotra.merchant.product.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

public class RuleConfirmController extends AbstractConsoleManagerController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		try {
			if (StringUtils.isNotBlank(request.getParameter("submit"))) {
				if ("1".equals(request.getParameter("confirm"))) {
					return new ModelAndView("redirect:/console/create.wss");
				} else {
					model.put("err", "1");
				}
			}
		} catch (Exception e) {
		}
		return new ModelAndView(getWebView(), "model", model);
	}

}
