/*
 * Loads, shows and saves the edit form for one existing merchant profile: its contract terms, its
 * charging rates for the CARD, SMS, WAP, IAC and BANK services, the merchant's identity and
 * billing records, and uploaded hard-copy contract files. formBackingObject copies the stored
 * profile into a CreateMerchantProfileCommand and stores rate lists, billing and identity objects
 * in the HTTP session under the key constants below. referenceData reads those same session keys
 * back into the view model, so it can only show rate lists that an earlier formBackingObject call
 * stored. showForm and onSubmit both check the Account held in the session attribute
 * "account_logined" against CheckRolesAction rules before anything is shown or changed. onSubmit
 * rebuilds the rate map from hidden request fields, updates contract, identity and billing data,
 * writes files to disk and passes the profile to MerchantProfileService, then redirects on success
 * or shows the form again with a global error.
 */
package vn.bravotra.web.secure.controllers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.dao.IdentityDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.Bank;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Identity;
import vn.bravotra.account.model.Province;
import vn.bravotra.account.service.BankManager;
import vn.bravotra.account.service.ProvinceManager;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.vietnamese.VnUtils;
import vn.bravotra.web.models.CreateMerchantProfileCommand;
import vn.bravotra.web.models.TelcoRateRangeCommand;
import vn.bravotra.web.util.ConvertDateUtil;

/**
 * Edit-profile form controller; its collaborators and storage roots are injected through the
 * setters near the end of the class, and the inherited accountDAO is used to load the merchant's
 * own Account.
 */
public class EditMerchantProfileController extends AbstractProtectedFormController {
	private MerchantProfileService merchantProfileService;
	/**
	 * Root folder for uploaded identity images; onSubmit writes each one to
	 * path_store/<merchant>/<cleaned file name>.
	 */
	private String path_store;
	/**
	 * Only passed to the view as "path_identity_image"; no file is read or written through it
	 * here.
	 */
	private String path_identity_image;
	/**
	 * Root folder for hard-copy contracts; saveContractFile writes under
	 * path_store_contract/hardcopy/<merchant>/<version>/.
	 */
	private String path_store_contract;
	/**
	 * Only passed to the view as "path_contract_uri", where the stored relative contract file
	 * names can be joined to it.
	 */
	private String path_contract_uri;
	private BillingInformationDAO billingInformationDAO;
	private IdentityDAO identityDAO;
	private BankManager bankManager;
	private ProvinceManager provinceManager;
	/**
	 * Session and model keys for the profile's own rate lists, one per service; formBackingObject
	 * writes them and referenceData copies them into the model under the same names.
	 */
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	/**
	 * Keys for rate lists built from the default active profile; they hold the same content as the
	 * _DEFAULT lists because both sets are built by the same call on the same rates.
	 */
	public static final String LIST_CARD_TELCO_FULL = "ls_card_telco_full";
	public static final String LIST_SMS_TELCO_FULL = "ls_sms_telco_full";
	public static final String LIST_WAP_TELCO_FULL = "ls_wap_telco_full";
	public static final String LIST_IAC_TELCO_FULL = "ls_iac_telco_full";
	public static final String LIST_BANK_TELCO_FULL = "ls_bank_telco_full";
	/**
	 * Keys for the default-profile rate lists; unlike the profile's own lists, referenceData does
	 * not build a telco string for these.
	 */
	public static final String LIST_CARD_TELCO_DEFAULT = "ls_card_telco_default";
	public static final String LIST_SMS_TELCO_DEFAULT = "ls_sms_telco_default";
	public static final String LIST_WAP_TELCO_DEFAULT = "ls_wap_telco_default";
	public static final String LIST_IAC_TELCO_DEFAULT = "ls_iac_telco_default";
	public static final String LIST_BANK_TELCO_DEFAULT = "ls_bank_telco_default";
	public static final String MERCHANT_PROFILE = "merchant_profile_session";
	/**
	 * Session keys for the BillingInformation and Identity objects found for the merchant;
	 * formBackingObject removes both before looking them up again, so a merchant without a record
	 * leaves nothing behind.
	 */
	public static final String BILLING_INFO_SESSION = "billingInformation_session";
	public static final String IDENTITY_SESSION = "identity_session";
	/**
	 * Folder name placed between path_store_contract and the merchant folder for every hard-copy
	 * contract file.
	 */
	public static final String PATH_HARD_COPY = "hardcopy";

	/**
	 * Builds the command for the edit form from the stored profile and, as a side effect,
	 * refreshes the session attributes that referenceData reads. It returns an empty command, with
	 * no session change, when the "id" parameter is missing or empty, when no profile has that id,
	 * when the profile's status is 10, or when the account holds none of the four editing roles.
	 */
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// The same command object is returned on every path, so callers get an empty command
		// rather than null whenever a check fails.
		CreateMerchantProfileCommand create_com = new CreateMerchantProfileCommand();
		String profileId = request.getParameter("id");
		// "id" is the only request input used to choose the profile; equalsIgnoreCase with "" is
		// just an emptiness check here.
		if (profileId != null && !"".equalsIgnoreCase(profileId)) {

			MerchantProfile merchantProfile = this.merchantProfileService
					.findMerchantProfileById(profileId);
			// An unknown id ends here, before contractInfo or the session are touched.
			if (merchantProfile == null) {
				return create_com;
			}
			MerchantContract contractInfo = merchantProfile.getContractInfo();
			if (merchantProfile != null && merchantProfile.getStatus() != 10) {
				// Needs the logged-in Account stored under "account_logined"; every role check
				// below reads it.
				Account account = (Account) request.getSession().getAttribute(
						"account_logined");
				// Editing is open to biz supporters, biz support managers, biz managers and
				// operators; any one role is enough.
				boolean enable_editing = ((account.isBizSupporter())
						|| (account.isBizSupportManager())
						|| (account.isBizManager()) || (account.isOperator()));
				if (enable_editing) {
					List<String> myOwnMerchants = findMyOwnMerchants(account);
					if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
						profileId = myOwnMerchants.get(0);
					}
					HttpSession theSession = request.getSession();
					// Contract fields are copied straight from the contract; the date is turned
					// into display text by ConvertDateUtil.toDateVN so the form shows it as text.
					create_com.setMerchantName(contractInfo.getMerchantName());
					create_com.setContractNo(contractInfo.getContractNo());
					create_com.setContractDate(ConvertDateUtil
							.toDateVN(contractInfo.getContractDate()));
					create_com
							.setPaymentPolicy(contractInfo.getPaymentPolicy());
					create_com.setContractType(contractInfo.getContractType());

					// The flag is stored as the strings "yes" or "no" because onSubmit compares
					// the command's rate flags with equalsIgnoreCase against those words.
					if (merchantProfile.getMerchantChargingRate()
							.getIs_default()) {
						create_com.setUsingDefaultRate("yes");
					} else {
						create_com.setUsingDefaultRate("no");
					}

					// A contract without an expiry date leaves expiry_date unset on the command
					// instead of passing null to the date converter.
					if (merchantProfile.getContractInfo().getExpiredDate() != null) {
						create_com.setExpiry_date(ConvertDateUtil
								.toDateVN(merchantProfile.getContractInfo()
										.getExpiredDate()));
					}

					// The auto-extension flag and the six hard-copy flags (general, CARD, SMS,
					// WAP, IAC, BANK) are copied one to one so the form starts with the stored
					// checkbox state.
					create_com.setAutoExtendedContract(merchantProfile
							.getContractInfo().isAutoExtendedContract());
					create_com.setHasHardCopy(merchantProfile
							.getContractInfo().getHasHardCopy());
					create_com.setHasHardCardCopy(merchantProfile
							.getContractInfo().getHasHardCardCopy());
					create_com.setHasHardSmsCopy(merchantProfile
							.getContractInfo().getHasHardSmsCopy());
					create_com.setHasHardWapCopy(merchantProfile
							.getContractInfo().getHasHardWapCopy());
					create_com.setHasHardIacCopy(merchantProfile
							.getContractInfo().getHasHardIacCopy());
					create_com.setHasHardBankCopy(merchantProfile
							.getContractInfo().getHasHardBankCopy());
					create_com.setPayment_info(contractInfo.getPaymentInfo());
					// Each service's list comes from the same nested rate map of the profile,
					// filtered by the service name passed as the second argument.
					List<TelcoRateRangeCommand> ls_card_telco = MerchantProfileUtil
							.getListTelcoRate(
									merchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"CARD");
					List<TelcoRateRangeCommand> ls_sms_telco = MerchantProfileUtil
							.getListTelcoRate(
									merchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"SMS");
					List<TelcoRateRangeCommand> ls_wap_telco = MerchantProfileUtil
							.getListTelcoRate(
									merchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"WAP");
					List<TelcoRateRangeCommand> ls_iac_telco = MerchantProfileUtil
							.getListTelcoRate(
									merchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"IAC");
					List<TelcoRateRangeCommand> ls_bank_telco = MerchantProfileUtil
							.getListTelcoRate(
									merchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"BANK");

					// Replacing each key on every load makes sure lists left by a previously
					// opened profile are not shown for this one.
					if (theSession.getAttribute(LIST_CARD_TELCO) != null) {
						theSession.removeAttribute(LIST_CARD_TELCO);
					}
					theSession.setAttribute(LIST_CARD_TELCO, ls_card_telco);

					if (theSession.getAttribute(LIST_SMS_TELCO) != null) {
						theSession.removeAttribute(LIST_SMS_TELCO);
					}
					theSession.setAttribute(LIST_SMS_TELCO, ls_sms_telco);

					if (theSession.getAttribute(LIST_WAP_TELCO) != null) {
						theSession.removeAttribute(LIST_WAP_TELCO);
					}
					theSession.setAttribute(LIST_WAP_TELCO, ls_wap_telco);

					if (theSession.getAttribute(LIST_IAC_TELCO) != null) {
						theSession.removeAttribute(LIST_IAC_TELCO);
					}
					theSession.setAttribute(LIST_IAC_TELCO, ls_iac_telco);

					if (theSession.getAttribute(LIST_BANK_TELCO) != null) {
						theSession.removeAttribute(LIST_BANK_TELCO);
					}
					theSession.setAttribute(LIST_BANK_TELCO, ls_bank_telco);

					// The first entry of each list fills the single per-service rate field on the
					// form; an exception here is only logged, so the remaining fields are still
					// filled and the form still loads.
					try {
						if (ls_card_telco != null && ls_card_telco.size() > 0) {
							create_com.setCard_rate(ls_card_telco.get(0)
									.getRate());
						}
						if (ls_sms_telco != null && ls_sms_telco.size() > 0) {
							create_com.setSms_rate(ls_sms_telco.get(0)
									.getRate());
						}
						if (ls_wap_telco != null && ls_wap_telco.size() > 0) {
							create_com.setWap_rate(ls_wap_telco.get(0)
									.getRate());
						}
						if (ls_iac_telco != null && ls_iac_telco.size() > 0) {
							create_com.setIac_rate(ls_iac_telco.get(0)
									.getRate());
						}
						if (ls_bank_telco != null && ls_bank_telco.size() > 0) {
							create_com.setBank_rate(ls_bank_telco.get(0)
									.getRate());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The default active profile supplies the reference rates shown next to the
					// merchant's own; both the _FULL and _DEFAULT session lists below are built
					// from its charging rates.
					MerchantProfile defaultMerchantProfile = this.merchantProfileService
							.findDefaultMerchantActivedProfile();
					List<TelcoRateRangeCommand> ls_card_telco_full = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"CARD");
					List<TelcoRateRangeCommand> ls_sms_telco_full = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"SMS");
					List<TelcoRateRangeCommand> ls_wap_telco_full = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"WAP");
					List<TelcoRateRangeCommand> ls_iac_telco_full = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"IAC");
					List<TelcoRateRangeCommand> ls_bank_telco_full = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"BANK");

					if (theSession.getAttribute(LIST_CARD_TELCO_FULL) != null) {
						theSession.removeAttribute(LIST_CARD_TELCO_FULL);
					}
					theSession.setAttribute(LIST_CARD_TELCO_FULL,
							ls_card_telco_full);

					if (theSession.getAttribute(LIST_SMS_TELCO_FULL) != null) {
						theSession.removeAttribute(LIST_SMS_TELCO_FULL);
					}
					theSession.setAttribute(LIST_SMS_TELCO_FULL,
							ls_sms_telco_full);

					if (theSession.getAttribute(LIST_WAP_TELCO_FULL) != null) {
						theSession.removeAttribute(LIST_WAP_TELCO_FULL);
					}
					theSession.setAttribute(LIST_WAP_TELCO_FULL,
							ls_wap_telco_full);

					if (theSession.getAttribute(LIST_IAC_TELCO_FULL) != null) {
						theSession.removeAttribute(LIST_IAC_TELCO_FULL);
					}
					theSession.setAttribute(LIST_IAC_TELCO_FULL,
							ls_iac_telco_full);

					if (theSession.getAttribute(LIST_BANK_TELCO_FULL) != null) {
						theSession.removeAttribute(LIST_BANK_TELCO_FULL);
					}
					theSession.setAttribute(LIST_BANK_TELCO_FULL,
							ls_bank_telco_full);

					// Built with exactly the same arguments as the _FULL lists above, so for one
					// request the two sets hold equal content under different keys.
					List<TelcoRateRangeCommand> ls_card_telco_default = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"CARD");
					List<TelcoRateRangeCommand> ls_sms_telco_default = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"SMS");
					List<TelcoRateRangeCommand> ls_wap_telco_default = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"WAP");
					List<TelcoRateRangeCommand> ls_iac_telco_default = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"IAC");
					List<TelcoRateRangeCommand> ls_bank_telco_default = MerchantProfileUtil
							.getListTelcoRate(
									defaultMerchantProfile
											.getMerchantChargingRate()
											.getChargingRates(),
									"BANK");

					if (theSession.getAttribute(LIST_CARD_TELCO_DEFAULT) != null) {
						theSession.removeAttribute(LIST_CARD_TELCO_DEFAULT);
					}
					theSession.setAttribute(LIST_CARD_TELCO_DEFAULT,
							ls_card_telco_default);

					if (theSession.getAttribute(LIST_SMS_TELCO_DEFAULT) != null) {
						theSession.removeAttribute(LIST_SMS_TELCO_DEFAULT);
					}
					theSession.setAttribute(LIST_SMS_TELCO_DEFAULT,
							ls_sms_telco_default);

					if (theSession.getAttribute(LIST_WAP_TELCO_DEFAULT) != null) {
						theSession.removeAttribute(LIST_WAP_TELCO_DEFAULT);
					}
					theSession.setAttribute(LIST_WAP_TELCO_DEFAULT,
							ls_wap_telco_default);

					if (theSession.getAttribute(LIST_IAC_TELCO_DEFAULT) != null) {
						theSession.removeAttribute(LIST_IAC_TELCO_DEFAULT);
					}
					theSession.setAttribute(LIST_IAC_TELCO_DEFAULT,
							ls_iac_telco_default);

					if (theSession.getAttribute(LIST_BANK_TELCO_DEFAULT) != null) {
						theSession.removeAttribute(LIST_BANK_TELCO_DEFAULT);
					}
					theSession.setAttribute(LIST_BANK_TELCO_DEFAULT,
							ls_bank_telco_default);

					// The old billing object is removed first so that, if this merchant has none,
					// the view does not pick up one from an earlier profile.
					if (theSession.getAttribute(BILLING_INFO_SESSION) != null) {
						theSession.removeAttribute(BILLING_INFO_SESSION);
					}

					BillingInformation billingInformation = merchantProfile
							.getBillingInformation();

					// When the profile does not carry billing data, it is looked up by merchant
					// username and attached to the in-memory profile; nothing is saved here.
					if (billingInformation == null) {
						billingInformation = billingInformationDAO
								.findByMerchant(merchantProfile.getMerchant());
						if (billingInformation != null) {
							merchantProfile
									.setBillingInformation(billingInformation);
						}
					}

					// Billing fields are copied only when a record was found; bank name and city
					// go into the command as codes, which the bank and province lists in the view
					// can match.
					if (billingInformation != null) {
						create_com.setBilling_type(billingInformation
								.getBilling_type());
						create_com
								.setBank_account_holder(billingInformation
										.getBank_account_holder());
						create_com
								.setBank_account_number(billingInformation
										.getBank_account_number());
						create_com.setBank_name(billingInformation
								.getBank_name_code());
						create_com.setBank_city(billingInformation
								.getBank_city_code());
						create_com.setBank_branch(billingInformation
								.getBank_branch());
						theSession.setAttribute(BILLING_INFO_SESSION,
								billingInformation);
					}

					// Same clearing rule as for billing: a merchant without an identity record
					// leaves no identity in the session.
					if (theSession.getAttribute(IDENTITY_SESSION) != null) {
						theSession.removeAttribute(IDENTITY_SESSION);
					}

					// Identity lookup follows the billing pattern: use the profile's own object,
					// otherwise look it up by merchant username and attach it in memory.
					Identity identity = merchantProfile.getIdentity();
					if (identity == null) {
						identity = identityDAO.findByMerchant(merchantProfile
								.getMerchant());
						if (identity != null) {
							merchantProfile.setIdentity(identity);
						}
					}

					if (identity != null) {
						create_com.setIdentity(identity.getIdentity());
						create_com.setIdentityImage(identity
								.getIdentityImage());
						create_com.setIdentityImage2(identity
								.getIdentityImage2());
						// A missing issue date leaves dateOfIssue unset on the command.
						if (identity.getDateOfIssue() != null) {
							create_com.setDateOfIssue(ConvertDateUtil
									.toDateVN(identity.getDateOfIssue()));
						}
						create_com.setPlaceOfIssue(identity.getPlaceOfIssue());
						theSession.setAttribute(IDENTITY_SESSION, identity);
					}
				} else {
					return create_com;
				}
			} else {
				return create_com;
			}

		} else {
			return create_com;
		}
		// Reached only after a successful fill; every failure path returned the empty command
		// earlier.
		return create_com;
	}

	/**
	 * Guards the edit page before rendering: a logged-in admin is sent to the context root when
	 * SharedConstants.MBIZ is set, and the other refusals redirect to
	 * /protected/merchant_profile_manager.html and return null so no view is rendered. Checks run
	 * in order: editing role, presence of "id", profile existence and status, then the biz-manager
	 * ownership rule.
	 */
	protected ModelAndView showForm(HttpServletRequest request,
			HttpServletResponse response, BindException errors)
			throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		// Both conditions are needed; an admin passes on to the next checks when
		// SharedConstants.MBIZ is false.
		if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(
					new StringBuilder(String.valueOf(request.getContextPath()))
							.append("/").toString()));
		}
		boolean enable_editing = CheckRolesAction.enableEditingProfile(account);
		if (!enable_editing) {
			response.sendRedirect(new StringBuilder(String.valueOf(request
					.getContextPath()))
					.append("/protected/merchant_profile_manager.html")
					.toString());
			return null;
		}
		// A missing or empty "id" is refused here, so the later lookups never run with an empty
		// id.
		if (StringUtils.isEmpty(request.getParameter("id"))) {
			response.sendRedirect(new StringBuilder(String.valueOf(request
					.getContextPath()))
					.append("/protected/merchant_profile_manager.html")
					.toString());
			return null;
		}

		String id = request.getParameter("id");
		MerchantProfile merchantProfile = this.merchantProfileService
				.findMerchantProfileById(id);
		// Status 10 is refused here as in formBackingObject, so such a profile can neither be
		// loaded into the command nor shown.
		if (merchantProfile == null || merchantProfile.getStatus() == 10) {
			response.sendRedirect(new StringBuilder(String.valueOf(request
					.getContextPath()))
					.append("/protected/merchant_profile_manager.html")
					.toString());
			return null;
		}
		// enable_editing is already true at this point, so the result depends only on
		// isOwnProfile.
		boolean isOwnProfile = enable_editing && isOwnProfile(account, merchantProfile);

		// A biz manager can open only profiles of merchants returned for the account by
		// findMyOwnMerchants; other roles skip this check.
		boolean isBizManager = account.isBizManager();
		// check Bizmanager ko duoc sua profile cua AM
		if (isBizManager && !isOwnProfile) {
			response.sendRedirect(new StringBuilder(String.valueOf(request
					.getContextPath()))
					.append("/protected/merchant_profile_manager.html")
					.toString());
			return null;
		}
		// CHECK ENABLE EDIT CONTRACT
		boolean edit_contract = CheckRolesAction.isEditContract(account,
				merchantProfile.getStatus());
		if (edit_contract) {
			HttpSession theSession = request.getSession();
			if (theSession.getAttribute("checkEnableEditContract") != null) {
				theSession.removeAttribute("checkEnableEditContract");
			}
			theSession.setAttribute("checkEnableEditContract", "yes");
		}

		// Rendering goes through the parent form handling, which is where referenceData adds its
		// model entries.
		return super.showForm(request, response, errors);
	}

	/**
	 * Builds the view model from the profile named by "id", the session lists left by
	 * formBackingObject, role flags, and lookups for billing, identity, banks, provinces and the
	 * merchant's Account.
	 */
	protected Map referenceData(HttpServletRequest request) throws Exception {

		Map referenceData = new HashMap();

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		boolean isOperator = account.isOperator();
		boolean isSupport = account.isBizSupporter();
		String profileId = request.getParameter("id");
		MerchantProfile merchantProfile = this.merchantProfileService
				.findMerchantProfileById(profileId);
		// Whether rates may be shown depends on the account and the profile status, checked by
		// CheckRolesAction.
		boolean isViewRate = CheckRolesAction.enableViewRates(account,
				merchantProfile.getStatus());
		// The merchant's own Account, looked up by the merchant username, supplies the email shown
		// on the form.
		Account accountMC = this.accountDAO.find(merchantProfile.getMerchant());

		if (merchantProfile != null) {
			MerchantContract contractInfo = merchantProfile.getContractInfo();
			referenceData.put("merchants", contractInfo.getMerchant());
			referenceData.put("merchant_name", contractInfo.getMerchantName());
			referenceData.put("contractNo", contractInfo.getContractNo());
			referenceData.put("contractDate",
					ConvertDateUtil.toDateVN(contractInfo.getContractDate()));

			// trimToEmpty turns a null email into "", so the view always gets a string under
			// "email".
			referenceData
					.put("email", StringUtils.trimToEmpty(accountMC.getEmail()));
		}

		// The session lists are copied only when present; a request that did not pass through
		// formBackingObject shows no rate lists.
		HttpSession theSession = request.getSession();
		if (theSession.getAttribute(LIST_CARD_TELCO) != null) {
			List<TelcoRateRangeCommand> ls_card_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_CARD_TELCO);
			referenceData.put(LIST_CARD_TELCO, ls_card_telco);
			// Builds a string of telco names each followed by "-": telcos X and Y give "X-Y-",
			// with the trailing dash kept; an empty list gives "".
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_card_telco) {
				ls_telco += telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_card", ls_telco);
		}
		if (theSession.getAttribute(LIST_SMS_TELCO) != null) {
			List<TelcoRateRangeCommand> ls_sms_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_SMS_TELCO);
			referenceData.put(LIST_SMS_TELCO, ls_sms_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_sms_telco) {
				ls_telco += telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_sms", ls_telco);
		}
		if (theSession.getAttribute(LIST_WAP_TELCO) != null) {
			List<TelcoRateRangeCommand> ls_wap_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_WAP_TELCO);
			referenceData.put(LIST_WAP_TELCO, ls_wap_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_wap_telco) {
				ls_telco += telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_wap", ls_telco);
		}
		if (theSession.getAttribute(LIST_IAC_TELCO) != null) {
			List<TelcoRateRangeCommand> ls_iac_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_IAC_TELCO);
			referenceData.put(LIST_IAC_TELCO, ls_iac_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_iac_telco) {
				ls_telco += telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_iac", ls_telco);
		}
		if (theSession.getAttribute(LIST_BANK_TELCO) != null) {
			List<TelcoRateRangeCommand> ls_bank_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_BANK_TELCO);
			referenceData.put(LIST_BANK_TELCO, ls_bank_telco);
			String ls_telco = "";
			for (TelcoRateRangeCommand telcoRateRangeCommand : ls_bank_telco) {
				ls_telco += telcoRateRangeCommand.getTelco() + "-";
			}
			referenceData.put("list_telco_bank", ls_telco);
		}

		// The _DEFAULT lists are copied without a telco string; only the merchant's own lists get
		// "list_telco_*" entries.
		if (theSession.getAttribute(LIST_CARD_TELCO_DEFAULT) != null) {
			referenceData
					.put(LIST_CARD_TELCO_DEFAULT,
							(List<TelcoRateRangeCommand>) theSession
									.getAttribute(LIST_CARD_TELCO_DEFAULT));
		}
		if (theSession.getAttribute(LIST_SMS_TELCO_DEFAULT) != null) {
			referenceData
					.put(LIST_SMS_TELCO_DEFAULT,
							(List<TelcoRateRangeCommand>) theSession
									.getAttribute(LIST_SMS_TELCO_DEFAULT));
		}
		if (theSession.getAttribute(LIST_WAP_TELCO_DEFAULT) != null) {
			referenceData
					.put(LIST_WAP_TELCO_DEFAULT,
							(List<TelcoRateRangeCommand>) theSession
									.getAttribute(LIST_WAP_TELCO_DEFAULT));
		}
		if (theSession.getAttribute(LIST_IAC_TELCO_DEFAULT) != null) {
			referenceData
					.put(LIST_IAC_TELCO_DEFAULT,
							(List<TelcoRateRangeCommand>) theSession
									.getAttribute(LIST_IAC_TELCO_DEFAULT));
		}
		if (theSession.getAttribute(LIST_BANK_TELCO_DEFAULT) != null) {
			referenceData
					.put(LIST_BANK_TELCO_DEFAULT,
							(List<TelcoRateRangeCommand>) theSession
									.getAttribute(LIST_BANK_TELCO_DEFAULT));
		}

		if (theSession.getAttribute(LIST_CARD_TELCO_FULL) != null) {
			List<TelcoRateRangeCommand> ls_card_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_CARD_TELCO_FULL);
			referenceData.put(LIST_CARD_TELCO_FULL, ls_card_telco);
		}
		if (theSession.getAttribute(LIST_SMS_TELCO_FULL) != null) {
			List<TelcoRateRangeCommand> ls_sms_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_SMS_TELCO_FULL);
			referenceData.put(LIST_SMS_TELCO_FULL, ls_sms_telco);
		}
		if (theSession.getAttribute(LIST_WAP_TELCO_FULL) != null) {
			List<TelcoRateRangeCommand> ls_wap_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_WAP_TELCO_FULL);
			referenceData.put(LIST_WAP_TELCO_FULL, ls_wap_telco);
		}
		if (theSession.getAttribute(LIST_IAC_TELCO_FULL) != null) {
			List<TelcoRateRangeCommand> ls_iac_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_IAC_TELCO_FULL);
			referenceData.put(LIST_IAC_TELCO_FULL, ls_iac_telco);
		}
		if (theSession.getAttribute(LIST_BANK_TELCO_FULL) != null) {
			List<TelcoRateRangeCommand> ls_bank_telco = (List<TelcoRateRangeCommand>) theSession
					.getAttribute(LIST_BANK_TELCO_FULL);
			referenceData.put(LIST_BANK_TELCO_FULL, ls_bank_telco);
		}

		// Fixed lists of contract types and payment policies from MerchantContract fill the form's
		// selection fields.
		referenceData.put("contractType", MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE);
		referenceData.put("paymentPolicy", MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY);
		referenceData.put("isOperator", isOperator);
		referenceData.put("isSupport", isSupport);
		referenceData.put("isViewRate", isViewRate);
		referenceData.put("merchantProfile", merchantProfile);

		// Each flag tells the view whether a service uses the default rates, judged from the
		// contract's charging services and the profile's rates; any exception is logged and all
		// five flags are left out of the model.
		try {
			boolean isDefaultRatesOfChargingCARD = MerchantProfileUtil
					.isDefaultRatesOfChargingService(merchantProfile
							.getContractInfo().getChargingServices(),
							merchantProfile.getMerchantChargingRate()
									.getChargingRates(),
							"CARD");
			boolean isDefaultRatesOfChargingSMS = MerchantProfileUtil
					.isDefaultRatesOfChargingService(merchantProfile
							.getContractInfo().getChargingServices(),
							merchantProfile.getMerchantChargingRate()
									.getChargingRates(),
							"SMS");
			boolean isDefaultRatesOfChargingWAP = MerchantProfileUtil
					.isDefaultRatesOfChargingService(merchantProfile
							.getContractInfo().getChargingServices(),
							merchantProfile.getMerchantChargingRate()
									.getChargingRates(),
							"WAP");
			boolean isDefaultRatesOfChargingIAC = MerchantProfileUtil
					.isDefaultRatesOfChargingService(merchantProfile
							.getContractInfo().getChargingServices(),
							merchantProfile.getMerchantChargingRate()
									.getChargingRates(),
							"IAC");
			boolean isDefaultRatesOfChargingBANK = MerchantProfileUtil
					.isDefaultRatesOfChargingService(merchantProfile
							.getContractInfo().getChargingServices(),
							merchantProfile.getMerchantChargingRate()
									.getChargingRates(),
							"BANK");
			referenceData.put("isDefaultRatesOfChargingCARD",
					isDefaultRatesOfChargingCARD);
			referenceData.put("isDefaultRatesOfChargingSMS",
					isDefaultRatesOfChargingSMS);
			referenceData.put("isDefaultRatesOfChargingWAP",
					isDefaultRatesOfChargingWAP);
			referenceData.put("isDefaultRatesOfChargingIAC",
					isDefaultRatesOfChargingIAC);
			referenceData.put("isDefaultRatesOfChargingBANK",
					isDefaultRatesOfChargingBANK);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failure while reading charging services is dropped silently and "chargingServices" is
		// simply left out of the model.
		try {
			referenceData.put("chargingServices", merchantProfile
					.getContractInfo().getChargingServices());
		} catch (Exception e) {
		}

		// "enable_edit_charging_rates" and "isEditRates" come from the same check, so the view
		// gets the same value under two names.
		referenceData.put("enable_edit_contract", CheckRolesAction
				.isEditContract(account, merchantProfile.getStatus()));
		referenceData.put("enable_edit_charging_rates", CheckRolesAction
				.isEditRates(account, merchantProfile.getStatus()));
		referenceData.put("isEditRates", CheckRolesAction.isEditRates(account,
				merchantProfile.getStatus()));
		
		referenceData.put("path_identity_image", this.path_identity_image);
		referenceData.put("path_contract_uri", this.path_contract_uri);
		// The expiry date is converted even when it is null; how ConvertDateUtil handles that
		// decides what the view shows.
		referenceData.put("expiredDate", ConvertDateUtil.toDateVN(merchantProfile.getContractInfo().getExpiredDate()));
		// The callback is passed on only when isLocalUrl accepts it; "#row" plus the id is
		// appended, so "/protected/list.html" with id 42 becomes "/protected/list.html#row42".
		if (request.getParameter("call_back_url") != null
				&& isLocalUrl(request.getParameter("call_back_url"), request)) {
			String callback_parameter = new StringBuilder(String.valueOf(request.getParameter("call_back_url"))).append("#row").append(profileId).toString();
			referenceData.put("call_back_url", callback_parameter);
		}
		
		
		// Billing Information
		BillingInformation billingInformation = merchantProfile
				.getBillingInformation();
		// Same lookup-and-attach fallback as in formBackingObject; the model key is left out when
		// the merchant has no billing record.
		if (billingInformation == null) {
			billingInformation = billingInformationDAO
					.findByMerchant(merchantProfile.getMerchant());
			if (billingInformation != null) {
				merchantProfile.setBillingInformation(billingInformation);
			}
		}
		if (billingInformation != null) {
			referenceData.put("billingInformation", billingInformation);
		}
		Identity identity = merchantProfile.getIdentity();
		if (identity == null) {
			identity = identityDAO.findByMerchant(merchantProfile.getMerchant());
			if (identity != null) {
				merchantProfile.setIdentity(identity);
			}
		}
		// identity
		if (identity != null) {
			referenceData.put("identity", identity);
			if (identity.getDateOfIssue() != null) {
				referenceData.put("dateOfIssue",
						ConvertDateUtil.toDateVN(identity.getDateOfIssue()));
			}

			// The verify switch is decided only when number, image, place and date of issue are
			// all present; otherwise "enable_verify_identity" is missing from the model.
			if (identity.getIdentity() != null 
					&& identity.getIdentityImage() != null
					&& identity.getPlaceOfIssue() != null 
					&& identity.getDateOfIssue() != null) {
				boolean isVerifyIdentity = CheckRolesAction.isVerifyIdentity(account);
				// Verification is offered only to accounts allowed to verify, and only while the
				// identity is still unverified.
				if (isVerifyIdentity && !identity.getVerify()) {
					referenceData.put("enable_verify_identity", true);
				} else {
					referenceData.put("enable_verify_identity", false);
				}
			}
		} else {
			// Without an identity record, "dateOfIssue" holds fixed placeholder text instead of a
			// date.
			referenceData.put("dateOfIssue", "chưa có");
		}

		// Bank and province lists are added only when the managers return non-null lists.
		List<Bank> banks = bankManager.findAllBank();
		if (banks != null) {
			referenceData.put("banks", banks);
		}

		List<Province> provinces = provinceManager.findAllProvince();
		if (provinces != null) {
			referenceData.put("provinces", provinces);
		}

		// All Account infor
		Account accountDB = accountDAO.find(merchantProfile.getMerchant());
		referenceData.put("account", accountDB);
		// Phone
		MerchantContract contractInfo = merchantProfile.getContractInfo();
		// "enable_edit_phone" is set only when the contract phone is null, empty or differs,
		// ignoring case, from the account phone; when they match the key is missing from the
		// model.
		if(contractInfo.getPhone() == null 
				|| "".equalsIgnoreCase(contractInfo.getPhone())
				|| !contractInfo.getPhone().equalsIgnoreCase(accountDB.getPhone())){
			referenceData.put("enable_edit_phone", true);
		}
		// The profile id is returned to the view so the form can post it back as "id".
		referenceData.put("profileId", profileId);
		return referenceData;
	}

	/**
	 * True when the profile's merchant is among the account's own merchants, which count only
	 * when there is more than one of them.
	 */
	private boolean isOwnProfile(Account account, MerchantProfile merchantProfile) {
		List<String> myOwnMerchants = findMyOwnMerchants(account);
		if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
			for (String mc : myOwnMerchants) {
				// Merchant usernames are compared ignoring case.
				if (mc.equalsIgnoreCase(merchantProfile.getMerchant())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Saves the edit form: checks biz-manager ownership, rebuilds charging rates when the account
	 * may edit rates, updates contract, files, identity and billing when it may edit the contract,
	 * then saves the profile. Parsing and file errors return the form with a global error under
	 * "merchantName", and in those cases the profile is not saved.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		CreateMerchantProfileCommand createMerchantProfileCommand = (CreateMerchantProfileCommand) command;

		String profileId = request.getParameter("id");
		MerchantProfile merchantProfile = this.merchantProfileService
				.findMerchantProfileById(profileId);
		// The profile is loaded again from "id" instead of being taken from the command, so the
		// command only supplies the edited values.
		MerchantContract contractInfo = merchantProfile.getContractInfo();
		// check Bizmanager ko duoc sua profile cua AM
		if (account.isBizManager()) {
			if (!isOwnProfile(account, merchantProfile)) {
				response.sendRedirect(new StringBuilder(String.valueOf(request
						.getContextPath()))
						.append("/protected/merchant_profile_manager.html")
						.toString());
				return null;
			}
		}

		// Rate changes are applied only for accounts and statuses that CheckRolesAction allows;
		// otherwise the stored rates stay as they are.
		if (CheckRolesAction.isEditRates(account, merchantProfile.getStatus())) {

			// Nested map of service name to telco to amount to rate, for example "CARD" to "X" to
			// {10000 = 0.8}.
			Map<String, Map<String, Map<Long, Double>>> chargingRates = new HashMap();
			// Posted rates are parsed only when at least one service flag is "no"; if every flag
			// is "yes" or absent the map stays empty.
			if ("no".equalsIgnoreCase(createMerchantProfileCommand
					.getUsingDefaultRateCard())
					|| "no".equalsIgnoreCase(createMerchantProfileCommand
							.getUsingDefaultRateSms())
					|| "no".equalsIgnoreCase(createMerchantProfileCommand
							.getUsingDefaultRateWap())
					|| "no".equalsIgnoreCase(createMerchantProfileCommand
							.getUsingDefaultRateIac())
					|| "no".equalsIgnoreCase(createMerchantProfileCommand
							.getUsingDefaultRateBank())) {
				// Each service is parsed unless its own flag is "yes", so a missing flag also
				// leads to parsing when rate fields were posted.
				if (!"yes".equalsIgnoreCase(createMerchantProfileCommand
						.getUsingDefaultRateCard())) {
					// Card
					if ((request.getParameterValues("hd_khoangtyle_card") != null)
							&& (request.getParameterValues("hd_khoangtyle_card").length > 0)) {
						// Rows are read as two parallel arrays: hd_khoangtyle_card[i] holds the
						// ranges and hd_nhamang_card[i] the telco of the same row, so both arrays
						// need at least as many entries.
						String[] varArr = request
								.getParameterValues("hd_khoangtyle_card");
						if ((varArr != null) && (varArr.length > 0)) {
							boolean have_default_card = false;
							// gán Map<telco,Map<amount,rate>>
							Map<String, Map<Long, Double>> telco_amount_rate = new HashMap();
							// tạm là Map<amount,rate>
							for (int i = 0; i < varArr.length; i++) {
								String telco = request.getParameterValues("hd_nhamang_card")[i];
								
								/*Bổ sung điều kiện: NẾU PM ZING MÀ KO PHẢI THOẢ THUẬN 30.15 THÌ THOÁT RA*/
								if(!createMerchantProfileCommand.getPaymentPolicy().equalsIgnoreCase("30_15")){
									if("ZING".equalsIgnoreCase(telco)){
										continue;
									}
								}
								// SET FLAG
								if("DEFAULT".equalsIgnoreCase(telco)){
									// The DEFAULT row is parsed and stored like any other telco.
									have_default_card = true;
								}
								// INIT element
								
								String aaa = request.getParameterValues("hd_khoangtyle_card")[i];
								// A range string is a "-" separated list of "amount:rate" pairs;
								// "10000:0.8-50000:0.85" yields {10000 = 0.8, 50000 = 0.85}.
								String[] xxx = aaa.split("-");
								Map<Long, Double> element = new HashMap();
								for (String s : xxx) {
									if ((s != null) && !"".equalsIgnoreCase(s)) {
										// Pieces without exactly one ":" (such as "10000" or
										// "1:2:3") are skipped without an error.
										String[] amount_rate_range = s.split(":");
										if (amount_rate_range.length == 2) {
											// A number that fails to parse rejects the whole
											// submit with the bad piece in the message and shows
											// the form again, so no part of the profile is saved.
											try {
												element.put(
														Long.valueOf(Long
																.parseLong(amount_rate_range[0])),
														Double.valueOf(Double
																.parseDouble(amount_rate_range[1])));
											} catch (Exception e) {
											e.printStackTrace();
											errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + s);
											return showForm(request, response, errors);
											}
										}
									}
								}
								// END init element
								
								// SORT
								
								Map<Long,Double> sortedElement = new TreeMap<Long, Double>(element);
								// Amounts are kept in ascending order; if the same telco appears
								// in two rows, the later row replaces the earlier one.
								telco_amount_rate.put(telco, sortedElement);
								
							}
							// SORT telco_amount_rate
							Map<String,Map<Long,Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long,Double>>(telco_amount_rate);
							// put telco_amount_rate in telco character
							chargingRates.put("CARD", sortedTelco_amount_rate);
						}
					}
				}
				// SMS rows are parsed like CARD rows, from hd_khoangtyle_sms and hd_nhamang_sms,
				// but without the payment-policy skip.
				if (!"yes".equalsIgnoreCase(createMerchantProfileCommand
						.getUsingDefaultRateSms())) {
					// SMS							
					if ((request.getParameterValues("hd_khoangtyle_sms") != null)
							&& (request.getParameterValues("hd_khoangtyle_sms").length > 0)) {
						String[] varArr = request
								.getParameterValues("hd_khoangtyle_sms");
						if ((varArr != null) && (varArr.length > 0)) {
							boolean have_default_sms = false;
							// gán Map<telco,Map<amount,rate>>
							Map<String, Map<Long, Double>> telco_amount_rate = new HashMap();
							// tạm là Map<amount,rate>
							for (int i = 0; i < varArr.length; i++) {
								String telco = request
										.getParameterValues("hd_nhamang_sms")[i];
								// SET FLAG
								if("DEFAULT".equalsIgnoreCase(telco)){
									have_default_sms = true;
								}
								// INIT element
								
								String aaa = request.getParameterValues("hd_khoangtyle_sms")[i];
								String[] xxx = aaa.split("-");
								Map<Long, Double> element = new HashMap();
								for (String s : xxx) {
									if ((s != null) && !"".equalsIgnoreCase(s)) {
										String[] amount_rate_range = s.split(":");
										if (amount_rate_range.length == 2) {
											try {
												element.put(
														Long.valueOf(Long
																.parseLong(amount_rate_range[0])),
														Double.valueOf(Double
																.parseDouble(amount_rate_range[1])));
											} catch (Exception e) {
											e.printStackTrace();
											errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + s);
											return showForm(request, response, errors);
											}
										}
									}
								}
								// END init element
								
								// SORT
								Map<Long,Double> sortedElement = new TreeMap<Long, Double>(element);
								telco_amount_rate.put(telco, sortedElement);
								
							}
							// SORT telco_amount_rate
							Map<String,Map<Long,Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long,Double>>(telco_amount_rate);
							// put telco_amount_rate in telco character
							chargingRates.put("SMS", sortedTelco_amount_rate);
						}
					}
				}
				// WAP rows follow the same parsing, using hd_khoangtyle_wap and hd_nhamang_wap.
				if (!"yes".equalsIgnoreCase(createMerchantProfileCommand
						.getUsingDefaultRateWap())) {
					// WAP							
					if ((request.getParameterValues("hd_khoangtyle_wap") != null)
							&& (request.getParameterValues("hd_khoangtyle_wap").length > 0)) {
						String[] varArr = request
								.getParameterValues("hd_khoangtyle_wap");
						if ((varArr != null) && (varArr.length > 0)) {
							// gán Map<telco,Map<amount,rate>>
							Map<String, Map<Long, Double>> telco_amount_rate = new HashMap();
							boolean have_default_wap = false;
							// tạm là Map<amount,rate>
							for (int i = 0; i < varArr.length; i++) {
								String telco = request.getParameterValues("hd_nhamang_wap")[i];
								// SET FLAG
								if("DEFAULT".equalsIgnoreCase(telco)){
									have_default_wap = true;
								}
								// INIT element
								
								String aaa = request.getParameterValues("hd_khoangtyle_wap")[i];
								String[] xxx = aaa.split("-");
								Map<Long, Double> element = new HashMap();
								for (String s : xxx) {
									if ((s != null) && !"".equalsIgnoreCase(s)) {
										String[] amount_rate_range = s.split(":");
										if (amount_rate_range.length == 2) {
											try {
												element.put(
														Long.valueOf(Long
																.parseLong(amount_rate_range[0])),
														Double.valueOf(Double
																.parseDouble(amount_rate_range[1])));
											} catch (Exception e) {
											e.printStackTrace();
											errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + s);
											return showForm(request, response, errors);
											}
										}
									}
								}
								// END init element
								
								// SORT
								Map<Long,Double> sortedElement = new TreeMap<Long, Double>(element);
								telco_amount_rate.put(telco, sortedElement);
								
							}
							// SORT telco_amount_rate
							Map<String,Map<Long,Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long,Double>>(telco_amount_rate);
							// put telco_amount_rate in telco character
							chargingRates.put("WAP", sortedTelco_amount_rate);
						}
					}
				}
				// IAC rows follow the same parsing, using hd_khoangtyle_iac and hd_nhamang_iac.
				if (!"yes".equalsIgnoreCase(createMerchantProfileCommand
						.getUsingDefaultRateIac())) {
					// IAC							
					if ((request.getParameterValues("hd_khoangtyle_iac") != null)
							&& (request.getParameterValues("hd_khoangtyle_iac").length > 0)) {
						String[] varArr = request
								.getParameterValues("hd_khoangtyle_iac");
						if ((varArr != null) && (varArr.length > 0)) {
							boolean have_default_iac = false;
							// gán Map<telco,Map<amount,rate>>
							Map<String, Map<Long, Double>> telco_amount_rate = new HashMap();
							// tạm là Map<amount,rate>
							for (int i = 0; i < varArr.length; i++) {
								String telco = request.getParameterValues("hd_nhamang_iac")[i];
								// SET FLAG
								if("DEFAULT".equalsIgnoreCase(telco)){
									have_default_iac = true;
								}
								// INIT element
								String aaa = request.getParameterValues("hd_khoangtyle_iac")[i];
								String[] xxx = aaa.split("-");
								Map<Long, Double> element = new HashMap();
								for (String s : xxx) {
									if ((s != null) && !"".equalsIgnoreCase(s)) {
										String[] amount_rate_range = s.split(":");
										if (amount_rate_range.length == 2) {
											try {
												element.put(
														Long.valueOf(Long
																.parseLong(amount_rate_range[0])),
														Double.valueOf(Double
																.parseDouble(amount_rate_range[1])));
											} catch (Exception e) {
											e.printStackTrace();
											errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + s);
											return showForm(request, response, errors);
											}
										}
									}
								}
								// END init element
								
								// SORT
								Map<Long,Double> sortedElement = new TreeMap<Long, Double>(element);
								telco_amount_rate.put(telco, sortedElement);
								
							}
							// SORT telco_amount_rate
							Map<String,Map<Long,Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long,Double>>(telco_amount_rate);
							// put telco_amount_rate in telco character
							chargingRates.put("IAC", sortedTelco_amount_rate);
						}
					}
				}
				// BANK rows follow the same parsing, using hd_khoangtyle_bank and hd_nhamang_bank.
				if (!"yes".equalsIgnoreCase(createMerchantProfileCommand
						.getUsingDefaultRateBank())) {
					// BANK							
					if ((request.getParameterValues("hd_khoangtyle_bank") != null)
							&& (request.getParameterValues("hd_khoangtyle_bank").length > 0)) {
						String[] varArr = request
								.getParameterValues("hd_khoangtyle_bank");
						if ((varArr != null) && (varArr.length > 0)) {
							// gán Map<telco,Map<amount,rate>>
							Map<String, Map<Long, Double>> telco_amount_rate = new HashMap();
							boolean have_default_bank = false;
							// tạm là Map<amount,rate>
							for (int i = 0; i < varArr.length; i++) {
								String telco = request
										.getParameterValues("hd_nhamang_bank")[i];
								// SET FLAG
								if("DEFAULT".equalsIgnoreCase(telco)){
									have_default_bank = true;
								}		
								// INIT element
								
								String aaa = request.getParameterValues("hd_khoangtyle_bank")[i];
								String[] xxx = aaa.split("-");
								Map<Long, Double> element = new HashMap();
								for (String s : xxx) {
									if ((s != null) && !"".equalsIgnoreCase(s)) {
										String[] amount_rate_range = s.split(":");
										if (amount_rate_range.length == 2) {
											try {
												element.put(
														Long.valueOf(Long
																.parseLong(amount_rate_range[0])),
														Double.valueOf(Double
																.parseDouble(amount_rate_range[1])));
											} catch (Exception e) {
											e.printStackTrace();
											errors.reject("merchantName", "Tỷ lệ không hợp lệ: " + s);
											return showForm(request, response, errors);
											}
										}
									}
								}
								// END init element
								
								// SORT
								Map<Long,Double> sortedElement = new TreeMap<Long, Double>(element);
								telco_amount_rate.put(telco, sortedElement);
								
							}
							// SORT telco_amount_rate
							Map<String,Map<Long,Double>> sortedTelco_amount_rate = new TreeMap<String, Map<Long,Double>>(telco_amount_rate);
							// put telco_amount_rate in telco character
							chargingRates.put("BANK", sortedTelco_amount_rate);
						}
					}
				}

				
			}
			// SORT CHARGING RATE
			Map<String,Map<String,Map<Long,Double>>> sortedMap = new TreeMap<String, Map<String,Map<Long,Double>>>(chargingRates);
			// The parsed map, sorted by service name, replaces all rates on the profile's current
			// rate object, even when it is empty; services that were not parsed lose their entries
			// in this object.
			MerchantChargingRate merchantChargingRate = merchantProfile.getMerchantChargingRate();
			merchantChargingRate.setChargingRates(sortedMap);
			// The profile falls back to the shared default rate record in three cases: the overall
			// flag is "yes" while the current record is not the default; no per-service flag is
			// "no"; or no hd_khoangtyle_* field was posted for any service. For example, flags
			// card "no" and others "yes" with card rows posted takes none of these branches unless
			// the overall flag asks for it.
			if (("yes".equalsIgnoreCase(createMerchantProfileCommand
					.getUsingDefaultRate()) && !merchantProfile
					.getMerchantChargingRate().getIs_default())
					|| (!"no".equalsIgnoreCase(createMerchantProfileCommand
							.getUsingDefaultRateCard())
							&& !"no".equalsIgnoreCase(createMerchantProfileCommand
									.getUsingDefaultRateSms())
							&& !"no".equalsIgnoreCase(createMerchantProfileCommand
									.getUsingDefaultRateWap())
							&& !"no".equalsIgnoreCase(createMerchantProfileCommand
									.getUsingDefaultRateIac()) && !"no"
							.equalsIgnoreCase(createMerchantProfileCommand
									.getUsingDefaultRateBank()))
					|| (((request.getParameterValues("hd_khoangtyle_card") == null) || (request
							.getParameterValues("hd_khoangtyle_card").length == 0))
							&& ((request.getParameterValues("hd_khoangtyle_sms") == null) || (request
									.getParameterValues("hd_khoangtyle_sms").length == 0))
							&& ((request.getParameterValues("hd_khoangtyle_wap") == null) || (request
									.getParameterValues("hd_khoangtyle_wap").length == 0))
							&& ((request.getParameterValues("hd_khoangtyle_iac") == null) || (request
									.getParameterValues("hd_khoangtyle_iac").length == 0)) && ((request
							.getParameterValues("hd_khoangtyle_bank") == null) || (request
							.getParameterValues("hd_khoangtyle_bank").length == 0)))) {
				// The object fetched as the default rate record replaces the profile's rates, so
				// the map parsed above is not kept in this case.
				MerchantChargingRate merchantChargingRateDefault = this.merchantProfileService
						.findDefaultMerchantChargingRate();
				merchantProfile
						.setMerchantChargingRate(merchantChargingRateDefault);
			} else if ("no".equalsIgnoreCase(createMerchantProfileCommand
					.getUsingDefaultRate())) {
				// When the profile was still using the default record, its id is cleared and the
				// record is given to this merchant as a non-default with new timestamps, so the
				// edited rates are not stored under the default record's id.
				if (merchantProfile.getMerchantChargingRate().getIs_default()) {
					merchantChargingRate.setId(null);
					merchantChargingRate.setMerchant(merchantProfile
							.getMerchant());
					merchantChargingRate.setIs_default(Boolean.valueOf(false));
					merchantChargingRate.setCreated_time(new Date());
					merchantChargingRate.setModified_time(new Date());
					merchantProfile.setMerchantChargingRate(merchantChargingRate);
				} else {
					// An already merchant-specific record keeps its id and only gets a new
					// modified time.
					merchantChargingRate.setModified_time(new Date());
					merchantProfile.setMerchantChargingRate(merchantChargingRate);
				}

			}
		}

		// Contract, file, identity and billing changes all depend on this one contract-edit check;
		// without it only the rates above can change.
		if (CheckRolesAction.isEditContract(account,
				merchantProfile.getStatus())) {
			contractInfo.setMerchantName(createMerchantProfileCommand
					.getMerchantName());
			contractInfo.setMerchantDesc(createMerchantProfileCommand
					.getMerchantDesc());

			// The merchant's Account is loaded once here and reused below for the phone rule and
			// for linking new identity or billing records.
			Account accountDB = accountDAO.find(merchantProfile.getMerchant());
			// Phone
			if(contractInfo.getPhone() == null 
					|| "".equalsIgnoreCase(contractInfo.getPhone())
					|| !contractInfo.getPhone().equalsIgnoreCase(accountDB.getPhone())){
				// When the contract phone is empty or differs from the account phone, a non-empty
				// account phone is used; otherwise the typed phone is taken. A contract phone that
				// already matches is left as it is.
				if(accountDB.getPhone() != null && !"".equalsIgnoreCase(accountDB.getPhone())){
					contractInfo.setPhone(accountDB.getPhone());
				}else {
					contractInfo.setPhone(createMerchantProfileCommand.getPhone());
				}
				
			}
			contractInfo.setContractNo(createMerchantProfileCommand
					.getContractNo());
			// Dates typed on the form are turned back into Date values by
			// ConvertDateUtil.convertStringToDate before they are stored on the contract.
			contractInfo
					.setContractDate(ConvertDateUtil
							.convertStringToDate(createMerchantProfileCommand
									.getContractDate()));
			contractInfo.setPaymentPolicy(createMerchantProfileCommand
					.getPaymentPolicy());
			contractInfo.setContractType(createMerchantProfileCommand
					.getContractType());
			contractInfo.setPaymentInfo(createMerchantProfileCommand
					.getPayment_info());

			contractInfo.setExpiredDate(ConvertDateUtil
					.convertStringToDate(createMerchantProfileCommand
							.getExpiry_date()));
			contractInfo.setAutoExtendedContract(createMerchantProfileCommand
					.isAutoExtendedContract());

			// Hard-copy flags are written from the form even when no new file is uploaded.
			contractInfo.setHasHardCopy(createMerchantProfileCommand
					.getHasHardCopy());
			contractInfo.setHasHardCardCopy(createMerchantProfileCommand
					.getHasHardCardCopy());
			contractInfo.setHasHardSmsCopy(createMerchantProfileCommand
					.getHasHardSmsCopy());
			contractInfo.setHasHardWapCopy(createMerchantProfileCommand
					.getHasHardWapCopy());
			contractInfo.setHasHardIacCopy(createMerchantProfileCommand
					.getHasHardIacCopy());
			contractInfo.setHasHardBankCopy(createMerchantProfileCommand
					.getHasHardBankCopy());
			
			// Ghi File HARD COPY
			try {
				// Each call does nothing when its file is absent or empty; files go into a folder
				// named after the profile version. A failed write stops the submit and shows the
				// form, but files already written by earlier calls stay on disk.
				saveContractFile(createMerchantProfileCommand.getHard_contract_file(), contractInfo, null, ""+merchantProfile.getVersion());
				saveContractFile(createMerchantProfileCommand.getHard_card_contract_file(), contractInfo, "CARD", ""+merchantProfile.getVersion());
				saveContractFile(createMerchantProfileCommand.getHard_sms_contract_file(), contractInfo, "SMS", ""+merchantProfile.getVersion());
				saveContractFile(createMerchantProfileCommand.getHard_wap_contract_file(), contractInfo, "WAP", ""+merchantProfile.getVersion());
				saveContractFile(createMerchantProfileCommand.getHard_iac_contract_file(), contractInfo, "IAC", ""+merchantProfile.getVersion());
				saveContractFile(createMerchantProfileCommand.getHard_bank_contract_file(), contractInfo, "BANK", ""+merchantProfile.getVersion());
			} catch (IllegalStateException e) {
				errors.reject("merchantName", e.getMessage());
				return showForm(request, response, errors);
			}
			// END Ghi File HARD COPY

			merchantProfile.setContractInfo(contractInfo);
			// identity image 1
			String identity_image_name = "";
			// The identity image is replaced only when a non-empty file is uploaded; otherwise
			// identity_image_name stays "" and the stored image name is kept.
			if ((createMerchantProfileCommand.getIdentity_file() != null)
					&& (createMerchantProfileCommand.getIdentity_file().getSize() > 0L)) {
				MultipartFile multipartIconFile = createMerchantProfileCommand
						.getIdentity_file();
				// After removeTone, spaces become underscores and every character other than
				// letters, digits, underscore and dot is dropped, so "my id (1).jpg" ends as
				// "my_id_1.jpg".
				identity_image_name = VnUtils.removeTone(
						multipartIconFile.getOriginalFilename().toLowerCase())
						.replace(" ", "_").replaceAll(
								"[^0-9a-zA-Z_.]", "");
				String path_file_icon = new StringBuilder(String.valueOf(this.path_store)).append("/").append(contractInfo.getMerchant()).append("/").append(identity_image_name)
						.toString();
				File file = new File(new StringBuilder(String.valueOf(this.path_store)).append("/").append(contractInfo.getMerchant()).toString());
				// A mkdirs failure is only logged; transferTo below then fails and its exception
				// leaves onSubmit, because this step is not inside a try block.
				if (!file.exists()) {
					try {
						file.mkdirs();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				File multipartFile2 = new File(path_file_icon);
				multipartIconFile.transferTo(multipartFile2);
				// The contract keeps only the cleaned file name; the merchant folder is added
				// again from path_store when a path is needed.
				contractInfo.setIdentityImage(identity_image_name);
			}

			// identity
			Identity identity = merchantProfile.getIdentity();
			if (identity == null) {
				identity = identityDAO.findByMerchant(merchantProfile.getMerchant());
				if (identity != null) {
					merchantProfile.setIdentity(identity);
				}
			}

			// Without an existing identity, a new unverified one is created from the form and
			// saved with the editing account.
			if (identity == null) {
				// save Identity
				identity = new Identity();
				identity.setUsername(merchantProfile.getMerchant());
				identity.setIdentity(createMerchantProfileCommand.getIdentity());
				// The image name is set only when a file was uploaded in this request.
				if (!"".equalsIgnoreCase(identity_image_name)) {
					identity.setIdentityImage(identity_image_name);
				}
				identity.setPlaceOfIssue(createMerchantProfileCommand
						.getPlaceOfIssue());
				identity.setVerify(false);
				identity.setCreated_time(new Date());
				identity.setUpdated_time(new Date());
				// dateOfIssue
				identity.setDateOfIssue(ConvertDateUtil
						.convertStringToDate(createMerchantProfileCommand
								.getDateOfIssue()));
				// The account is linked to the new identity only when the save reports success and
				// the account has no identity yet.
				if (identityDAO.save(account, identity)) {
					if (accountDB != null && accountDB.getIdentity() == null) {
						accountDB.setIdentity(identity);
						this.accountDAO.update(accountDB);
					}
				}

			} else {
				// A verified identity is left unchanged; only unverified records take the edited
				// values.
				if (identity != null && !identity.getVerify()) {
					identity.setIdentity(createMerchantProfileCommand
							.getIdentity());
					if (!"".equalsIgnoreCase(identity_image_name)) {
						identity.setIdentityImage(identity_image_name);
					}
					identity.setPlaceOfIssue(createMerchantProfileCommand
							.getPlaceOfIssue());
					identity.setVerify(false);
					identity.setUpdated_time(new Date());

					identity.setDateOfIssue(ConvertDateUtil
							.convertStringToDate(createMerchantProfileCommand
									.getExpiry_date()));
					identity.setDateOfIssue(ConvertDateUtil
							.convertStringToDate(createMerchantProfileCommand
									.getDateOfIssue()));

					// xa nhan danh tinh trong Account
					boolean isVerifyIdentity = CheckRolesAction
							.isVerifyIdentity(account);
					// Verification happens only when the account may verify and the form's
					// verified box is ticked; the verifier's username and the time are stored.
					if (isVerifyIdentity && !identity.getVerify()
							&& createMerchantProfileCommand.getIdentityVerified()) {
						identity.setVerify(createMerchantProfileCommand
								.getIdentityVerified());
						identity.setVerify_by(account.getUsername());
						identity.setVerify_time(new Date());
					}

					if (identityDAO.save(account, identity)) {
						if (accountDB != null && accountDB.getIdentity() == null) {
							accountDB.setIdentity(identity);
							this.accountDAO.update(accountDB);
						}
					}
				}
			}
			// The profile carries the final identity object, created or updated, when the whole
			// profile is saved.
			if (identity != null) {
				merchantProfile.setIdentity(identity);
			}

			// Billing Information
			BillingInformation billingInformation = merchantProfile
					.getBillingInformation();
			if (billingInformation == null) {
				billingInformation = billingInformationDAO
						.findByMerchant(merchantProfile.getMerchant());
				if (billingInformation != null) {
					merchantProfile.setBillingInformation(billingInformation);
				}
			}

			// Without an existing billing record, a new unverified one is created from the form
			// fields.
			if (billingInformation == null) {
				// save billing information
				billingInformation = new BillingInformation();
				billingInformation.setUsername(merchantProfile.getMerchant());
				billingInformation.setBilling_type(createMerchantProfileCommand
						.getBilling_type());
				billingInformation
						.setBank_account_holder(createMerchantProfileCommand
								.getBank_account_holder());
				billingInformation
						.setBank_account_number(createMerchantProfileCommand
								.getBank_account_number());
				billingInformation.setBank_name_code(createMerchantProfileCommand
						.getBank_name());
				billingInformation.setBank_city_code(createMerchantProfileCommand
						.getBank_city());
				billingInformation.setBank_branch(createMerchantProfileCommand
						.getBank_branch());
				billingInformation.setCreated_time(new Date());
				billingInformation.setVerify(false);

				// Bank name and city start as the submitted codes and are replaced by the display
				// names from the bank and province managers when those codes are found.
				billingInformation.setBank_name(createMerchantProfileCommand
						.getBank_name());
				billingInformation.setBank_city(createMerchantProfileCommand
						.getBank_city());

				Bank bank = bankManager.find(createMerchantProfileCommand
						.getBank_name());
				if (bank != null) {
					billingInformation.setBank_name(bank.getName());
				}
				Province province = provinceManager
						.find(createMerchantProfileCommand.getBank_city());

				if (province != null) {
					billingInformation.setBank_city(province.getName());
				}

				billingInformation.setUpdated_time(new Date());
				// As with identity, the account is linked only after a successful save and only
				// when it has no billing record yet.
				if (billingInformationDAO.save(account, billingInformation)) {
					if (accountDB != null
							&& accountDB.getBillingInformation() == null) {
						accountDB.setBillingInformation(billingInformation);
						this.accountDAO.update(accountDB);
					}
				}
			} else {
				// A verified billing record is left unchanged; only unverified records take the
				// form values.
				if (billingInformation != null && !billingInformation.getVerify()) {
					billingInformation
							.setBilling_type(createMerchantProfileCommand
									.getBilling_type());
					billingInformation
							.setBank_account_holder(createMerchantProfileCommand
									.getBank_account_holder());
					billingInformation
							.setBank_account_number(createMerchantProfileCommand
									.getBank_account_number());
					billingInformation
							.setBank_name_code(createMerchantProfileCommand
									.getBank_name());
					billingInformation
							.setBank_city_code(createMerchantProfileCommand
									.getBank_city());
					billingInformation.setBank_branch(createMerchantProfileCommand
							.getBank_branch());
					billingInformation.setVerify(false);

					billingInformation.setBank_name(createMerchantProfileCommand
							.getBank_name());
					billingInformation.setBank_city(createMerchantProfileCommand
							.getBank_city());

					Bank bank = bankManager.find(createMerchantProfileCommand
							.getBank_name());
					if (bank != null) {
						billingInformation.setBank_name(bank.getName());
					}
					Province province = provinceManager
							.find(createMerchantProfileCommand.getBank_city());

					if (province != null) {
						billingInformation.setBank_city(province.getName());
					}

					billingInformation.setUpdated_time(new Date());
					if (billingInformationDAO.save(account, billingInformation)) {
						if (accountDB != null
								&& accountDB.getBillingInformation() == null) {
							accountDB.setBillingInformation(billingInformation);
							this.accountDAO.update(accountDB);
						}
					}

				}
			}

			if (billingInformation != null) {
				merchantProfile.setBillingInformation(billingInformation);
			}

		}

		// ACTION
		try {
			// The profile is saved through the service with both boolean options set to true; a
			// false result becomes an exception whose message is shown on the form.
			boolean isDone = this.merchantProfileService.saveMerchantProfile(
					account, merchantProfile, true, true);
			if (!isDone) {
				throw new Exception("Không cập nhật được profile!");
			}
			// A callback accepted by isLocalUrl wins over the success view, with "#row" and the
			// profile id appended as in referenceData.
			if(request.getParameter("call_back_url") != null
					&& isLocalUrl(request.getParameter("call_back_url"), request)){
				String callback_parameter = new StringBuilder(String.valueOf(request.getParameter("call_back_url"))).append("#row").append(profileId).toString();
				return new ModelAndView(new RedirectView(callback_parameter));
			}
			// The success view path is appended to the context path, so it must start with "/".
			return new ModelAndView(new RedirectView(new StringBuilder(String.valueOf(request.getContextPath()))
		.append(getSuccessView()).toString()));
		} catch (Exception e) {
			errors.reject("merchantName", e.getMessage());
		}
		// Reached only when saving or redirecting threw; the error added above is shown on the
		// form.
		return showForm(request, response, errors);
	}

	/**
	 * Turns one service's telco map into a list with one TelcoRateRangeCommand per telco, leaving
	 * out the "DEFAULT" key. For {X = {10000 = 0.8, 50000 = 0.85}} with sorted keys it gives X
	 * with 0.85. A service missing from the map, or a telco with no ranges, throws a
	 * NullPointerException.
	 */
	List<TelcoRateRangeCommand> getListTelcoRate(
			Map<String, Map<String, Map<Double, Double>>> merchant_profile,
			String service) {
		List<TelcoRateRangeCommand> result = new ArrayList();

		Map<String, Map<Double, Double>> card = merchant_profile.get(service);
		TelcoRateRangeCommand telcoRateCommand = null;
		for (String key : card.keySet()) {
			if (!"DEFAULT".equalsIgnoreCase(key)) {
				Map<Double, Double> telco_ = card.get(key);
				Double key_ = null;
				Double value = null;
				// keeps the rate of the last amount range
				for (Map.Entry<Double, Double> entry : telco_.entrySet()) {
					key_ = entry.getKey();
					value = entry.getValue();
				}
				telcoRateCommand = new TelcoRateRangeCommand(key,
						value.doubleValue());
				result.add(telcoRateCommand);
			}
		}

		return result;
	}

	/**
	 * Setters below are injection points; each only stores the value in the matching field.
	 */
	public void setPath_store(String path_store) {
		this.path_store = path_store;
	}

	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setBillingInformationDAO(
			BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}

	public void setBankManager(BankManager bankManager) {
		this.bankManager = bankManager;
	}

	public void setProvinceManager(ProvinceManager provinceManager) {
		this.provinceManager = provinceManager;
	}

	public void setIdentityDAO(IdentityDAO identityDAO) {
		this.identityDAO = identityDAO;
	}

	public void setPath_store_contract(String path_store_contract) {
		this.path_store_contract = path_store_contract;
	}

	public void setPath_contract_uri(String path_contract_uri) {
		this.path_contract_uri = path_contract_uri;
	}

	/**
	 * Accepts relative URLs with neither scheme nor authority, such as "/protected/list.html".
	 * Absolute URLs pass only with http or https and a host equal to request.getServerName(),
	 * ignoring case; the port is not compared. "//other/x" has an authority but no scheme, so it
	 * is rejected, as is any text that cannot be parsed as a URI.
	 */
	private boolean isLocalUrl(String url, HttpServletRequest request) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		try {
			URI uri = new URI(url.trim());
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return scheme != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Writes one uploaded hard-copy file to path_store_contract/hardcopy/<merchant>/<name> and
	 * records that relative name on the contract field picked by charging. For version "3",
	 * charging "SMS" and a file "contract a.pdf", the name is "3/sms_contract_a.pdf". A null or
	 * blank charging leaves out the prefix and sets the general hard-copy field.
	 */
	private void saveContractFile(MultipartFile contractFile, MerchantContract contractInfo, String charging, String version){
		MultipartFile multipartIconFile;
		try {
			if ((contractFile != null)
					&& (contractFile.getSize() > 0L)) {
				multipartIconFile = contractFile;
				String hard_contract_name = new StringBuilder(String.valueOf(version)).append("/").append(StringUtils.isBlank(charging) ? "" : charging.toLowerCase()+ "_").append(VnUtils.removeTone(
						multipartIconFile.getOriginalFilename().toLowerCase())
						.replace(" ", "_").replaceAll(
								"[^0-9a-zA-Z_.]", "")).toString();
				String path_file_icon = new StringBuilder(String.valueOf(this.path_store_contract)).append("/").append(PATH_HARD_COPY).append("/").append(contractInfo.getMerchant()).append("/").append(hard_contract_name)
						.toString();
				File file = new File(path_file_icon);
				// The version folder under the merchant folder is created when missing; a failure
				// here is only logged and surfaces when transferTo fails.
				if (!file.getParentFile().exists()) {
					try {
						file.getParentFile().mkdirs();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				multipartIconFile.transferTo(file);
				// The contract field is set only after transferTo succeeded, so a failed upload
				// leaves the stored name unchanged.
				if ("CARD".equalsIgnoreCase(charging)) {
					contractInfo.setHardCardContractFile(hard_contract_name);
				} else if ("SMS".equalsIgnoreCase(charging)) {
					contractInfo.setHardSmsContractFile(hard_contract_name);
				} else if ("WAP".equalsIgnoreCase(charging)) {
					contractInfo.setHardWapContractFile(hard_contract_name);
				} else if ("IAC".equalsIgnoreCase(charging)) {
					contractInfo.setHardIacContractFile(hard_contract_name);
				} else if ("BANK".equalsIgnoreCase(charging)) {
					contractInfo.setHardBankContractFile(hard_contract_name);
				} else {
					contractInfo.setHardContractFile(hard_contract_name);
				}
			}
		} catch (Exception e) {
			// Any failure, including an I/O error from transferTo, becomes an
			// IllegalStateException with a fixed message, which onSubmit shows as a form error.
			throw new IllegalStateException("Không lưu được file hợp đồng!", e);
		}
	}
}
