/*
 * Completes the card-charging e-contract step for a logged-in merchant, using contact details that
 * earlier steps left in the session. It first loads the merchant contract, from the session or
 * else the profile service, and fills it from those details. It then fills two HTML templates: a
 * general contract, and a card contract that is added to it. It saves both as articles, exports
 * the general one to PDF, and records an account flag. Finally it updates the contract's charging
 * services, saves the contract, and refreshes session state. Each persistence step has its own
 * try/catch, so one failure does not stop the later steps.
 */
package vn.bravotra.web.secure.controllers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.AccountProperty;
import vn.bravotra.account.property.dao.AccountPropertyDAO;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.ContractAccountInfo;

public class CardContractStep04Controller extends AbstractProtectedController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {
		try {
			// Without both this attribute and a logged-in account, nothing is changed and the view
			// is simply rendered.
			ContractAccountInfo accInfo = (ContractAccountInfo) request.getSession().getAttribute(
					"CARD_CONTRACT_ACCOUNT_INFO");
			if (accInfo != null) {
				Account account = (Account) request.getSession().getAttribute("account_logined");
				if (account != null) {
					MerchantProfileService merchantProfileService = ServiceFinder
							.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute(
							"merchant_contract_session");
					try {
						// A contract already cached in the session is reused as is; only a miss
						// goes to the service, and a found contract is cached for the next
						// request.
						if (merchantContract == null) {
							merchantContract = merchantProfileService.findMerchantContractByMerchant(account
									.getUsername());
							if (merchantContract != null) {
								request.getSession().setAttribute("merchant_contract_session",
										merchantContract);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (merchantContract == null) {
						// No stored contract yet, so a blank one keyed by the username is filled
						// and saved further down.
						merchantContract = new MerchantContract(account.getUsername());
					}
					// For any status other than 4, the trimmed form value replaces the stored one.
					// With status 4, only an empty form value gets through, and it is written as
					// an empty string. The same rule applies to the four fields below.
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getFullName())) {
						merchantContract.setMerchantName(StringUtils.trimToEmpty(accInfo.getFullName()));
					}
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getEmail())) {
						merchantContract.setEmail(StringUtils.trimToEmpty(accInfo.getEmail()));
					}
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getPhone())) {
						merchantContract.setPhone(StringUtils.trimToEmpty(accInfo.getPhone()));
					}
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getCmnd())) {
						merchantContract.setIdentity(StringUtils.trimToEmpty(accInfo.getCmnd()));
					}
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getAddress())) {
						merchantContract.setAddress(StringUtils.trimToEmpty(accInfo.getAddress()));
					}
					merchantContract.setModified_time(new Date());
					ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO",
							ArticleDAO.class);
					// build the general contract
					Calendar calendar = Calendar.getInstance();
					Article contractArticle = null;
					try {
						// The template is read in 1024-byte chunks and decoded as UTF-8 only after
						// the whole file is buffered, so multi-byte characters split across chunks
						// stay intact. If the resource is missing, getResourceAsStream returns
						// null, the read throws, and the catch below leaves contractArticle null.
						InputStream in = CardContractStep04Controller.class
								.getResourceAsStream("/vn/bravotra/templates/constract/contract_template.html");
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int nRead;
						byte[] data = new byte[1024];
						try {
							while ((nRead = in.read(data, 0, data.length)) != -1) {
								buffer.write(data, 0, nRead);
							}
						} finally {
							if (in != null) {
								in.close();
							}
						}
						buffer.flush();
						String content = buffer.toString("UTF-8");
						content = content.replace("${stt}", merchantContract.getId().toString());
						content = content.replace("${year}", "" + calendar.get(Calendar.YEAR));
						// User-supplied values are HTML-escaped because they are pasted straight
						// into HTML markup; the id and year are not.
						content = content.replace("${account}", escapeHtml(merchantContract.getMerchant()));
						content = content.replace("${cmnd}", escapeHtml(StringUtils.trimToEmpty(merchantContract.getIdentity())));
						content = content.replace("${email}", escapeHtml(StringUtils.trimToEmpty(merchantContract.getEmail())));
						content = content.replace("${address}", escapeHtml(StringUtils.trimToEmpty(merchantContract.getAddress())));
						content = content.replace("${phone}", escapeHtml(StringUtils.trimToEmpty(merchantContract.getPhone())));
						content = content.replace("${full_name}",
								escapeHtml(StringUtils.trimToEmpty(merchantContract.getMerchantName())));
						// These placeholders are blanked so that no raw ${...} markers remain in
						// the contract text.
						content = content.replace("${birth_day}", "");
						content = content.replace("${tai_khoan}", "");
						content = content.replace("${ngan_hang}", "");
						content = content.replace("${ma_so_thue}", "");

						// One article per merchant, e.g. merchant "abc" gives key
						// "abc_merchant_contract_content".
						String contractContentKey = "" + merchantContract.getMerchant()
								+ "_merchant_contract_content";
						String contractContentTitle = "Hợp đồng điện tử";
						contractArticle = articleDAO.getArticle(contractContentKey);
						// An existing article keeps its stored content; the freshly filled
						// template is used only when the merchant has no contract article yet.
						if (contractArticle == null) {
							contractArticle = new Article(contractContentKey, contractContentTitle, content);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// build the card contract
					Article subContractArticle = null;
					try {
						InputStream in = CardContractStep04Controller.class
								.getResourceAsStream("/vn/bravotra/templates/constract/card_contract_template.html");
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int nRead;
						byte[] data = new byte[1024];
						try {
							while ((nRead = in.read(data, 0, data.length)) != -1) {
								buffer.write(data, 0, nRead);
							}
						} finally {
							if (in != null) {
								in.close();
							}
						}
						buffer.flush();
						String content = buffer.toString("UTF-8");
						content = content.replace("${stt}", merchantContract.getId().toString());
						content = content.replace("${year}", "" + calendar.get(Calendar.YEAR));
						content = content.replace("${account}", escapeHtml(merchantContract.getMerchant()));
						content = content.replace("${full_name}",
								escapeHtml(StringUtils.trimToEmpty(merchantContract.getMerchantName())));

						String subContractContentKey = "" + merchantContract.getMerchant()
								+ "_merchant_card_contract_content";
						String subContractContentTitle = "Hợp đồng điện tử Card Charging";
						subContractArticle = articleDAO.getArticle(subContractContentKey);
						// Only a first-time card contract is appended to the general contract,
						// separated by two line breaks, so repeating this step does not append it
						// again.
						if (subContractArticle == null) {
							subContractArticle = new Article(subContractContentKey, subContractContentTitle);
							if (contractArticle != null) {
								StringBuffer constractBuff = new StringBuffer(contractArticle.getContent());
								constractBuff.append("<br/><br/>").append(content);
								contractArticle.setContent(constractBuff.toString());
							}
						}
						// Unlike the general contract, the card article's content is rewritten
						// from the template on every run.
						subContractArticle.setContent(content);
						subContractArticle.setIs_published(true);
						subContractArticle.setCreated_time(new Date());
						articleDAO.save(subContractArticle);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// The general contract is saved and exported only if it was built, and the
						// PDF uses its category and its content after the card part was appended.
						if (contractArticle != null) {
							articleDAO.save(contractArticle);
							Utils.exportContractPDF(account.getUsername(), contractArticle.getCategory(),
									contractArticle.getContent());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						AccountPropertyDAO accountPropertyDAO = ServiceFinder.getContext(request)
								.getBean("accountPropertyDAO", AccountPropertyDAO.class);
						AccountProperty accountProperty = accountPropertyDAO.getAccountProperty(
								account.getUsername(), "card_charging_has_econtract");
						// The flag is created once with value "yes"; an existing property is left
						// unchanged whatever its value.
						if (accountProperty == null) {
							accountProperty = new AccountProperty();
							accountProperty.setUsername(account.getUsername());
							accountProperty.setParam("card_charging_has_econtract");
							accountProperty.setValue("yes");
							accountProperty.setCreated_time(new Date());
							accountPropertyDAO.save(accountProperty);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A non-empty name is written to the database, the account object and the
					// session copy together, so later pages show the new name.
					if (StringUtils.isNotEmpty(accInfo.getFullName())) {
						// full name was provided
						accountDAO.update(account.getUsername(), "full_name",
								StringUtils.trimToEmpty(accInfo.getFullName()));
						account.setFull_name(StringUtils.trimToEmpty(accInfo.getFullName()));
						request.getSession().setAttribute("account_logined", account);
					}
					Map<String, String> chargingServices = merchantContract.getChargingServices();
					if (chargingServices == null) {
						chargingServices = new LinkedHashMap<String, String>();
					}
					// The CARD entry is set only if CARD appears in ALL_CHARGING_SERVICES (ignoring
					// case) and the card article exists, and it points at the card article's category.
					for (String charging : SharedConstants.ALL_CHARGING_SERVICES) {
						if (charging.equalsIgnoreCase("CARD") && subContractArticle != null) {
							chargingServices.put("CARD", subContractArticle.getCategory());
							merchantContract.setChargingServices(chargingServices);
							break;
						}
					}
					// The contract is saved whether or not the CARD entry was added above.
					merchantProfileService.saveMerchantContract(account, merchantContract);
					if (merchantContract != null) {
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					}
					request.getSession().setAttribute("card_charging_has_econtract", "yes");
					// Removing the account info means a repeat request skips all of the above and
					// only renders the view.
					request.getSession().removeAttribute("CARD_CONTRACT_ACCOUNT_INFO");
					// Add_EXP
					gamificationService.incExp(account.getUsername(), 50, ExpLog.DEFAULT_REASON);
					if (StringUtils.isNotEmpty(account.getPhone())) {
						gamificationService.createGiftCode(account, "MOMO2407");
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown, so the caller still sees the failure.
			throw e;
		}
		return new ModelAndView(getWebView(), "model", model);
	}

	/**
	 * Escapes the five HTML-special characters and returns null for null. The & is replaced first
	 * so the entities added afterwards are not escaped again, e.g. a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
