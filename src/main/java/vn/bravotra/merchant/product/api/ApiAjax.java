/*
 * Serves the merchant console's AJAX calls. handleRequest reads the logged-in Account from the
 * session, picks a private handler by the "a" parameter, and each handler writes a short
 * plain-text, JSON or HTML answer straight to the response. Most handlers load a MerchantProduct
 * by "pid", check the caller against the product's merchant or the staff roles, change the product
 * or its card, SMS, WAP, IAC or bank charging config, and save it through merchantProductDAO. The
 * five charging-register handlers follow the same order: validate, build the config, set the
 * status, save the product, then mail either the admins or the merchant through
 * sendEmailForChargingRegister. SMS and IAC approvals also bind or release entries in the
 * command-code store held by smsCommandCodeDAO.
 */
package vn.bravotra.merchant.product.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.cache.dynacache.DynaCache;
import vn.bravotra.common.GeneratorUtil;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.common.UrlUtil;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.merchant.product.controllers.AbstractConsoleManagerController;
import vn.bravotra.merchant.product.model.BankChargingConfig;
import vn.bravotra.merchant.product.model.CardChargingConfig;
import vn.bravotra.merchant.product.model.IacChargingConfig;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsChargingConfig;
import vn.bravotra.merchant.product.model.SmsCommandCode;
import vn.bravotra.merchant.product.model.WapChargingConfig;
import vn.bravotra.merchant.tools.ApiLayerCacheCleaner;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;
import vn.bravotra.vietnamese.VnUtils;
import vn.bravotra.web.tld.MyCustomTagLib;

public class ApiAjax extends AbstractConsoleManagerController {

	private static final Logger		logger		= Logger.getLogger(ApiAjax.class);
	/**
	 * Substituted for the ${1pay_skype} placeholder in every mail body; it stays empty unless the
	 * setter is called. onepayYahoo fills ${1pay_yahoo} the same way.
	 */
	private String					onepaySkype	= "";
	private String					onepayYahoo	= "";
	private EmailService			emailService;

	/**
	 * Kept in this class's own field by the overriding setter. It serves the owner-chain walk in
	 * getStaffManagerOfMerchant and the bcc lookup in the mailer.
	 */
	private AccountDAO				accountDAO;
	/**
	 * Used only by checkExisted8x38GWCommandCode, which fetches the gateway's command list through
	 * this cache with the full request URL as the key.
	 */
	private DynaCache				dynaCache;

	/**
	 * Mail body templates loaded once by the static block below, one for each mail kind: merchant
	 * submission, staff approval and staff rejection.
	 */
	private static String			emailSubmitChargingTemplate;
	private static String			emailApprovedPendingChargingTemplate;
	private static String			emailRejectChargingTemplate;
	/**
	 * Fixed list view of Utils.mobileOperators, built once; opeUpdate checks every submitted
	 * operator against it.
	 */
	private static final List<String>	VALID_OPERATORS;

	static {
		// Each template is read as UTF-8 from the classpath in its own try block, so one failed
		// resource leaves only that field null and the other two still load.
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_submit_charging_template.html"), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				// readLine drops line terminators, so the stored template is the whole resource
				// joined into a single line with no newlines.
				sb.append(line);
			}
			emailSubmitChargingTemplate = sb.toString();
		} catch (Exception e) {
		} finally {
			// Failures are swallowed. A template that could not be read stays null, and the later
			// replace on it throws inside the mailer's own catch, so no mail is sent for that
			// case.
			IOUtils.closeQuietly(br);
		}

		try {
			br = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_approved_pending_charging_template.html"), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			emailApprovedPendingChargingTemplate = sb.toString();
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(br);
		}

		try {
			br = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_reject_charging_template.html"), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			emailRejectChargingTemplate = sb.toString();
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(br);
		}

		VALID_OPERATORS = Arrays.asList(Utils.mobileOperators);
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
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

	public void setDynaCache(DynaCache dynaCache) {
		this.dynaCache = dynaCache;
	}

	/**
	 * Builds and sends one notification about a charging request. A merchant submission goes to
	 * adminEmails with the merchant as reply-to. A staff decision goes only to merchantEmail, and
	 * it uses the approval or the rejection template depending on whether chargingStatus is
	 * "approved_pending". Every exception is caught here, so a mail failure never undoes the save
	 * that the caller has already done.
	 */
	private void sendEmailForChargingRegister(String chargingServiceCode, String merchantEmail, List<String> adminEmails, boolean isStaff, MerchantProduct prod, String chargingStatus) {

		try {
			// Turns the code, such as "SMS", into the display text that fills ${charging} in both
			// the subject and the body.
			String charging = MyCustomTagLib.chargingServiceCode2Text(chargingServiceCode);

			// The fixed support address is added to the caller's own list, and only once. It
			// reaches the recipients only when isStaff is false, because staff mails go to the
			// merchant alone.
			if (!adminEmails.contains("staff.member@paygate.example")) {
				adminEmails.add("staff.member@paygate.example");
			}

			String from = "PayGate - The simplest payment platform <noreply@paygate.example>";
			// Reply-to and recipients swap by direction: a merchant's request is answered by
			// replying to the merchant, while a staff decision comes from the no-reply sender.
			String replyTo = !isStaff ? merchantEmail : "noreply@paygate.example";
			List<String> to = !isStaff ? adminEmails : Arrays.asList(merchantEmail);
			System.out.println("EMAILTO:" + to);
			List<String> cc = new ArrayList<String>();
			List<String> bcc = new ArrayList<String>();
			try {
				// Bcc cho bizSupportManager
				List<Account> bizSupportManagerAccounts = accountDAO.findByRole(new String[] { "biz_supporter" });
				// Only accounts returned for the biz_supporter role that are also flagged
				// isBizSupportManager and have a non-blank email are blind-copied. A failed lookup
				// just leaves bcc empty.
				if (bizSupportManagerAccounts != null && bizSupportManagerAccounts.size() > 0) {
					for (Account bizSupportManagerAccount : bizSupportManagerAccounts) {
						if (bizSupportManagerAccount.isBizSupportManager() && !StringUtils.isBlank(bizSupportManagerAccount.getEmail())) {
							bcc.add(bizSupportManagerAccount.getEmail());
						}
					}
				}
			} catch (Exception e1) {
			}
			// Of the placeholders replaced on the next line, only ${charging} appears in these
			// subject literals, so the other replace calls leave the subject unchanged. For staff,
			// "approved_pending" gives the approval wording and any other status gives the
			// rejection wording.
			String subject = !isStaff ? "[PayGate] De nghi phe duyet ket noi ${charging}" : "[PayGate] " + ("approved_pending".equalsIgnoreCase(chargingStatus) ? "Duyet" : "Tu choi") + " de nghi ket noi ${charging}";
			subject = subject.replace("${merchant}", prod.getMerchant()).replace("${product_name}", prod.getTitle()).replace("${product_id}", prod.getId() + "").replace("${charging}", charging);
			String body = "";

			// A merchant submission uses the submit template. A staff decision uses the approval
			// template, with its verification fields, only for "approved_pending"; every other
			// staff status falls to the rejection template.
			if (!isStaff) {
				body = emailSubmitChargingTemplate.replace("${merchant}", prod.getMerchant()).replace("${product_name}", prod.getTitle()).replace("${product_id}", prod.getId() + "").replace("${charging}", charging).replace("${1pay_skype}", onepaySkype).replace("${1pay_yahoo}", onepayYahoo);
			} else {
				// bat dau neu la approved thi sinh mail cho finish register
				if ("approved_pending".equalsIgnoreCase(chargingStatus)) {
					String chargingType = "";
					String ext = "";
					// ext collects the charging-specific identifiers that go into the verification
					// hash: the access key for CARD, WAP and BANK, command plus provider for SMS,
					// and game code plus rep code for IAC. An unknown code leaves both
					// chargingType and ext empty.
					if ("CARD".equalsIgnoreCase(chargingServiceCode)) {
						chargingType = "CARD";
						ext = StringUtils.trimToEmpty(prod.getCard_charging().getAccess_key());
					} else if ("SMS".equalsIgnoreCase(chargingServiceCode)) {
						chargingType = "SMS";
						ext = StringUtils.trimToEmpty(prod.getSms_charging().getCommand()) + StringUtils.trimToEmpty(prod.getSms_charging().getProvider());
					} else if ("WAP".equalsIgnoreCase(chargingServiceCode)) {
						chargingType = "WAP";
						ext = StringUtils.trimToEmpty(prod.getWap_charging().getAccess_key());
					} else if ("IAC".equalsIgnoreCase(chargingServiceCode)) {
						chargingType = "IAC";
						ext = StringUtils.trimToEmpty(prod.getIac_charging().getGame_code()) + StringUtils.trimToEmpty(prod.getIac_charging().getRep_code());
					} else if ("BANK".equalsIgnoreCase(chargingServiceCode)) {
						chargingType = "BANK";
						ext = StringUtils.trimToEmpty(prod.getBank_charging().getAccess_key());
					}

					// The same millisecond timestamp is hashed and also placed in the body as
					// ${time}, so the mail carries every input of the hash except the product
					// access key.
					String currTime = System.currentTimeMillis() + "";
					// For example, access key "K", SMS command "abc" and provider "8x38" at time
					// 1000 hash the string "K_abc8x38_1000" with encryptMD5.
					String verifyString = Utils.encryptMD5(prod.getAccess_key() + "_" + ext + "_" + currTime);

					body = emailApprovedPendingChargingTemplate.replace("${merchant}", prod.getMerchant()).replace("${product_name}", prod.getTitle()).replace("${product_id}", prod.getId() + "").replace("${charging}", charging).replace("${1pay_skype}", onepaySkype).replace("${1pay_yahoo}", onepayYahoo).replace("${charging_type}", chargingType).replace("${verify_string}", verifyString).replace("${time}", currTime);
				} else {
					body = emailRejectChargingTemplate.replace("${merchant}", prod.getMerchant()).replace("${product_name}", prod.getTitle()).replace("${product_id}", prod.getId() + "").replace("${charging}", charging).replace("${1pay_skype}", onepaySkype).replace("${1pay_yahoo}", onepayYahoo);
				}
			}
			// cc is always empty here. Recipients come only from the to list built above and the
			// biz-support bcc list.
			emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);

		} catch (Exception e) {
		}
	}

	/**
	 * Walks up the owner chain from a merchant and returns the highest staff or biz-staff ancestor
	 * that is reached while every owner on the way is staff. For example, merchant m owned by
	 * staff s1, and s1 owned by staff s2 who has no owner, gives s2. If s1 is owned by a non-staff
	 * account, the deeper call returns null, and so does this one. A merchant with no owner, or
	 * one whose owner is not staff, also gives null.
	 */
	private Account getStaffManagerOfMerchant(Account merchant) {
		if (StringUtils.isNotEmpty(merchant.getOwner())) {
			Account currOwner = accountDAO.find(merchant.getOwner());
			if (currOwner != null && (currOwner.isStaff() || currOwner.isBizStaff())) {
				if (StringUtils.isNotEmpty(currOwner.getOwner())) {
					return getStaffManagerOfMerchant(currOwner);
				} else {
					return currOwner;
				}
			}
		}

		return null;
	}

	/**
	 * Entry point for every AJAX action. It always returns null because each handler writes its
	 * answer straight to the output stream. Any exception from a handler becomes the response
	 * body: its message, or its toString when the message is null.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {

		response.setContentType("text/html");

		response.setCharacterEncoding("UTF-8");
		System.out.println(request.getQueryString());

		try {
			// The same session attribute gates every action. Without a login the caller gets the
			// Vietnamese "not logged in" text and no handler runs.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			if (account == null) {
				response.getOutputStream().write("Chưa đăng nhập".getBytes());
				return null;
			}

			// Action names are matched case-insensitively. An unknown or missing "a" matches no
			// branch and leaves the response body empty.
			String action = request.getParameter("a");
			if ("get_product_active_status".equalsIgnoreCase(action)) {
				getProductActiveStatus(request, response);
			} else if ("product_active_change".equalsIgnoreCase(action)) {
				changeProductActivedStatus(request, response);
			} else if ("product_key_generator".equalsIgnoreCase(action)) {
				changeProductAccessKey(request, response);
			} else if ("card_charging_register".equalsIgnoreCase(action)) {
				registerProductCardCharging(request, response);
			} else if ("sms_charging_register".equalsIgnoreCase(action)) {
				registerProductSMSCharging(request, response);
			} else if ("wap_charging_register".equalsIgnoreCase(action)) {
				registerProductWapCharging(request, response);
			} else if ("iac_charging_register".equalsIgnoreCase(action)) {
				registerProductIacCharging(request, response);
			} else if ("bank_charging_register".equalsIgnoreCase(action)) {
				registerProductBankCharging(request, response);
			} else if ("service_code_check".equalsIgnoreCase(action)) {
				// The check returns true when the command code is already taken, so "1" here means
				// taken and "0" means free.
				boolean ckhCommandCode = checkSMSChargingServiceCode(request, response);
				response.getOutputStream().write((ckhCommandCode ? "1" : "0").getBytes());
			} else if ("get_charging_data".equalsIgnoreCase(action)) {
				getProductChargingConfigData(request, response);
			} else if ("product_update".equalsIgnoreCase(action)) {
				updateProduct(request, response);
			} else if ("referers_update".equalsIgnoreCase(action)) {
				updateProductReferers(request, response);
			} else if ("approve_constract".equalsIgnoreCase(action)) {
				approveConstract(request, response);
			} else if ("disapprove_constract".equalsIgnoreCase(action)) {
				disApproveConstract(request, response);
			} else if ("sms_command_code_for_product".equalsIgnoreCase(action)) {
				smsCommandCodeForProduct(request, response);
			} else if ("sms_mo_url_update".equalsIgnoreCase(action)) {
				moUrlUpdate("sms", request, response);
			} else if ("iac_mo_url_update".equalsIgnoreCase(action)) {
				moUrlUpdate("iac", request, response);
			} else if ("sms_ope_update".equalsIgnoreCase(action)) {
				opeUpdate("sms", request, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Handlers report validation failures by throwing an Exception with a user-facing
			// message, and this line is where that message reaches the browser as plain text.
			response.getOutputStream().write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes());
		}

		return null;
	}

	/**
	 * Writes HTML optgroup/option markup listing the SMS command codes available for one product
	 * and one service number "s". Each non-empty list of codes becomes an optgroup named by its
	 * label. The code named under the "<s>_selected_cmd" key is marked selected.
	 */
	private void smsCommandCodeForProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// Staff here means a merchant manager, or staff with one of the manager roles, as decided
		// by requiredManagerPermission.
		boolean isStaff = requiredManagerPermission(account);

		String productId = StringUtils.trimToEmpty(request.getParameter("pid"));
		String merchant = StringUtils.trimToEmpty(request.getParameter("m"));
		String serviceNumber = StringUtils.trimToEmpty(request.getParameter("s"));

		// A non-staff caller with no "m" lists codes for its own account, and one that passes "m"
		// gets that merchant. Staff always get the product's real merchant, and "m" is ignored
		// when the product exists.
		if (merchant.length() == 0 && !isStaff) {
			merchant = account.getUsername();
		} else if (isStaff) { // staff: lay merchant theo san pham
			MerchantProduct prod = merchantProductDAO.findMerchantProductById(productId);
			if (prod != null) {
				merchant = prod.getMerchant();
			}
		}

		// Both a product id and a merchant are required. Without them the call ends with status
		// 500 and an empty body.
		if (productId.length() != 0 && merchant.length() != 0) {
			Account merchantAcc = accountDAO.find(merchant);
			Map<String, Map<String, Object>> allServiceMap = smsCommandCodeDAO.getAllSMSServiceMap(account, productId, merchantAcc, serviceNumber.length() > 0 ? Arrays.asList(serviceNumber) : null);

			StringBuilder sb = new StringBuilder();
			// Labels are the keys of the inner map for this service number, and they include the
			// "<s>_selected_cmd" entry itself.
			List<String> labels = new ArrayList<String>(allServiceMap.get(serviceNumber).keySet());
			if (labels != null && labels.size() > 0) {
				Collections.sort(labels);
				for (String lb : labels) {
					List<String> cmdCodes = null;
					try {
						// An entry whose value is not a List, such as the selected-command string,
						// throws ClassCastException here. It is caught, leaves cmdCodes null and
						// is skipped by the next check.
						cmdCodes = (List<String>) allServiceMap.get(serviceNumber).get(lb);
					} catch (Exception e) {
					}
					if (cmdCodes == null || cmdCodes.size() == 0) {
						continue;
					}
					// A leading "cmd " is cut from the group label in any letter case, so "Cmd
					// Games" is shown as "Games".
					sb.append("<optgroup label=\"" + (lb.toLowerCase().startsWith("cmd ") ? lb.substring("cmd ".length()) : lb) + "\">");

					String selectedCmd = null;
					// The selected command is looked up again for every label, but it is the same
					// value each time, so one code can be marked selected in each group that
					// contains it.
					if (allServiceMap.get(serviceNumber).containsKey(serviceNumber + "_selected_cmd")) {
						selectedCmd = (String) allServiceMap.get(serviceNumber).get(serviceNumber + "_selected_cmd");
					}

					for (String cmdCode : cmdCodes) {
						if (StringUtils.isEmpty(cmdCode)) {
							continue;
						}
						// Matching against the selected command ignores case, so a stored "ABC"
						// selects the option "abc".
						sb.append("<option " + (cmdCode.equalsIgnoreCase(selectedCmd) ? "selected=\"selected\" " : "") + "value=\"" + cmdCode + "\">" + cmdCode + "</option>");
					}
					sb.append("</optgroup>");
				}
			}
			response.getOutputStream().write(sb.toString().getBytes());
			return;
		}

		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/**
	 * Replaces the URL that receives MO messages: the SMS endpoint for "sms" or the IAC notify URL
	 * for "iac". Only the product's own merchant may do this; staff roles are not accepted. Any
	 * other chargingType passes the checks and saves the product unchanged, then writes "1".
	 */
	private void moUrlUpdate(String chargingType, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account == null) {
			response.getOutputStream().write(403);
			return;
		}

		String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));
		MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
		if (prod == null) {
			throw new Exception("Không có sản phẩm id = " + prodId);
		}
		
		// The username is compared to the product's merchant without regard to case, the same
		// ownership test used across this class.
		if (!account.getUsername().equalsIgnoreCase(prod.getMerchant())) {
			throw new Exception("Bạn không có quyền cập nhật URL nhận MO");
		}
		
		String moUrl = request.getParameter("mo_url");
		// The URL is validated before the charging config is checked, so a bad URL is reported
		// even when the product has no config of that type.
		if (!UrlUtil.isValidUrl(moUrl)) {
			throw new Exception("URL nhận MO không hợp lệ");
		}
		
		if ("sms".equalsIgnoreCase(chargingType)) {
			if (prod.getSms_charging() == null) {
				throw new Exception("Sản phẩm id = " + prodId + " không có sms charging");
			}
			
			prod.getSms_charging().setEndpoint(moUrl);
		}
		else if ("iac".equalsIgnoreCase(chargingType)) {
			if (prod.getIac_charging() == null) {
				throw new Exception("Sản phẩm id = " + prodId + " không có iac charging");
			}
			
			prod.getIac_charging().setNotify_url(moUrl);
		}
		
		// The product is saved only after every check has passed, so a thrown error leaves the
		// stored product as it was.
		merchantProductDAO.save(prod);
		
		response.getOutputStream().write("1".getBytes());
	}

	/**
	 * Writes the product's current ON/OFF state as seen by the caller: staff_action for managers
	 * and merchant_action for everyone else. The exception for an unknown id reaches handleRequest
	 * unchanged.
	 */
	private void getProductActiveStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = requiredManagerPermission(account);

			// No ownership test is made before this read, so the only gates are the login check in
			// handleRequest and the product lookup.
			response.getOutputStream().write((isStaff ? prod.getStaff_action() : prod.getMerchant_action()).getBytes());
			return;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Toggles the product ON or OFF. Staff and the merchant each toggle their own action field,
	 * and the product status is copied from whichever field changed. The client sends the state it
	 * currently shows as "pa", and the toggle runs only when that still matches the stored state.
	 * Otherwise the stored state is returned unchanged.
	 */
	private void changeProductActivedStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodActive = StringUtils.trimToEmpty(request.getParameter("pa"));
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			String actionStatus = prod.getMerchant_action();

			Account account = (Account) request.getSession().getAttribute("account_logined");
			// A manager who also owns the product is treated as the merchant, so the owner's own
			// switch is always the merchant switch.
			boolean isStaff = requiredManagerPermission(account);
			if (account.getUsername().equalsIgnoreCase(prod.getMerchant())) {
				isStaff = false;
			}

			// Of the manager roles, only operators and biz supporters may use the staff switch;
			// any other manager is refused.
			if (isStaff) {
				if (!account.isOperator() && !account.isBizSupporter()) {
					throw new Exception("Bạn không có quyền ON/OFF sản phẩm của merchant " + prod.getMerchant());
				}
				actionStatus = prod.getStaff_action();
			} else if (!account.getUsername().equalsIgnoreCase(prod.getMerchant())) {
				throw new Exception("Bạn không có quyền ON/OFF sản phẩm của merchant " + prod.getMerchant());
			}

			// khong thay doi
			if (!actionStatus.equals(prodActive)) {
				response.getOutputStream().write(actionStatus.getBytes());
				return;
			}

			// Staff toggle between "approved" and "reject", while the merchant toggles between
			// "approved" and "pending". Any other stored value, such as "pending" for staff, moves
			// to "approved".
			if (isStaff) {
				// onoff
				if ("approved".equalsIgnoreCase(actionStatus)) {
					prod.setStaff_action("reject");
				} else {
					prod.setStaff_action("approved");
				}
				prod.setStatus(prod.getStaff_action());
			} else {
				// merchant khong can xac nhan
				if ("approved".equalsIgnoreCase(actionStatus)) {
					prod.setMerchant_action("pending");
				} else {
					prod.setMerchant_action("approved");
				}

				prod.setStatus(prod.getMerchant_action());
			}

			// Only staff actions stamp the activation time and actor (and only when switching on),
			// and only staff actions append to the product log.
			if (isStaff) {
				if ("approved".equalsIgnoreCase(prod.getStaff_action())) {
					prod.setActived_time(new Date());
					prod.setActived_by_account(account.getUsername());
				}

				String log = StringUtils.trimToEmpty(prod.getLog());
				// Entries are separated by CRLF, "#", CRLF. Each entry is " ON" or " OFF", then
				// Date.toString(), then " by <username>: " and the trimmed "log" parameter. An
				// empty existing log gets no leading separator.
				log += (log.length() > 0 ? ("\r\n#\r\n") : "") + ("approved".equalsIgnoreCase(prod.getStaff_action()) ? " ON" : " OFF") + new Date().toString() + " by " + account.getUsername() + ": " + StringUtils.trimToEmpty(request.getParameter("log"));

				prod.setLog(log);
			}

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			response.getOutputStream().write((isStaff ? prod.getStaff_action() : prod.getMerchant_action()).getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Generates a new access key and secret for the product. Only the product's merchant, an
	 * operator or a biz supporter may do this. The answer "1,<access>,<secret>" lets the page show
	 * the new pair straight away.
	 */
	private void changeProductAccessKey(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			// The null check comes first in the condition, so a missing session account is refused
			// here rather than failing on getUsername.
			if (account == null || (!account.getUsername().equalsIgnoreCase(prod.getMerchant()) && !account.isOperator() && !account.isBizSupporter())) {
				throw new Exception("Bạn không có quyền thay đổi mã truy cập của sản phẩm.");
			}

			String access = GeneratorUtil.generateAccessKey();
			String secret = GeneratorUtil.generateSecret();

			prod.setAccess_key(access);
			prod.setSecret(secret);
			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			// The new values replace the old ones in the saved product, so the previous pair is no
			// longer stored after this call.
			response.getOutputStream().write(("1," + access + "," + secret).getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Registers or decides card charging for a product. A merchant submission sets status
	 * "pending". Staff set "approved_pending" when approve_submit is "approve" and "reject"
	 * otherwise. The product is saved before the mail is sent, so a mail failure never blocks the
	 * change.
	 */
	private void registerProductCardCharging(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			// As in the other handlers, a manager who owns the product acts as the merchant.
			boolean isStaff = requiredManagerPermission(account);
			if (prod.getMerchant().equalsIgnoreCase(account.getUsername())) {
				isStaff = false;
			}

			// Managers who are neither operators nor biz supporters may not decide. After this and
			// the next check, the caller is either the owner or a deciding staff member.
			if (isStaff && (!account.isOperator() && !account.isBizSupporter())) {
				throw new Exception("Bạn không có quyền [Xác nhận]/[Từ chối] sản phẩm của merchant " + prod.getMerchant());
			}

			if (!isStaff && !prod.getMerchant().equalsIgnoreCase(account.getUsername())) {
				throw new Exception("Bạn không có quyền đăng ký thanh toán cho sản phẩm của merchant " + prod.getMerchant());
			}

			// An existing config is updated in place, so fields this form does not send, such as
			// the comment on a merchant resubmission, keep their old values.
			CardChargingConfig prodCharg = prod.getCard_charging() != null ? prod.getCard_charging() : new CardChargingConfig();
			prodCharg.setAccess_key(StringUtils.trimToEmpty(request.getParameter("go_card_access_key")));
			prodCharg.setSecret_key(StringUtils.trimToEmpty(request.getParameter("go_card_secret_key")));
			// For example, staff with approve_submit="APPROVE" get "approved_pending" because the
			// match ignores case. Staff sending anything else, or nothing, get "reject". Merchants
			// always get "pending".
			prodCharg.setStatus((isStaff ? ("approve".equalsIgnoreCase(request.getParameter("approve_submit")) ? "approved_pending" : "reject") : "pending") + "");
			prodCharg.setUpdate_status_by_account(account.getUsername());

			// Staff decisions stamp the activation time and comment, while merchant submissions
			// reset the creation time. The two null checks below fill whichever time a new config
			// is still missing.
			if (isStaff) {
				prodCharg.setActived_time(new Date());
				prodCharg.setComment(StringUtils.trimToEmpty(request.getParameter("comment")));
			} else {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getCreated_time() == null) {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getActived_time() == null) {
				prodCharg.setActived_time(new Date());
			}

			prod.setCard_charging(prodCharg);

			// Also marks the product itself as approved on the acting side, merchant_action or
			// staff_action, whatever the charging status is.
			autoProductStatusPublish(isStaff, prodCharg.getStatus(), prod);

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			// Gui mail
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class);

			// A local AccountDAO bean is fetched from the context here, separate from the field
			// the setter fills. It lists every admin, operation manager and biz supporter as
			// candidate recipients.
			List<Account> adminAccounts = accountDAO.findByRole(new String[] { "admin", "operation_manager", "biz_supporter" });

			if (!isStaff) {
				// For a merchant submission, the staff manager found by walking the merchant's
				// owner chain is added, so that manager is told as well.
				Account staffManager = getStaffManagerOfMerchant(account);
				if (staffManager != null) {
					adminAccounts.add(staffManager);
				}
			}
			List<String> adminEmails = new ArrayList<String>();
			for (Account adminAccount : adminAccounts) {
				// Addresses are de-duplicated by exact string match, and accounts without an email
				// are skipped.
				if (StringUtils.isNotEmpty(adminAccount.getEmail()) && !adminEmails.contains(adminAccount.getEmail())) {
					adminEmails.add(adminAccount.getEmail());
				}
			}

			String merchantEmail = account.getEmail();
			// For staff, the address of the product's merchant account replaces the actor's own
			// whenever the actor's email differs from the merchant name and that account exists,
			// so the decision mail reaches the merchant.
			if (isStaff && !account.getEmail().equalsIgnoreCase(prod.getMerchant())) {
				Account merchantAcc = accountDAO.find(prod.getMerchant());
				if (merchantAcc != null) {
					merchantEmail = merchantAcc.getEmail();
				}
			}

			// The status passed here decides, inside the mailer, between the approval and the
			// rejection template for staff.
			sendEmailForChargingRegister("CARD", merchantEmail, adminEmails, isStaff, prod, prodCharg.getStatus());

			// The new charging status is the response, so the page can update its label without
			// reloading.
			response.getOutputStream().write(prodCharg.getStatus().getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Registers or decides SMS charging. The command code must not already belong to another
	 * product or merchant. When staff approve, the code must also be a free, approved entry in the
	 * code store. The config, its derived shortcodes and its operator list are rebuilt from the
	 * form, the store entry is bound or released to match the decision, and the mail goes out as
	 * for the other charging types.
	 */
	private void registerProductSMSCharging(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = requiredManagerPermission(account);
			if (prod.getMerchant().equalsIgnoreCase(account.getUsername())) {
				isStaff = false;
			}

			if (isStaff && (!account.isOperator() && !account.isBizSupporter())) {
				throw new Exception("Bạn không có quyền [Xác nhận]/[Từ chối] sản phẩm của merchant " + prod.getMerchant());
			}

			// service_number is the number pattern, such as "8x38", and it becomes the config's
			// provider. It is also used for code-store lookups and for building shortcodes.
			String serviceNumber = StringUtils.trimToEmpty(request.getParameter("service_number"));
			boolean chkCommandCode = false;
			String commandCode = null;
			// "selectCmd" means the code was picked from the store; any other radio value uses the
			// free-text service_code.
			if ("selectCmd".equalsIgnoreCase(request.getParameter("radio_cmd"))) {
				commandCode = StringUtils.trimToEmpty(request.getParameter("select_service_code"));
				try {
					chkCommandCode = checkExisted1PaySMSCommandCode(serviceNumber, commandCode, account, prod);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				commandCode = StringUtils.trimToEmpty(request.getParameter("service_code"));
				// A typed code containing a space is rejected, since a command code must be a
				// single word. An empty code passes this test.
				if (StringUtils.isNotEmpty(commandCode) && StringUtils.contains(commandCode, " ")) {
					throw new Exception(commandCode + " không chính xác, mã tin nhắn chỉ là 1 word.");
				}
				try {
					chkCommandCode = checkExisted1PaySMSCommandCode(serviceNumber, commandCode, account, prod);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The external gateway check runs only for merchant submissions on the "8x38"
					// pattern, and only when the local checks found no conflict. An error in the
					// gateway check leaves the code treated as free.
					if (!chkCommandCode & !isStaff & "8x38".equalsIgnoreCase(serviceNumber)) {
						chkCommandCode = checkExisted8x38GWCommandCode(commandCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Rejecting never fails on a code conflict, so staff can always turn down a request
			// that collides with another product.
			if (isStaff && !"approve".equalsIgnoreCase(request.getParameter("approve_submit"))) {
				chkCommandCode = false;
			}

			// This error message upper-cases the code, so it needs a non-null command; trimToEmpty
			// above guarantees that.
			if (chkCommandCode) {
				throw new Exception("Mã tin nhắn " + commandCode.toUpperCase() + " của đầu số " + serviceNumber + " đã tồn tại, xin chọn mã tin nhắn khác! ");
			}

			// For staff approval, the code must exist for this service number, have no merchant
			// yet, and have both status and provider_action set to "approved".
			if (isStaff && "approve".equalsIgnoreCase(request.getParameter("approve_submit"))) {
				boolean isValidCmd = false;

				SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(serviceNumber, commandCode);
				if (smsCommandCode != null && StringUtils.isBlank(smsCommandCode.getMerchant()) && smsCommandCode.getStatus().equalsIgnoreCase("approved") && smsCommandCode.getProvider_action().equalsIgnoreCase("approved")) {
					isValidCmd = true;
				}

				if (!isValidCmd) {
					throw new Exception("Mã tin nhắn " + commandCode.toUpperCase() + " của đầu số " + serviceNumber + " không hợp lệ, xin hãy kiểm tra lại kho mã! ");
				}
			}

			// These fields are copied trimmed into jsonData under their own names. MO and MT texts
			// have Vietnamese tone marks removed before they are stored.
			String[] params = { "service_number", "radio_cmd", "mo", "mo_receive_url", "mt", "mt_type" };

			JSONObject jsonData = new JSONObject();
			String SV_code = "service_code";
			for (String param : params) {
				String value = StringUtils.trimToEmpty(request.getParameter(param));
				if ("mt".equalsIgnoreCase(param) || ("mo".equalsIgnoreCase(param))) {
					value = VnUtils.removeTone(value);
				}
				jsonData.put(param, value);

				// service_code in jsonData is taken from whichever input the radio selected. A
				// radio value other than "selectCmd" or "txtCmd" leaves it unset, and getString
				// below then throws JSONException.
				if ("radio_cmd".equalsIgnoreCase(param)) {
					if ("selectCmd".equalsIgnoreCase(request.getParameter(param))) {
						jsonData.put(SV_code, StringUtils.trimToEmpty(request.getParameter("select_" + SV_code)));
					} else if ("txtCmd".equalsIgnoreCase(request.getParameter(param))) {
						jsonData.put(SV_code, StringUtils.trimToEmpty(request.getParameter(SV_code)));
					}
				}
			}

			// service_numbers holds the concrete numbers ticked on the form. Operators are
			// optional and are filtered to the known mobile operators.
			String[] serviceNumbers = request.getParameterValues("service_numbers");
			String[] operators = request.getParameterValues("operator");

			// At least one number is required, so the shortcode block below always runs.
			if (serviceNumbers == null || serviceNumbers.length == 0) {
				throw new Exception("Ban chua chon dau so nao, vi du 81xx,82xx,..!");
			}

			// The raw parameters are tested here, so MO or MT made only of spaces passes this
			// check and is stored as an empty string.
			String mo = request.getParameter("mo");
			String mt = request.getParameter("mt");
			if (StringUtils.isEmpty(mo) || StringUtils.isEmpty(mt)) {
				throw new Exception("Ban hay nhap day du kich ban MO,MT.!");
			}

			JSONArray jsonArr = new JSONArray();
			for (String st : serviceNumbers) {
				jsonArr.put(st);
			}
			jsonData.put("service_numbers", jsonArr);

			JSONArray jsonOpes = new JSONArray();
			// Unknown operator values are dropped silently. If none remain, "operators" is left
			// out and the config's existing operator list is kept.
			if (operators != null && operators.length > 0) {
				List<String> avaiOperators = Arrays.asList(Utils.mobileOperators);
				for (String operator : operators) {
					if (avaiOperators.contains(operator)) {
						jsonOpes.put(operator);
					}
				}

				if (jsonOpes.length() > 0) {
					jsonData.put("operators", jsonOpes);
				}
			}
			// As with the other charging types, an existing SMS config is updated in place,
			// keeping fields this form does not send.
			SmsChargingConfig prodCharg = prod.getSms_charging() != null ? prod.getSms_charging() : new SmsChargingConfig();
			prodCharg.setCommand(jsonData.getString(SV_code));
			prodCharg.setRadio_cmd(jsonData.getString("radio_cmd"));
			prodCharg.setDefault_mo(jsonData.getString("mo"));
			prodCharg.setEndpoint(jsonData.getString("mo_receive_url"));
			prodCharg.setDefault_mt(jsonData.getString("mt"));
			prodCharg.setMt_type(jsonData.getString("mt_type"));
			prodCharg.setProvider(jsonData.getString("service_number"));

			if (jsonArr.length() > 0) {
				// the second digit of each selected number picks the price level of the shortcode
				String[] shortcodes = new String[jsonArr.length()];
				for (int ii = 0; ii < jsonArr.length(); ii++) {
					String code = jsonArr.getString(ii);
					// Only the second character is read. For example, "8538" gives price 5 and
					// "8038" gives 0. A non-digit there throws NumberFormatException, which
					// handleRequest reports as text.
					int price = Integer.parseInt(code.charAt(1) + "");

					// The two special patterns map the digit through fixed eight-entry tables, so
					// for provider "8x38" a price of 5 picks codes[5]. A digit of 8 or 9 throws
					// ArrayIndexOutOfBoundsException.
					if ("8xx8".equalsIgnoreCase(prodCharg.getProvider())) {
						String[] codes = { "8008", "8118", "8228", "8338", "8448", "8558", "8658", "8758" };
						code = codes[price];
					} else if ("8x38".equalsIgnoreCase(prodCharg.getProvider())) {
						String[] codes = { "8038", "8138", "8238", "8328", "8438", "8538", "8638", "8738" };
						code = codes[price];
					} else {
						// Other patterns keep the provider's first character and everything from
						// its third character on, and take the middle digit from the selection.
						// For example, provider "8x98" with selection "8298" gives "8" + "2" +
						// "98" = "8298".
						code = prodCharg.getProvider().substring(0, 1) + code.substring(1, 2) + prodCharg.getProvider().substring(2);
					}
					shortcodes[ii] = code;
				}
				prodCharg.setShortcodes(shortcodes);
			}

			// Operators are replaced only when at least one valid value came in; otherwise the old
			// list stays.
			if (jsonOpes.length() > 0) {
				String[] _operators = new String[jsonOpes.length()];
				for (int i = 0; i < jsonOpes.length(); i++) {
					_operators[i] = jsonOpes.getString(i);
				}
				prodCharg.setOperators(_operators);
			}
			// Same status mapping as the other handlers: merchant gives "pending"; staff give
			// "approved_pending" on approve and "reject" otherwise.
			prodCharg.setStatus((isStaff ? ("approve".equalsIgnoreCase(request.getParameter("approve_submit")) ? "approved_pending" : "reject") : "pending") + "");

			// neu la merchant thi ko can check tiep
			if ("reject".equalsIgnoreCase(prodCharg.getStatus()) || "approved_pending".equalsIgnoreCase(prodCharg.getStatus())) {
				// The code store is searched with the lower-cased command. A staff rejection frees
				// the code if it belongs to this product's merchant. A staff approval binds a
				// still-free code to the merchant and copies the registration time and shortcodes.
				// Both record the actor and the decision.
				SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(prodCharg.getProvider(), prodCharg.getCommand().toLowerCase());
				if (smsCommandCode != null) {
					Date now = new Date();
					if ("reject".equalsIgnoreCase(prodCharg.getStatus()) && prod.getMerchant().equalsIgnoreCase(smsCommandCode.getMerchant())) {
						smsCommandCode.setMerchant(null);
					} else if ("approved_pending".equalsIgnoreCase(prodCharg.getStatus()) && StringUtils.isBlank(smsCommandCode.getMerchant())) {
						smsCommandCode.setStaff_actived_time(now);
						smsCommandCode.setMerchant(prod.getMerchant());
						// These values are read through prod.getSms_charging(), which at this
						// point is the config as attached to the product before this request.
						smsCommandCode.setMerchant_registered_time(prod.getSms_charging().getCreated_time());
						smsCommandCode.setShort_codes(prod.getSms_charging().getShortcodes());
					}
					smsCommandCode.setUpdate_account(account.getUsername());
					smsCommandCode.setStaff_action(prodCharg.getStatus());
					smsCommandCode.setUpdated_time(now);
					smsCommandCodeDAO.save(smsCommandCode);
				}
			}

			prodCharg.setUpdate_time(new Date());
			prodCharg.setUpdate_status_by_account(account.getUsername());
			// Every save through this handler resets provider_status to "pending", whatever the
			// staff decision, so each change goes back for provider confirmation.
			prodCharg.setProvider_status("pending");

			if (isStaff) {
				prodCharg.setActived_time(new Date());
				prodCharg.setComment(StringUtils.trimToEmpty(request.getParameter("comment")));
			} else {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getCreated_time() == null) {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getActived_time() == null) {
				prodCharg.setActived_time(new Date());
			}

			prod.setSms_charging(prodCharg);

			// The product status is marked approved on the acting side before the save, in the
			// same way as in the other charging handlers.
			autoProductStatusPublish(isStaff, prodCharg.getStatus(), prod);

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			// Gui mail
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class);

			List<Account> adminAccounts = accountDAO.findByRole(new String[] { "admin", "operation_manager", "biz_supporter" });

			if (!isStaff) {
				Account staffManager = getStaffManagerOfMerchant(account);
				if (staffManager != null) {
					adminAccounts.add(staffManager);
				}
			}
			List<String> adminEmails = new ArrayList<String>();
			for (Account adminAccount : adminAccounts) {
				if (StringUtils.isNotEmpty(adminAccount.getEmail()) && !adminEmails.contains(adminAccount.getEmail())) {
					adminEmails.add(adminAccount.getEmail());
				}
			}

			String merchantEmail = account.getEmail();
			if (isStaff && !account.getEmail().equalsIgnoreCase(prod.getMerchant())) {
				Account merchantAcc = accountDAO.find(prod.getMerchant());
				if (merchantAcc != null) {
					merchantEmail = merchantAcc.getEmail();
				}
			}

			// Mail recipients and the merchant address are worked out exactly as in the card
			// handler above.
			sendEmailForChargingRegister("SMS", merchantEmail, adminEmails, isStaff, prod, prodCharg.getStatus());
			response.getOutputStream().write(prodCharg.getStatus().getBytes());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Registers or decides WAP charging. It takes the access key, secret key, back URL and error
	 * URL from the go_wap_* fields with no further checks, then follows the shared status, save
	 * and mail steps.
	 */
	private void registerProductWapCharging(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = requiredManagerPermission(account);
			if (prod.getMerchant().equalsIgnoreCase(account.getUsername())) {
				isStaff = false;
			}

			if (isStaff && (!account.isOperator() && !account.isBizSupporter())) {
				throw new Exception("Bạn không có quyền [Xác nhận]/[Từ chối] sản phẩm của merchant " + prod.getMerchant());
			}

			// The JSONObject only stages the trimmed values; nothing here serialises it. Each
			// value is read back into the config below.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("access_key", StringUtils.trimToEmpty(request.getParameter("go_wap_access_key")));
			jsonObject.put("secret_key", StringUtils.trimToEmpty(request.getParameter("go_wap_secret_key")));
			jsonObject.put("back_url", StringUtils.trimToEmpty(request.getParameter("go_wap_back_url")));
			jsonObject.put("error_url", StringUtils.trimToEmpty(request.getParameter("go_wap_error_url")));

			// An existing WAP config is updated in place, so fields this form does not send are
			// kept.
			WapChargingConfig prodCharg = prod.getWap_charging() != null ? prod.getWap_charging() : new WapChargingConfig();
			prodCharg.setAccess_key(jsonObject.getString("access_key"));
			prodCharg.setSecret_key(jsonObject.getString("secret_key"));
			prodCharg.setBack_url(jsonObject.getString("back_url"));
			prodCharg.setError_url(jsonObject.getString("error_url"));
			prodCharg.setStatus((isStaff ? ("approve".equalsIgnoreCase(request.getParameter("approve_submit")) ? "approved_pending" : "reject") : "pending") + "");
			prodCharg.setUpdate_status_by_account(account.getUsername());
			if (isStaff) {
				prodCharg.setActived_time(new Date());
				prodCharg.setComment(StringUtils.trimToEmpty(request.getParameter("comment")));
			} else {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getCreated_time() == null) {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getActived_time() == null) {
				prodCharg.setActived_time(new Date());
			}

			prod.setWap_charging(prodCharg);

			autoProductStatusPublish(isStaff, prodCharg.getStatus(), prod);

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			// Gui mail
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class);

			List<Account> adminAccounts = accountDAO.findByRole(new String[] { "admin", "operation_manager", "biz_supporter" });

			if (!isStaff) {
				Account staffManager = getStaffManagerOfMerchant(account);
				if (staffManager != null) {
					adminAccounts.add(staffManager);
				}
			}
			List<String> adminEmails = new ArrayList<String>();
			for (Account adminAccount : adminAccounts) {
				if (StringUtils.isNotEmpty(adminAccount.getEmail()) && !adminEmails.contains(adminAccount.getEmail())) {
					adminEmails.add(adminAccount.getEmail());
				}
			}

			String merchantEmail = account.getEmail();
			if (isStaff && !account.getEmail().equalsIgnoreCase(prod.getMerchant())) {
				Account merchantAcc = accountDAO.find(prod.getMerchant());
				if (merchantAcc != null) {
					merchantEmail = merchantAcc.getEmail();
				}
			}

			sendEmailForChargingRegister("WAP", merchantEmail, adminEmails, isStaff, prod, prodCharg.getStatus());

			response.getOutputStream().write(prodCharg.getStatus().getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	private void registerProductIacCharging(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = requiredManagerPermission(account);
			if (prod.getMerchant().equalsIgnoreCase(account.getUsername())) {
				isStaff = false;
			}

			if (isStaff && (!account.isOperator() && !account.isBizSupporter())) {
				throw new Exception("Bạn không có quyền [Xác nhận]/[Từ chối] sản phẩm của merchant " + prod.getMerchant());
			}

			// The provider must be one of SharedConstants.IAC_ALL_ACTIVED_PROVIDERS, and this
			// check runs for merchants and staff alike, before any other IAC validation.
			String provider = StringUtils.trimToEmpty(request.getParameter("provider"));
			if (!Arrays.asList(SharedConstants.IAC_ALL_ACTIVED_PROVIDERS).contains(provider)) {
				throw new Exception("Provider không hợp lệ.");
			}

			// The two MO fields and MT are taken trimmed. MT loses its Vietnamese tone marks, so
			// the 150-character limit below applies to the converted text.
			String moVtm = StringUtils.trimToEmpty(request.getParameter("mo_vtm"));
			String moVms = StringUtils.trimToEmpty(request.getParameter("mo_vms"));
			String mt = StringUtils.trimToEmpty(request.getParameter("mt"));
			if (!StringUtils.isBlank(mt)) {
				mt = VnUtils.removeTone(mt);
			}

			// On staff approval, both MO fields and MT are required. When the game-code group is
			// in use, the game code must exist under the "9029" number with no merchant yet, and
			// it is then bound to this merchant as "approved_pending".
			if (isStaff && "approve".equalsIgnoreCase(request.getParameter("approve_submit"))) {
				if (StringUtils.isBlank(moVtm) || StringUtils.isBlank(moVms) || StringUtils.isBlank(mt)) {
					throw new Exception("Các trường Viettel, MobiFone và kịch bản MT không được bỏ trống");
				}

				if (mt.length() > 150) {
					throw new Exception("Kịch bản MT không được vượt quá 150 kí tự");
				}

				// The rep-code group needs no code-store entry; only the game-code group reserves
				// a store entry.
				if (!"rep_code".equalsIgnoreCase(request.getParameter("code_group_radio"))) {
					String gameCode = StringUtils.trimToEmpty(request.getParameter("game_code"));
					SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode("9029", gameCode);
					if (smsCommandCode == null || !StringUtils.isBlank(smsCommandCode.getMerchant())) {
						throw new Exception("Mã dịch vụ '" + gameCode + "' đã được sử dụng hoặc không hợp lệ, vui lòng kiểm tra kho mã.");
					}

					Date now = new Date();
					smsCommandCode.setStaff_actived_time(now);
					smsCommandCode.setMerchant(prod.getMerchant());
					// The registration time comes from the config already on the product. This
					// binding is saved before the product, in the same request.
					smsCommandCode.setMerchant_registered_time(prod.getIac_charging().getCreated_time());
					smsCommandCode.setUpdate_account(account.getUsername());
					smsCommandCode.setStaff_action("approved_pending");
					smsCommandCode.setUpdated_time(now);
					smsCommandCodeDAO.save(smsCommandCode);
				}
			} else if (!"approve".equalsIgnoreCase(request.getParameter("approve_submit")) && !"rep_code".equalsIgnoreCase(request.getParameter("code_group_radio"))) {
				String gameCode = StringUtils.trimToEmpty(request.getParameter("game_code"));
				SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode("9029", gameCode);
				if (smsCommandCode != null && prod.getMerchant().equalsIgnoreCase(smsCommandCode.getMerchant())) {
					Date now = new Date();
					smsCommandCode.setMerchant(null);
					smsCommandCode.setUpdate_account(account.getUsername());
					smsCommandCode.setStaff_action("reject");
					smsCommandCode.setUpdated_time(now);
					smsCommandCodeDAO.save(smsCommandCode);
				}
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("access_key", StringUtils.trimToEmpty(request.getParameter("go_iac_access_key")));
			jsonObject.put("secret_key", StringUtils.trimToEmpty(request.getParameter("go_iac_secret_key")));
			jsonObject.put("provider", provider);

			// Only one code group is stored. The other field is saved as null below, so switching
			// groups clears the old code. Only an approval requires a non-empty code.
			if ("rep_code".equalsIgnoreCase(request.getParameter("code_group_radio"))) {
				String repCode = StringUtils.trimToEmpty(request.getParameter("rep_code"));

				if (repCode.length() == 0 && "approve".equalsIgnoreCase(request.getParameter("approve_submit"))) {
					throw new Exception("Bạn chưa chọn REP CODE");
				}

				jsonObject.put("rep_code", repCode);
			} else {
				String gameCode = StringUtils.trimToEmpty(request.getParameter("game_code"));

				if (gameCode.length() == 0 && "approve".equalsIgnoreCase(request.getParameter("approve_submit"))) {
					throw new Exception("Bạn chưa chọn GAME CODE");
				}

				jsonObject.put("game_code", gameCode);
			}

			jsonObject.put("notify_url", StringUtils.trimToEmpty(request.getParameter("go_iac_notify_url")));

			jsonObject.put("mo_vtm", moVtm);
			jsonObject.put("mo_vms", moVms);
			jsonObject.put("mt", mt);

			// An existing IAC config is updated in place. Its notify URL can also be changed later
			// through moUrlUpdate.
			IacChargingConfig prodCharg = prod.getIac_charging() != null ? prod.getIac_charging() : new IacChargingConfig();
			prodCharg.setAccess_key(jsonObject.getString("access_key"));
			prodCharg.setSecret_key(jsonObject.getString("secret_key"));
			prodCharg.setProvider(jsonObject.getString("provider"));
			// has() tells which group was submitted, so the unused code field is set to null
			// rather than kept from earlier.
			prodCharg.setGame_code(jsonObject.has("game_code") ? jsonObject.getString("game_code") : null);
			prodCharg.setRep_code(jsonObject.has("rep_code") ? jsonObject.getString("rep_code") : null);
			prodCharg.setMo_vms(jsonObject.getString("mo_vms"));
			prodCharg.setMo_vtm(jsonObject.getString("mo_vtm"));
			prodCharg.setMt(jsonObject.getString("mt"));
			prodCharg.setNotify_url(jsonObject.getString("notify_url"));
			prodCharg.setStatus((isStaff ? ("approve".equalsIgnoreCase(request.getParameter("approve_submit")) ? "approved_pending" : "reject") : "pending") + "");
			prodCharg.setUpdate_status_by_account(account.getUsername());
			if (isStaff) {
				prodCharg.setActived_time(new Date());
				prodCharg.setComment(StringUtils.trimToEmpty(request.getParameter("comment")));
			} else {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getCreated_time() == null) {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getActived_time() == null) {
				prodCharg.setActived_time(new Date());
			}

			prod.setIac_charging(prodCharg);

			autoProductStatusPublish(isStaff, prodCharg.getStatus(), prod);

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			// Gui mail
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class);

			List<Account> adminAccounts = accountDAO.findByRole(new String[] { "admin", "operation_manager", "biz_supporter" });

			if (!isStaff) {
				Account staffManager = getStaffManagerOfMerchant(account);
				if (staffManager != null) {
					adminAccounts.add(staffManager);
				}
			}
			List<String> adminEmails = new ArrayList<String>();
			for (Account adminAccount : adminAccounts) {
				if (StringUtils.isNotEmpty(adminAccount.getEmail()) && !adminEmails.contains(adminAccount.getEmail())) {
					adminEmails.add(adminAccount.getEmail());
				}
			}

			String merchantEmail = account.getEmail();
			if (isStaff && !account.getEmail().equalsIgnoreCase(prod.getMerchant())) {
				Account merchantAcc = accountDAO.find(prod.getMerchant());
				if (merchantAcc != null) {
					merchantEmail = merchantAcc.getEmail();
				}
			}

			sendEmailForChargingRegister("IAC", merchantEmail, adminEmails, isStaff, prod, prodCharg.getStatus());

			response.getOutputStream().write(prodCharg.getStatus().getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Registers or decides bank charging. It takes the access and secret keys, the transaction
	 * types and the return URL. Types and URL are checked only when approve_submit is "approve",
	 * so merchant submissions without that value skip the checks.
	 */
	private void registerProductBankCharging(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = requiredManagerPermission(account);
			if (prod.getMerchant().equalsIgnoreCase(account.getUsername())) {
				isStaff = false;
			}

			if (isStaff && (!account.isOperator() && !account.isBizSupporter())) {
				throw new Exception("Bạn không có quyền [Xác nhận]/[Từ chối] sản phẩm của merchant " + prod.getMerchant());
			}

			// go_bank_type is multi-valued, one value per ticked transaction type, and
			// getParameterValues returns null when none is ticked.
			String[] types = request.getParameterValues("go_bank_type");
			String returnUrl = StringUtils.trimToEmpty(request.getParameter("go_bank_return_url"));

			if ("approve".equalsIgnoreCase(request.getParameter("approve_submit"))) {
				if (types == null || types.length == 0) {
					throw new Exception("Bạn chưa chọn loại giao dịch nào");
				}

				if (StringUtils.isBlank(returnUrl) || !(returnUrl.startsWith("http://") || returnUrl.startsWith("https://"))) {
					throw new Exception("Url xử lý kết quả giao dịch không hợp lệ");
				}
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("access_key", StringUtils.trimToEmpty(request.getParameter("go_bank_access_key")));
			jsonObject.put("secret_key", StringUtils.trimToEmpty(request.getParameter("go_bank_secret_key")));
			jsonObject.put("types", types);
			jsonObject.put("return_url", returnUrl);

			BankChargingConfig prodCharg = prod.getBank_charging() != null ? prod.getBank_charging() : new BankChargingConfig();
			prodCharg.setAccess_key(jsonObject.getString("access_key"));
			prodCharg.setSecret_key(jsonObject.getString("secret_key"));

			// Types are replaced only when some were sent, so an empty form keeps the config's
			// previous types.
			if (types != null && types.length > 0) {
				prodCharg.setTypes(types);
			}
			prodCharg.setReturn_url(jsonObject.getString("return_url"));
			prodCharg.setStatus((isStaff ? ("approve".equalsIgnoreCase(request.getParameter("approve_submit")) ? "approved_pending" : "reject") : "pending") + "");
			prodCharg.setUpdate_status_by_account(account.getUsername());

			if (isStaff) {
				prodCharg.setActived_time(new Date());
				prodCharg.setComment(StringUtils.trimToEmpty(request.getParameter("comment")));
			} else {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getCreated_time() == null) {
				prodCharg.setCreated_time(new Date());
			}

			if (prodCharg.getActived_time() == null) {
				prodCharg.setActived_time(new Date());
			}

			prod.setBank_charging(prodCharg);

			autoProductStatusPublish(isStaff, prodCharg.getStatus(), prod);

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			// Gui mail
			AccountDAO accountDAO = ServiceFinder.getContext(request).getBean("accountDAO", AccountDAO.class);

			List<Account> adminAccounts = accountDAO.findByRole(new String[] { "admin", "operation_manager", "biz_supporter" });

			if (!isStaff) {
				Account staffManager = getStaffManagerOfMerchant(account);
				if (staffManager != null) {
					adminAccounts.add(staffManager);
				}
			}
			List<String> adminEmails = new ArrayList<String>();
			for (Account adminAccount : adminAccounts) {
				if (StringUtils.isNotEmpty(adminAccount.getEmail()) && !adminEmails.contains(adminAccount.getEmail())) {
					adminEmails.add(adminAccount.getEmail());
				}
			}

			String merchantEmail = account.getEmail();
			if (isStaff && !account.getEmail().equalsIgnoreCase(prod.getMerchant())) {
				Account merchantAcc = accountDAO.find(prod.getMerchant());
				if (merchantAcc != null) {
					merchantEmail = merchantAcc.getEmail();
				}
			}

			sendEmailForChargingRegister("BANK", merchantEmail, adminEmails, isStaff, prod, prodCharg.getStatus());

			response.getOutputStream().write(prodCharg.getStatus().getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Marks the product itself as approved on the acting side, merchant_action for merchants and
	 * staff_action for staff, after any charging registration. chargingStatus is accepted but does
	 * not change the outcome, so even a rejection sets staff_action to "approved".
	 */
	private void autoProductStatusPublish(boolean isStaff, String chargingStatus, MerchantProduct prod) {

		if (!isStaff) {
			prod.setMerchant_action("approved");
		} else {
			prod.setStaff_action("approved");
		}

	}

	/**
	 * Returns true when the external SMS gateway's command list, fetched through dynaCache,
	 * contains commandCode inside a Command element. An empty or missing answer counts as free
	 * (false). Errors propagate to the caller.
	 */
	private boolean checkExisted8x38GWCommandCode(String commandCode) throws Exception {

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("k", "YOUR_SMSGW_KEY");
			params.put("c", commandCode);

			// The gateway URL comes from the "sms.command.check.url" setting, followed by "?" and
			// the query string built from the k and c parameters.
			String url = SharedConstants.getSetting("sms.command.check.url") + "?" + MapUtil.mapToHttpQueryString(params);
			// The full URL is the cache key, so each distinct command code has its own cached
			// answer.
			String content = (String) dynaCache.getCachedItem(url);

			if (!StringUtils.isNotEmpty(content)) {
				return false;
			}
			// The code is quoted, so regex characters in it match literally. The match ignores
			// case and is not limited to whole words: "ab" matches <Command>XABY</Command>. With
			// DOTALL and lazy matching, the code may also be found anywhere between the first
			// opening and a later closing tag.
			Pattern pattern = Pattern.compile("<Command>.*?" + Pattern.quote(commandCode) + ".*?</Command>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(content);
			if (!matcher.find()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns true when the service number and command code are already in use elsewhere: by an
	 * approved product other than the given one, or by a code-store entry bound to a different
	 * merchant. The given product must not be null, since its id and merchant are read.
	 */
	private boolean checkExisted1PaySMSCommandCode(String serviceNumber, String commandCode, Account account, MerchantProduct product) throws Exception {
		boolean result = false;

		int offset = 0;
		int limit = 0;

		// Only products whose SMS config is "approved" are counted, so pending or rejected
		// requests by other products never block a code.
		List<MerchantProduct> products = merchantProductDAO.findMerchantProductsBySMSConfig(serviceNumber, commandCode, Arrays.asList("approved"), offset, limit);
		if (products != null && products.size() > 0) {
			for (MerchantProduct prod : products) {
				// The product being edited is skipped by id (ignoring case), so re-saving its own
				// code is not a conflict.
				if (prod.getId().equalsIgnoreCase(product.getId())) {
					continue;
				} else {
					return true;
				}
			}
		}

		// A store entry with no merchant, or one bound to this product's own merchant, is not a
		// conflict.
		SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(serviceNumber, commandCode);
		if (smsCommandCode != null && !StringUtils.isBlank(smsCommandCode.getMerchant()) && !smsCommandCode.getMerchant().equalsIgnoreCase(product.getMerchant())) {
			return true;
		}

		return result;
	}

	/**
	 * Backs the live "service_code_check" lookup. It applies the same local test as registration,
	 * plus the 8x38 gateway test for non-managers, and returns true when the code is taken.
	 */
	private boolean checkSMSChargingServiceCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");

		String commandCode = StringUtils.trimToEmpty(request.getParameter("service_code"));
		String serviceNumber = StringUtils.trimToEmpty(request.getParameter("service_number"));

		boolean isStaff = requiredManagerPermission(account);

		MerchantProduct prod = null;
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			prod = merchantProductDAO.findMerchantProductById(prodId);

		} catch (Exception e) {
			throw e;
		}

		// The local product and code-store test runs first, so the slower gateway request is made
		// only when that test finds no conflict.
		if (checkExisted1PaySMSCommandCode(serviceNumber, commandCode, account, prod) == true) {
			return true;
		}

		// Managers skip the gateway check, the same exemption registerProductSMSCharging gives to
		// staff.
		if ("8x38".equalsIgnoreCase(serviceNumber) && !isStaff) {
			if (checkExisted8x38GWCommandCode(commandCode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes the stored charging config of the type given by "ct" as a JSON object, so the
	 * registration forms can be filled in again. Field names match the form parameter names that
	 * the register handlers read.
	 */
	private void getProductChargingConfigData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Account account = (Account) request.getSession().getAttribute("account_logined");

			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			// Viewing is allowed for the product's merchant, any manager, operators, biz
			// supporters, and the account that MyCustomTagLib.getOwner returns for the merchant.
			if (!account.getUsername().equalsIgnoreCase(prod.getMerchant()) && !requiredManagerPermission(account) && !account.isOperator() && !account.isBizSupporter() && !account.getUsername().equalsIgnoreCase(MyCustomTagLib.getOwner(prod.getMerchant(), request))) {
				throw new Exception("Bạn không có quyền xem charging data của sản phẩm.");
			}

			JSONObject jsonData = new JSONObject();
			// An unknown or empty ct matches no branch, and "{}" is written, since an empty
			// JSONObject never serialises to a blank string.
			String chargingType = StringUtils.trimToEmpty(request.getParameter("ct"));

			try {

				if ("CARD".equalsIgnoreCase(chargingType)) {
					CardChargingConfig chargProf = prod.getCard_charging();
					jsonData.put("access_key", StringUtils.trimToEmpty(chargProf.getAccess_key()));
					jsonData.put("secret_key", StringUtils.trimToEmpty(chargProf.getSecret_key()));
					jsonData.put("comment", StringUtils.trimToEmpty(chargProf.getComment()));
				} else if ("SMS".equalsIgnoreCase(chargingType)) {
					SmsChargingConfig chargProf = prod.getSms_charging();
					jsonData.put("service_number", StringUtils.trimToEmpty(chargProf.getProvider()));

					// Shortcodes and operators are left out of the JSON when the config has none,
					// rather than sent as empty arrays.
					if (chargProf.getShortcodes() != null && chargProf.getShortcodes().length > 0) {
						jsonData.put("service_numbers", new JSONArray(chargProf.getShortcodes()));
					}

					if (chargProf.getOperators() != null && chargProf.getOperators().length > 0) {
						jsonData.put("operators", new JSONArray(chargProf.getOperators()));
					}

					jsonData.put("service_code", StringUtils.trimToEmpty(chargProf.getCommand()));
					jsonData.put("mo", StringUtils.trimToEmpty(chargProf.getDefault_mo()));
					jsonData.put("mo_receive_url", StringUtils.trimToEmpty(chargProf.getEndpoint()));
					jsonData.put("mt", StringUtils.trimToEmpty(chargProf.getDefault_mt()));
					jsonData.put("mt_type", StringUtils.trimToEmpty(chargProf.getMt_type()));
					// For configs saved without a radio choice, the choice is worked out:
					// "selectCmd" when the caller may use SMS on this number and the upper-cased
					// command is a store entry approved by both provider and staff, otherwise
					// "txtCmd".
					if (StringUtils.isBlank(chargProf.getRadio_cmd())) {
						String radio_cmd = "txtCmd";
						String serviceNumber = StringUtils.trimToEmpty(chargProf.getProvider());
						String commandCode = StringUtils.trimToEmpty(chargProf.getCommand()).toUpperCase();
						if (smsCommandCodeDAO.acceptSMS(account, serviceNumber)) {
							SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(serviceNumber, commandCode);
							if (smsCommandCode != null && smsCommandCode.getProvider_action().equalsIgnoreCase("approved") && smsCommandCode.getStatus().equalsIgnoreCase("approved")) {
								radio_cmd = "selectCmd";
							}
						}
						jsonData.put("radio_cmd", radio_cmd);
					} else {
						jsonData.put("radio_cmd", StringUtils.trimToEmpty(chargProf.getRadio_cmd()));
					}
					// amount is read from the stored config as is; no handler in this class sets
					// it.
					jsonData.put("amount", chargProf.getAmount());
					jsonData.put("comment", StringUtils.trimToEmpty(chargProf.getComment()));
				}

				else if ("WAP".equalsIgnoreCase(chargingType)) {
					WapChargingConfig chargProf = prod.getWap_charging();
					jsonData.put("access_key", StringUtils.trimToEmpty(chargProf.getAccess_key()));
					jsonData.put("secret_key", StringUtils.trimToEmpty(chargProf.getSecret_key()));
					jsonData.put("back_url", StringUtils.trimToEmpty(chargProf.getBack_url()));
					jsonData.put("error_url", StringUtils.trimToEmpty(chargProf.getError_url()));
					jsonData.put("comment", StringUtils.trimToEmpty(chargProf.getComment()));
				} else if ("IAC".equalsIgnoreCase(chargingType)) {
					IacChargingConfig chargProf = prod.getIac_charging();
					jsonData.put("access_key", StringUtils.trimToEmpty(chargProf.getAccess_key()));
					jsonData.put("secret_key", StringUtils.trimToEmpty(chargProf.getSecret_key()));
					jsonData.put("provider", StringUtils.trimToEmpty(chargProf.getProvider()));
					if (!StringUtils.isBlank(chargProf.getGame_code())) {
						jsonData.put("game_code", StringUtils.trimToEmpty(chargProf.getGame_code()));
					}
					if (!StringUtils.isBlank(chargProf.getRep_code())) {
						jsonData.put("rep_code", StringUtils.trimToEmpty(chargProf.getRep_code()));
					}
					jsonData.put("notify_url", StringUtils.trimToEmpty(chargProf.getNotify_url()));
					jsonData.put("mo_vtm", StringUtils.trimToEmpty(chargProf.getMo_vtm()));
					jsonData.put("mo_vms", StringUtils.trimToEmpty(chargProf.getMo_vms()));
					jsonData.put("mt", StringUtils.trimToEmpty(chargProf.getMt()));
					jsonData.put("comment", StringUtils.trimToEmpty(chargProf.getComment()));
				} else if ("BANK".equalsIgnoreCase(chargingType)) {
					BankChargingConfig chargProf = prod.getBank_charging();
					jsonData.put("access_key", StringUtils.trimToEmpty(chargProf.getAccess_key()));
					jsonData.put("secret_key", StringUtils.trimToEmpty(chargProf.getSecret_key()));
					// Bank types are sent as a JSON array, matching the multi-valued go_bank_type
					// form field.
					jsonData.put("types", new JSONArray(chargProf.getTypes()));
					jsonData.put("return_url", StringUtils.trimToEmpty(chargProf.getReturn_url()));
					jsonData.put("comment", StringUtils.trimToEmpty(chargProf.getComment()));
				}

				String chargingData = jsonData.toString();
				if (StringUtils.isBlank(chargingData)) {
					throw new Exception("Không có charging data");
				}
				response.getOutputStream().write(chargingData.getBytes());
			} catch (Exception e) {
				// Every failure inside the block, including a missing config of the requested
				// type, becomes the same "no charging data" message.
				throw new Exception("Không có charging data");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Updates product details. Operators, biz supporters and the merchant may change the name,
	 * description and category, and all three must be non-blank. The account that getOwner returns
	 * for the merchant may pass without changing them, and may only change business_info.
	 */
	private void updateProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Operators, biz supporters and the merchant reach the else branch below. Everyone
			// else must be the merchant's owner, and passes the check without any title change.
			if (!account.isOperator() && !account.getUsername().equalsIgnoreCase(prod.getMerchant()) && !account.isBizSupporter()) {
				if (!account.getUsername().equalsIgnoreCase(MyCustomTagLib.getOwner(prod.getMerchant(), request))) {
					throw new Exception("Bạn không có quyền cập nhật sản phẩm.");
				}
			} else {
				// Untrimmed values are stored. isBlank only rejects missing or whitespace-only
				// input.
				String productName = request.getParameter("productName");
				String description = request.getParameter("description");
				String category = request.getParameter("productCategory");

				if (StringUtils.isBlank(productName)) {
					throw new Exception("Tên sản phẩm không hợp lệ");
				}

				if (StringUtils.isBlank(description)) {
					throw new Exception("Mô tả sản phẩm không hợp lệ");
				}

				if (StringUtils.isBlank(category)) {
					throw new Exception("Chủ đề không hợp lệ");
				}

				prod.setTitle(productName);
				prod.setDescription(description);
				prod.setCategory(category);
			}

			// business_info is changed only by operators, biz supporters and the merchant's owner,
			// and never by the merchant alone. Its trimmed value replaces the old one, even when
			// empty.
			if (account.isOperator() || account.getUsername().equalsIgnoreCase(MyCustomTagLib.getOwner(prod.getMerchant(), request)) || account.isBizSupporter()) {
				String business_info = StringUtils.trimToEmpty(request.getParameter("business_info"));
				prod.setBusiness_info(business_info);
			}

			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			response.getOutputStream().write("1".getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Replaces the product's comma-separated referer restriction list. Every piece must pass
	 * UrlUtil.validate after trimming. The whole trimmed string is stored as sent, with the spaces
	 * around the commas kept.
	 */
	private void updateProductReferers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));

			MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
			if (prod == null) {
				throw new Exception("Không có sản phẩm id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			if (!account.isOperator() && !account.getUsername().equalsIgnoreCase(prod.getMerchant()) && !account.isBizSupporter()) {
				throw new Exception("Bạn không có quyền cập nhật giới hạn truy cập của sản phẩm.");
			}

			String referers = StringUtils.trimToEmpty(request.getParameter("referers"));

			// For example, "a.com, b.com" is checked as "a.com" and "b.com". An empty parameter
			// still yields one empty piece, so UrlUtil.validate("") decides whether clearing the
			// list is allowed.
			for (String ref : referers.split(",")) {
				if (!UrlUtil.validate(StringUtils.trimToEmpty(ref))) {
					throw new Exception("Giới hạn truy cập không hợp lệ");
				}

			}
			prod.setReferers(referers);
			prod.setUpdated_time(new Date());
			merchantProductDAO.save(prod);

			response.getOutputStream().write("1".getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes "1" as the response body; no request parameter or product is read.
	 */
	private void approveConstract(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			System.out.println("OK");
			boolean rs = true;

			response.getOutputStream().write((rs ? "1" : "0").getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes "1" as the response body in the same way as approveConstract; the request is not
	 * read.
	 */
	private void disApproveConstract(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			System.out.println("OK");
			boolean rs = true;
			response.getOutputStream().write((rs ? "1" : "0").getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Lets operators and biz supporters replace the mobile operators allowed for a product's SMS
	 * charging. Every submitted "ope" value must be a known operator, and the first must be
	 * non-blank. The change is logged with the old and new lists. Types other than "sms" pass the
	 * checks and save the product unchanged.
	 */
	private void opeUpdate(String chargingType, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if (account == null) {
			response.getOutputStream().write(403);
			return;
		}

		String prodId = StringUtils.trimToEmpty(request.getParameter("pid"));
		MerchantProduct prod = merchantProductDAO.findMerchantProductById(prodId);
		if (prod == null) {
			throw new Exception("Không có sản phẩm id = " + prodId);
		}
		
		// A merchant who tries this is told, in the same message, to ask for the payment service
		// to be approved again instead.
		if (!account.isOperator() && !account.isBizSupporter()) {
			throw new Exception("Bạn không có quyền cập nhật nhà mạng" + (account.getUsername().equalsIgnoreCase(prod.getMerchant()) ? ". Nếu muốn thay đổi nhà mạng, bạn phải đề nghị duyệt lại dịch vụ thanh toán." : ""));
		}
		
		String[] opes = request.getParameterValues("ope");
		// Only the first value is tested for blankness. Every value, including any later blank
		// one, must also be in VALID_OPERATORS.
		if (opes != null && opes.length != 0 && !StringUtils.isBlank(opes[0])) {
			for(String ope : opes) {
				if (!VALID_OPERATORS.contains(ope)) {
					throw new Exception("Nhà mạng không hợp lệ");
				}
			}
		}
		
		else {
			throw new Exception("Nhà mạng không hợp lệ");
		}
		
		if ("sms".equalsIgnoreCase(chargingType)) {
			if (prod.getSms_charging() == null) {
				throw new Exception("Sản phẩm id = " + prodId + " không có sms charging");
			}
			
			if (account.isOperator() || account.isBizSupporter()) {
				// The log line records the actor, the old and new operator lists, the product's
				// access key and its merchant, so the change can be traced later.
				logger.info("account " + account.getUsername() + " đã thay đổi nhà mạng sms từ " + Arrays.asList(prod.getSms_charging().getOperators()) + " thành " + Arrays.asList(opes) + " sản phẩm '" + prod.getAccess_key() + "' của merchant: " + prod.getMerchant());
			}
			
			prod.getSms_charging().setOperators(opes);
		}
		
		merchantProductDAO.save(prod);
		
		response.getOutputStream().write("1".getBytes());
	}

	/**
	 * Decides manager status for the whole class: any account with the merchant_manager role, or a
	 * staff account whose checkRole call with the three manager role names returns true.
	 */
	private boolean requiredManagerPermission(Account account) {

		if (account.checkRole("merchant_manager")) {
			return true;
		}

		if (account.checkRole("staff") && account.checkRole("operation_manager", "biz_supporter", "merchant_manager")) {
			return true;
		}

		return false;
	}

	/**
	 * Tells whether a contract type requires a given charging type, using
	 * REQUIRED_MERCHANT_PRODUCT_CONTRACT with both keys upper-cased. Any exception, such as an
	 * unknown contract key, gives false.
	 */
	private boolean requiredMerchantContract(String contractType, String chargingType) {
		try {
			return SharedConstants.REQUIRED_MERCHANT_PRODUCT_CONTRACT.get(contractType.toUpperCase()).contains(chargingType.toUpperCase());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Prints a tab-separated table: one column for each charging service and one row for each
	 * contract, with "X" where that contract is required for the service and "O" where it is not.
	 */
	public static void main(String[] args) throws JSONException {

		System.out.print("\t");
		for (String ct : SharedConstants.ALL_CHARGING_SERVICES) {
			System.out.print(ct + "\t");
		}
		System.out.println("");

		for (String contract : SharedConstants.ALL_CONTRACT) {
			System.out.print(contract + "\t");
			for (String ct : SharedConstants.ALL_CHARGING_SERVICES) {
				try {
					// A lookup that throws, such as a contract missing from the map, prints
					// nothing for that cell, so the columns in that row shift left.
					System.out.print((SharedConstants.REQUIRED_MERCHANT_PRODUCT_CONTRACT.get(contract.toUpperCase()).contains(ct.toUpperCase()) ? "X" : "O") + "\t");
				} catch (Exception e) {
				}
			}
			System.out.println("");
		}
	}

	/**
	 * Passes two fixed cache-clearing endpoints to ApiLayerCacheCleaner.run, which does the
	 * requests.
	 */
	private void cleanApiLayerCache() {
		List<String> clearAPICacheUrls = Arrays.asList("http://192.168.2.10:6666/cardgw/clear_cache.jsp", "http://192.168.2.11:6666/cardgw/clear_cache.jsp");
		ApiLayerCacheCleaner apiLayerCacheCleaner = new ApiLayerCacheCleaner();
		apiLayerCacheCleaner.run(clearAPICacheUrls);
	}
}
