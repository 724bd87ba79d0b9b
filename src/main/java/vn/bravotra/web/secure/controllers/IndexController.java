/*
 * Routes a user from the entry page to a role-specific landing page. It takes the account from the
 * session or, failing that, loads it by the principal name of a CAS assertion stored in the
 * session. Staff are sent to the first page whose role check matches, any other account goes to
 * the dashboard, and a request with no account renders this controller's own view.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.Assertion;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;

public class IndexController extends AbstractProtectedController {
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account)request.getSession().getAttribute("account_logined");
		
		if (null == account){
			Assertion assertion = (Assertion) request.getSession().getAttribute(
					"_const_cas_assertion_");
			if (null != assertion) {
				String username = assertion.getPrincipal().getName();
				// The account is loaded through the inherited accountDAO but not stored in the
				// session, so each later request without a session account repeats this lookup.
				account = accountDAO.find(username);
			}
		}
		
		
		
		if(account != null){
			
			// Order matters: a staff member who passes several checks gets the first matching
			// target, and a staff member who passes none falls through to the dashboard.
			if(account.checkRole("staff") ){
				if(account.checkRoles("admin","operation_manager","share_holder","admin","marketing_manager","merchant_manager", "reporter")){
					return new ModelAndView("redirect:/protected/dashboard.html");
				}
				if(account.checkRoles("biz_supporter")){
					return new ModelAndView("redirect:/console/manager.wss");
				}
				if(account.checkRoles("customer_care")){
					return new ModelAndView("redirect:/protected/tra-cuu.html");
				}
				if(account.checkRoles("book_keeper","billing")){
					return new ModelAndView("redirect:/protected/comparison.html");
				}
			}

			return new ModelAndView("redirect:/protected/dashboard.html");
		}

		return new ModelAndView(getWebView(),"model",model);
	}
	
}
