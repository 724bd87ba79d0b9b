/*
 * Builds the list of rejected merchant profiles for accounts that CheckRolesAction enables for
 * merchant profile work; all other accounts are redirected to the context root. After deriving
 * per-role flags, it reads filter and page parameters and asks MerchantProfileService for a count
 * and a sorted page of profiles in the reject status group. It fills several icon tables for that
 * page keyed by "com" plus profile id, then adds unfiltered tab counts. It finishes by adding
 * configured image and contract paths and URL-encoded callback URLs that rebuild the current
 * query. Services, page size and paths arrive through the setters at the end.
 */
package vn.bravotra.web.secure.controllers;

import java.net.URLEncoder;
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
import vn.bravotra.account.service.BankManager;
import vn.bravotra.account.service.ProvinceManager;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;
import vn.bravotra.web.util.MerchantProfileStatusIcon;
import vn.bravotra.web.util.URLUtil;

/**
 * <p>
 * Manager Merchant No profile reject.
 * </p>
 */
public class MerchantProfileManagerRejectController extends AbstractProtectedController {

    /** merchant profile service. */
    private MerchantProfileService merchantProfileService;

    private ProvinceManager provinceManager;

    private BankManager bankManager;

    /** record to display on page. */
    private int limit;

    /** path to identity images. **/
    private String path_identity_image;
    
    /** path_contract_uri. */
    private String path_contract_uri;

    /**
     * Returns a redirect for admins in MBIZ mode or for accounts without merchant profile access,
     * and otherwise the list view. Exceptions inside the try are printed, and the view is returned
     * with the model as filled so far.
     */
    @Override
    protected ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response, final ModelMap model)
            throws Exception {
        // The account must be in the session. If it is null, the admin check throws before the try
        // block.
        Account account = (Account) request.getSession().getAttribute("account_logined");
        // The account is placed in the model before any redirect decision, so it is present for
        // the rendered view.
        model.put("account", account);
        if (account.isAdmin() && SharedConstants.MBIZ) {
            // admin not to review
            return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
        }
        try {
            // check staff
            boolean isEnabledMerchantProfile = CheckRolesAction.isEnabledMerchantProfile(account);
            model.put("isStaff", isEnabledMerchantProfile);
            if (!isEnabledMerchantProfile) {
                return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
            }

            //check isSupportProfile
            boolean isSupportProfile = CheckRolesAction.isSupportProfile(account);
            model.put("isSupportProfile", isSupportProfile);
            //check isReviewProfileInfo
            boolean isReviewProfileInfo = CheckRolesAction.isReviewProfileInfo(account);
            model.put("isReviewProfileInfo", isReviewProfileInfo);
            //check isPromoteRate
            boolean isPromoteRate = CheckRolesAction.isPromoteRate(account);
            model.put("isPromoteRate", isPromoteRate);
            //check isMerchantConfirm
            boolean isMerchantConfirm = CheckRolesAction.isMerchantConfirm(account);
            model.put("isMerchantConfirm", isMerchantConfirm);
            //check isReviewProfileRate
            boolean isReviewProfileRate = CheckRolesAction.isReviewProfileRate(account);
            model.put("isReviewProfileRate", isReviewProfileRate);
            //check isVerifyIdentity
            boolean isVerifyIdentity = CheckRolesAction.isVerifyIdentity(account);
            model.put("isVerifyIdentity", isVerifyIdentity);
            //check isProposeProfile
            boolean isProposeProfile = CheckRolesAction.isProposeProfile(account);
            model.put("isProposeProfile", isProposeProfile);

            // The page's status options come from the reject status constant.
            model.put("status", MerchantProfileConstant.PROFILE_STATUS_REJECT);
            model.put("paymentPolicies", Arrays.asList(new String[] { "15_1", "30_1", "30_15" }));
            int total = 0;
            int offset = 0;
            List<MerchantProfile> merchantProfiles = null;

            String searchMerchant = request.getParameter("searchMerchant");
            // The redirect above guarantees the flag is true here, so the merchant filter always
            // comes from the request's "merchant" values.
            String[] merchants = isEnabledMerchantProfile ? request.getParameterValues("merchant") : new String[] { account.getUsername() };
            List<Integer> status = null;
            // Unlike the ready list, the parsed status is kept and passed to both queries.
            // "status=3" gives [3], while "abc" is printed and leaves status null.
            try {
                if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
                    status = Arrays.asList(new Integer[] { Integer.parseInt(request.getParameter("status")) });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] paymentPolicy = request.getParameterValues("paymentPolicy");
            // The charging service filter is read from the "chargings" parameter.
            String[] chargingServices = request.getParameterValues("chargings");
            String[] contractType = request.getParameterValues("contractType");

            // With the flag true, the ownership scope always comes from findMyOwnMerchants below.
            List<String> myOwnMerchants = isEnabledMerchantProfile ? null : Arrays.asList(new String[] { account.getUsername() });

            if (isEnabledMerchantProfile) {
                myOwnMerchants = findMyOwnMerchants(account);
                if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
                    model.put("merchants", myOwnMerchants);
                }
            }

            // In commons-lang, isNumeric is false for null but true for an empty string. An empty
            // page value therefore reaches parseInt, throws, and the catch sets offset to 0, as it
            // does for digit strings too long for an int. With limit 20, page 2 gives offset 20.
            if (StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
                try {
                    offset = Integer.parseInt(request.getParameter("d-49520-p"));
                } catch (NumberFormatException e) {
                    offset = 0;
                }
                if (offset > 0) {
                    offset = (offset - 1) * limit;
                }
            }
            // The reject activation list is used for both the count and the page query, so the two
            // always agree on the filter.
            List<String> activedStatus = MerchantProfileConstant.PROFILE_REJECT;
            // Each entry pairs a field with asc or desc, and the service receives them in this
            // order: newest modification first, then ties broken by merchant, version and status.
            List<String> orderByFields = Arrays.asList(new String[] {
                    "modified_time:desc",
                    "merchant:asc",
                    "version:desc",
                    "status:asc"
            });
            total = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays
                    .asList(merchants) : null, paymentPolicy != null ? Arrays.asList(paymentPolicy) : null, contractType != null ? Arrays
                            .asList(contractType) : null, chargingServices != null ? Arrays.asList(chargingServices) : null, status,
                            MerchantProfileConstant.PROFILE_STATUS_REJECT, activedStatus);
            // find page
            merchantProfiles = merchantProfileService.findMerchantProfiles(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays
                    .asList(merchants) : null, paymentPolicy != null ? Arrays.asList(paymentPolicy) : null, contractType != null ? Arrays
                    .asList(contractType) : null, chargingServices != null ? Arrays.asList(chargingServices) : null, status,
                    MerchantProfileConstant.PROFILE_STATUS_REJECT, activedStatus, orderByFields, offset, limit);

            // pagesize, offset and total together let the view build page links for the rejected
            // list.
            model.put("pagesize", limit);
            model.put("offset", offset);
            model.put("total", total);
            model.put("list", merchantProfiles);
            // The icon tables follow one pattern: key "com" plus profile id, so id 57 gives
            // "com57", and the value comes from a MerchantProfileStatusIcon method. Each table is
            // added only when the page has rows; its title is always added.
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

            // The merchant contract-confirm table is the only icon table not found in the ready
            // list.
            Hashtable merchantConfirmContractStatusIcon = new Hashtable<String, String>();

            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    value = MerchantProfileStatusIcon.getIconStatusMerchantConfirmContract(pc.getStatus());
                    key = "com" + pc.getId();
                    merchantConfirmContractStatusIcon.put(key, value);
                }
                model.put("merchantConfirmContractStatusIcon", merchantConfirmContractStatusIcon);
            }

            model.put("statusTitleMerchantConfirmContract", MerchantProfileStatusIcon.getIconTitleStatusMerchantConfirmContract());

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

            Hashtable activateStatusIcon = new Hashtable<String, String>();

            if (merchantProfiles != null && merchantProfiles.size() > 0) {
                String value = "invi";
                String key = "";
                for (MerchantProfile pc : merchantProfiles) {
                    value = "invi";
                    // Activation icons are derived from getActivate instead of getStatus.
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

            // The tab counts drop every request filter but keep the account and ownership scope,
            // so the totals do not change with searching.
            model.put("total_all", total_all);
            // find total for processing
            int total_active = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS_PROCESSING, MerchantProfileConstant.PROFILE_ACTIVATE);

            // The total_active entry actually holds the count for the processing status group with
            // the full activation list.
            model.put("total_active", total_active);
            // find total for reject
            int total_reject = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS_REJECT, MerchantProfileConstant.PROFILE_REJECT);

            // Uses the same status group and activation list as the main query without request
            // filters, so it equals total when no filter is given.
            model.put("total_reject", total_reject);
            // find total for approved
            int total_approved = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null,
                    null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);

            model.put("total_approved", total_approved);

            // Configured base paths handed to the view for identity images and contract links.
            model.put("path_identity_image", this.path_identity_image);
            model.put("path_contract_uri", this.path_contract_uri);

            // The query string comes from URLUtil, given
            // MerchantProfileManagerController.removeParameter, and is URL-encoded as UTF-8 so it
            // can travel as one parameter value.
            model.put("url_callback",
                    URLEncoder.encode(URLUtil.getQueryString(request, null, MerchantProfileManagerController.removeParameter), "UTF-8"));
            // The full callback prefixes the request URI and "?". For URI "/app/x" and query
            // "a=1&b=2" it encodes to "%2Fapp%2Fx%3Fa%3D1%26b%3D2".
            model.put("url_callback_full",
                    URLEncoder.encode(
                            request.getRequestURI() + "?" + URLUtil.getQueryString(request, null, MerchantProfileManagerController.removeParameter),
                            "UTF-8"));

        } catch (Exception e) {
            // Printed and swallowed, so a failure partway still renders the page with the entries
            // added up to that point.
            e.printStackTrace();
        }

        // The whole ModelMap is exposed to the view under the key "model".
        return new ModelAndView(getWebView(), "model", model);
    }

    /**
     * Injected service that answers every count and page query in handleRequest.
     */
    public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
        this.merchantProfileService = merchantProfileService;
    }

    /**
     * Page size used as the query limit, as "pagesize" and to compute the offset from the page
     * number.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Base path for identity images, copied into the model unchanged on every successful request.
     */
    public void setPath_identity_image(String path_identity_image) {
        this.path_identity_image = path_identity_image;
    }

    public void setProvinceManager(ProvinceManager provinceManager) {
        this.provinceManager = provinceManager;
    }

    public void setBankManager(BankManager bankManager) {
        this.bankManager = bankManager;
    }
    
    /**
     * Base URI for contracts, copied into the model as "path_contract_uri".
     */
    public void setPath_contract_uri(String path_contract_uri) {
        this.path_contract_uri = path_contract_uri;
    }
}
