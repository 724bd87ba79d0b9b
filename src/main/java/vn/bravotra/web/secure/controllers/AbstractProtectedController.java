package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.web.controllers.AbstractController;

/**
 * Base of the pages for signed-in users: a visitor who is not signed in is sent to sign in.
 */
public abstract class AbstractProtectedController extends AbstractController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!checkLogin(request, response)) {
			return new ModelAndView("redirect:/login.html");
		}
		return super.handleRequestInternal(request, response);
	}
}
