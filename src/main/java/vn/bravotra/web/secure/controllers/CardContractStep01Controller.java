/*
 * Restarts the card contract flow by removing any step-two account info stored in the session
 * under CARD_CONTRACT_ACCOUNT_INFO, then renders its view with the model.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

public class CardContractStep01Controller extends AbstractProtectedController{

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		request.getSession().removeAttribute("CARD_CONTRACT_ACCOUNT_INFO");
		return new ModelAndView(getWebView(), "model", model);
	}

}
