/*
 * Builds the merchant profile list for profiles whose status is ready-or-approved and whose
 * activation is ready. The handler takes the logged-in account from the session and turns its
 * roles into flags for the page. It reads filter and page parameters, then asks
 * MerchantProfileService first for the matching count and then for one page of profiles. For every
 * profile on the page it fills several icon tables keyed by "com" plus the profile id. It adds
 * unfiltered counts for other status groups so the page can show tab totals, and returns
 * everything in the model map under the configured web view.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.util.MerchantProfileStatusIcon;

/**
 * <p>
 * Manager Merchant No profile ready to register yet.
 * </p>
 */
public class MerchantProfileManagerReadyController extends AbstractProtectedController {

    /** merchant profile service. */
    private MerchantProfileService merchantProfileService;
    /** record to display on page. */
    private int limit;

    /**
     * Injected service that answers every count and page query in handleRequest.
     */
    public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
        this.merchantProfileService = merchantProfileService;
    }

    /**
     * Page size. It is passed as the query limit, exposed as "pagesize" and used to turn a page
     * number into an offset.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Returns either a redirect for admins or the list view. Once the admin check passes, any
     * exception is printed and the view is still returned, holding whatever model entries were set
     * before the failure.
     */
    @Override
    protected ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response,
            final ModelMap model) throws Exception {
        // The account must already be in the session under this key. A null here fails on the next
        // line, before the try block, so that exception leaves the method.
        Account account = (Account) request.getSession().getAttribute("account_logined");
        // Admins are sent to the context root only while SharedConstants.MBIZ is true; otherwise
        // they get the list like anyone else.
        if (account.isAdmin() && SharedConstants.MBIZ) {
            // admin not to review
            return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
        }
        try {
            // isStaff requires the "staff" role together with checkRoles over three manager roles.
            // It decides below whether the merchant filter comes from the request and whether
            // findMyOwnMerchants is consulted.
            boolean isStaff = account.checkRole("staff")
                    && account.checkRoles(new String[] { "operation_manager", "biz_supporter", "merchant_manager" });
            model.put("isStaff", isStaff);
            boolean isSupportProfile = account.checkRole("staff") && account.checkRoles(new String[] { "biz_supporter" });
            model.put("isSupportProfile", isSupportProfile);
            // Unlike the other flags, this one does not also require the "staff" role.
            boolean isReviewProfileInfo = account.checkRoles(new String[] { "operation_manager" });
            model.put("isReviewProfileInfo", isReviewProfileInfo);
            boolean isPromoteRate = account.checkRole("staff") && account.checkRoles(new String[] { "merchant_manager", "operation_manager" });
            model.put("isPromoteRate", isPromoteRate);
            boolean isReviewProfileRate = account.checkRole("staff") && account.checkRoles(new String[] { "operation_manager" });
            model.put("isReviewProfileRate", isReviewProfileRate);
            
            
            // The status options offered to the page hold the single value 10.
            model.put("status", Arrays.asList(new Integer[] { 10 }));
            model.put("paymentPolicies", Arrays.asList(new String[] { "15_1", "30_1", "30_15" }));

            int total = 0;
            int offset = 0;
            List<MerchantProfile> merchantProfiles = null;

            String searchMerchant = request.getParameter("searchMerchant");
            // Non-staff users are pinned to their own username, and any "merchant" request values
            // are ignored.
            String[] merchants = isStaff ? request.getParameterValues("merchant") : new String[] { account.getUsername() };
            List<Integer> status = null;
            // A non-numeric status such as "abc" throws inside this inner try, which prints it and
            // leaves status null.
            try {
                if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
                    status = Arrays.asList(new Integer[] { Integer.parseInt(request.getParameter("status")) });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] paymentPolicy = request.getParameterValues("paymentPolicy");
            String[] chargingServices = request.getParameterValues("chargingService");
            String[] contractType = request.getParameterValues("contractType");
           

            // For non-staff users the ownership scope is just their username. Staff users get
            // theirs from findMyOwnMerchants just below.
            List<String> myOwnMerchants = isStaff ? null : Arrays.asList(new String[] { account.getUsername() });

            if (isStaff) {
                myOwnMerchants = findMyOwnMerchants(account);
                // The merchant chooser is only added when there are at least two merchants to
                // choose from.
                if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
                    model.put("merchants", myOwnMerchants);
                }
            }

            // Converts a 1-based page number to a row offset. With limit 20, page 3 gives (3-1)*20
            // = 40, while page 0 or 1 gives 0. Digits too long for an int make parseInt throw,
            // which the outer catch handles.
            if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
                offset = Integer.parseInt(request.getParameter("d-49520-p"));
                if (offset > 0) {
                    offset = (offset - 1) * limit;
                }
            }
            // The status list passed to both queries is set here unconditionally to the
            // ready-or-approved constant, replacing the value parsed from the request.
            status = MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED;
            List<String> activedStatus = MerchantProfileConstant.PROFILE_ACTIVATE_READY;
            // An empty ordering list leaves row order to the service.
            List<String> orderByFields = Arrays.asList(new String[] {});
            // find total
            total = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays
                    .asList(merchants) : null, paymentPolicy != null ? Arrays.asList(paymentPolicy) : null, contractType != null ? Arrays
                            .asList(contractType) : null, chargingServices != null ? Arrays.asList(chargingServices) : null, status,
                            MerchantProfileConstant.PROFILE_STATUS_ACTIVE, activedStatus);
            // find page
            merchantProfiles = merchantProfileService.findMerchantProfiles(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays
                    .asList(merchants) : null, paymentPolicy != null ? Arrays.asList(paymentPolicy) : null, contractType != null ? Arrays
                    .asList(contractType) : null, chargingServices != null ? Arrays.asList(chargingServices) : null, status,
                    MerchantProfileConstant.PROFILE_STATUS_ACTIVE, activedStatus, orderByFields, offset, limit);

            // pagesize, offset and total together let the view build page links for the current
            // list.
            model.put("pagesize", limit);
            model.put("offset", offset);
            model.put("total", total);
            model.put("list", merchantProfiles);
            // Each icon table maps "com" plus the profile id to an icon value, so id 57 becomes
            // key "com57". A table reaches the model only when the page has rows, whereas the
            // matching title entry is always added.
            Hashtable primaryStatusIcon = new Hashtable<String, String>();
            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    value = MerchantProfileStatusIcon.getIconStatusComPrimary(pc.getStatus());
                    key = "com" + pc.getId();
                    primaryStatusIcon.put(key, value);
                }
                model.put("primaryStatusIcon", primaryStatusIcon);
            }

            model.put("statusTitlePrimary", MerchantProfileStatusIcon.getIconTitleStatusComPrimary());

            // Provider-confirm icons, computed from the same profile status as the primary icons.
            Hashtable merchantConfirmStatusIcon = new Hashtable<String, String>();

            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    value = MerchantProfileStatusIcon.getIconStatusProviderConfirm(pc.getStatus());
                    key = "com" + pc.getId();
                    merchantConfirmStatusIcon.put(key, value);
                }
                model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
            }

            model.put("statusTitleMerchantConfirm", MerchantProfileStatusIcon.getIconTitleStatusProviderConfirm());

            // Provider payment-confirm icons, again keyed by "com" plus id.
            Hashtable officalStatusIcon = new Hashtable<String, String>();

            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    value = MerchantProfileStatusIcon.getIconStatusProviderConfirmPayment(pc.getStatus());
                    key = "com" + pc.getId();
                    officalStatusIcon.put(key, value);
                }
                model.put("officalStatusIcon", officalStatusIcon);
            }
            model.put("statusTitleOffical", MerchantProfileStatusIcon.getIconTitleStatusProviderConfirmPayment());

           

            // Billing icons derived from each profile's status.
            Hashtable billingStatusIcon = new Hashtable<String, String>();

            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    value = MerchantProfileStatusIcon.getIconStatusBilling(pc.getStatus());
                    key = "com" + pc.getId();
                    billingStatusIcon.put(key, value);
                }
                model.put("billingStatusIcon", billingStatusIcon);
            }
            model.put("statusTitleBilling", MerchantProfileStatusIcon.getIconTitleStatus1PayConfirmPayment());

            // The activation icons use getActivate rather than getStatus, unlike the tables above.
            Hashtable activateStatusIcon = new Hashtable<String, String>();

            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    value = MerchantProfileStatusIcon.getIconStatusActivate(pc.getActivate());
                    key = "com" + pc.getId();
                    activateStatusIcon.put(key, value);
                }
                model.put("activateStatusIcon", activateStatusIcon);
            }
            model.put("statusTitleActivate", MerchantProfileStatusIcon.getIconTitleStatusActivate());
            // find total for all
            int total_all = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS, null);

            // The tab counts pass null for every request filter and keep only the account and
            // ownership scope, so they stay the same whatever the user searches for.
            model.put("total_all", total_all);
            // find total for active
            int total_active = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, null);

            model.put("total_active", total_active);
            // find total for reject
            int total_reject = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS_REJECT, null);

            model.put("total_reject", total_reject);
            // find total for ready
            int total_ready = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED,
                    MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_READY);

            // Uses the same status group and activation list as the main query but no request
            // filters, so it matches total whenever no filter is given.
            model.put("total_ready", total_ready);
            // find total for pendding
            int total_pendding = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED,
                    MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_PENDING);

            // Differs from the ready count only in using the pending activation list.
            model.put("total_pendding", total_pendding);
            // find total for approved
            int total_approved = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);

            // The approved count passes null for the status list and filters by status group and
            // activation only.
            model.put("total_approved", total_approved);

        } catch (Exception e) {
            // Failures anywhere in the try body are printed, and execution falls through to return
            // the partly filled model.
            e.printStackTrace();
        }

        // The view receives the whole ModelMap under the single key "model".
        return new ModelAndView(getWebView(), "model", model);
    }

}
