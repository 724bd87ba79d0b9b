/*
 * Shows a form where a logged-in merchant enters bank details, and on submit emails a verification
 * link instead of saving them. formBackingObject prefills the form from the stored record and puts
 * that record in the session. showForm reads that session entry to send already-verified merchants
 * to the billing page. onSubmit encrypts each field with LINK_KEY into the link's query string,
 * fills an HTML template and sends it to the account's email; BillingInfoVerifyConfirmController
 * decrypts the same parameter names when the link is opened.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.Bank;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Province;
import vn.bravotra.account.service.BankManager;
import vn.bravotra.account.service.ProvinceManager;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.Base64;
import vn.bravotra.web.models.BillingInfoForm;

/**
 * Sends the billing information verification email
 * 
 */
public class BillingInfoVerifyController extends AbstractProtectedFormController {

	// key for saving billing information in session
	public static final String BILLING_INFO_EDIT_SESSION = "billingInformation_session_edit";
	/**
	 * Base URL the encrypted query string is appended to; it must point at the handler that reads
	 * these parameters.
	 */
	private String activeLink;
	/**
	 * Substituted into the ${1pay_skype} placeholder; defaults to "" when not injected.
	 */
	private String onepaySkype = "";
	/**
	 * Substituted into the ${1pay_yahoo} placeholder; defaults to "" when not injected.
	 */
	private String onepayYahoo = "";
	private BankManager bankManager;
	private ProvinceManager provinceManager;
	private BillingInformationDAO billingInformationDAO;
	

	/**
	 * billing info form
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {

		BillingInfoForm billingInfoForm = new BillingInfoForm();

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		// get data from database
		BillingInformation billingInformation = this.billingInformationDAO.findByMerchant(account.getUsername());
	
		// Existing data prefills the form and is cached in the session so showForm can check its
		// verify flag.
		if (billingInformation != null) {
			
			billingInfoForm.setBilling_type(billingInformation
					.getBilling_type());			
			
			billingInfoForm.setBank_account_holder(billingInformation
					.getBank_account_holder());
			
			billingInfoForm.setBank_account_number(billingInformation
					.getBank_account_number());
			
			billingInfoForm.setBank_name(billingInformation
					.getBank_name());
			
			billingInfoForm.setBank_city(billingInformation
					.getBank_city());
			billingInfoForm.setBank_branch(billingInformation
					.getBank_branch());
			// set session
			request.getSession().setAttribute(BILLING_INFO_EDIT_SESSION,
					billingInformation);
		} else {
			// With no stored record the bank fields start blank and the billing type is left
			// unset.
			billingInfoForm.setBank_account_holder("");
			billingInfoForm.setBank_account_number("");
			billingInfoForm.setBank_name("");
			billingInfoForm.setBank_city("");
			billingInfoForm.setBank_branch("");
			
		}

		return billingInfoForm;
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request,
			HttpServletResponse response, BindException errors) throws Exception {

		// get data from session
		BillingInformation billingInformation = (BillingInformation) request
				.getSession().getAttribute(BILLING_INFO_EDIT_SESSION);
		// Already-verified merchants are redirected to /protected/billing_info.html instead of
		// seeing the form.
		if (billingInformation != null && billingInformation.getVerify()) {
			// redirect to main page
			response.sendRedirect(new StringBuilder(String.valueOf(request.getContextPath())).append(
					"/protected/billing_info.html").toString());
			return null;
		}

		// Everyone else gets the normal form view with its reference data.
		return super.showForm(request, response, errors);
	}

	/**
	 * reference data
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	protected Map referenceData(HttpServletRequest request) throws Exception {
		// Supplies the bank and province lists and the logged-in account to the form view.
		Map referenceData = new HashMap();

		List<Bank> banks = this.bankManager.findAllBank();
		referenceData.put("banks", banks);
		
		

		List<Province> provinces = this.provinceManager
				.findAllProvince();
		referenceData.put("provinces", provinces);
		
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		referenceData.put("account", account);

		return referenceData;
	}

	/**
	 * Called on form submit.
	 * 
	 * @param request
	 *            current HTTP request
	 * @param response
	 *            current HTTP response
	 * @param command
	 *            form object with the current values, filled out
	 * @param errors
	 *            binding errors
	 * @return the prepared model and view
	 * @throws Exception
	 *             in case of errors
	 */
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		try {
			BillingInfoForm billingInfoForm = ((BillingInfoForm) command);
			// If the command or the session account is null, nothing is sent and control reaches
			// the plain redirect at the end.
			if (billingInfoForm != null) {
				Account account = (Account) request.getSession().getAttribute(
						"account_logined");

				if (account != null) {
					try {
						// build the verification link; the current time is the token
						String value = new StringBuilder(String.valueOf(System
								.currentTimeMillis())).toString();

						// encrypt time
						Map<String, String> params = new HashMap<String, String>();
						// The action name must match the one the confirm handler accepts, or it
						// answers with err 3.
						params.put("a", "verify_billing_info");
						params.put("un", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), account
										.getUsername()));
						// The same millisecond value is sent twice, encrypted as t and plain as v;
						// the confirm handler requires them to match and to be under 24 hours old.
						params.put("t", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), value));
						
						// encrypt billing data
						params.put("ac", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), Base64.encodeString(billingInfoForm.getBank_account_holder())));
						
						// The account number is encrypted without Base64 encoding, matching the
						// confirm side.
						params.put("an", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), billingInfoForm.getBank_account_number()));
						
						params.put("bn", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), Base64.encodeString(billingInfoForm.getBank_name())));
						
						params.put("cb", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), Base64.encodeString(billingInfoForm.getBank_city())));
						
						params.put("bb", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(), Base64.encodeString(billingInfoForm.getBank_branch())));
						
						
						params.put("bt", AES.encrypt(
								SharedConstants.LINK_KEY.getBytes(),billingInfoForm.getBilling_type()));
						params.put("v", value);

						// The link is activeLink, then "?", then the query string built from
						// params.
						String aLink = new StringBuilder(String.valueOf(activeLink)).append("?")
								.append(MapUtil.mapToHttpQueryString(params)).toString();
						
						// load html template file
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										EmailService.class
												.getResourceAsStream("/vn/bravotra/mail/template/billing_info_verify_template.html"),"UTF-8"));

						// readLine drops line terminators, so the template lines are joined with
						// no newlines between them.
						StringBuffer content = new StringBuffer();
						String line = null;
						try {
							while ((line = reader.readLine()) != null) {
								content.append(line);
							}
						} finally {
							reader.close();
						}
						String body = content.toString();

						// replace for actived link

						body = body.replace("${actived_link}", aLink);
						// The ${username} placeholder receives the account's email address, not
						// its username.
						body = body.replace("${username}", account.getEmail());
						body = body.replace("${1pay_skype}", onepaySkype);
						body = body.replace("${1pay_yahoo}", onepayYahoo);

						// billing information
						
						body = body.replace(" ${billing_type}",MerchantProfileUtil.getBillingTypeNameByCode(billingInfoForm.getBilling_type()));
						// Each placeholder is replaced with the raw form value, not the encrypted
						// one.
						body = body.replace(" ${account_holder}",
								 billingInfoForm.getBank_account_holder());
						
						body = body.replace("${account_number}",
								billingInfoForm.getBank_account_number());
						
						body = body.replace("${branch_bank}",
								billingInfoForm.getBank_branch());
						body = body.replace("${bank_name}",
								 billingInfoForm.getBank_name());
						
						body = body.replace("${city_bank}",
								 billingInfoForm.getBank_city());
						

						// end replace
						// send verification email
						try {
							// Fixed sender and reply-to; the recipient is the account's own email.
							String from = "Example Pay - The simplest mobile payment platform <noreply@pay.example>";
							String replyTo = "noreply@pay.example";
							String to = account.getEmail();
							String cc = null;
							String bcc = null;
							String subject = "[Example Pay] Xác thực thông tin thanh toán.";
							// The email service is looked up from the application context on each
							// submit rather than injected.
							EmailService emailService = ServiceFinder
									.getContext(request).getBean("emailService",
											EmailService.class);
							emailService.sendEmail(from, replyTo, to, cc, bcc,
									subject, body);
						} catch (Exception e) {
							// The rethrow sends any send failure to the outermost catch, which
							// shows the form again with an error.
							throw e;
						}

					} catch (Exception e) {
						throw e;
					}
					// On success the success view is rendered with a notification naming the
					// address the email went to.
					return new ModelAndView(this.getSuccessView(),
							"notification", new StringBuilder(
									"Example Pay đã gửi một email đến địa chỉ ").append(
									account.getEmail()).append(
									" vui lòng kiểm tra email để hoàn thành việc xác thực thông tin thanh toán với Example Pay!")
									.toString());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Adds a global error whose default text says the verification email could not be
			// sent, then redisplays the form with the entered values.
			errors.reject("billing.info.verify.error", "Không gửi được email xác thực, vui lòng thử lại sau!");
			return showForm(request, errors, this.getFormView());
		}

		// Reached only when the command or the account was null; no email is sent on this path.
		return new ModelAndView(new StringBuilder("redirect:").append(
				this.getSuccessView()).toString());
	}

	// --------------------------------IoC ---------------------------------//

	/**
	 * @param billingInformationDAO the billingInformationDAO to set
	 */
	public void setBillingInformationDAO(
			BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}

	/**
	 * @param activeLink
	 *            the activeLink to set
	 */
	public void setActiveLink(String activeLink) {
		// Injected base URL; when unset the link begins with the text "null".
		this.activeLink = activeLink;
	}

	/**
	 * @param onepaySkype
	 *            the onepaySkype to set
	 */
	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}

	/**
	 * @param onepayYahoo
	 *            the onepayYahoo to set
	 */
	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}

	
	/**
	 * @param bankManager
	 *            the bankManager to set
	 */
	public void setBankManager(BankManager bankManager) {
		this.bankManager = bankManager;
	}
	
	/**
	 * @param provinceManager the provinceManager to set
	 */
	public void setProvinceManager(ProvinceManager provinceManager) {
		this.provinceManager = provinceManager;
	}
}
