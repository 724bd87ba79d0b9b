/*
 * Shows one account message, chosen by the "i" parameter, to the logged-in account that owns it,
 * and marks it read on first view. When the id is blank, the message is missing, or it belongs to
 * another username, "mess" is left out of the model.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.message.dao.AccountMessageDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.AccountMessage;

public class AccountMessageDisplayController extends AbstractProtectedController {

	private AccountMessageDAO accountMessageDAO;

	public void setAccountMessageDAO(AccountMessageDAO accountMessageDAO) {
		this.accountMessageDAO = accountMessageDAO;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {
		
		String messageId = request.getParameter("i");
		
		if (StringUtils.isNotBlank(messageId)) {
			AccountMessage mess = this.accountMessageDAO.getAccountMessage(messageId);
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Only a message whose username equals the session account's is shown or updated.
			if (mess != null && account.getUsername().equals(mess.getUsername())) {
				if (!mess.isRead()) {
					// update read status
					mess.setRead(true);
					// Writes only on the first view, so already-read messages cause no update.
					this.accountMessageDAO.update(mess);
				}
				model.put("mess", mess);
			}
		}
		return new ModelAndView(this.getWebView(), "model", model);
	}

	
}
