/*
 * Serves AJAX calls that create, edit, move through status steps and delete merchant refund
 * records, answering each call with a short numeric code in the response body instead of a
 * rendered view. handleRequest reads the logged-in account from the session and dispatches on the
 * action parameter to addAndEdit, updateStatus or deleleRecord. Each of these checks the account's
 * roles, and addAndEdit and deleleRecord also require the refund's merchant to be in the list from
 * findMyOwnMerchants. After each successful create, edit or status change, saveLogs writes an
 * audit entry and copies the log list back onto the refund record. addAndEdit may also mark a
 * linked fuzzy CDR as resolved.
 */
package vn.bravotra.web.secure.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.card.dao.FuzzyCdrDAO;
import vn.bravotra.card.model.FuzzyCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.refund.dao.MerchantRefundDAO;
import vn.bravotra.merchant.refund.dao.MerchantRefundLogDAO;
import vn.bravotra.merchant.refund.model.MerchantRefund;
import vn.bravotra.merchant.refund.model.MerchantRefundLog;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;

public class MerchantRefundAjax  extends AbstractProtectedController {
    
    /**
     * All four collaborators arrive through the setters below, and none is checked for null before
     * use, so each must be set before a request reaches the handler.
     */
    private ProviderProfileManager providerProfileManager;
    private MerchantRefundDAO merchantRefundDAO;
    private MerchantRefundLogDAO merchantRefundLogDAO;
    private FuzzyCdrDAO fuzzyCdrDAO;
    
    public void setFuzzyCdrDAO(FuzzyCdrDAO fuzzyCdrDAO) {
        this.fuzzyCdrDAO = fuzzyCdrDAO;
    }
    
    public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
        this.providerProfileManager = providerProfileManager;
    }
    
    public void setMerchantRefundLogDAO(MerchantRefundLogDAO merchantRefundLogDAO) {
        this.merchantRefundLogDAO = merchantRefundLogDAO;
    }

    public void setMerchantRefundDAO(MerchantRefundDAO merchantRefundDAO) {
        this.merchantRefundDAO = merchantRefundDAO;
    }

    /**
     * Always returns null, so no view is rendered and the caller sees only the code written by the
     * chosen action method, or an empty body.
     */
    @Override
    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
            throws Exception {
        response.setContentType("text/html");
        // Without a logged-in account the call ends here with an empty body, so the action methods
        // can rely on a non-null account.
        Account account = (Account) request.getSession().getAttribute("account_logined");
        if (account == null) {
            return null;
        }

        // The trimmed parameter must match an Action constant exactly, including case; any other
        // value makes valueOf throw, which is caught and printed, leaving action null and the body
        // empty.
        String actionRequest = StringUtils.trimToEmpty(request.getParameter("action"));

        Action action = null;
        try {
            action = Action.valueOf(actionRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (action != null) {
            switch (action) {
            case ADD_EDIT:
                addAndEdit(request, response, account);
                break;
            case UPDATE_STATUS:
                updateStatus(request, response, account);
                break;
            case DELETE:
                deleleRecord(request, response);
                break;
            default:
                break;
            }
        }

        return null;
    }

    /**
     * Moves an existing refund to the requested status. Codes: "1" success, "0" unknown id or a
     * transition that is not allowed, "2"/"3"/"4" missing role for submit/approve/reject, "5"
     * reject without reason, "6" non-positive amount, "7" unparsable status or amount.
     */
    private void updateStatus(HttpServletRequest request, HttpServletResponse response, Account account)
            throws UnsupportedEncodingException, IOException {

        String id = StringUtils.trimToEmpty(request.getParameter("id"));
        String statusParam = StringUtils.trimToEmpty(request.getParameter("status"));        
        String reason = StringUtils.trimToEmpty(request.getParameter("reason"));
        String amountParam = StringUtils.trimToEmpty(request.getParameter("amount"));

        int status = 0;
        int amount = 0;
        // Both numbers must parse; a bad status or amount gives "7" before any record is loaded.
        // An amount of 0 or below gives "6", for example amount "0" or "-5".
        try {
            status = Integer.parseInt(statusParam);
            amount = Integer.parseInt(amountParam);
            if (amount <=0) {
                response.getOutputStream().write("6".getBytes());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.getOutputStream().write("7".getBytes());
            return;
        }

        MerchantRefund merchantRefund = null;
        
        // An empty id or a request to go back to INIT_STATUS skips every branch and falls through
        // to "0".
        if (!id.equals("") && status!=MerchantRefund.INIT_STATUS) {

            merchantRefund = merchantRefundDAO.getMerchantRefund(id);
            if (merchantRefund == null) {
                response.getOutputStream().write("0".getBytes());
                return;
            }

            // Submit is only allowed from INIT_STATUS; a refund already in another status falls
            // through to the approve or reject checks and usually ends with "0".
            if (status == MerchantRefund.SUBMIT_STATUS && merchantRefund.getStatus() == MerchantRefund.INIT_STATUS) {
                if (!account.isBizSupportManager() && !account.isCustomerCare() && !account.isOperator()) {
                    response.getOutputStream().write("2".getBytes());
                    return;
                }
                
                merchantRefund.setStatus(status);
                merchantRefund.setUpdated_time(new Date());
                merchantRefundDAO.save(merchantRefund);
                saveLogs(merchantRefund, account, MerchantRefundLog.SUBMIT_ACTION, "de nghi phieu", 0);
                
                response.getOutputStream().write("1".getBytes());
                return;
            }
            
            // Approve is only allowed from SUBMIT_STATUS, and needs a narrower role set than
            // submit, since customer care alone is refused with "3".
            if (status == MerchantRefund.APRROVE_STATUS && merchantRefund.getStatus() == MerchantRefund.SUBMIT_STATUS) {
                if (!account.isBizSupportManager() && !account.isOperator()) {
                    response.getOutputStream().write("3".getBytes());
                    return;
                }
                
                merchantRefund.setStatus(status);
                merchantRefund.setUpdated_time(new Date());
                merchantRefundDAO.save(merchantRefund);
                saveLogs(merchantRefund, account, MerchantRefundLog.APPROVE_ACTION, "duyet phieu", 0);
                
                response.getOutputStream().write("1".getBytes());
                return;
            }
            
            // Reject has no check on the current status, so any loaded refund can be rejected. The
            // reason is checked before the role, so a caller without the role and without a reason
            // gets "5", not "4".
            if (status == MerchantRefund.REJECT_STATUS) {
                
                if (reason.equals("")) {
                    response.getOutputStream().write("5".getBytes());
                    return;
                }
                
                if (!account.isBizSupportManager() && !account.isOperator()) {
                    response.getOutputStream().write("4".getBytes());
                    return;
                }
                
                merchantRefund.setStatus(status);
                merchantRefund.setReject_reason(reason);
                merchantRefund.setUpdated_time(new Date());
                merchantRefundDAO.save(merchantRefund);
                saveLogs(merchantRefund, account, MerchantRefundLog.REJECT_ACTION, "Tu choi phieu", 0);
                
                response.getOutputStream().write("1".getBytes());
                return;
            }

        }

        response.getOutputStream().write("0".getBytes());
    }

    /**
     * Deletes a refund and its logs. It writes "1" on success, "0" when any condition fails, and
     * nothing at all when the id is empty.
     */
    private void deleleRecord(HttpServletRequest request, HttpServletResponse response)
            throws UnsupportedEncodingException, IOException {
        String id = StringUtils.trimToEmpty(request.getParameter("id"));
        if (!id.equals("")) {
            MerchantRefund merchantRefund = merchantRefundDAO.getMerchantRefund(id);
            Account account = (Account) request.getSession().getAttribute("account_logined");
            List<String> myOwnMerchants = account == null ? null : findMyOwnMerchants(account);
            // Deletion needs all of these: the record exists, its status is 0, the account has one
            // of the three roles, and the record's merchant is among the account's own merchants.
            if (merchantRefund != null && merchantRefund.getStatus() == 0
                    && (account.isCustomerCare() || account.isBizSupportManager() || account.isOperator())
                    && myOwnMerchants != null && myOwnMerchants.contains(merchantRefund.getMerchant())) {
                // Logs are removed by the refund id before the refund itself.
                merchantRefundLogDAO.remove(merchantRefund.getId());
                merchantRefundDAO.remove(merchantRefund);
                response.getOutputStream().write("1".getBytes());
            } else {
                response.getOutputStream().write("0".getBytes());
            }
        }
    }

    /**
     * Creates a refund when id is empty, otherwise edits it. Checks run in a fixed order and the
     * first failure writes its code and returns. Fields are set on the object as each check passes
     * but saved only at the end, so an early return stores nothing.
     */
    private void addAndEdit(HttpServletRequest request, HttpServletResponse response, Account account)
            throws UnsupportedEncodingException, IOException {

        String id = StringUtils.trimToEmpty(request.getParameter("id"));
        String merchant = StringUtils.trimToEmpty(request.getParameter("merchant"));
        String service = StringUtils.trimToEmpty(request.getParameter("service"));
        String telco = StringUtils.trimToEmpty(request.getParameter("telco"));
        String amountParam = StringUtils.trimToEmpty(request.getParameter("amount"));
        String description = StringUtils.trimToEmpty(request.getParameter("description"));
        String typeParam = StringUtils.trimToEmpty(request.getParameter("type"));
        String title = StringUtils.trimToEmpty(request.getParameter("title"));
        String provider = StringUtils.trimToEmpty(request.getParameter("provider"));   
        String cardFuzzyID = StringUtils.trimToEmpty(request.getParameter("cardFuzzyID"));
        
        // A linked CDR that is already resolved blocks the request with "13" before any other
        // check. An id that finds no CDR is let through.
        if (!cardFuzzyID.equals("")) {
            FuzzyCdr fuzzyCdr = fuzzyCdrDAO.getFuzzyCdr(cardFuzzyID);
            if (fuzzyCdr!=null && fuzzyCdr.getResolved_status()) {
                response.getOutputStream().write("13".getBytes());
                return;                
            }     
        }
        
        if (title.equals("")) {
            response.getOutputStream().write("9".getBytes());
            return;
        }

        if (provider.equals("")) {
            response.getOutputStream().write("10".getBytes());
            return;
        }
        
        int amount = 0;
        int type = 0;
        // Parse errors are only printed, so a bad amount or type stays 0 and is judged later by
        // checkAmount or the type list ("8" or "11").
        try {
            if (!amountParam.equals("")) {
                amount = Integer.parseInt(amountParam);
            }
            if (!typeParam.equals("")) {
                type = Integer.parseInt(typeParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A description that is empty or only "<br>" counts as missing and gives "6".
        if (description.equals("") || description.equals("<br>")) {
            response.getOutputStream().write("6".getBytes());
            return;
        }

        Date today = new Date();
        MerchantRefund merchantRefund = null;
        int newRecord = 0;

        if (id.equals("")) {
            // New records need customer care, biz support manager or operator; otherwise the three
            // role flags are printed and "2" is written.
            if (!account.isCustomerCare() && !account.isBizSupportManager() && !account.isOperator()) {
                System.out.println(new StringBuilder("permissions: ").append(account.isCustomerCare()).append(account.isBizSupportManager()).append(account.isOperator()).toString());
                response.getOutputStream().write("2".getBytes());
                return;
            }

            merchantRefund = new MerchantRefund();
            newRecord = 1;
            merchantRefund.setStatus(MerchantRefund.INIT_STATUS);
            merchantRefund.setCreated_time(today);
        } else {
            merchantRefund = merchantRefundDAO.getMerchantRefund(id);
            if (merchantRefund == null) {
                response.getOutputStream().write("0".getBytes());
                return;
            }

            // An existing record is editable in status 0 by any of the three roles, or in status 2
            // only by manager or operator. Any other case, for example customer care on a status 2
            // record, gives "7".
            if (!(merchantRefund.getStatus() == 0 && (account.isCustomerCare() || account.isBizSupportManager() || account.isOperator()))
                    && !(merchantRefund.getStatus() == 2 && (account.isBizSupportManager() || account.isOperator()))) {
                response.getOutputStream().write("7".getBytes());
                return;
            }

        }

        // An empty or null merchant list refuses every merchant with "3".
        List<String> myOwnMerchants = findMyOwnMerchants(account);
        if (myOwnMerchants != null && myOwnMerchants.size() > 0 && myOwnMerchants.contains(merchant)) {
            merchantRefund.setMerchant(merchant);
        } else {
            response.getOutputStream().write("3".getBytes());
            return;
        }

        // The service must match an active charging service exactly, giving "4" otherwise. The
        // telco check that follows gives "5".
        List<String> services = Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES);
        if (services != null && services.size() > 0 && services.contains(service)) {
            merchantRefund.setChargingService(service);
        } else {
            response.getOutputStream().write("4".getBytes());
            return;
        }

        List<String> telcos = Arrays.asList(SharedConstants.MOBILE_OPERATORS);
        if (telcos != null && telcos.size() > 0 && telcos.contains(telco)) {
            merchantRefund.setTelco(telco);
        } else {
            response.getOutputStream().write("5".getBytes());
            return;
        }

        // The amount must be a listed price for the chosen service, giving "8" otherwise. The type
        // check that follows gives "11".
        if (checkAmount(service, telco, amount)) {
            merchantRefund.setAmount(amount);
        } else {
            response.getOutputStream().write("8".getBytes());
            return;
        }

        List<Integer> types = MerchantRefund.ALL_MERCHANT_REFUND_TYPES;
        if (types != null && types.size() > 0 && types.contains(type)) {
            merchantRefund.setType(type);
        } else {
            response.getOutputStream().write("11".getBytes());
            return;
        }

        merchantRefund.setDescription(description);
        merchantRefund.setTitle(title);

        // The provider must be a provider code configured for the chosen service, giving "12"
        // otherwise.
        if (checkProvider(service, provider)) {
            merchantRefund.setProvider(provider);
        } else {
            response.getOutputStream().write("12".getBytes());
            return;
        }

        merchantRefund.setUpdated_time(today);
        merchantRefundDAO.save(merchantRefund);

        // newRecord set to 1 makes saveLogs write an init entry instead of this edit entry.
        saveLogs(merchantRefund, account, MerchantRefundLog.EDIT_ACTION, "sua phieu", newRecord);
        
        // The CDR link is written only after the refund is saved, so it records that refund's id.
        if (!cardFuzzyID.equals("")) {
            updateCardFuzzy(merchantRefund, cardFuzzyID);            
        }

        response.getOutputStream().write("1".getBytes());
    }
    
    /**
     * Marks the CDR resolved and points its resolved_ref at the refund id. A missing CDR is
     * skipped, but the id is still printed.
     */
    private void updateCardFuzzy(MerchantRefund merchantRefund, String cardFuzzyID) {
        if (merchantRefund == null)
            return ;
        
        FuzzyCdr fuzzyCdr = fuzzyCdrDAO.getFuzzyCdr(cardFuzzyID);
        if (fuzzyCdr != null) {
            fuzzyCdrDAO.update(cardFuzzyID, new String[] { "resolved_status", "resolved_ref" }, new Object[] { true, merchantRefund.getId() });
        }
        System.out.println(new StringBuilder("Update: ").append(cardFuzzyID).toString());
    } 

    /**
     * Called only after the refund has been saved. For a new record it ignores action and content
     * and writes the fixed init entry.
     */
    private void saveLogs(MerchantRefund merchantRefund, Account account, int action, String content, int newRecord) {

        if (merchantRefund == null || account == null)
            return;

        Date today = new Date();
        MerchantRefundLog log = null;

        List<MerchantRefundLog> logs = new ArrayList<MerchantRefundLog>();
        if (newRecord == 1) {
            log = new MerchantRefundLog(merchantRefund.getId(), account.getUsername(), MerchantRefundLog.INIT_ACTION, "khoi tao phieu", today);
        } else {
            log = new MerchantRefundLog(merchantRefund.getId(), account.getUsername(), action, content, today);
            // For an existing record the earlier logs are loaded so the new entry can be put in
            // front of them. A new record starts from an empty list.
            logs = merchantRefundLogDAO.getMerchantRefundLogs(merchantRefund.getId(), "", null, null, null);
        }
        merchantRefundLogDAO.save(log);

        // Index 0 keeps the newest entry first in the list stored on the refund.
        logs.add(0, log);

        // The refund is reloaded by id rather than reusing the passed object, and the log list is
        // set on that copy before it is saved again.
        MerchantRefund merchantRefund2 = merchantRefundDAO.getMerchantRefund(merchantRefund.getId());
        if (merchantRefund2 != null) {
            merchantRefund2.setLogs(logs);
            merchantRefundDAO.save(merchantRefund2);
        }
    }

    /**
     * Matches the service case-insensitively and looks the amount up in that service's price set,
     * for example "sms" with an amount in SMS_PRICE_RANGES gives true. An unknown service always
     * gives false. The telco argument is not read.
     */
    private boolean checkAmount(String chargingService, String telco, int amount) {

        if ("CARD".equalsIgnoreCase(chargingService) && SharedConstants.CARD_PRICE_RANGES.contains(amount)) {
            return true;
        } else if ("SMS".equalsIgnoreCase(chargingService) && SharedConstants.SMS_PRICE_RANGES.contains(amount)) {
            return true;
        } else if ("WAP".equalsIgnoreCase(chargingService) && SharedConstants.WAP_PRICE_RANGES.contains(amount)) {
            return true;
        } else if ("IAC".equalsIgnoreCase(chargingService) && SharedConstants.IAC_PRICE_RANGES.contains(amount)) {
            return true;
        }

        return false;
    }

    /**
     * Compares provider codes case-insensitively against the profiles for the service. A null or
     * empty profile list gives false.
     */
    private boolean checkProvider(String chargingService, String provider) {
        List<ProviderProfile> providerProfiles = providerProfileManager.findProviderProfiles(chargingService);
        if (providerProfiles != null && providerProfiles.size() > 0) {
            for (ProviderProfile providerProfile : providerProfiles) {
                if (provider.equalsIgnoreCase(providerProfile.getProviderCode()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Constant names are the exact values accepted in the action parameter.
     */
    private enum Action {
        ADD_EDIT, UPDATE_STATUS, DELETE
    }

}
