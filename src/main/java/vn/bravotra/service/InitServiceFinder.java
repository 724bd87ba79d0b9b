/*
 * Servlet whose only real work happens at initialization. After the standard servlet setup, init
 * passes the servlet context to ServiceFinder.getContext and prints start and end markers. GET and
 * POST requests only print a line and write nothing to the response.
 */
package vn.bravotra.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitServiceFinder extends HttpServlet {

	@Override
	public void init() throws ServletException {
		System.out.println("START INIT");
		super.init();
		ServiceFinder.getContext(getServletContext());
		System.out.println("END INIT");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		System.out.println("DO NOTHING");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException {
		doGet(req, resp);
	}
	
	
}
