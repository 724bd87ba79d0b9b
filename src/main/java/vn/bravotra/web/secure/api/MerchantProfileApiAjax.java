/*
 * Runs the merchant-profile workflow for AJAX calls. handleRequest reads the logged-in account
 * from the session and picks a handler from the request parameter "a". Each state-changing handler
 * checks the caller's roles and the profile's stored numeric status, moves the profile to its next
 * status, saves it through MerchantProfileService, records a MerchantProfileLog and mails the
 * parties involved. The handlers enforce this status chain: 0 to 2 (1 on reject), 2 to 4 (3), 4 to
 * 6 (5), 6 to 8 (7), then 8 to 10 (9). Activation and stopping also require status 10. Replies are
 * plain strings or JSON written straight to the response, and mail bodies are classpath HTML
 * templates with placeholders replaced.
 */
package vn.bravotra.web.secure.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.cache.AccountCacheBuilder;
import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.dao.IdentityDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.service.BankManager;
import vn.bravotra.account.service.ProvinceManager;
import vn.bravotra.counter.dao.CounterDAO;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.dao.MerchantProfileLogDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.model.MerchantProfileLog;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.secure.controllers.AbstractProtectedFormController;
import vn.bravotra.web.tld.MyCustomTagLib;
import vn.bravotra.web.util.ConvertDateUtil;

/**
 * Controller for the merchant-profile popups. It overrides handleRequest and writes every reply
 * directly, so it never builds a form model or a view.
 */
public class MerchantProfileApiAjax extends AbstractProtectedFormController {

	/**
	 * Operator addresses. Several handlers put them in cc when the acting account is not an
	 * operator, and some reject and confirm paths always add them.
	 */
	private List<String> listMailOperator;
	private List<String> listBizSupport;
	/**
	 * Addresses joined into the bcc of every workflow notification sent by this controller.
	 */
	private List<String> listTech;
	/**
	 * Finds and saves profiles. Every state change in this class goes through it.
	 */
	private MerchantProfileService merchantProfileService;
	private MerchantProfileLogDAO merchantProfileLogDAO;
	/**
	 * Source of per-merchant version numbers. Each sequence is named after the merchant's
	 * username, so versions rise independently for each merchant.
	 */
	private CounterDAO counterDAO;
	private BillingInformationDAO billingInformationDAO;
	private IdentityDAO identityDAO;
	private BankManager bankManager;
	private ProvinceManager provinceManager;
	
	/**
	 * Single entry point for all popup actions. A handler's exception is caught here and its
	 * message becomes the reply text.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Default content type for the plain-string replies. The JSON handlers switch to
		// text/javascript before they write.
		response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        
        try {
			
			// Every action needs a session account. Without one, the fixed message is written and
			// no handler runs.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			
			if (account == null) {
				response.getOutputStream().write("Chưa đăng nhập".getBytes());
				return null;
			}
			
			// A missing "a" parameter becomes "", which matches no branch, so the reply is left
			// empty.
			String action = StringUtils
					.trimToEmpty(request.getParameter("a"));
			
			// Matching ignores case. Only this first action is a literal; the rest are constants
			// from MerchantProfileConstant.
			if ("proposal_profile".equalsIgnoreCase(action)) {
			
				proposal_profile(request, response);
			} else if (MerchantProfileConstant.ACTION_REQUIRE_SUPPORT_SUBMIT.equalsIgnoreCase(action)) {
				
				require_support_profile(request, response);
			} else if (MerchantProfileConstant.ACTION_OPERATOR_PROFILE_INFO_SUBMIT.equalsIgnoreCase(action)) {
				
				operator_profile_info(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_RATE_SUBMIT.equalsIgnoreCase(action)) {
				
				manager_profile_rate(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_SUBMIT.equalsIgnoreCase(action)) {
				
				merchant_confirm_contract_rates(request, response);
			} else if (MerchantProfileConstant.ACTION_OPERATOR_PROFILE_RATE_SUBMIT.equalsIgnoreCase(action)) {
				
				operator_profile_rate(request, response);
			} else if (MerchantProfileConstant.ACTION_OPERATOR_ACTIVE_PROFLIE.equalsIgnoreCase(action)) {
				
				active_merchant_profile(request, response);
			} else if (MerchantProfileConstant.ACTION_OPERATOR_STOP_PROFLIE.equalsIgnoreCase(action)) {
				
				disactive_merchant_profile(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_CLONE_PROFILE.equalsIgnoreCase(action)) {
				
				clone_profile(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_EFFECTIVE_DATE.equalsIgnoreCase(action)) {
				
				effective_date(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_CONDITION_CLONE.equalsIgnoreCase(action)) {
				
				condition_clone(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_GET_REJECTED_PROFILE.equalsIgnoreCase(action)) {
				
				get_rejected_profile(request, response);
			} else if (MerchantProfileConstant.ACTION_MANAGER_GET_ACTIVATED_PROFILE.equalsIgnoreCase(action)) {
				
				get_activated_profile(request, response);
			}
		} catch (Exception e) {
			// Many handlers write "0" or "-1" before they throw, so the client gets that code
			// followed by the escaped message, for example "0Request không hợp lệ". A null message
			// adds nothing because defaultString turns it into "".
			e.printStackTrace();
			response.getOutputStream().write(StringUtils.defaultString(StringEscapeUtils.escapeHtml(e.getMessage())).getBytes());
		}
        
        // Returning null tells the servlet framework that the response is already complete, so no
        // view is rendered.
        return null;
    }
	
	private static DateFormat dtFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
	private void proposal_profile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Either copies the merchant's newest ready-or-approved profile as a new version at status
		// 2, or creates a first profile at status 0. It writes the resulting status, or "-1" if
		// the save reports failure.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			// popup_status is only checked for presence here; its value is not compared to
			// anything.
			if (prodId == null || status == null) {
				throw new Exception("Không có user id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Only business managers, business-support managers and operators may propose a
			// profile.
			boolean isStaff = account.isBizManager() || account.isBizSupportManager() || account.isOperator();
			if (!isStaff) {
				throw new Exception("Request không hợp lệ");
			}
			
			String username = request.getParameter("popup_puser");
			// The merchant must exist as an account. Its email and phone seed the contract when a
			// fresh profile is built.
			Account user = accountDAO.find(username);
			if (user == null) {
				throw new Exception("Không có username = " + username + " Hoặc Request không hợp lệ");
			}
			
			// The default active profile is required on both branches, although only the
			// new-profile branch copies its charging rate.
			MerchantProfile defaultMerchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
			if (defaultMerchantProfile == null) {
				throw new Exception("Không có DefaultMerchantProfile");
			}
			
			List<String> orderByFields = Arrays.asList("version:desc", "status:desc");
			
			// Profiles in the active status group, newest version first. If any of them is still
			// marked "ready", the proposal is refused, so this method never starts a second
			// in-progress profile for the same merchant.
			List<MerchantProfile> activeMerchantProfiles = merchantProfileService.findMerchantProfiles(account, null, null, 
					Arrays.asList(username), null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, null, orderByFields, 0, 1);
			
			if (activeMerchantProfiles != null && activeMerchantProfiles.size() > 0) {
				
				for (MerchantProfile mcp : activeMerchantProfiles) {
					if (mcp.getActivate().equalsIgnoreCase("ready")) {
						throw new Exception("Merchant đã có profile đang xử lý.");
					}
				}
			}
			
			MerchantProfile merchantProfile = null;
			
			boolean ok = false;
			
			// Candidates for copying, newest version first, so index 0 is the highest version when
			// no tag matches.
			List<MerchantProfile> activatedProfiles = merchantProfileService.findMerchantProfiles(account, null, null, 
					Arrays.asList(username), null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED, null, orderByFields, 0, 0);
			if (activatedProfiles != null && activatedProfiles.size() > 0) {
				// The optional "tags" parameter names a version to copy. It is compared as text to
				// each candidate's version, for example "3" picks the version-3 profile.
				String tags = StringUtils.trimToEmpty(request.getParameter("tags"));
				
				MerchantProfile tmpMcp = null;
				if (!StringUtils.isBlank(tags)) {
					for (MerchantProfile mcp : activatedProfiles) {
						if ((mcp.getVersion() + "").equalsIgnoreCase(tags)) {
							tmpMcp = mcp;
							break;
						}
					}
				}
				
				// clone the profile matching the tags, or the latest one
				merchantProfile = tmpMcp != null ? tmpMcp : activatedProfiles.get(0);
				
				// Allocates the new version. A sequence value of 1 is always skipped, and one
				// extra draw avoids reusing the source's version. Example: the counter returns 1
				// then 3, and the source is version 3, so a third draw gives 4. If the counter
				// throws, the error is printed and the last value drawn (initially 1) is kept.
				int version = 1;
				String seqName = "seq_merchant_profile_version_" + merchantProfile.getMerchant();
				try {
					version = (int) counterDAO.getNextSequence(seqName);
					while (version == 1){
						version = (int) counterDAO.getNextSequence(seqName);
					}
					if (version == merchantProfile.getVersion()) {
						version = (int) counterDAO.getNextSequence(seqName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The loaded entity itself becomes the copy: its id, parent and child links and
				// reject log are cleared, and it is restarted at status 2, "ready".
				merchantProfile.setId(null);
				merchantProfile.setProfileCode(merchantProfile.getMerchant() + "_merchant_profile_" + version);
				merchantProfile.setReference(null);
				merchantProfile.setChildReference(null);
				merchantProfile.setRejectLog(null);
				merchantProfile.setStatus(2);
				merchantProfile.setActivate("ready");
				// Tags are set before the version is overwritten, so they keep the source version.
				// Example: copying version 3 with new version 5 gives tags "3", version 5 and
				// profile code "<merchant>_merchant_profile_5".
				merchantProfile.setTags(merchantProfile.getVersion() + "");
				merchantProfile.setVersion(version);
				merchantProfile.setCreated_time(new Date());
				merchantProfile.setModified_time(new Date());
				// The expiry is one year from now. The same calendar instant is reused for the
				// contract so both expire together.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.YEAR, 1);
				merchantProfile.setExpiredDate(calendar.getTime());
				
				// The embedded contract is copied with a cleared id, status 0 and the new version.
				// A null contract is passed through unchanged.
				MerchantContract merchantContract = merchantProfile.getContractInfo();
				if (merchantContract != null) {
					merchantContract.setId(null);
					merchantContract.setCreated_time(new Date());
					merchantContract.setModified_time(new Date());
					merchantContract.setExpiredDate(calendar.getTime());
					merchantContract.setStatus(0);
					merchantContract.setVersion(version);
				}
				merchantProfile.setContractInfo(merchantContract);
				
				MerchantChargingRate merchantChargingRate = merchantProfile.getMerchantChargingRate();
				// Only a non-default charging rate gets its id cleared and becomes a separate
				// record. A default rate keeps its id, so the copy keeps pointing at the shared
				// default.
				if (merchantChargingRate != null && !merchantChargingRate.getIs_default()) {
					merchantChargingRate.setId(null);
					merchantChargingRate.setCreated_time(new Date());
					merchantChargingRate.setModified_time(new Date());
				}
				merchantProfile.setMerchantChargingRate(merchantChargingRate);
				
				ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, true, true);
			} 
			else {
				
				// No ready-or-approved profile exists. The merchant's existing contract is reused
				// when one is found; otherwise a blank one is built for the username.
				MerchantContract contractInfo = merchantProfileService.findMerchantContractByMerchant(username);
				if (contractInfo == null) {
					contractInfo = new MerchantContract(username);
				}
				
				merchantProfile = new MerchantProfile();
				
				merchantProfile.setContractInfo(contractInfo);
				merchantProfile.setMerchant(username);

				// Contract details come from the popup's full name and the merchant account's
				// email and phone. The contract date is set to now.
				contractInfo.setMerchantName(request.getParameter("popup_pfullname"));
				contractInfo.setMerchantDesc("---");
				contractInfo.setEmail(user.getEmail());
				contractInfo.setPhone(user.getPhone());
				contractInfo.setContractDate(new Date());	
				
				// A new profile takes the default profile's charging rate object directly rather
				// than a copy.
				merchantProfile.setMerchantChargingRate(defaultMerchantProfile.getMerchantChargingRate());
				
				merchantProfile.setStatus(0);
				merchantProfile.setActivate("ready");
				
				int version = 1;
				String seqName = "seq_merchant_profile_version_" + merchantProfile.getMerchant();
				try {
					// bo phien ban dau tien
					version = (int) counterDAO.getNextSequence(seqName);
					while (version == 1){
						version = (int) counterDAO.getNextSequence(seqName);
					}
					// Here the comparison is against the freshly constructed profile's version,
					// since nothing has been copied into it yet.
					if (version == merchantProfile.getVersion()) {
						version = (int) counterDAO.getNextSequence(seqName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// For a brand-new profile the tags equal its own version, unlike the copy branch,
				// which records the source version.
				String tags = version + "";
				
				merchantProfile.setVersion(version);
				merchantProfile.setTags(tags);
				merchantProfile.setProfileCode(merchantProfile.getMerchant() + "_merchant_profile_" + version);
				merchantProfile.setRejectLog(null);
				
				merchantProfile.setCreated_time(new Date());
				merchantProfile.setModified_time(new Date());
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.YEAR, 1);
				merchantProfile.setExpiredDate(calendar.getTime());
				
				ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, true, true);
			}
			
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			merchantProfileLog.setUsername(account.getUsername());
			// Only the "approve" submit fills in the log action, status_after and description. For
			// any other submit the log is stored without them and the mail carries an empty
			// description.
			if ("approve".equalsIgnoreCase(submit2)) {
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_REQUIRE_PROFILE_SUBMIT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " đề nghị profile " + merchantProfile.getMerchant());
			}
			String description = "";
			if (StringUtils.isNotEmpty(merchantProfileLog.getDescription())) {
				description = "Mô tả/ lý do: " + merchantProfileLog.getDescription();
			}
			
			String cc = null;
			// Non-operators copy the operator list so that operators see proposals made by other
			// staff.
			if (!account.isOperator()) {
				cc = getListEmailString(listMailOperator);
			}
			// The notice is mailed whether or not the save succeeded, and it uses the id the
			// profile holds after saving.
			sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), "Đề nghị profile", merchantProfile.getMerchant(), merchantProfile.getId(), description);
			
			// comparison_id stores the popup's pid parameter, not the id of the profile just
			// saved.
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			
			// Clients receive "2" for a copied profile and "0" for a new one, or "-1" when
			// saveMerchantProfile returns false.
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "-1").getBytes());
		} catch (Exception e) {
			// Rethrowing hands the message to handleRequest, which writes it as the reply.
			throw e;
		}
		
	}

	private void active_merchant_profile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Marks a status-10 profile as "pending" at a chosen effective date. Only system
		// administrators may do this, and the reply is "pending" on success.
		try {
			
			String prodId = request.getParameter("popup_pid");
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			if (merchantProfile == null) {
				throw new Exception("Không có MerchantProfile id = " + prodId);
			}
			
			// Any status other than 10 gets "-1" and returns without an exception, so no message
			// text follows it.
			if (merchantProfile.getStatus() != 10) {
				response.getOutputStream().write("-1".getBytes());
				return;
			}
			
			// Both the explicit throw and any exception from isValidDate are turned into the same
			// format message. The date must be exactly 10 characters and pass Utils.isValidDate.
			try {
				
				boolean isDate = Utils.isValidDate(request.getParameter("popup_effective_date_approve"));
				if (request.getParameter("popup_effective_date_approve") == null 
						|| request.getParameter("popup_effective_date_approve").length() != 10 
						|| !isDate) {
					throw new Exception("Dinh dang ngay khong dung");
				}
				
			} catch (Exception e) {
				throw new Exception("Dinh dang ngay khong dung");
			}
			
			// The effective moment is built as "<date> <hour>:<minute>" from three parameters, for
			// example the date plus " 09:30".
			merchantProfile.setEffectiveDate(ConvertDateUtil.convertStringDateTimeToDate(request.getParameter("popup_effective_date_approve") + " " + 
								request.getParameter("popup_effective_time_approve") + ":" +
								request.getParameter("popup_effective_time_minute_approve")));
			
			Date currentDate = new Date();
			// An effective time earlier than the current clock time is refused.
			if (merchantProfile.getEffectiveDate().getTime() < currentDate.getTime()) {
				throw new Exception("Thoi gian kich hoat phai sau thoi gian hien tai");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			
			if (account == null) {
				response.getOutputStream().write("0".getBytes());
			}
			
			// A profile already "pending" cannot be activated again.
			if ("pending".equalsIgnoreCase(merchantProfile.getActivate())) {
				throw new Exception("Merchant Profile đã được kích hoạt.");
			}
			
			boolean ok = false;
			// Only system administrators pass. Everyone else gets an exception before anything is
			// saved.
			if (account.isSysAdmin()) {
				merchantProfile.setActivate("pending");
				merchantProfile.setModified_time(new Date());
				
				ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, false, false);
			} else {
				throw new Exception("Bạn không có quyền kích hoạt Merchant Profile.");
			}
			String description = "";
			String cc = null;
			if (!account.isOperator()) {
				cc = getListEmailString(listMailOperator);
			}
			// The notice is mailed only after a successful save.
			if (ok) {
				sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), "Kích hoạt profile", merchantProfile.getMerchant(), merchantProfile.getId(), description);
			}
			response.getOutputStream().write((ok ? merchantProfile.getActivate() : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	private void disactive_merchant_profile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Stops a status-10 profile by marking it "destroy", setting its expiry to now and
		// recording the reason from popup_des. It replies "destroy" on success.
		try {
			
			// This action reads the profile id from "pid", not "popup_pid" as the other handlers
			// do.
			String prodId = request.getParameter("pid");
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			if (merchantProfile == null) {
				throw new Exception("Không có MerchantProfile id = " + prodId);
			}
			
			if (merchantProfile.getStatus() != 10) {
				response.getOutputStream().write("-1".getBytes());
				return;
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			if (account == null) {
				response.getOutputStream().write("0".getBytes());
			}
			
			boolean isStaff = account.isOperator() || account.isBizManager();
			boolean isOperator = account.isOperator();
			boolean isMerchantManager = account.isBizManager();
			boolean isApprove = false;
			// isApprove can become true only for a business manager who is not an operator and
			// whose own merchants (from findMyOwnMerchants) include this profile's merchant,
			// compared ignoring case.
			if (!isOperator && isMerchantManager) {
				List<String> myOwnMerchants = null;
				if (isStaff) {
					myOwnMerchants = findMyOwnMerchants(account);
					if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
						for (String merchant : myOwnMerchants) {
							if (merchant.equalsIgnoreCase(merchantProfile.getMerchant())) {
								isApprove = true;
								break;
							}
						}
					}
				}
			}
			
			// A profile already destroyed is refused.
			if ("destroy".equalsIgnoreCase(merchantProfile.getActivate())) {
				throw new Exception("Merchant Profile đã được hủy kích hoạt.");
			}
			
			// A profile whose activation state is "approved" can be stopped only by a system
			// administrator.
			if ("approved".equalsIgnoreCase(merchantProfile.getActivate()) && !account.isSysAdmin()) {
				throw new Exception("Không thể hủy kích hoạt Merchant Profile đang chạy.");
			}
			
			boolean ok = false;
			// Permission rule: system administrators always pass. Otherwise the caller must be an
			// operator or an owning manager. Example: an operator stopping a "ready" profile
			// passes; a manager who does not own the merchant is refused.
			if ((!isOperator && !isApprove || "approved".equalsIgnoreCase(merchantProfile.getActivate()))
					&& !account.isSysAdmin()) {
				throw new Exception("Bạn không có quyền hủy kích hoạt Merchant Profile.");
			}
			// The expiry and modified time share one instant, so the profile expires at the moment
			// it is stopped.
			merchantProfile.setActivate("destroy");
			Date now = new Date();
			merchantProfile.setModified_time(now);
			merchantProfile.setExpiredDate(now);
			
			// The reject log records who stopped the profile and the free-text reason. A missing
			// popup_des shows as "null" in the text.
			merchantProfile.setRejectLog(account.getUsername() + " đã Hủy kích hoạt profile với lý do: " + request.getParameter("popup_des"));
			
			ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, false, false);
			
			String description = "";
			String cc = null;
			if (!account.isOperator()) {
				cc = getListEmailString(listMailOperator);
			}
			if (ok) {
				sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), "Hủy kích hoạt profile", merchantProfile.getMerchant(), merchantProfile.getId(), description);
			}
			response.getOutputStream().write((ok ? merchantProfile.getActivate() : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	private void require_support_profile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// First review step for business support. It approves a status-0 profile to status 2 or
		// rejects it to status 1, then logs, mails and saves. The reply is the new status or "0".
		try {
			
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			// The client's view of the status must be exactly "0". The stored status is checked
			// again after loading.
			if (prodId == null || status == null 
					|| !"0".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Only business supporters or business-support managers may act at this step.
			boolean isSupportProfile = account.isBizSupporter() || account.isBizSupportManager();
			if (!isSupportProfile) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			
			// load entity & check status
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			
			// Re-checks the stored status so a stale popup cannot move a profile that has already
			// advanced.
			if (merchantProfile == null 
					|| (merchantProfile.getStatus() != 0)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId);
			}
			
			merchantProfileLog.setStatus_before(merchantProfile.getStatus());
			merchantProfileLog.setUsername(account.getUsername());
			String action = null;
			
			// Approve moves the profile to status 2 and stamps its start date before the contract
			// fields are validated.
			if ("approve".equalsIgnoreCase(submit2)) {
				
				merchantProfile.setStatus(2);				
				merchantProfile.setStartDate(new Date());
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_REQUIRE_SUPPORT_SUBMIT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " cập nhật thông tin hợp đồng đối tác " + merchantProfile.getMerchant());
				
				MerchantContract contractInfo = merchantProfile.getContractInfo();
				
				// validate popup -----------------------------
				if (StringUtils.isEmpty(request.getParameter("popup_merchant_name")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ten doi tac bo trong.");
				}
				
				// This check always runs: the profile's merchant must still exist as an account.
				Account accountMC = accountDAO.find(merchantProfile.getMerchant());
				if (accountMC == null) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Khong ton tai tai  khoan merchant");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_merchant_phone")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("So dien thoai bo trong.");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_contract_no")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ma hop dong bo trong.");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_payment_policy")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Chu ky thanh toan bo trong");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_contract_type")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Loai hop dong bo trong");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_merchant_identity")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("CMND/DKKD bo trong");
				}
				
				// ngay ky hop dong
				if (StringUtils.isNotEmpty(request.getParameter("popup_contract_date"))) {
					
					boolean isDate_contract_date = Utils.isValidDate(request.getParameter("popup_contract_date"));
					
					if (!isDate_contract_date) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay ky HD khong dung dinh dang");
					}
				} else if (isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ngay ky HD khong dung dinh dang");
				}
				
				// ngay het han hop dong
				if (StringUtils.isNotEmpty(request.getParameter("popup_contract_expired_date"))) {
					
					boolean isDate_contract_expired_date = Utils.isValidDate(request.getParameter("popup_contract_expired_date"));
					
					if (!isDate_contract_expired_date) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay het han HD khong dung dinh dang");
					}
				} else if (isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ngay het han HD khong dung dinh dang");
				}
				
				// ngay ky hop dong khong duoc qua ngay het han
				if (StringUtils.isNotEmpty(request.getParameter("popup_contract_date")) &&  StringUtils.isNotEmpty(request.getParameter("popup_contract_expired_date"))) {
					Date contract_date = null;
					Date expired_date = null;
					contract_date = ConvertDateUtil.convertStringToDate(request.getParameter("popup_contract_date"));
					expired_date = ConvertDateUtil.convertStringToDate(request.getParameter("popup_contract_expired_date"));
					if (contract_date.getTime() >= expired_date.getTime()) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay ky HD sau ngay het han.");
					}
				}
				
				// The contract status changes in memory here. Nothing is persisted until the save
				// further down, so a later failed check leaves the stored record as it was.
				contractInfo.setStatus(2);
				
				// Tai khoan ngan hang
				if (StringUtils.isEmpty(request.getParameter("popup_account_holder")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap ten tai khoan ngan hang.");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_account_number")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap so tai khoan ngan hang");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_bank_name")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay chon Ngan hang mo the.");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_city_bank")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay chon tinh/thanh pho mo the.");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_branch_bank")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("hay nhap chi nhanh mo the ngan hang.");
				}
					
				// ngay cap cmnd/dkkd
				if (StringUtils.isNotEmpty(request.getParameter("popup_date_of_issue"))) {
					boolean place_of_issue_identity = Utils.isValidDate(request.getParameter("popup_date_of_issue"));
					if (!place_of_issue_identity) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay cap CMND/ĐKKD khong dung dinh dang");
					}
					Date date_of_issue = null;
					Date date_today = Utils.getStartOfDay(new Date());
					date_of_issue = ConvertDateUtil.convertStringToDate(request.getParameter("popup_date_of_issue"));
					
					if (date_of_issue.getTime() >= date_today.getTime()) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay cap CMND/DKKD phai truoc ngay hom nay.");
					}
				} else if (isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ngay cap CMND/ĐKKD khong dung dinh dang");
				}
				
				// CMND / DKKD
				if (StringUtils.isEmpty(request.getParameter("popup_merchant_identity")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap CMND/DKKD.");
				}
				// Noi cap DKKD
				if (StringUtils.isEmpty(request.getParameter("popup_place_of_issue")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap noi cap CMND/DKKD.");
				}
				// Ngay cap DKKD
				if (StringUtils.isEmpty(request.getParameter("popup_date_of_issue")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap ngay cap CMND/DKKD.");
				}
				
				// end validate popup --------------------------
				
				sendMailRequireAction(request, getListEmailString(getListEmailBizSupportManager()), null, getListEmailString(listTech), "Duyệt thông tin hợp đồng", merchantProfile.getMerchant(), account.getUsername());
				action = "Duyệt thông tin hợp đồng";
			}
			
			String cc = null;
			// Reject moves the profile to status 1 and copies the operators. The reject log
			// combines the user, the action's log label and the popup_des reason.
			if ("reject".equalsIgnoreCase(submit2)) {
				
				merchantProfile.setStatus(1);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_REQUIRE_SUPPORT_REJECT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " hủy cập nhật thông tin hợp đồng đối tác " + merchantProfile.getMerchant());
				merchantProfile.setRejectLog(merchantProfileLog.getUsername() + " đã " + MerchantProfileLog.getActionLog(merchantProfileLog.getAction()) + " với lý do: " + merchantProfileLog.getReason());
				action = "Hủy duyệt thông tin hợp đồng";
				cc = getListEmailString(listMailOperator);
			}
			
			String description = "";
			if (StringUtils.isNotEmpty(request.getParameter("popup_des"))) {
				description = "Mô tả/ lý do: " + request.getParameter("popup_des");
			}
			// If submit2 is neither "approve" nor "reject", action stays null. String.replace then
			// throws inside sendMailNotifyAction, which returns false without sending, while the
			// profile is still saved with its status unchanged.
			sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), action, merchantProfile.getMerchant(), merchantProfile.getId(), description);
			
			
			merchantProfile.setModified_time(new Date());
			// Both changes are saved together: the profile's new status and the contract status
			// set during approval.
			boolean ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, true, false);
			
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
		
	}

	private void operator_profile_info(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Second review step for operators or business-support managers. It approves a status-2
		// profile to 4 (contract 4) or rejects it to 3 (contract 1).
		try {
			
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			// The submitted status must be "2", and the stored status is checked again below.
			if (prodId == null || status == null 
					|| !"2".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			
			if (merchantProfile == null 
					|| (merchantProfile.getStatus() != 2)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId);
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Business supporters without the manager role cannot review at this step, unlike the
			// previous one.
			boolean isReviewProfileInfo = account.isOperator() || account.isBizSupportManager() ;
			if (!isReviewProfileInfo) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có quyền thực thi");
			}
			
			merchantProfileLog.setStatus_before(merchantProfile.getStatus());
			merchantProfileLog.setUsername(account.getUsername());
			MerchantContract contractInfo = merchantProfile.getContractInfo();
			
			String action = null;
			// The log's status_after is set before the status changes, so on approval it still
			// records 2.
			if ("approve".equalsIgnoreCase(submit2)) {
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_OPERATOR_PROFILE_INFO_SUBMIT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_approve_contract"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " duyệt thông tin hợp đồng " + merchantProfile.getMerchant());
				
				// validate popup -----------------------------
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_merchant_name")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ten doi tac bo trong");
				}
				
				Account accountMC = accountDAO.find(merchantProfile.getMerchant());
				if (accountMC == null) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Khong ton tai tai  khoan merchant");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_merchant_phone")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap so dien thoai");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_merchant_identity")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("CMND/DKKD bo trong");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_contract_no")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ma hop dong bo trong");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_payment_policy")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Chu ky thanh toan bo trong");
				}
				
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_contract_type")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Loai hop dong bo trong");
				}
				
				// The contract status is set early, but it is only persisted if every later check
				// passes and the save runs.
				contractInfo.setStatus(4);
				
				// ngay ky hop dong
				if (StringUtils.isNotEmpty(request.getParameter("popup_review_info_contract_date"))) {
					
					boolean isDate_contract_date = Utils.isValidDate(request.getParameter("popup_review_info_contract_date"));
					
					if (!isDate_contract_date) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay ky HD khong dung dinh dang");
					}
				} else if (isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ngay ky HD khong dung dinh dang");
				}
				
				// ngay het han hop dong
				if (StringUtils.isNotEmpty(request.getParameter("popup_review_info_expired_date"))) {
					
					boolean isDate_contract_expired_date = Utils.isValidDate(request.getParameter("popup_review_info_expired_date"));
					
					if (!isDate_contract_expired_date) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay het han HD khong dung dinh dang");
					}
				} else if (isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ngay het han HD khong dung dinh dang");
				}
				
				// ngay ky hop dong khong duoc qua ngay het han
				if (StringUtils.isNotEmpty(request.getParameter("popup_review_info_contract_date")) && StringUtils.isNotEmpty(request.getParameter("popup_review_info_expired_date"))) {
					Date contract_date = null;
					Date expired_date = null;
					contract_date = ConvertDateUtil.convertStringToDate(request.getParameter("popup_review_info_contract_date"));
					expired_date = ConvertDateUtil.convertStringToDate(request.getParameter("popup_review_info_expired_date"));
					if (contract_date.getTime() >= expired_date.getTime()) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay ky HD sau ngay het han.");
					}
				} 
	
				// The profile moves to status 4 after the date checks. A later failing check still
				// leaves the stored record unchanged.
				merchantProfile.setStatus(4);
				
				// tai khoan ngan hang
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_account_holder")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap ten tai khoan ngan hang.");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_account_number")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap so tai khoan ngan hang");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_bank_name")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay chon Ngan hang mo the.");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_city_bank")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay chon tinh/thanh pho mo the.");
				}
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_branch_bank")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("hay nhap chi nhanh mo the ngan hang.");
				}
				
				// ngay cap
				if (StringUtils.isNotEmpty(request.getParameter("popup_review_info_date_of_issue"))) {
					boolean place_of_issue_identity = Utils.isValidDate(request.getParameter("popup_review_info_date_of_issue"));
					if (!place_of_issue_identity) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay cap CMND/ĐKKD khong dung dinh dang");
					}
					
					Date date_of_issue = null;
					Date date_today = Utils.getStartOfDay(new Date());
					date_of_issue = ConvertDateUtil.convertStringToDate(request.getParameter("popup_review_info_date_of_issue"));
					
					if (date_of_issue.getTime() >= date_today.getTime()) {
						response.getOutputStream().write("0".getBytes());
						throw new Exception("Ngay cap CMND/DKKD phai truoc ngay hom nay.");
					}
				} else if (isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Ngay cap CMND/ĐKKD khong dung dinh dang");
				}
				
				//CMND/DKKD
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_merchant_identity")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap CMND/DKKD.");
				}
				// noi cap
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_place_of_issue")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap noi cap CMND/DKKD.");
				}
				// ngay cap
				if (StringUtils.isEmpty(request.getParameter("popup_review_info_date_of_issue")) && isValidatePopup()) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Hay nhap ngay cap CMND/DKKD.");
				}
				
				// end validate popup -----------------------------------
				
				// sendmail
				sendMailRequireAction(request, getListEmailString(getListEmailBizManagerBySu(merchantProfile.getMerchant())),
						getListEmailString(getListEmailBizSupportManager()) + "," + getListEmailString(listMailOperator), getListEmailString(listTech), "Đề xuất tỷ lệ", merchantProfile.getMerchant(), account.getUsername());
				
				action = "Duyệt thông tin hợp đồng";
				// end approve
			}
			
			String cc = null;
			// Reject moves the profile to status 3 and the contract back to 1, and copies
			// operators on the notice.
			if ("reject".equalsIgnoreCase(submit2)) {
				cc = getListEmailString(listMailOperator);
				merchantProfile.setStatus(3);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_OPERATOR_PROFILE_INFO_REJECT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_approve_contract"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " hủy duyệt thông tin hợp đồng " + merchantProfile.getMerchant());
				merchantProfile.setRejectLog(merchantProfileLog.getUsername() + " đã " + MerchantProfileLog.getActionLog(merchantProfileLog.getAction()) + " với lý do: " + merchantProfileLog.getReason());
				
				contractInfo.setStatus(1);
				
				action = "Hủy duyệt thông tin hợp đồng";
			}
			
			String description = "";
			if (StringUtils.isNotEmpty(request.getParameter("popup_des_approve_contract"))) {
				description = "Mô tả/ lý do: " + request.getParameter("popup_des_approve_contract");
			}
			sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), action, merchantProfile.getMerchant(), merchantProfile.getId(), description);
			
			merchantProfile.setModified_time(new Date());
			// Saved with the same flags as the support step, so the contract status change goes
			// with it.
			boolean ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, true, false);
			
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	private void manager_profile_rate(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Rate proposal step. It approves a status-4 profile to 6, mailing the merchant for
		// confirmation, or rejects it to 5. A future proposed date is stored either way.
		try {
			
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			if (prodId == null || status == null 
					|| !"4".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Operators, business managers and business-support managers may propose rates.
			boolean isPromoteRate = account.isOperator() || account.isBizManager() || account.isBizSupportManager();
			if (!isPromoteRate) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			if (merchantProfile == null 
					|| (merchantProfile.getStatus() != 4)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId);
			}
			
			// The proposed date is validated for both approve and reject, so a reject also needs a
			// well-formed future date.
			try {
				
				boolean isDate = Utils.isValidDate(request.getParameter("popup_proposed_date"));
				if (request.getParameter("popup_proposed_date") == null 
						|| request.getParameter("popup_proposed_date").length() != 10 
						|| !isDate) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Dinh thoi gian de nghi khong dung");
				}
				
			} catch (Exception e) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Dinh thoi gian de nghi khong dung");
			}
			
			// Stored as "<date> <hour>:<minute>" from the three popup fields.
			merchantProfile.setProposedDate(ConvertDateUtil.convertStringDateTimeToDate(request.getParameter("popup_proposed_date") + " " + 
								request.getParameter("popup_proposed_time") + ":" +
								request.getParameter("popup_proposed_time_minute")));
			
			Date currentDate = new Date();
			// A proposed time earlier than now is refused after it has been set on the in-memory
			// profile, which is not saved.
			if (merchantProfile.getProposedDate().getTime() < currentDate.getTime()) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Thoi gian de nghi phai sau thoi gian hien tai");
			}
			
			merchantProfileLog.setStatus_before(merchantProfile.getStatus());
			merchantProfileLog.setUsername(account.getUsername());
			
			String action = null;
			if ("approve".equalsIgnoreCase(submit2)) {
				
				merchantProfile.setStatus(6);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_MANAGER_PROFILE_RATE_SUBMIT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_offical"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " đề xuất tỷ lệ " + merchantProfile.getMerchant());
				
				//sendmail to Merchant
				sendMailToMerchant(request, "[ExampleCo] Xác nhận profile", merchantProfile.getContractInfo().getEmail(), null, null);
				sendMailRequireAction(request, getListEmailString(getListEmailBizManagerBySu(merchantProfile.getMerchant())), getListEmailString(listMailOperator), getListEmailString(listTech), "Merchant xác nhận profile", merchantProfile.getMerchant(), account.getUsername());
				action = "Đề xuất tỷ lệ";
			}
			
			// Operators are copied on this step's notice whatever the decision.
			String cc = getListEmailString(listMailOperator);
			if ("reject".equalsIgnoreCase(submit2)) {
				
				// Reject moves the profile to status 5 and records the popup_des_offical reason in
				// the reject log.
				merchantProfile.setStatus(5);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_MANAGER_PROFILE_RATE_REJECT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_offical"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " hủy đề xuất tỷ lệ " + merchantProfile.getMerchant());
				merchantProfile.setRejectLog(merchantProfileLog.getUsername() + " đã " + MerchantProfileLog.getActionLog(merchantProfileLog.getAction()) + " với lý do: " + merchantProfileLog.getReason());
				action = "Hủy đề xuất tỷ lệ";
			}
			
			String description = "";
			if (StringUtils.isNotEmpty(request.getParameter("popup_des_offical"))) {
				description = "Mô tả/ lý do: " + request.getParameter("popup_des_offical");
			}
			sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), action, merchantProfile.getMerchant(), merchantProfile.getId(), description);
			
			merchantProfile.setModified_time(new Date());
			// Saved with both flags false, unlike the two earlier review steps, which pass true
			// for the first flag.
			boolean ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, false, false);
			
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "0").getBytes());
			
		} catch (Exception e) {
			throw e;
		}
		
	}

	private void merchant_confirm_contract_rates(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Merchant confirmation step. A status-6 profile goes to 8 on approve or 7 on reject,
		// acted on by the merchant or by an account allowed to confirm for merchants.
		try {
			
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			if (prodId == null || status == null 
					|| !"6".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Either a confirm-capable account or any account with the "merchant" role may proceed
			// at this point.
			boolean isMerchantConfirm = CheckRolesAction.isMerchantConfirm(account);
			boolean isMerchant = account.checkRole("merchant");
			if (!isMerchantConfirm && !isMerchant) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			if (merchantProfile == null 
					|| (merchantProfile.getStatus() != 6)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId);
			}
			
			// A plain merchant may only confirm its own profile: the username must equal the
			// profile's merchant, ignoring case.
			if (!isMerchantConfirm) {
				// check quyen merchant
				if (!account.getUsername().equalsIgnoreCase(merchantProfile.getMerchant())) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Request không hợp lệ");
				}
			} 
			
			merchantProfileLog.setStatus_before(merchantProfile.getStatus());
			merchantProfileLog.setUsername(account.getUsername());
			String action = null;
			boolean isApprove = false;
			// Approval moves the profile to status 8 and asks operators to activate it.
			if ("approve".equalsIgnoreCase(submit2)) {
				
				isApprove = true;
				merchantProfile.setStatus(8);

				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_SUBMIT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_merchant_confirm"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " đề xuất tỷ lệ " + merchantProfile.getMerchant());
				
				sendMailRequireAction(request, getListEmailString(listMailOperator), null, getListEmailString(listTech), "Kích hoạt profile", merchantProfile.getMerchant(), account.getUsername());
				action = "Merchant đã xác nhận profile";
			}
			
			String cc = null;
			// Reject moves the profile to status 7, copies operators and records the reason in the
			// reject log.
			if ("reject".equalsIgnoreCase(submit2)) {
				
				cc = getListEmailString(listMailOperator);
				merchantProfile.setStatus(7);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_REJECT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_merchant_confirm"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + "  hủy xác nhận profile " + merchantProfile.getMerchant());
				merchantProfile.setRejectLog(merchantProfileLog.getUsername() + " đã " + MerchantProfileLog.getActionLog(merchantProfileLog.getAction()) + " với lý do: " + merchantProfileLog.getReason());
				action = "Merchant hủy xác nhận profile";
			}
			
			// Unlike other handlers, the description here is the raw reason with no prefix.
			String description = "";
			if (StringUtils.isNotEmpty(request.getParameter("popup_des_merchant_confirm"))) {
				description = request.getParameter("popup_des_merchant_confirm");
			}
			
			// Staff receive the usual notice. A merchant instead triggers an alert to operators
			// and the department's business managers, with the merchant copied, and only when an
			// action was chosen.
			if (account.isStaff()) {
				sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), action, merchantProfile.getMerchant(), merchantProfile.getId(), description);
			}
			
			if (account.isMerchant() && action != null) {
				sendMailAlert(request, "[ExampleCo]-[Merchant Profile]- " + action + ".", getListEmailString(listMailOperator) + "," + 
						getListEmailString(getListEmailBizManagerBySu(merchantProfile.getMerchant()))
						, account.getEmail(), getListEmailString(listTech), account.getUsername(), " " + action, "", merchantProfile.getMerchant());
			}
			
			merchantProfile.setModified_time(new Date());
			boolean ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, false, false);
		
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "0").getBytes());
			
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * 
	 * duyet ty le: thoi gian hieu luc
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void operator_profile_rate(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		try {
			
			// Final operator decision with an effective time. It approves to status 10 or rejects
			// to 9, and in both cases leaves the activation state "pending".
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			// The submitted status is only checked for presence. The stored state is checked
			// below.
			if (prodId == null || status == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId + " ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Only operators may make the final decision.
			boolean isReviewProfileRate = account.isOperator();
			if (!isReviewProfileRate) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			// load entity & check status
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			if (merchantProfile == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có profile id = " + prodId);
			}
			// Allowed stored states are status 8 in any activation state, or status 10 while
			// "pending". Example: status 10 "approved" is refused, and status 10 "pending" may be
			// rescheduled.
			if ((merchantProfile.getStatus() != 10 || 
					!merchantProfile.getActivate().equalsIgnoreCase("pending"))
					&& merchantProfile.getStatus() != 8) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Trạng thái Merchant Profile không hợp lệ ");
			}
			
			merchantProfileLog.setStatus_before(merchantProfile.getStatus());
			merchantProfileLog.setUsername(account.getUsername());
			
			// The effective date must be exactly 10 characters and pass Utils.isValidDate. Any
			// failure while checking reports the same format message.
			try {
				
				boolean isDate = Utils.isValidDate(request.getParameter("popup_effective_date_submit"));
				if (request.getParameter("popup_effective_date_submit") == null 
						|| request.getParameter("popup_effective_date_submit").length() != 10 
						|| !isDate) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Dinh dang ngay khong dung");
				}
				
			} catch (Exception e) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Dinh dang ngay khong dung");
			}
			
			merchantProfile.setEffectiveDate(ConvertDateUtil.convertStringDateTimeToDate(request.getParameter("popup_effective_date_submit")
							+ " " + request.getParameter("popup_effective_time_submit") + ":" + request.getParameter("popup_effective_time_minute_submit")));
			
			Date currentDate = new Date();
			// The effective time must not be earlier than now. This applies to reject as well.
			if (merchantProfile.getEffectiveDate().getTime() < currentDate.getTime()) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Thoi gian kich hoat phai sau thoi gian hien tai ");
			}
			
			String action = null;
			// Approve moves the profile to status 10 and mails the merchant the effective time. A
			// mail failure is only printed, so the decision still proceeds.
			if ("approve".equalsIgnoreCase(submit2)) {
				action = "Duyệt profile";
				merchantProfile.setStatus(10);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_OPERATOR_PROFILE_RATE_SUBMIT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_billing"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " duyệt tỷ lệ đối tác " + merchantProfile.getMerchant());
				
				try {
					// This local format uses a 24-hour clock and hides the static field of the
					// same name.
					DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					String date_approved = dtFormat.format(merchantProfile.getEffectiveDate());
					sendMailNotifyTimeApproved(request,  merchantProfile.getContractInfo().getEmail(), null, getListEmailString(listTech), merchantProfile.getMerchant(), date_approved, merchantProfile.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reject moves the profile to status 9 and records the popup_des_billing reason in the
			// reject log.
			if ("reject".equalsIgnoreCase(submit2)) {
				action = "Hủy duyệt profile";
				merchantProfile.setStatus(9);
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_OPERATOR_PROFILE_RATE_REJECT);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_billing"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " hủy duyệt tỷ lệ đối tác " + merchantProfile.getMerchant());
				merchantProfile.setRejectLog(merchantProfileLog.getUsername() + " đã " + MerchantProfileLog.getActionLog(merchantProfileLog.getAction()) + " với lý do: " + merchantProfileLog.getReason());
			}
			
			String description = "";
			if (StringUtils.isNotEmpty(request.getParameter("popup_des_billing"))) {
				description = "Mô tả/ lý do: " + request.getParameter("popup_des_billing");
			}
			// No cc is used at this step, whatever role the caller has.
			sendMailNotifyAction(request, account.getEmail(), null, getListEmailString(listTech), account.getUsername(), action, merchantProfile.getMerchant(), merchantProfile.getId(), description);
			
			merchantProfile.setModified_time(new Date());
			// The activation state is set to "pending" after either decision, including a reject.
			merchantProfile.setActivate("pending");
			boolean ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, false, false);
			
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "0").getBytes());
			
		} catch (Exception e) {
			throw e;
		}
		
	}

	private void clone_profile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Copies an existing profile into a new version at status 2, "ready". The copy's reference
		// points at the source, and the source's child reference is set to the copy's id.
		try {
			
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");
			
			if (prodId == null || status == null ) {
				response.getOutputStream().write("-1".getBytes());
				throw new Exception("Không có profile id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			MerchantProfileLog merchantProfileLog = new MerchantProfileLog();
			
			MerchantProfile merchantProfile = merchantProfileService.findMerchantProfileById(prodId);
			if (merchantProfile == null ) {
				response.getOutputStream().write("-1".getBytes());
				throw new Exception("Không có profile id = " + prodId);
			}
			
			// check status
			Account account = (Account) request.getSession().getAttribute("account_logined");
			
			// CheckRolesAction decides from the caller and the profile's status and activation
			// state whether cloning is allowed.
			boolean isCloneProfile = CheckRolesAction.isCloneProfile(account, merchantProfile.getStatus(), merchantProfile.getActivate());
			if (!isCloneProfile) {
				response.getOutputStream().write("-1".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			// A profile that already has a child reference is refused, so each profile can be
			// cloned at most once.
			if (!StringUtils.isBlank(merchantProfile.getChildReference())) {
				response.getOutputStream().write("-1".getBytes());
				throw new Exception("Profile đã được clone 1 lần, childID = " + 
							merchantProfile.getChildReference());
			}
			
			// do action
			
			merchantProfileLog.setStatus_before(merchantProfile.getStatus());
			merchantProfileLog.setUsername(account.getUsername());
			
			// Only an "approve" submit fills the log's action and description. The clone itself is
			// made whatever submit2 says.
			if ("approve".equalsIgnoreCase(submit2)) {
				
				merchantProfileLog.setAction(MerchantProfileConstant.ACTION_MANAGER_PROFILE_CLONE_PROFILE);
				merchantProfileLog.setStatus_after(merchantProfile.getStatus());
				merchantProfileLog.setReason(request.getParameter("popup_des_reason_copy_profile"));
				merchantProfileLog.setDescription(merchantProfileLog.getUsername() + " clone profile " + merchantProfile.getMerchant());
			}
			String description = "";
			if (StringUtils.isNotEmpty(request.getParameter("popup_des_reason_copy_profile"))) {
				description = "Mô tả/ lý do: " + request.getParameter("popup_des_reason_copy_profile");
			}
			
			String cc = null;
			if (!account.isOperator()) {
				cc = getListEmailString(listMailOperator);
			}
			// The notice is sent before cloning, so it carries the source profile's id.
			sendMailNotifyAction(request, account.getEmail(), cc, getListEmailString(listTech), account.getUsername(), "Clone profile", merchantProfile.getMerchant(), merchantProfile.getId(), description);
			
			// clone
			int version = 1;
			String seqName = "seq_merchant_profile_version_" + merchantProfile.getMerchant();
			try {
				version = (int) counterDAO.getNextSequence(seqName);
				while (version == 1){
					version = (int) counterDAO.getNextSequence(seqName);
				}
				if (version == merchantProfile.getVersion()) {
					version = (int) counterDAO.getNextSequence(seqName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The source id has to be captured as the reference before the id is cleared.
			// Reversing these two lines would store a null reference.
			merchantProfile.setReference(merchantProfile.getId());
			merchantProfile.setId(null);
			merchantProfile.setProfileCode(merchantProfile.getMerchant() + "_merchant_profile_" + version);
			
			merchantProfile.setRejectLog(null);
			merchantProfile.setModified_time(new Date());
			merchantProfile.setStatus(2);
			merchantProfile.setVersion(version);
			merchantProfile.setActivate("ready");

			merchantProfile.setCreated_time(new Date());
			merchantProfile.setModified_time(new Date());
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 1);
			merchantProfile.setExpiredDate(calendar.getTime());
			
			// The contract is carried over with a cleared id, status 0, the new version, the
			// one-year expiry, and no hard copy recorded.
			MerchantContract merchantContract = merchantProfile.getContractInfo();
			if (merchantContract != null) {
				merchantContract.setId(null);
				merchantContract.setCreated_time(new Date());
				merchantContract.setModified_time(new Date());
				merchantContract.setExpiredDate(calendar.getTime());
				merchantContract.setStatus(0);
				merchantContract.setVersion(version);
				merchantContract.setHasHardCopy(false);
				
				merchantProfile.setContractInfo(merchantContract);
			}
			
			MerchantChargingRate merchantChargingRate = null;			
			
			// clone non-default rate
			if (!merchantProfile.getMerchantChargingRate().getIs_default()) {
				
				merchantChargingRate = merchantProfile.getMerchantChargingRate();
				merchantChargingRate.setId(null);
				merchantChargingRate.setCreated_time(new Date());
				merchantProfile.setMerchantChargingRate(merchantChargingRate);
			}

			boolean ok = merchantProfileService.saveMerchantProfile(account, merchantProfile, true, true);
			
			merchantProfileLog.setComparison_id(prodId);
			merchantProfileLog.setCreated_time(new Date());
			merchantProfileLogDAO.insert(merchantProfileLog);
			

			// link the parent profile to its clone
			MerchantProfile merchantProfileParent = merchantProfileService.findMerchantProfileById(prodId);
			merchantProfileParent.setChildReference(merchantProfile.getId());
			merchantProfileService.saveMerchantProfile(account, merchantProfileParent);
			
			// The reply is "2", the clone's status, or "-1" when the clone's save returns false.
			// The parent update's result does not affect it.
			response.getOutputStream().write((ok ? Integer.toString(merchantProfile.getStatus()) : "-1").getBytes());
					
		} catch (Exception e) {
			throw e;
		}
		
	}
	
	private ModelAndView effective_date(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Suggests an effective date and time as JSON fields strDate, strHour and strMinute, or
		// strError when no merchant is given.
		try {
			
			JSONObject obj = new JSONObject();
			String merchant = request.getParameter("merchant");
			if (merchant == null || "".equalsIgnoreCase(merchant)) {
				
				obj.put("strError", "Tham so khong hop le");
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
			}
			
			Calendar cal = Calendar.getInstance();
			
			MerchantProfile mer = null;
			// When an id is given, that profile's stored effective time is returned. An unknown id
			// falls back to the next full hour.
			if (request.getParameter("id") != null) {
				String id = request.getParameter("id");				
				mer = merchantProfileService.findMerchantProfileById(id);
				
				if (mer == null) {
					
					DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
					// Fallback value: one hour from now, zero-padded, with minute "00". Example:
					// at 09:40 it gives today, "10", "00". At 23:30 the calendar rolls over to
					// tomorrow, "00".
					cal.add(Calendar.HOUR_OF_DAY, 1);
					String currHour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
					if (currHour.length() == 1) {
						currHour = "0" + currHour;
					}
					String strDate = dtFormat.format(cal.getTime());
					obj.put("strDate", strDate);
					obj.put("strHour", currHour);
					obj.put("strMinute", "00");
					response.setContentType("text/javascript");
					response.getWriter().write(obj.toString());
					return null;
				}
				
				// Hour and minute are written as plain numbers, so 9:05 comes out as 9 and 5
				// without padding.
				obj.put("strDate", ConvertDateUtil.toDateVN(mer.getEffectiveDate()));
				obj.put("strHour", mer.getEffectiveDate().getHours());
				obj.put("strMinute", mer.getEffectiveDate().getMinutes());
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
			}
			
			// Without an id, the merchant's profile active at this moment is used. If there is
			// none, the next full hour is suggested.
			mer = merchantProfileService.findMerchantActivedProfile(merchant, new Date());
			if (mer == null) {
				
				DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				cal.add(Calendar.HOUR_OF_DAY, 1);
				String currHour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
				if (currHour.length() == 1) {
					currHour = "0" + currHour;
				}
				String strDate = dtFormat.format(cal.getTime());
				obj.put("strDate", strDate);
				obj.put("strHour", currHour);
				obj.put("strMinute", "00");
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
			}
			
			// For this payment policy value the suggested date depends on which half of the month
			// today falls in.
			if ("15_1".equalsIgnoreCase(mer.getContractInfo().getPaymentPolicy())) {
				
				Date date = new Date();
				// On day 15 or earlier the suggestion is the 16th of the current month at 00:00.
				// Example: on the 10th it gives the 16th.
				if (date.getDate() <= 15) {
					cal.set(Calendar.DATE, 16);
					Date firstDateOfPreviousMonth = cal.getTime();
					String strDate = ConvertDateUtil.toDateVN(firstDateOfPreviousMonth);
					System.out.println(strDate);
					obj.put("strDate", strDate);
					obj.put("strHour", "00");
					obj.put("strMinute", "00");
					response.setContentType("text/javascript");
					response.getWriter().write(obj.toString());
					return null;
				} else {
					// Later in the month the suggestion is the 1st of next month. Example: on 31
					// January, adding a month gives the end of February, and setting the day gives
					// 1 February.
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DATE, 1);
					Date firstDateOfPreviousMonth = cal.getTime();
					String strDate = ConvertDateUtil.toDateVN(firstDateOfPreviousMonth);
					System.out.println(strDate);
					obj.put("strDate", strDate);
					obj.put("strHour", "00");
					obj.put("strMinute", "00");
					response.setContentType("text/javascript");
					response.getWriter().write(obj.toString());
					return null;
				}
				
				
			} else {
				
				// Any other policy always suggests the 1st of next month at 00:00.
				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DATE, 1);
				Date firstDateOfPreviousMonth = cal.getTime();
				String strDate = ConvertDateUtil.toDateVN(firstDateOfPreviousMonth);
				System.out.println(strDate);
				obj.put("strDate", strDate);
				obj.put("strHour", "00");
				obj.put("strMinute", "00");
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
				
			}
			
		} catch (Exception e) {
			throw e;
		}
	}

	private ModelAndView condition_clone(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Tells the client whether a profile can be cloned. It returns "1" with no child
		// reference, or "0" together with the existing child's id.
		try {
			
			JSONObject obj = new JSONObject();
			String id = request.getParameter("id");
			if (id == null || "".equalsIgnoreCase(id)) {
				
				obj.put("strError", "Tham so khong hop le");
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
			}
			
			MerchantProfile mer = merchantProfileService.findMerchantProfileById(id);
			if (mer == null) {
				
				obj.put("strError", "Tham so khong hop le");
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
			}
			
			// An empty or null child reference means the profile has never been cloned.
			if (StringUtils.isEmpty(mer.getChildReference())) {
				obj.put("result", "1");
				response.setContentType("text/javascript");
				response.getWriter().write(obj.toString());
				return null;
			}
			
			obj.put("result", "0");
			obj.put("childReference", mer.getChildReference());
			response.setContentType("text/javascript");
			response.getWriter().write(obj.toString());
			return null;
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Joins addresses with commas and no spaces. Example: ["a@x", "b@y"] gives "a@x,b@y". A null
	 * or empty list gives "", never null.
	 */
	private String getListEmailString(List<String> list){
		String result = "";
		
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String email = list.get(i);
				result += email;
				if (i != list.size() - 1) {
					result += ",";
				}
			}
			return result;
		} else {
			return result;
		}
		
	}
	
	/**
	 * Returns false, which switches off every required-field check combined with it in the review
	 * handlers.
	 */
	boolean isValidatePopup() {
		return false;
	}
	
	/**
	 * Fills the common notice template with the acting user, action, description and merchant,
	 * then sends it. Returns false only if sending throws.
	 */
	public boolean sendMailAlert (HttpServletRequest request,
			String title, String to, String cc, String bcc, String user_action, String action, String desc, String mer) throws UnsupportedEncodingException {
		
		String mail_template = StringUtils.lowerCase("/vn/bravotra/mail/template/merchant_profile_notify_common.html");
		// The template is loaded as a classpath resource and decoded as UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream(mail_template), "UTF-8"));
    	StringBuffer content = new StringBuffer();
    	String line = null;
    	try {
			// Lines are appended without separators, so the HTML arrives on one line. A read error
			// is printed and whatever was read so far is used.
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	String body = content.toString();
    	// These replacements run outside any try, so a null argument makes String.replace throw to
    	// the caller.
    	body = body.replace("${account}", user_action);
    	body = body.replace("${action}", action);
    	body = body.replace("${merchant}", mer);
    	body = body.replace("${descriptions}", desc);
    	System.out.println(body);
    	
		try {
			
			String from = "ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>";
			String replyTo = "noreply@exampleco.example";
			String subject = title;
			
			// The mail service bean is fetched from the application context on each call.
			EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
			emailService.sendEmail("ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>", "noreply@exampleco.example", to, cc, bcc, subject, body);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean sendMailToMerchant (HttpServletRequest request,
			String title, String to, String cc, String bcc) throws UnsupportedEncodingException {
		
		// Sends the fixed confirmation template to the merchant with no placeholders filled.
		// Returns false only when reading the template fails.
		try {
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("a", "merchant_confirm");
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/merchant_comfirm_profile_details.html"), "UTF-8"));
	    	StringBuffer content = new StringBuffer();
	    	String line = null;
	    	
	    	while ((line = reader.readLine()) != null) {
				content.append(line);
			}
	    	
	    	String body = content.toString();
			reader.close();
			System.out.println(body);

			// A sending failure is caught and printed here, so the method still returns true.
			try {
				String from = "ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>";
				String replyTo = "noreply@exampleco.example";
				
				String cc_ = null;
				String bcc_ = null;

				EmailService emailService = ServiceFinder.getContext(request).getBean("emailService",
						EmailService.class);
				emailService.sendEmail("ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>", "noreply@exampleco.example", to, cc_, bcc_, title, body);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean sendMailConfirmProfile (HttpServletRequest request,
			String title, String to, String cc, String bcc, String merchant, boolean isApprove, String reason) throws UnsupportedEncodingException {
		
		// Fills the operator-approval template with the merchant and either the confirm text or
		// the cancel text plus reason.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/operator_approve_profile.html"), "UTF-8"));
	    	StringBuffer content = new StringBuffer();
	    	String line = null;
	    	while ((line = reader.readLine()) != null) {
				content.append(line);
			}
	    	String body = content.toString();
	    	reader.close();
	    	body = body.replace("${merchant}", merchant);
	    	// On approve the description placeholder is emptied. On cancel it carries "Lý do hủy
	    	// bỏ: " and the reason.
	    	if (isApprove) {
	    		body = body.replace("${action}", "xác nhận");
	    		body = body.replace("${descriptions}", "");
			} else {
				body = body.replace("${action}", "hủy xác nhận");
				body = body.replace("${descriptions}", "Lý do hủy bỏ: " + reason);
			}
	    	System.out.println(body);
	    	
			try {
				
				String from = "ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>";
				String replyTo = "noreply@exampleco.example";
				String subject = "[ExampleCo]-[Merchant Profile]Merchant đã xác nhận profile " + merchant;
				
				EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
				emailService.sendEmail("ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>", "noreply@exampleco.example", to, cc, bcc, subject, body);
				
				// True is returned whether or not sending succeeds. Only a template or replacement
				// failure gives false.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean sendMailRequireAction (HttpServletRequest request,
			String to, String cc, String bcc, String action, String merchant, String account_require) throws UnsupportedEncodingException {
		
		// Asks the next group in the workflow to act. The action name goes into both the body and
		// the subject.
		try {
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/merchant_profile_require_action.html"), "UTF-8"));
	    	StringBuffer content = new StringBuffer();
	    	String line = null;
	    	while ((line = reader.readLine()) != null) {
				content.append(line);
			}
	    	String body = content.toString();
	    	// A null action, merchant or requester makes String.replace throw. The outer catch
	    	// turns that into false, and no mail is sent.
	    	body = body.replace("${action}", action);
	    	body = body.replace("${merchant}", merchant);
	    	body = body.replace("${account_require}", account_require);
	    	reader.close();
	    	System.out.println(body);
	    	
			try {
				
				String from = "ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>";
				String replyTo = "noreply@exampleco.example";
				String subject = "[ExampleCo]-[Merchant Profile]-[Yêu cầu thực hiện]-" + action;
				
				EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
				emailService.sendEmail("ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>", "noreply@exampleco.example", to, cc, bcc, subject, body);
				
				// A sending failure is swallowed, so callers cannot tell it from success.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean sendMailNotifyAction (HttpServletRequest request,
			String to, String cc, String bcc, String account, String action, String merchant, String id, String description) throws UnsupportedEncodingException {
		
		// Sends the workflow notice about what the acting user did to which profile, with an
		// optional description.
		try {
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/merchant_profile_notify_action.html"), "UTF-8"));
	    	StringBuffer content = new StringBuffer();
	    	String line = null;
	    	while ((line = reader.readLine()) != null) {
				content.append(line);
			}
	    	String body = content.toString();
	    	reader.close();
	    	// Any null argument here, such as a null action, ends in the outer catch. The method
	    	// returns false and nothing is sent.
	    	body = body.replace("${account}", account);
	    	body = body.replace("${action}", action);
	    	body = body.replace("${merchant}", merchant);
	    	body = body.replace("${id}", id);
	    	body = body.replace("${description}", description);	    	
	    	System.out.println(body);
	    	
			try {
				
				String from = "ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>";
				String replyTo = "noreply@exampleco.example";
				String subject = "[ExampleCo]-[Merchant Profile]-[Thông báo]-" + action;
				
				EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
				emailService.sendEmail("ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>", "noreply@exampleco.example", to, cc, bcc, subject, body);
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean sendMailNotifyTimeApproved (HttpServletRequest request,
			String to, String cc, String bcc, String merchant, String time_approved, String id) throws UnsupportedEncodingException {
		
		// Tells the merchant the effective time chosen for the profile with the given id.
		try {
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/merchant_profile_1pay_notify_time_approved.html"), "UTF-8"));
	    	StringBuffer content = new StringBuffer();
	    	String line = null;
	    	while ((line = reader.readLine()) != null) {
				content.append(line);
			}
	    	String body = content.toString();
	    	// Replacement order does not matter here. Closing the reader between replacements has
	    	// no effect on the body, which is already built.
	    	body = body.replace("${merchant}", merchant);
	    	body = body.replace("${time_approved}", time_approved);
	    	reader.close();
	    	body = body.replace("${id}", id);
	    	System.out.println(body);
	    	
			try {
				
				String from = "ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>";
				String replyTo = "noreply@exampleco.example";
				String subject = "[ExampleCo]-[Merchant Profile]-Thông báo thời gian hiệu lực của profile";
				
				EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
				emailService.sendEmail("ExampleCo - The simplest mobile payment platform <noreply@exampleco.example>", "noreply@exampleco.example", to, cc, bcc, subject, body);
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Collects emails of business managers in the merchant's department, using the cached
	 * department-to-managers map.
	 */
	List<String> getListEmailBizManagerBySu(String merchant) {
		
		// If no department is found and this returns null, equalsIgnoreCase never matches and an
		// empty list is returned.
		String su = MyCustomTagLib.getDepartmentOfMerchant(merchant);
		
		List<String> emails = new ArrayList<String>();
		// Keys are compared ignoring case, and the scan stops at the first match.
		Iterator iterator = AccountCacheBuilder.MAP_DEPARTMENT_MERCHANT_MANAGERS.keySet().iterator();
		while (iterator.hasNext()) {
			String derpartment = (String) iterator.next();
			if (derpartment.equalsIgnoreCase(su)) {
				
				List<Account> accounts = AccountCacheBuilder.MAP_DEPARTMENT_MERCHANT_MANAGERS.get(derpartment);
				// Only accounts that are business managers and have an email are kept. Others in
				// the cached list are skipped.
				for (Account account : accounts) {
					if (account.isBizManager() && account.getEmail() != null) {
						emails.add(account.getEmail());	
					}
				}
				break;
			}
		}
		return emails;
	}
	
	/**
	 * Emails of accounts found under the "biz_supporter" role that also report isBizSupporter. A
	 * null or empty lookup gives an empty list.
	 */
	List<String> getListEmailBizSupport() {
		
		List<Account> accounts = accountDAO.findByRole("biz_supporter");
		List<String> emails = new ArrayList<String>();
		if (accounts != null && accounts.size() != 0) {
			for (Account account : accounts) {
				if (account.isBizSupporter() && account.getEmail() != null) {
					emails.add(account.getEmail());	
				}
			}
		} else {
			return emails;
		}
		return emails;
	}
	
	/**
	 * Looks up two roles, then keeps only accounts that report isBizSupportManager and have an
	 * email. The role lookup alone is wider than the result.
	 */
	List<String> getListEmailBizSupportManager() {
		
		// Accounts holding either role are fetched. The filter below narrows them.
		List<Account> accounts = accountDAO.findByRole(new String[] {"biz_supporter", "staff_manager"});
		List<String> emails = new ArrayList<String>();
		if (accounts != null && accounts.size() != 0) {
			for (Account account : accounts) {
				if (account.isBizSupportManager() && account.getEmail() != null) {
					emails.add(account.getEmail());	
				}
			}
		} else {
			return emails;
		}
		return emails;
	}
	
	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setMerchantProfileLogDAO(
			MerchantProfileLogDAO merchantProfileLogDAO) {
		this.merchantProfileLogDAO = merchantProfileLogDAO;
	}
	
	public void setCounterDAO(CounterDAO counterDAO) {
		this.counterDAO = counterDAO;
	}

	public void setListMailOperator(List<String> listMailOperator) {
		this.listMailOperator = listMailOperator;
	}

	public void setListBizSupport(List<String> listBizSupport) {
		this.listBizSupport = listBizSupport;
	}

	public void setListTech(List<String> listTech) {
		this.listTech = listTech;
	}

	public void setBillingInformationDAO(BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}

	/**
	 * Sets the inherited accountDAO that the handlers use to look up merchant accounts.
	 */
	@Override
	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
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

	// lay ve ban ghi bi rejected
	private void get_rejected_profile(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Replies with the merchant's newest rejected profile as JSON: version, reject log and
			// child reference. Only staff roles may ask.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = account.isBizManager() || account.isBizSupportManager() || account.isOperator();
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			String username = request.getParameter("popup_puser");
			Account user = accountDAO.find(username);
			if (user == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có username = " + username + " Hoặc Request không hợp lệ");
			}
			
			List<String> orderByFields = Arrays.asList("version:desc", "status:desc");
			
			// Rejected profiles, newest version first. Only the first one is used.
			List<MerchantProfile> rejectProfiles = merchantProfileService.findMerchantProfiles(account, null, null, 
					Arrays.asList(username), null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_REJECT, 
					null, orderByFields, 0, 1);
			
			// The JSON is built by hand. The log and child reference go through JSONObject.quote
			// so quotes and control characters are escaped, and the version is written as a quoted
			// number.
			String result = "{" + "\"version\":\"" + rejectProfiles.get(0).getVersion() + "\", " +
					"\"log\":" + JSONObject.quote(StringUtils.trimToEmpty(rejectProfiles.get(0).getRejectLog())) + ", " +
					"\"child_reference\":" + JSONObject.quote(StringUtils.trimToEmpty(rejectProfiles.get(0).getChildReference()))
					 + "}";
			response.getOutputStream().write(result.getBytes());
		} catch (Exception e) {
			// Every failure, including an empty result making get(0) throw, is answered here with
			// "0". When "0" was already written before the throw, the client sees "00".
			try {
				response.getOutputStream().write("0".getBytes());
			} catch (Exception e2) {
			}
		}
			
	}
	
	private void get_activated_profile(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Replies with the comma-joined versions of the merchant's status-10 profiles among
			// the ready-or-approved ones. Only staff roles may ask.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = account.isBizManager() || account.isBizSupportManager() || account.isOperator();
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			String username = request.getParameter("popup_puser");
			Account user = accountDAO.find(username);
			if (user == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có username = " + username + " Hoặc Request không hợp lệ");
			}
			
			List<String> orderByFields = Arrays.asList("version:desc", "status:desc");
			List<MerchantProfile> activateProfiles = merchantProfileService.findMerchantProfiles(account, null, null, 
					Arrays.asList(username), null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED, null, orderByFields, 0, 0);
			
			String result = "";
			if (activateProfiles != null) {
				for (MerchantProfile mcp : activateProfiles) {
					// Only status 10 counts. Example: versions 5 and 3 at status 10 and version 4
					// at status 8 give "5,3".
					if (mcp.getStatus() == 10) {
						result += mcp.getVersion() + ",";
					}
				}
			}
			// The trailing comma is removed. No matches leave an empty reply rather than "0".
			if (result.endsWith(",")) {
				result = result.substring(0, result.length() - 1);
			}
			response.getOutputStream().write(result.getBytes());
		} catch (Exception e) {
			// Failures reply "0", which the client must tell apart from an empty list of versions.
			try {
				response.getOutputStream().write("0".getBytes());
			} catch (Exception e2) {
			}
		}
			
	}
}
