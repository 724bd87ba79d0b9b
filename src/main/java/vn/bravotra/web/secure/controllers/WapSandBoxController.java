/*
 * Sends every request to the card sandbox page through a server-side forward, so the browser URL
 * does not change and no model is passed.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

public class WapSandBoxController extends AbstractProtectedController {
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		return new ModelAndView("forward:/protected/card-sand-box.html");
	}
}
