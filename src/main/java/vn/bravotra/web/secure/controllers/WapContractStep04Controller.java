/*
 * Builds the final WAP-charging e-contract for a logged-in merchant from account details that
 * earlier steps left in the session, then saves it and marks the account as contracted. The
 * session contract is loaded or created, its fields are filled from the submitted details, and two
 * HTML templates are rendered into per-merchant articles. The main article is saved and exported
 * as PDF, an account property and the session record the e-contract, and WAP is added to the
 * contract's charging services before the contract is saved. Most steps catch and print their own
 * exceptions so later steps still run, and the view is rendered either way.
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

public class WapContractStep04Controller extends AbstractProtectedController {
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception  {
		try {
			// Nothing is done unless both this step input and the logged-in account are in the
			// session; otherwise the request only renders the view.
			ContractAccountInfo accInfo = (ContractAccountInfo) request.getSession().getAttribute("WAP_CONTRACT_ACCOUNT_INFO");
			if (accInfo != null) {
				Account account = (Account) request.getSession().getAttribute("account_logined");
				if (account != null) {
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					
					// The contract is cached in the session, so the service is queried only on a
					// cache miss, and a found contract is cached for later requests.
					MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
					try {
						if (merchantContract == null) {
							merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
							
							if (merchantContract != null) {
								request.getSession().setAttribute("merchant_contract_session", merchantContract);
							}
						}
					}
					catch (Exception e) {
						// A failed lookup is only printed, and the code falls through to creating
						// a new contract for the username.
						e.printStackTrace();
					}
					
					if (merchantContract == null)
						merchantContract = new MerchantContract(account.getUsername());
					
					//adjust contract info
					if (merchantContract.getStatus() != 4 || StringUtils.isEmpty(accInfo.getFullName()))
						merchantContract.setMerchantName(StringUtils.trimToEmpty(accInfo.getFullName()));
					
					// Same rule as the name above: for a status other than 4 every field is
					// overwritten with the trimmed input, while at status 4 a non-empty input is
					// ignored and only an empty input is written, as "".
					if (merchantContract.getStatus() != 4 || StringUtils.isEmpty(accInfo.getEmail()))
						merchantContract.setEmail(StringUtils.trimToEmpty(accInfo.getEmail()));
					
					if (merchantContract.getStatus() != 4 || StringUtils.isEmpty(accInfo.getPhone()))
						merchantContract.setPhone(StringUtils.trimToEmpty(accInfo.getPhone()));
					
					if (merchantContract.getStatus() != 4 || StringUtils.isEmpty(accInfo.getCmnd()))
						merchantContract.setIdentity(StringUtils.trimToEmpty(accInfo.getCmnd()));
					
					if (merchantContract.getStatus() != 4 || StringUtils.isEmpty(accInfo.getAddress()))
						merchantContract.setAddress(StringUtils.trimToEmpty(accInfo.getAddress()));
					
					merchantContract.setModified_time(new Date());

					//Create contract
					ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO", ArticleDAO.class);
			        // Supplies the current year for the ${year} placeholder in both templates.
			        Calendar calendar = Calendar.getInstance();
			        Article contractArticle = null;
					try {
				        // The leading slash resolves the path from the classpath root, so the
				        // class used here only supplies the class loader. A missing resource
				        // returns null, the read throws, and the catch leaves contractArticle
				        // null.
				        InputStream in = CardContractStep04Controller.class.getResourceAsStream("/vn/bravotra/templates/constract/contract_template.html");
				        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				        int nRead;
				        byte[] data = new byte[1024];
				        // Copies the stream in 1024-byte chunks until read returns -1 at end of
				        // stream.
				        while ((nRead = in.read(data, 0, data.length)) != -1) {
				        	buffer.write(data, 0, nRead);
				        }
				        in.close();
				        buffer.flush();
					    // The template bytes are decoded as UTF-8, so the file must be stored in
					    // that encoding.
					    String content = buffer.toString("UTF-8");
					    // String.replace swaps every literal occurrence without regex. Values
					    // taken from the merchant's input are HTML-escaped so they cannot inject
					    // markup into the contract page.
					    content = content.replace("${stt}", merchantContract.getId().toString());
					    content = content.replace("${year}", calendar.get(Calendar.YEAR)+"");
					    content = content.replace("${account}", StringEscapeUtils.escapeHtml(merchantContract.getMerchant()));
					    content = content.replace("${cmnd}", StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract.getIdentity())));
					    content = content.replace("${email}", StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract.getEmail())));
					    content = content.replace("${address}", StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract.getAddress())));
					    content = content.replace("${phone}", StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract.getPhone())));
						content = content.replace("${full_name}", StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract.getMerchantName())));
						content = content.replace("${birth_day}", "");
						content = content.replace("${tai_khoan}", "");
						content = content.replace("${ngan_hang}", "");
						content = content.replace("${ma_so_thue}", "");
						
						// Each merchant has one article key, so a rerun finds the stored article
						// instead of creating another one.
						String contractContentKey = merchantContract.getMerchant() + "_merchant_contract_content";
						String contractContentTitle = "Hợp đồng điện tử";
						// The freshly rendered content is used only when no article exists yet. An
						// existing main contract keeps its stored text.
						contractArticle = articleDAO.getArticle(contractContentKey);
						if (contractArticle == null)
							contractArticle = new Article(contractContentKey, contractContentTitle, content);
			        } catch (Exception ex) {ex.printStackTrace();}
					//Create contract for Wap
					Article subContractArticle = null;
					try {
				        InputStream in = CardContractStep04Controller.class.getResourceAsStream("/vn/bravotra/templates/constract/wap_contract_template.html");
				        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				        int nRead;
				        byte[] data = new byte[1024];
				        while ((nRead = in.read(data, 0, data.length)) != -1) {
				        	buffer.write(data, 0, nRead);
				        }
				        in.close();
				        buffer.flush();
					    String content = buffer.toString("UTF-8");
					    // The WAP template fills only the number, year, account and full name
					    // placeholders.
					    content = content.replace("${stt}", merchantContract.getId().toString());
					    content = content.replace("${year}", calendar.get(Calendar.YEAR)+"");
					    content = content.replace("${account}", StringEscapeUtils.escapeHtml(merchantContract.getMerchant()));
						content = content.replace("${full_name}", StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(merchantContract.getMerchantName())));
						
						String subContractContentKey = merchantContract.getMerchant() + "_merchant_wap_contract_content";
						String subContractContentTitle = "Hợp đồng điện tử WAP Charging";
						// Only when the WAP article is new is its text appended to the main
						// contract after two line breaks, so the append happens once per merchant.
						subContractArticle = articleDAO.getArticle(subContractContentKey);
						if (subContractArticle == null)
						{
							subContractArticle = new Article(subContractContentKey, subContractContentTitle);

							//append the new WAP contract to the main contract
							if(contractArticle != null) {
								StringBuffer constractBuff = new StringBuffer(contractArticle.getContent());
								constractBuff.append("<br/><br/>").append(content);
								contractArticle.setContent(constractBuff.toString());
							}
						}
						
						// Unlike the main article, the WAP article's content is replaced, it is
						// republished, and its created time is reset on every run.
						subContractArticle.setContent(content);
						
						subContractArticle.setIs_published(true);
						subContractArticle.setCreated_time(new Date());
						articleDAO.save(subContractArticle);
			        } catch (Exception ex) {ex.printStackTrace();}
					
					
					//Save contract and export it as pdf
					try {
						// The main article is saved only here, after the WAP append, so the
						// appended text is stored and exported to the PDF together with the
						// article's category.
						if (contractArticle != null) {
							articleDAO.save(contractArticle);
							Utils.exportContractPDF(account.getUsername(), contractArticle.getCategory(), contractArticle.getContent());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//save Account Property
					try {
						AccountPropertyDAO accountPropertyDAO = ServiceFinder.getContext(request).getBean("accountPropertyDAO", AccountPropertyDAO.class);
						
						// The property is created only when it is absent, so repeated runs do not
						// add duplicates.
						AccountProperty accountProperty = accountPropertyDAO.getAccountProperty(account.getUsername(), "wap_charging_has_econtract");
						if (accountProperty == null) {
							accountProperty = new AccountProperty();
							accountProperty.setUsername(merchantContract.getMerchant());
							accountProperty.setParam("wap_charging_has_econtract");
							accountProperty.setValue("yes");
							accountProperty.setCreated_time(new Date());
							accountPropertyDAO.save(accountProperty);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					//Update account full name
					if (StringUtils.isNotEmpty(accInfo.getFullName())) {
						// The name is written both to the database and to the session account, and
						// the account is stored again so later requests see it.
						accountDAO.update(account.getUsername(), "full_name", StringUtils.trimToEmpty(accInfo.getFullName()));
						account.setFull_name(StringUtils.trimToEmpty(accInfo.getFullName()));
						request.getSession().setAttribute("account_logined", account);
					}

					//Add Charging service to merchant_contract
					Map<String, String> chargingServices = merchantContract.getChargingServices();
					// An existing services map is reused so its other entries are kept.
					if (chargingServices == null)
						chargingServices = new LinkedHashMap<String, String>();
					
					// The WAP entry points to the WAP article's category and is added only if
					// "WAP" is one of the known charging services and the WAP article exists.
					for (String charging : SharedConstants.ALL_CHARGING_SERVICES) {
						if (charging.equalsIgnoreCase("WAP") && subContractArticle != null)
						{
							chargingServices.put("WAP", subContractArticle.getCategory());
							merchantContract.setChargingServices(chargingServices);
							break;
						}
					}
					
					//Save contract to db
					merchantProfileService.saveMerchantContract(account, merchantContract);
					if (merchantContract != null)
        				request.getSession().setAttribute("merchant_contract_session", merchantContract);
					// Mirrors the account property in the session for the current login.
					request.getSession().setAttribute("wap_charging_has_econtract", "yes");
					// Removing the step input means a repeated request skips all the work above
					// and only renders the view.
					request.getSession().removeAttribute("WAP_CONTRACT_ACCOUNT_INFO");
					
					//update Tích điểm và tặng quà
					gamificationService.incExp(account.getUsername(), 50, ExpLog.DEFAULT_REASON);
					if (StringUtils.isNotEmpty(account.getPhone()))
						gamificationService.createGiftCode(account, "MOMO2407");
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions that escape the inner catches are printed and rethrown to the caller.
			throw e;
		}
				
		// The caller's model is exposed to the view under the name "model".
		return new ModelAndView(getWebView(), "model", model);
	}
}
