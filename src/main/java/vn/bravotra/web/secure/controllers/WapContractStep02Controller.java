/*
 * Step 2 of the WAP contract flow, a form that collects contract account details and needs
 * terms-of-service agreement. handleRequest runs first: it caches the merchant contract in the
 * session and sends users who already hold a WAP charging contract to the service page. Everyone
 * else goes through normal form handling. formBackingObject ensures a contract exists, creating
 * and saving one if needed, then prefills the form from account and contract data. onSubmit keeps
 * the entered details in the session for the next step and redirects to the success view.
 */
package vn.bravotra.web.secure.controllers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.ContractAccountInfo;

public class WapContractStep02Controller extends AbstractProtectedFormController {

    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        // Looked up outside the try, so a failure to get the bean propagates instead of yielding
        // an empty form.
        MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
        ContractAccountInfo accInfo = new ContractAccountInfo();
        try {
            // Get user name by account logined
            Account account = (Account)request.getSession().getAttribute("account_logined");
            if (account != null) {
                MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
                // The session cache wins; the service is consulted, and a new contract saved, only
                // when nothing is cached.
                if (merchantContract == null) {
                    merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
                    if (merchantContract == null) {
                        // A first-time user gets a contract seeded with the account's trimmed
                        // email and phone, saved so later lookups find it.
                        merchantContract = new MerchantContract(account.getUsername());
                        merchantContract.setEmail(StringUtils.trimToEmpty(account.getEmail()));
                        merchantContract.setPhone(StringUtils.trimToEmpty(account.getPhone()));
                        merchantProfileService.saveMerchantContract(account, merchantContract);
                    }
                    request.getSession().setAttribute("merchant_contract_session", merchantContract);
                }

                // Non-empty account values take precedence over contract values: an empty account
                // email with contract email " a@b " gives "a@b", and null on both sides gives "".
                accInfo.setEmail(StringUtils.isNotEmpty(account.getEmail()) ? StringUtils.trimToEmpty(account.getEmail()) : StringUtils.trimToEmpty(merchantContract.getEmail()));
                accInfo.setFullName(StringUtils.isNotEmpty(account.getFull_name()) ? StringUtils.trimToEmpty(account.getFull_name()) : StringUtils.trimToEmpty(merchantContract.getMerchantName()));
                // Identity number and address come only from the contract.
                accInfo.setCmnd(StringUtils.trimToEmpty(merchantContract.getIdentity()));
                accInfo.setAddress(StringUtils.trimToEmpty(merchantContract.getAddress()));
                accInfo.setPhone(StringUtils.isNotEmpty(account.getPhone()) ? StringUtils.trimToEmpty(account.getPhone()) : StringUtils.trimToEmpty(merchantContract.getPhone()));

                if (request.getSession().getAttribute("merchantContract_info") != null) {
                    request.getSession().removeAttribute("merchantContract_info");
                }
                // The same contract object is also kept under "merchantContract_info", alongside
                // "merchant_contract_session".
                request.getSession().setAttribute("merchantContract_info", merchantContract);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accInfo;
    }

    @Override
    protected Map referenceData(HttpServletRequest request) throws Exception {
        Map referenceData = new HashMap();
        // Exposes the cached contract to the view only when present; without it the map is empty.
        MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
        if (merchantContract != null) {
            referenceData.put("merchantContract", merchantContract);
        }
        return referenceData;
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        try {
            ContractAccountInfo accInfo = (ContractAccountInfo) command;

            // The parameter must equal "agree" exactly; missing or any other value adds the global
            // error "registration.agree" and redisplays the form.
            if (!"agree".equals(request.getParameter("tos_agree"))) {
                errors.reject("registration.agree", "Bạn chưa chọn đồng ý các điều khoản của 1pay");
                return showForm(request, errors, getFormView());
            }

            // The details are handed to the next step through this session attribute, and the
            // redirect keeps a page refresh from resubmitting the form.
            request.getSession().setAttribute("WAP_CONTRACT_ACCOUNT_INFO", accInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return showForm(request, errors, getFormView());
        }
        return new ModelAndView("redirect:" + getSuccessView());
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Account account = (Account)request.getSession().getAttribute("account_logined");
        if (account != null) {
            MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
            try {
                if (merchantContract == null) {
                    MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
                    merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
                    if (merchantContract != null) {
                        request.getSession().setAttribute("merchant_contract_session", merchantContract);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Uses the logged-in username; without an account no redirect happens and the request
            // goes straight to normal form handling.
            if (isHaveChargingConstract(request, account.getUsername(), "WAP")) {
                return new ModelAndView("redirect:" + "/dich-vu.html?n=wap");
            }
        }
        return super.handleRequest(request, response);
    }
}
