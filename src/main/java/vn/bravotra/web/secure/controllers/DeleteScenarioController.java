/*
 * Deletes an SMS scenario chosen by the "id" request parameter and always answers with a redirect
 * to the scenario list. Staff accounts holding one of the listed roles may delete any scenario.
 * Other accounts may only delete scenarios whose merchant equals their username, ignoring case.
 * DAO errors are printed and swallowed, so the user lands on the list either way.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsScenarioDAO;
import vn.bravotra.charging.sms.pojo.SmsScenario;

public class DeleteScenarioController extends AbstractProtectedFormController {

	private SmsScenarioDAO smsScenarioDAO;
	public void setSmsScenarioDAO(SmsScenarioDAO smsScenarioDAO) {
		this.smsScenarioDAO = smsScenarioDAO;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account account = (Account)request.getSession().getAttribute("account_logined");
		// Both checkRole("staff") and checkRoles over the four listed role names must be true for
		// the account to count as staff.
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager", "biz_supporter", "merchant_manager"});
		String id = request.getParameter("id");
		// With no id, nothing is looked up and the list is shown directly.
		if (id == null) {
			return new ModelAndView("redirect:/protected/list-sms-scenario.html");
		}

		try {
			SmsScenario smsScenario = smsScenarioDAO.findById(id);
			if (smsScenario != null && !isStaff && !smsScenario.getMerchant().equalsIgnoreCase(account.getUsername())) {
				return new ModelAndView(
						"redirect:/protected/list-sms-scenario.html");
			}
			smsScenarioDAO.delete(smsScenario);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ModelAndView("redirect:/protected/list-sms-scenario.html");
	}
}
