package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.web.controllers.AbstractFormController;

/**
 * Base of the forms for signed-in users: a visitor who is not signed in is sent to sign in.
 */
public abstract class AbstractProtectedFormController extends AbstractFormController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!checkLogin(request, response)) {
			return new ModelAndView("redirect:/login.html");
		}
		return super.handleRequestInternal(request, response);
	}
}
