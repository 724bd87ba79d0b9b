/*
 * Controller whose handleRequest returns null; Spring MVC treats a null ModelAndView as already
 * handled, so nothing is rendered.
 */
package vn.bravotra.web.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ExpAjaxController implements Controller {

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}

}
