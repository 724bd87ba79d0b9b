package vn.bravotra.web.controllers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.GamificationService;
import vn.bravotra.sdk.item.SdkItemAbstractController;
import vn.bravotra.service.HttpService;
import vn.bravotra.service.MerchantService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.service.impl.AccountServiceImpl;

/**
 * Base of the site's controllers: picks the layout folder, hands the subclass a fresh model and knows
 * the signed-in account (session "account_logined", else the CAS assertion).
 */
public abstract class AbstractController extends org.springframework.web.servlet.mvc.AbstractController {

	protected AccountDAO accountDAO;
	protected GamificationService gamificationService;
	protected HttpService httpService;
	protected MerchantService merchantService;
	/** Request attribute that holds the layout folder picked for the request: "" or "english/". */
	protected static final String FOLDER_LAYOUT = "folderLayout";
	private String webView;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		checkLogin(request, response);
		if (httpService != null) {
			request.setAttribute(FOLDER_LAYOUT, httpService.initFolderLayout(request, response));
		}
		ModelAndView view = handleRequest(request, response, new ModelMap());
		// a page that wrote its own answer (a file download) has no view left to show
		return response.isCommitted() ? null : view;
	}

	protected abstract ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception;

	/**
	 * True when a user is signed in; the account is loaded from the CAS assertion into the session on the first call.
	 */
	protected boolean checkLogin(HttpServletRequest request, HttpServletResponse response) {
		return AccountServiceImpl.loginAccount(request, ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class)) != null;
	}

	protected List<String> findMyOwnMerchants(Account account) {
		return merchantService.findMyOwnMerchants(account);
	}

	protected boolean isHaveChargingConstract(HttpServletRequest request, String merchant, String chargingService) {
		return SdkItemAbstractController.isHaveChargingConstract(request, merchant, chargingService);
	}

	public String getWebView() {
		return webView;
	}

	public void setWebView(String webView) {
		this.webView = webView;
	}

	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	public void setGamificationService(GamificationService gamificationService) {
		this.gamificationService = gamificationService;
	}

	public void setHttpService(HttpService httpService) {
		this.httpService = httpService;
	}

	public void setMerchantService(MerchantService merchantService) {
		this.merchantService = merchantService;
	}
}
