/*
 * Completes the SMS-charging e-contract step for a logged-in merchant. It takes the contact
 * details gathered earlier in the session and merges them into the merchant's contract. It then
 * renders two HTML templates into stored articles, exports the main contract as a PDF, and records
 * that the account has an SMS e-contract. handleRequest reads the contact info, the logged-in
 * account and the cached contract from the session, and writes back the contract, the updated
 * account and a flag. It then removes the step's input, so the work runs only while that input is
 * present. Most sub-steps catch and print their own exceptions so one failure does not stop the
 * rest; exceptions outside those blocks are rethrown.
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

import org.apache.commons.lang.StringEscapeUtils;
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

public class SMSContractStep04Controller extends AbstractProtectedController {
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		try {
			ContractAccountInfo accInfo = (ContractAccountInfo) request
					.getSession().getAttribute("SMS_CONTRACT_ACCOUNT_INFO");
			// Without the contact info from the earlier step, nothing is saved and the view is
			// rendered with the bare model.
			if (accInfo != null) {

				Account account = (Account) request.getSession().getAttribute(
						"account_logined");
				if (account != null) {

					MerchantProfileService merchantProfileService = ServiceFinder
							.getContext(request).getBean(
									"merchantProfileService",
									MerchantProfileService.class);
					MerchantContract merchantContract = (MerchantContract) request
							.getSession().getAttribute(
									"merchant_contract_session");

					// The contract is loaded only when the session has none cached; a lookup
					// failure is printed and falls through to creating a fresh contract below.
					try {
						if (merchantContract == null) {
							merchantContract = merchantProfileService
									.findMerchantContractByMerchant(account
											.getUsername());
							if (merchantContract != null) {
								request.getSession().setAttribute(
										"merchant_contract_session",
										merchantContract);
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					
					if(merchantContract == null){
						merchantContract = new MerchantContract(account.getUsername());
					}

					// The same rule applies to all five fields. With status 4, a field is written
					// only when the submitted value is empty, which stores an empty string. With
					// any other status, the trimmed input always replaces it. For example, status
					// 2 and " abc " stores "abc", while status 4 and "abc" keeps the stored value.
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getFullName())) {
						merchantContract.setMerchantName(StringUtils
								.trimToEmpty(accInfo.getFullName()));
					}

					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getEmail())) {
						merchantContract.setEmail(StringUtils
								.trimToEmpty(accInfo.getEmail()));
					}

					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getPhone())) {
						merchantContract.setPhone(StringUtils
								.trimToEmpty(accInfo.getPhone()));
					}

					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getCmnd())) {
						merchantContract.setIdentity(StringUtils
								.trimToEmpty(accInfo.getCmnd()));
					}
					if (merchantContract.getStatus() != 4
							|| StringUtils.isEmpty(accInfo.getAddress())) {
						merchantContract.setAddress(StringUtils
								.trimToEmpty(accInfo.getAddress()));
					}
					// The modified time is stamped even when no field changed.
					merchantContract.setModified_time(new Date());

					ArticleDAO articleDAO = ServiceFinder
							.getContext(request).getBean("articleDAO",
									ArticleDAO.class);

					// Supplies ${year} to both templates, as the current year in the JVM's default
					// time zone.
					Calendar calendar = Calendar.getInstance();

					/*
					 * Tạo hop đồng điện tử online
					 */
					Article contractArticle = null;
					// Reads the classpath template in 1024-byte chunks and decodes it as UTF-8.
					// The user-entered fields are HTML-escaped, the contract id and account name
					// are inserted as they are, and the birthday, bank and tax placeholders are
					// blanked.
					try {
						InputStream in = CardContractStep04Controller.class
								.getResourceAsStream("/vn/bravotra/templates/constract/contract_template.html");
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();

						int nRead;
						byte[] data = new byte[1024];

						while ((nRead = in.read(data, 0, data.length)) != -1) {
							buffer.write(data, 0, nRead);
						}
						in.close();

						buffer.flush();
						String content = buffer.toString("UTF-8");

						content = content.replace("${stt}", merchantContract
								.getId().toString());
						content = content.replace("${year}",
								calendar.get(Calendar.YEAR) + "");
						content = content.replace("${account}",
								merchantContract.getMerchant());
						content = content.replace("${cmnd}",
								StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract
										.getIdentity())));
						content = content.replace("${email}",
								StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract
										.getEmail())));
						content = content.replace("${address}", StringEscapeUtils.escapeHtml(StringUtils
								.trimToEmpty(merchantContract.getAddress())));
						content = content.replace("${phone}", StringEscapeUtils.escapeHtml(StringUtils
								.trimToEmpty(merchantContract.getPhone())));
						content = content
								.replace(
										"${full_name}",
										StringEscapeUtils.escapeHtml(StringUtils
												.trimToEmpty(merchantContract
														.getMerchantName())));
						content = content.replace("${birth_day}", "");
						content = content.replace("${tai_khoan}", "");
						content = content.replace("${ngan_hang}", "");
						content = content.replace("${ma_so_thue}", "");

						// The key is the merchant name plus a fixed suffix, so there is one
						// contract article per merchant; String.valueOf turns a null merchant into
						// "null".
						String contractContentKey = new StringBuilder(
								String.valueOf(merchantContract.getMerchant())).append(
								"_merchant_contract_content").toString();
						String contractContentTitle = "Hợp đồng điện tử";

						// An existing article is reused with its stored content; the freshly
						// rendered text is used only when the article is created here.
						contractArticle = articleDAO
								.getArticle(contractContentKey);
						if (contractArticle == null) {
							contractArticle = new Article(contractContentKey,
									contractContentTitle, content);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					/*
					 * Lưu hop đồng điện tử vào Database
					 */
					Article subContractArticle = null;
					// The SMS template fills only the id, year, account and full-name
					// placeholders.
					try {

						InputStream in = CardContractStep04Controller.class
								.getResourceAsStream("/vn/bravotra/templates/constract/sms_contract_template.html");
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();

						int nRead;
						byte[] data = new byte[1024];

						while ((nRead = in.read(data, 0, data.length)) != -1) {
							buffer.write(data, 0, nRead);
						}
						in.close();

						buffer.flush();
						String content = buffer.toString("UTF-8");

						content = content.replace("${stt}", merchantContract
								.getId().toString());
						content = content.replace("${year}",
								calendar.get(Calendar.YEAR) + "");
						content = content.replace("${account}",
								merchantContract.getMerchant());
						content = content
								.replace(
										"${full_name}",
										StringEscapeUtils.escapeHtml(StringUtils
												.trimToEmpty(merchantContract
														.getMerchantName())));

						String subContractContentKey = new StringBuilder(
								String.valueOf(merchantContract.getMerchant())).append(
								"_merchant_sms_contract_content").toString();
						String subContractContentTitle = "Hợp đồng điện tử SMS Charging";

						subContractArticle = articleDAO
								.getArticle(subContractContentKey);
						// The SMS text is appended to the main contract only when the SMS article
						// is first created, so later visits do not append it again.
						if (subContractArticle == null) {
							subContractArticle = new Article(
									subContractContentKey,
									subContractContentTitle);

							if (contractArticle != null) {
								StringBuffer constractBuff = new StringBuffer(
										contractArticle.getContent());
								constractBuff.append("<br/><br/>").append(
										content);
								contractArticle.setContent(constractBuff
										.toString());
							}
						}

						// Unlike the main article, the SMS article's content is replaced and
						// republished on every run.
						subContractArticle.setContent(content);
						subContractArticle.setIs_published(true);
						subContractArticle.setCreated_time(new Date());

						articleDAO.save(subContractArticle);
					} catch (Exception e) {
						e.printStackTrace();
					}

					/*
					 * Lưu hợp đồng và xuất file PDF
					 */

					try {
						// Saved after the SMS block so that any appended SMS text is persisted and
						// included in the exported PDF.
						if (contractArticle != null) {
							articleDAO.save(contractArticle);
							Utils.exportContractPDF(account.getUsername(),
									contractArticle.getCategory(),
									contractArticle.getContent());
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					/*
					 * Lưu trạng thái hợp đồng vào account property
					 */
					try {

						AccountPropertyDAO accountPropertyDAO = ServiceFinder
								.getContext(request).getBean(
										"accountPropertyDAO",
										AccountPropertyDAO.class);
						AccountProperty accountProperty = accountPropertyDAO
								.getAccountProperty(account.getUsername(),
										"sms_charging_has_econtract");
						// The property is created once with "yes"; an existing property is left as
						// it is, whatever its value.
						if (accountProperty == null) {
							accountProperty = new AccountProperty();
							accountProperty.setUsername(merchantContract
									.getMerchant());
							accountProperty.setParam("sms_charging_has_econtract");
							accountProperty.setValue("yes");
							accountProperty.setCreated_time(new Date());
							accountPropertyDAO.save(accountProperty);
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					// The trimmed name is written to storage and to the session account, so the
					// rest of the session sees the new name.
					if (StringUtils.isNotEmpty(accInfo.getFullName())) {
						accountDAO.update(account.getUsername(), "full_name",
								StringUtils.trimToEmpty(accInfo.getFullName()));
						account.setFull_name(StringUtils.trimToEmpty(accInfo
								.getFullName()));
						request.getSession().setAttribute("account_logined",
								account);
					}
					Map<String, String> chargingServices = merchantContract
							.getChargingServices();
					if (chargingServices == null) {
						chargingServices = new LinkedHashMap<String, String>();
					}

					// The contract's charging services gain an "SMS" entry only if the constant
					// list contains SMS (case-insensitive) and the SMS article was built. Its
					// value is that article's category.
					for (String charging : SharedConstants.ALL_CHARGING_SERVICES) {
						if (charging.equalsIgnoreCase("SMS") && subContractArticle != null) {
							chargingServices.put("SMS",
									subContractArticle.getCategory());
							merchantContract
									.setChargingServices(chargingServices);
							break;
						}
					}

					// Runs outside the inner try blocks, so a save failure reaches the outer catch
					// and is rethrown.
					merchantProfileService.saveMerchantContract(account,
							merchantContract);

					if (merchantContract != null) {
						request.getSession().setAttribute(
								"merchant_contract_session", merchantContract);
					}

					// Setting the flag and removing the step input together mark the step as done
					// for this session.
					request.getSession().setAttribute(
							"sms_charging_has_econtract", "yes");
					request.getSession().removeAttribute(
							"SMS_CONTRACT_ACCOUNT_INFO");
					
					// Each completed run grants 50 experience points; a gift code is created only
					// when the account has a phone number.
					gamificationService.incExp(account.getUsername(), 50, ExpLog.DEFAULT_REASON);
					
					if(StringUtils.isNotEmpty(account.getPhone())){
						gamificationService.createGiftCode(account, "MOMO2407");
					}
				}
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			throw ee;
		}
		// The same view is returned whether or not anything was saved.
		return new ModelAndView(getWebView(), "model", model);
	}
}
