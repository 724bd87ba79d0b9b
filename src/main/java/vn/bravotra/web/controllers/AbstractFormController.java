/*
 * Spring form controllers built on this class load the signed-in account before the usual form
 * handling runs. The override of handleRequestInternal calls checkLogin first and only then passes
 * to SimpleFormController, so the session already holds the account when the form's own steps run.
 * The DAO and services arrive through setters, and the two helpers pass straight on to
 * MerchantService and SdkItemAbstractController.
 */
package vn.bravotra.web.controllers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.GamificationService;
import vn.bravotra.sdk.item.SdkItemAbstractController;
import vn.bravotra.service.MerchantService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.service.impl.AccountServiceImpl;

/**
 * Base of the site's forms: a SimpleFormController that knows the signed-in account (session
 * "account_logined", loaded from the CAS assertion on the first request).
 */
public abstract class AbstractFormController extends SimpleFormController {

	protected AccountDAO accountDAO;
	protected GamificationService gamificationService;
	protected MerchantService merchantService;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The result is ignored: the call is made for its side effect of putting the account in
		// the session, and the form is handled whether or not a user is signed in.
		checkLogin(request, response);
		return super.handleRequestInternal(request, response);
	}

	protected boolean checkLogin(HttpServletRequest request, HttpServletResponse response) {
		// Takes the DAO from the request's application context on every call rather than using the
		// injected accountDAO field.
		return AccountServiceImpl.loginAccount(request, ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class)) != null;
	}

	protected List<String> findMyOwnMerchants(Account account) {
		// merchantService must have been set through its setter, or this call throws a
		// NullPointerException.
		return merchantService.findMyOwnMerchants(account);
	}

	protected boolean isHaveChargingConstract(HttpServletRequest request, String merchant, String chargingService) {
		return SdkItemAbstractController.isHaveChargingConstract(request, merchant, chargingService);
	}

	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	public void setGamificationService(GamificationService gamificationService) {
		this.gamificationService = gamificationService;
	}

	public void setMerchantService(MerchantService merchantService) {
		this.merchantService = merchantService;
	}
}
