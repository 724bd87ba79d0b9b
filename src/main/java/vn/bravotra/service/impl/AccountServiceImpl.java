package vn.bravotra.service.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Clock;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.service.AccountService;

@Service
public class AccountServiceImpl implements AccountService {

	/**
	 * Session key marking that the signed-in account has passed the OTP check.
	 */
	private static final String OTP_AUTHENTICATED_SESSION = "account_otp_authenticated";

	@Autowired
	AccountDAO accountDAO;

	/**
	 * True when a user is signed in: the account in session "account_logined", or else the one
	 * named by the CAS assertion, which is then put in the session.
	 */
	@Override
	public boolean checkLogin(HttpServletRequest request, HttpServletResponse response) {
		return loginAccount(request, accountDAO) != null;
	}

	/**
	 * The signed-in account, or null; shared with the base controllers.
	 */
	public static Account loginAccount(HttpServletRequest request, AccountDAO accountDAO) {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account == null) {
			Assertion assertion = (Assertion) request.getSession().getAttribute("_const_cas_assertion_");
			if (assertion != null) {
				account = accountDAO.find(assertion.getPrincipal().getName());
				if (account != null) {
					request.getSession().setAttribute("account_logined", account);
				}
			}
		}
		return account;
	}

	/**
	 * True when a user is signed in and has passed the OTP check in this session. The check is
	 * passed by sending parameter "otp" with the current code of the account's Totp, built from
	 * its secret as the verify controllers build it (session "account_otp_auth_session_obj").
	 */
	@Override
	public boolean checkLoginOTP(HttpServletRequest request, HttpServletResponse response) {
		if (!checkLogin(request, response)) {
			return false;
		}
		if (Boolean.TRUE.equals(request.getSession().getAttribute(OTP_AUTHENTICATED_SESSION))) {
			return true;
		}
		String otp = StringUtils.trimToEmpty(request.getParameter("otp"));
		if (otp.length() == 0) {
			return false;
		}
		Account account = (Account) request.getSession().getAttribute("account_logined");
		Totp totp = (Totp) request.getSession().getAttribute("account_otp_auth_session_obj");
		if (totp == null) {
			String key = StringUtils.trimToEmpty(account.getSecret().replaceAll("\\d+", ""));
			totp = new Totp(key, new Clock(120));
			request.getSession().setAttribute("account_otp_auth_session_obj", totp);
		}
		if (totp.verify(otp)) {
			request.getSession().setAttribute(OTP_AUTHENTICATED_SESSION, Boolean.TRUE);
			return true;
		}
		return false;
	}
}
