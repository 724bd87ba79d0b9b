/*
 * Second step of a password reset. The link carries action "a", expiry time "t" in milliseconds,
 * username "u" and check value "v". It is valid only when "a" is "forgot_pass", "v" matches,
 * ignoring case, the AES encryption of "u=<user>&t=<time>" under the link key, and "t" is still in
 * the future. showForm runs this check before showing the new-password form, and onSubmit runs it
 * again through isVerifiedRequest before storing. A posted form must therefore keep the same query
 * values. A failed check shows the notify view.
 */
package vn.bravotra.web.controllers;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.ForgotPassword;

public class ForgotPasswordConfirmController extends AbstractFormController {

	/**
	 * This class's own field, set through the overriding setter; the methods here read this one.
	 */
	private AccountDAO accountDAO;
	private String activeLink;
	private String onepaySkype = "";
	private String onepayYahoo = "";

	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		ForgotPassword forgotPassword = new ForgotPassword();
		return forgotPassword;
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		String action = StringUtils.trimToEmpty(request.getParameter("a"));
		String time = StringUtils.trimToEmpty(request.getParameter("t"));
		String userName = StringUtils.trimToEmpty(request.getParameter("u"));
		// Spaces are restored to '+' so the received value can match the encrypted text.
		String verify = StringUtils.trimToEmpty(request.getParameter("v")).replace(" ", "+");

		try {

			// "t" is an absolute expiry instant; a non-numeric value throws, is caught below, and
			// the notify view is returned.
			Date expiredTime = new Date(Long.parseLong(time));

			// Example: u=demo and t=5000 give the plaintext "u=demo&t=5000", which is what "v" is
			// compared against once encrypted.
			String data = new StringBuilder().append("u=").append(userName).append("&t=").append(time).toString();

			// "v" is not decrypted; the expected value is encrypted again and compared, so the
			// check relies on AES.encrypt giving the same text for the same input.
			if ("forgot_pass".equals(action) && verify.equalsIgnoreCase(StringUtils.trimToEmpty((AES.encrypt(SharedConstants.LINK_KEY.getBytes("UTF-8"), data))).replace(" ", "+"))
					&& expiredTime.after(new Date())) {
				return super.showForm(request, response, errors);
			} else {
				return new ModelAndView("forgot_password_confirm_notify", "command", "");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new ModelAndView("forgot_password_confirm_notify", "command", "");
	}

	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {

		ForgotPassword acc = (ForgotPassword) command;

		// The username comes from the query string, not the form, so the submit URL must still
		// carry "u".
		String userName = StringUtils.trimToEmpty(request.getParameter("u"));

		if (!isVerifiedRequest(request)) {
			return new ModelAndView("forgot_password_confirm_notify", "command", "");
		}

		try {
			final Account account = accountDAO.find(userName);
			// For an unknown username nothing is updated, but the success view is still returned.
			if (account != null) {

				// The hash is built from the trimmed password with the account's own salt.
				String hashedPassword = Utils.getAccountHashedPassword(StringUtils.trimToEmpty(acc.getPassword()), account.getSalt());

				accountDAO.update(account.getUsername(), "raw_password", acc.getPassword());
				accountDAO.update(account.getUsername(), "password", hashedPassword);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception is rethrown to the framework, unlike the check methods, which swallow
			// errors.
			throw ex;
		}
		return new ModelAndView(getSuccessView(), "username", userName);
	}

	/**
	 * Same check as in showForm, but it returns false on any exception (bad time, encryption
	 * failure) instead of choosing a view.
	 */
	private boolean isVerifiedRequest(HttpServletRequest request) {
		String action = StringUtils.trimToEmpty(request.getParameter("a"));
		String time = StringUtils.trimToEmpty(request.getParameter("t"));
		String userName = StringUtils.trimToEmpty(request.getParameter("u"));
		String verify = StringUtils.trimToEmpty(request.getParameter("v")).replace(" ", "+");
		try {
			Date expiredTime = new Date(Long.parseLong(time));
			String data = new StringBuilder().append("u=").append(userName).append("&t=").append(time).toString();
			return "forgot_pass".equals(action) && verify.equalsIgnoreCase(StringUtils.trimToEmpty((AES.encrypt(SharedConstants.LINK_KEY.getBytes("UTF-8"), data))).replace(" ", "+"))
					&& expiredTime.after(new Date());
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void setActiveLink(String activeLink) {
		this.activeLink = activeLink;
	}

	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}

	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}

	@Override
	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

}
