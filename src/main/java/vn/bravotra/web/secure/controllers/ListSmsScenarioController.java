package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsScenarioDAO;

/**
 * The list of SMS reply scenarios that the create, edit and delete screens return to: those of the signed-in
 * user's own merchants, all of them for the staff that the DAO lets see everything.
 */
public class ListSmsScenarioController extends AbstractProtectedController {

	/** At most this many scenarios are shown; the DAO's query does not filter on the status passed (-1). */
	private static final int PAGE_SIZE = 100;
	private SmsScenarioDAO smsScenarioDAO;

	public void setSmsScenarioDAO(SmsScenarioDAO smsScenarioDAO) {
		this.smsScenarioDAO = smsScenarioDAO;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		model.put("scenarios", smsScenarioDAO.findSmsScenario(account, findMyOwnMerchants(account), null, null, null,
				-1, 0, PAGE_SIZE));
		return new ModelAndView(getWebView(), "model", model);
	}
}
