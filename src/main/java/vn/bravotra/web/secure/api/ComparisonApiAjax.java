/*
 * Serves AJAX calls that move a comparison record (ComparisonInfo) through its numbered approval
 * workflow and reply with a short text or JSON body. handleRequest turns away callers with no
 * account in the session, then picks one private handler from the "a" parameter. Each status
 * handler reads the record id and expected status from request parameters, checks the stored
 * record and the caller's roles, sets the new status, saves the record through comparisonDAO,
 * inserts a ComparisonLog through comparisonLogDAO, and writes the resulting status, or "0", to
 * the response. Checks that fail write "0" and then throw, and handleRequest's catch appends the
 * exception message to whatever was already written. On approval, officalConfirm also builds or
 * merges a pooled B/A record, and billing_confirm later refuses payment until that pooled record
 * has been paid.
 */
package vn.bravotra.web.secure.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.dao.ComparisonLogDAO;
import vn.bravotra.comparison.model.ChargingComparisonElement;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.model.ComparisonLog;
import vn.bravotra.comparison.utils.ConvertDateUtil;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;

/**
 * Status transitions made by the popup handlers: -1 to 0 (biz supporter), 0 or 1 to 2 or 1
 * (bookkeeper), 2 to 4 or 3, 4 to 6 or 5, 6 to 8 or 7, 8 to 10 or 9, and 10 to 12 or 11. After 0
 * the even numbers are approvals and the odd ones rejections, and getStatusMessage gives each a
 * label. Handlers in the second dispatch chain repeat several of these steps with fixed
 * transitions.
 */
public class ComparisonApiAjax extends AbstractProtectedController{
	/**
	 * Loads and saves ComparisonInfo records. It is assigned only by setComparisonDAO and every
	 * handler dereferences it without a null check, so it must be set before the first request
	 * arrives.
	 */
	private ComparisonDAO comparisonDAO;
	/**
	 * Stores one ComparisonLog per handled action and reads them back for bookkeeperGetInfoBill.
	 * It is assigned only by setComparisonLogDAO, so the same ordering rule as comparisonDAO
	 * applies.
	 */
	private ComparisonLogDAO comparisonLogDAO;

	/**
	 * Returns null, so no view is rendered. Every reply is written straight to the response output
	 * stream, either by the chosen handler or by the catch block below.
	 */
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		// The handlers write raw bytes instead of using a writer. Messages are therefore encoded
		// explicitly with UTF-8, and status replies consist only of ASCII digits and the minus
		// sign.
		response.setCharacterEncoding("UTF-8");
		// This session lookup is the only login check in the class. Every handler reads the
		// attribute again and dereferences it without testing for null, relying on the early
		// return just below.
		Account account = (Account) request.getSession().getAttribute("account_logined");

		try {
			if (account == null) {
				response.setCharacterEncoding("UTF-8");
				// The not-logged-in reply is sent as UTF-8 bytes and the method returns at once,
				// so no handler runs and nothing is logged.
				response.getOutputStream().write("Chưa đăng nhập".getBytes("UTF-8"));
				return null;
			}

			// Action names are compared ignoring case. A missing or unknown "a" matches no branch
			// in either chain, so the request ends with an empty body and nothing is saved.
			String action = request.getParameter("a");
			/**
			 * Support biz hỗ trợ duyệt mới
			 */
			if ("biz_supporter_approve".equalsIgnoreCase(action)) {
				// Handlers in this chain read popup_pid, popup_status and submit2. They branch on
				// submit2 being "approve" or "reject", and the reject branches read their reason
				// from popup_des.
				bisSupportApprove(request, response);
			}  else if("biz_supporter_edit".equalsIgnoreCase(action)){
				bizSupporterEdit(request, response);
			}else if("merchant_confirm".equalsIgnoreCase(action)){
				merchantConfirm(request, response);
			}else if("offical_confirm".equalsIgnoreCase(action)) {
				officalConfirm(request, response);
			}else if("billing_confirm".equalsIgnoreCase(action)) {
				billing_confirm(request, response);
			}else if("preliminary_confirm".equalsIgnoreCase(action)) {				
				preliminary_confirm(request, response);
			}else if("require_preliminary_confirm".equalsIgnoreCase(action)) {
				require_preliminary_confirm(request, response);
			}else if("merchant_confirm_bill".equalsIgnoreCase(action)) {
				merchantConfirmBill(request, response);
			}

			/**
			 * Hỗ trợ bookkeeper
			 */
			if ("bookkeeper_submit".equalsIgnoreCase(action)) {
				// Both chains are tested one after the other, but no action name appears in both,
				// so at most one handler runs. Handlers in this chain read pid and status, or only
				// popup_pid for the reject variants, and apply one fixed transition without a
				// submit2 choice.
				bookkeeperSubmitStatus(request, response);
			}else if ("bookkeeper_reject".equalsIgnoreCase(action)) {
				bookkeeperRejectStatus(request, response);
			}else if ("operator_submit".equalsIgnoreCase(action)) {
				operatorSubmitStatus(request, response);
			}else if ("operator_reject".equalsIgnoreCase(action)) {
				operatorRejectStatus(request, response);
			}else if ("merchant_submit".equalsIgnoreCase(action)) {
				merchantSubmitStatus(request, response);
			}else if ("merchant_reject".equalsIgnoreCase(action)) {
				merchantRejectStatus(request, response);
			}else if ("offical_submit".equalsIgnoreCase(action)) {
				officalSubmitStatus(request, response);
			}else if ("offical_reject".equalsIgnoreCase(action)) {
				officalRejectStatus(request, response);
			}else if ("accouting_submit".equalsIgnoreCase(action)) {
				accoutingSubmitStatus(request, response);
			}else if ("accouting_reject".equalsIgnoreCase(action)) {
				accoutingRejectStatus(request, response);
			}else if ("bookkeeper_get_info_bill".equalsIgnoreCase(action)) {
				// This is the only action that replies with JSON rather than a bare status number.
				bookkeeperGetInfoBill(request, response);
			}

		} catch (Exception e) {
			// Handlers often write "0" and then throw, so a refused request produces a body of "0"
			// followed directly by the message, for example "0Request không hợp lệ". A client
			// should test the leading character rather than compare the whole body.
			e.printStackTrace();
			response.setCharacterEncoding("UTF-8");
			// An exception with no message falls back to toString, so the body carries at least
			// the exception class name.
			response.getOutputStream().write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes("UTF-8"));
		}

		return null;
	}

	/**
	 * Moves a new record from status -1 to 0 when a staff biz_supporter sends submit2=approve.
	 * Both the popup_status parameter and the stored status must be -1. Any other submit2 keeps
	 * the status at -1 but still saves the record and inserts a log whose action and status_after
	 * were never set.
	 */
	private void bisSupportApprove(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			// popup_status must be exactly "-1". The stored status is checked separately below, so
			// a popup opened before the record moved on cannot act on it.
			if (prodId == null || status == null
					|| !"-1".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			/**
			 * Check id and status
			 */
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			// A record that is missing or has already moved past -1 gets "0" plus the message, for
			// example "0Không có đối soát id = 42".
			if (prod == null || prod.getStatus() != -1) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			Account account = (Account) request.getSession().getAttribute("account_logined");

			// The caller needs both the "staff" role and the biz_supporter role. A merchant
			// account that passed the login check still fails here.
			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "biz_supporter" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có quyền thực thi");
			}

			// status_before is taken before any change, so an approve logs the transition as -1
			// before and 0 after.
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());

			/**
			 * Phe duyet boi bis support
			 */
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(0);
				comparisonLog
						.setAction(ComparisonLog.ACTION_BIZ_SUPPORTER_APPROVE);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " đề nghị đối soát cho " + prod.getMerchant());
			}

			// The timestamp and the update run whatever submit2 was, so updated_time advances even
			// when no status changed.
			prod.setUpdated_time(new Date());

			// ok only decides the reply. The log below is inserted even when the update returns
			// false.
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLog.setIs_alert(false);
			comparisonLogDAO.insert(comparisonLog);

			// The reply is the new status as text, or "0" when the update failed. A successful
			// approve sets status 0, so its body is the same "0" as a failed one.
			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			// The exception is rethrown unchanged, which leaves reporting to handleRequest's
			// catch; that catch appends the message after any "0" already written.
			throw e;
		}

	}
	/**
	 * Lets a staff biz_supporter overwrite the four fee fields of a record that is still at status
	 * -1. The status itself is not changed, so a successful reply is "-1".
	 */
	private void bizSupporterEdit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null
					|| !"-1".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			/**
			 * Check id and status
			 */
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != -1) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "biz_supporter" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có quyền thực thi");
			}

			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());

			/**
			 * Sửa phí bởi bis support
			 */
			if ("approve".equalsIgnoreCase(submit2)) {
				// Each fee is replaced only when its parameter is present; for example,
				// fee_open=1500.5 alone stores 1500.5 and leaves the other three fees as they
				// were. A non-numeric value makes Double.parseDouble throw NumberFormatException
				// before the update, so no fee is saved and handleRequest writes the exception
				// text.
				if(request.getParameter("fee_open") != null){
					prod.setFee_open(Double.parseDouble(request.getParameter("fee_open")));
				}
				if(request.getParameter("fee_maintain") != null){
					prod.setFee_maintain(Double.parseDouble(request.getParameter("fee_maintain")));
				}
				if(request.getParameter("fee_chargeback") != null){
					prod.setFee_chargeback(Double.parseDouble(request.getParameter("fee_chargeback")));
				}
				if(request.getParameter("fee_other") != null){
					prod.setFee_other(Double.parseDouble(request.getParameter("fee_other")));
				}
				
				comparisonLog
						.setAction(ComparisonLog.ACTION_BIZ_SUPPORTER_EDIT);
				// status_after equals status_before (-1) here, so fee edits are logged without a
				// transition.
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " sửa phí đối soát cho " + prod.getMerchant());
			}

			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLog.setIs_alert(false);
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}
	/*
	 * Yêu cầu duyệt sơ bộ
	 */
	private void require_preliminary_confirm(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// In this bookkeeper step, a staff book_keeper moves a record at status 0 or 1 to 2 with
		// submit2=approve. With submit2=reject the record is set to 1 and the popup_des reason is
		// recorded on the log.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			// The parameter and the stored status are each checked against 0 and 1 independently,
			// so popup_status=1 with a stored 0 still passes.
			if (prodId == null || status == null
					|| !("0".equalsIgnoreCase(status) || "1"
							.equalsIgnoreCase(status))) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}
			

			Account account = (Account) request.getSession().getAttribute("account_logined");

			// Here the role check runs before the lookup, so an unauthorised caller is refused
			// without the record being read.
			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "book_keeper" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null || !(prod.getStatus()==0 || prod.getStatus() == 1)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());

			// De nghi duyet so bo boi bookkeeper
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(2);
				comparisonLog
						.setAction(ComparisonLog.ACTION_BOOKKEEPER_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " đề nghị duyệt sơ bộ cho đối soát cho merchant" + prod.getMerchant());
			}
			
			// huy de nghi duyet so bo boi bookkeeper
			if ("reject".equalsIgnoreCase(submit2)) {
				// Rejecting from 0 and rejecting from 1 both end at 1, so a repeated reject is
				// logged as 1 before and 1 after.
				prod.setStatus(1);
				comparisonLog
						.setAction(ComparisonLog.ACTION_BOOKKEEPER_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy đề nghị duyệt sơ bộ cho đối soát cho merchant" + prod.getMerchant());
			}
			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			// The remaining log fields are filled after the update. Only the insert persists them,
			// and the insert runs even when ok is false.
			comparisonLog.setSubject(prod.getTitle());
			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLog.setIs_alert(false);
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}
	/*
	 * DUYỆT SƠ BỘ
	 */
	private void preliminary_confirm(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Preliminary review: a record at status 2 goes to 4 on approve or to 3 on reject. The
		// caller must be an operator, or a biz manager or biz staff account whose own merchants
		// include the record's merchant.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			// Only "2" is accepted as popup_status, and the stored status must also be 2. A record
			// already reviewed by another user is refused with "0".
			if (prodId == null || status == null
					|| !"2".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}
			ComparisonInfo comparisonInfo = comparisonDAO.findById(prodId);
			if (comparisonInfo == null || !(comparisonInfo.getStatus()==2)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Operators pass at once. The merchant-ownership lookup runs only for callers who are
			// not operators and hold one of the two biz roles.
			boolean hasPrivilege = account.isOperator();
			// Nếu user là Biz_Manager hoặc Biz_Staff
			if (!hasPrivilege && (account.isBizManager() || account.isBizStaff())) {
				// A null list from findMyOwnMerchants is treated like an empty one, so the caller
				// is refused below. Matching uses List.contains, which compares strings
				// case-sensitively, unlike the equalsIgnoreCase merchant checks elsewhere in this
				// class.
				List<String> myOwnMerchants = this.findMyOwnMerchants(account);
				if (myOwnMerchants != null && myOwnMerchants.contains(comparisonInfo.getMerchant())) {
					hasPrivilege = true;
				}
			}
			
			// Nếu user không có đè xuất đối soát của merchant hoặc user không được gán quyền Biz hoặc Operator
			if (!hasPrivilege) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}

			// The log is created only after access is granted, so a refused request inserts
			// nothing.
			ComparisonLog comparisonLog = new ComparisonLog();
			comparisonLog.setStatus_before(comparisonInfo.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(comparisonInfo.getTitle());

			/**
			 *  Duyet boi operator--------------------------------------
			 */
			if ("approve".equalsIgnoreCase(submit2)) { // Duyet
				comparisonInfo.setStatus(4);
				comparisonLog.setAction(ComparisonLog.ACTION_OPERATOR_SUBMIT);
				comparisonLog.setStatus_after(comparisonInfo.getStatus());
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " duyệt sơ bộ đối soát của merchant "
						+ comparisonInfo.getMerchant());
			}

			if ("reject".equalsIgnoreCase(submit2)) { // Huy
				comparisonInfo.setStatus(3);
				comparisonLog.setAction(ComparisonLog.ACTION_OPERATOR_REJECT);
				comparisonLog.setStatus_after(comparisonInfo.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy duyệt sơ bộ đối soát của merchant "
						+ comparisonInfo.getMerchant());
				// rejectLog keeps a readable summary on the record itself: the username, " đã ",
				// the action label from ComparisonLog.getActionLog, then " với lý do: " and the
				// reason. A missing popup_des becomes the text "null" through string
				// concatenation.
				comparisonInfo.setRejectLog(comparisonLog.getUsername()
						+ " đã "
						+ ComparisonLog.getActionLog(comparisonLog.getAction())
						+ " với lý do: " + comparisonLog.getReason() + "");
			}
			// <--Duyet boi operator

			comparisonInfo.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(comparisonInfo);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(comparisonInfo.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(comparisonInfo.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}
	
	/*
	 * Duyệt chính thức
	 */
	private void officalConfirm(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Official approval by staff with the operation_manager role turns status 6 into 8 on
		// approve or 7 on reject. An approval for a B1_B2B, B1_B2C or B2_CN contract on policy
		// 15_1, 30_1 or 30_15 also folds this record's charging data into the pooled B/A record
		// for the same policy, billing cycle, c_month and c_year.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null
					|| !"6".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			// The stored status must still be 6. A record approved or rejected since the popup was
			// opened is refused with "0".
			if (prod == null || prod.getStatus() != 6) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());

			/**
			 * Duyet boi operator
			 */
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(8);
				comparisonLog.setAction(ComparisonLog.ACTION_OPARATOR_OFFICAL_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				// On approve the popup_des text is kept as the log reason too, as it is for
				// reject.
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " duyệt chính thức đối soát cho " + prod.getMerchant());
				/* Tạo đối soát B/A */
				if (("B1_B2B".equalsIgnoreCase(prod.getContract_type()) || "B1_B2C".equalsIgnoreCase(prod.getContract_type()) || "B2_CN".equalsIgnoreCase(prod.getContract_type()))
						&& ("15_1".equalsIgnoreCase(prod.getPayment_policy()) || "30_1".equalsIgnoreCase(prod.getPayment_policy()) || "30_15".equalsIgnoreCase(prod.getPayment_policy()))) {
					// The enclosing test admits only these three policies, so one branch always
					// matches and baMerchant is never left empty here.
					String baMerchant = "";
					if ("15_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_15_1_ba";	
					} else if ("30_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_1_ba";
					} else if ("30_15".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_15_ba";
					}
					// The profile service is fetched from the application context on each
					// qualifying approval, rather than held in a field like the DAOs.
					MerchantProfileService merchantProfileService = ServiceFinder
							.getContext(request).getBean("merchantProfileService",
									MerchantProfileService.class);
					MerchantProfile baMerchantProfile = merchantProfileService.findMerchantActivedProfile(baMerchant);
					// When the policy's B/A merchant has no active profile, the default active
					// profile is used instead. The merchant name, contract data and rates below
					// then all come from that default profile.
					if (baMerchantProfile == null) {
						baMerchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
					}
					// One pooled record exists per policy, billing cycle, c_month and c_year. The
					// first qualifying approval in a period creates it at status 0, and later
					// approvals merge into it.
					ComparisonInfo baComparisonInfo = this.comparisonDAO.findComparisonInfo(baMerchant,
							prod.getPayment_policy(), 
							prod.getBilling_cycle(),
							prod.getC_month(),
							prod.getC_year());
					if (baComparisonInfo == null) {
						baComparisonInfo = new ComparisonInfo();
						baComparisonInfo.setStatus(0);
					}
					// For example, policy 15_1 with billing cycle 2 and c_month 3 gives "Đối soát
					// thanh toán chu kỳ 15_1 kỳ 2 tháng 3 năm " followed by c_year. The strings
					// 30_1 and 30_15 do not contain "15_1", so those policies never get the cycle
					// part.
					String title = "Đối soát thanh toán chu kỳ " + prod.getPayment_policy();
					if (prod.getBilling_cycle() > 0 && (prod.getPayment_policy().indexOf("15_1") != -1)) {
						title += " kỳ " + prod.getBilling_cycle();
					}
					title += " tháng " + prod.getC_month() + " năm " + prod.getC_year();
					baComparisonInfo.setTitle(title);
					
					// Header fields are rewritten on every merge from the profile and from this
					// record, so the latest approval in the period decides them. trimToEmpty turns
					// null contract text into "". The merchant is taken from the profile, which
					// after the fallback can differ from baMerchant.
					baComparisonInfo.setMerchant(baMerchantProfile.getMerchant());
					baComparisonInfo.setMerchant_name(StringUtils.trimToEmpty(baMerchantProfile.getContractInfo().getMerchantName()));
					baComparisonInfo.setContract_no(StringUtils.trimToEmpty(baMerchantProfile.getContractInfo().getContractNo()));
					baComparisonInfo.setContract_type(StringUtils.trimToEmpty(baMerchantProfile.getContractInfo().getContractType()));
					baComparisonInfo.setContract_date(baMerchantProfile.getContractInfo().getContractDate());
					baComparisonInfo.setComparison_start(prod.getComparison_start());
					baComparisonInfo.setComparison_end(prod.getComparison_end());
					baComparisonInfo.setC_month(prod.getC_month());
					baComparisonInfo.setC_year(prod.getC_year());
					baComparisonInfo.setMonth(prod.getMonth());
					baComparisonInfo.setYear(prod.getYear());
					baComparisonInfo.setPayment_policy(prod.getPayment_policy());
					baComparisonInfo.setBilling_cycle(prod.getBilling_cycle());
					// The pooled record's existing groups are indexed by chargingService so that
					// groups from this record can be matched to them. A group list that is still
					// null on a new record simply starts empty.
					Map<String, ChargingComparisonGroup> mapChargingComparisonGroups = new HashMap<String, ChargingComparisonGroup>();
					if (baComparisonInfo.getChargingComparisonGroups() != null) {
						for (ChargingComparisonGroup chargingComparisonGroup: baComparisonInfo.getChargingComparisonGroups()) {
							mapChargingComparisonGroups.put(chargingComparisonGroup.getChargingService(), chargingComparisonGroup);
						}
					}
					if (prod.getChargingComparisonGroups() != null) {
						for (ChargingComparisonGroup subGroup: prod.getChargingComparisonGroups()) {
							String groupKey = subGroup.getChargingService();
							if (!mapChargingComparisonGroups.containsKey(groupKey)) {
								// A group seen for the first time is deep-copied with
								// SerializationUtils.clone, which needs the group and its elements
								// to be Serializable. The later rate and merchant changes then
								// touch only the pooled copy, not this record's own groups.
								mapChargingComparisonGroups.put(groupKey, (ChargingComparisonGroup) SerializationUtils.clone(subGroup));
							} else {
								ChargingComparisonGroup chargingComparisonGroup = mapChargingComparisonGroups.get(subGroup.getChargingService());
								Map<String, ChargingComparisonElement> mapChargingComparisonElement = new HashMap<String, ChargingComparisonElement>();
								
								for (ChargingComparisonElement chargingComparisonElement: chargingComparisonGroup.getChargingComparisonElements()) {
									// The element key is chargingService + "_" + telco built with
									// String.valueOf, so a null part becomes the text "null"
									// instead of failing.
									String elementKey = String.valueOf(chargingComparisonElement.getChargingService()) + "_" + String.valueOf(chargingComparisonElement.getTelco());
									mapChargingComparisonElement.put(elementKey, chargingComparisonElement);
								}
								
								for (ChargingComparisonElement subChargingComparisonElement: subGroup.getChargingComparisonElements()) {
									String elementKey = String.valueOf(subChargingComparisonElement.getChargingService()) + "_" + String.valueOf(subChargingComparisonElement.getTelco());
									if(!mapChargingComparisonElement.containsKey(elementKey)){
										mapChargingComparisonElement.put(elementKey, (ChargingComparisonElement) SerializationUtils.clone(subChargingComparisonElement));
									}else{
										ChargingComparisonElement chargingComparisonElement = mapChargingComparisonElement.get(elementKey);
										// Matching elements are summed: one with amount 50000 and
										// revenue 40000, merged with one of amount 20000 and
										// revenue 16000, becomes 70000 and 56000. The pooled
										// element is changed in place, and the put stores the same
										// object back under its key.
										chargingComparisonElement.setAmount(chargingComparisonElement.getAmount() + subChargingComparisonElement.getAmount());
										chargingComparisonElement.setRevenue(chargingComparisonElement.getRevenue() + subChargingComparisonElement.getRevenue());
										mapChargingComparisonElement.put(elementKey, chargingComparisonElement);
									}
								}
								
								// HashMap order is arbitrary, so the keys are sorted to give the
								// element list a stable order. The sort is by string, so a key
								// starting "10" comes before one starting "9".
								List<ChargingComparisonElement> chargingComparisonElements = new ArrayList<ChargingComparisonElement>();
								List<String> keys = new LinkedList<String>(mapChargingComparisonElement.keySet());
								Collections.sort(keys);
								for (String key: keys) {
									chargingComparisonElements.add(mapChargingComparisonElement.get(key));
								}
								chargingComparisonGroup.setChargingComparisonElements(chargingComparisonElements);
								mapChargingComparisonGroups.put(groupKey, chargingComparisonGroup);
							}
						}
					}
					// Groups are rebuilt the same way, in sorted chargingService order, and the
					// result replaces the pooled record's group list.
					List<String> keys = new LinkedList<String>(mapChargingComparisonGroups.keySet());
					Collections.sort(keys);
					List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
					for (String key: keys) {
						chargingComparisonGroups.add(mapChargingComparisonGroups.get(key));
					}
					baComparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);

					// Rates are recomputed from the chosen profile for every element, including
					// elements carried over from earlier merges. Each call uses the element's
					// summed amount, its charging service and its telco. Every element and group
					// is then stamped with baMerchant.
					if (baComparisonInfo.getChargingComparisonGroups() != null) {
						for (ChargingComparisonGroup chargingComparisonGroup: baComparisonInfo.getChargingComparisonGroups()) {
							for (ChargingComparisonElement chargingComparisonElement: chargingComparisonGroup.getChargingComparisonElements()) {
								double rate = merchantProfileService.getOrginalCharingRate(baMerchantProfile, 
										chargingComparisonElement.getAmount(),
										chargingComparisonElement.getChargingService(), 
										chargingComparisonElement.getTelco());
								chargingComparisonElement.setRate(rate);
								chargingComparisonElement.setMerchant(baMerchant);
							}
							chargingComparisonGroup.setMerchant(baMerchant);
						}	
					}

					// The pooled record is saved before this record is updated. If the save
					// throws, the update and the log below are skipped and this record stays at 6.
					this.comparisonDAO.save(baComparisonInfo);	
				}
			}

			/**
			 * huy Duyet boi operator
			 */
			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(7);
				comparisonLog
						.setAction(ComparisonLog.ACTION_OPARATOR_OFFICAL_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy duyệt chính thức đối soát cho "
						+ prod.getMerchant());
				// Same summary format as in preliminary_confirm, here with the official-reject
				// action label.
				prod.setRejectLog(comparisonLog.getUsername()
						+ " đã "
						+ ComparisonLog.getActionLog(comparisonLog.getAction())
						+ " với lý do: " + comparisonLog.getReason() + "");
			}

			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void merchantConfirm(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Merchant confirmation of a record that passed preliminary review: status 4 becomes 6 on
		// approve or 5 on reject.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null
					|| !"4".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			// --Check id and merchant
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != 4) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// A caller whose username equals the record's merchant, ignoring case, acts as that
			// merchant with no role check. Anyone else must be staff with the book_keeper or
			// operation_manager roles, as checkRoles decides. A record with a null merchant makes
			// this line throw NullPointerException.
			boolean admin = !prod.getMerchant().equalsIgnoreCase(
					account.getUsername());
			if (admin) {
				boolean isStaff = account.checkRole("staff")
						&& account.checkRoles(new String[] { "book_keeper",
								"operation_manager" });
				if (!isStaff) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Không có quyền thực thi");
				}
			}

			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());

			// --Merchant confirm
			if ("approve".equalsIgnoreCase(submit2)) {
				// The merchant's approve keeps popup_des as a reason, so a note can go with a
				// confirmation.
				prod.setStatus(6);
				comparisonLog.setAction(ComparisonLog.ACTION_MERCHANT_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " xác nhận đối soát cho " + prod.getMerchant());
			}

			// --Huy bo Merchant confirm
			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(5);
				comparisonLog.setAction(ComparisonLog.ACTION_MERCHANT_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy xác nhận đối soát cho " + prod.getMerchant());
				prod.setRejectLog(comparisonLog.getUsername()
						+ " đã "
						+ ComparisonLog.getActionLog(comparisonLog.getAction())
						+ " với lý do: " + comparisonLog.getReason() + "");
			}

			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}
	
	private void billing_confirm(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// In the payment step, staff with the billing role turn status 8 into 10 on approve or 9
		// on reject. Approving a B1_B2B, B1_B2C or B2_CN record on a pooled policy is refused
		// until the matching B/A record has reached status 10 or above.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null
					|| !"8".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "billing" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			// The stored status must still be 8, matching the popup_status value checked above.
			if (prod == null || prod.getStatus() != 8) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());

			/**
			 * Thanh toan boi billing
			 */
			if ("approve".equalsIgnoreCase(submit2)) {
				/* Check thanh toán đối soát B/A */
				if ("B1_B2B".equalsIgnoreCase(prod.getContract_type()) || "B1_B2C".equalsIgnoreCase(prod.getContract_type()) || "B2_CN".equalsIgnoreCase(prod.getContract_type())) {
					String baMerchant = "";
					if ("15_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_15_1_ba";	
					} else if ("30_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_1_ba";
					} else if ("30_15".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_15_ba";
					}
					// Policies other than the three pooled ones leave baMerchant empty and skip
					// this check, so those records can be paid directly.
					if (StringUtils.isNotEmpty(baMerchant)) {
						ComparisonInfo comparisonInfo = this.comparisonDAO.findComparisonInfo(baMerchant,
								prod.getPayment_policy(), 
								prod.getBilling_cycle(),
								prod.getC_month(),
								prod.getC_year());
						// These exceptions are thrown before any "0" is written and before
						// anything is saved, so the body holds only the message and the record
						// stays at 8. A pooled record at 10, 11 or 12 passes; a lower status, such
						// as 0 just after creation, blocks payment.
						if (comparisonInfo == null){
							throw new Exception("Không thể xác nhận khi chưa hoàn thành thanh toán cho " + baMerchant);
						} else if (comparisonInfo != null && comparisonInfo.getStatus() < 10) {
							throw new Exception("Không thể xác nhận khi chưa hoàn thành thanh toán cho " + baMerchant); 
						}
					}
				}

				// This line is reached on approve only when the B/A check passed or did not apply.
				prod.setStatus(10);
				comparisonLog.setAction(ComparisonLog.ACTION_BILLING_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " thanh toán đối soát của merchant "
						+ prod.getMerchant());
			}

			/**
			 * huy thanh toan boi billing
			 */
			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(9);
				comparisonLog
						.setAction(ComparisonLog.ACTION_BILLING_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy thanh toán đối soát của merchant "
						+ prod.getMerchant());
				// Same rejectLog format as the other reject branches, with the billing-reject
				// action label.
				prod.setRejectLog(comparisonLog.getUsername()
						+ " đã "
						+ ComparisonLog.getActionLog(comparisonLog.getAction())
						+ " với lý do: " + comparisonLog.getReason() + "");
			}

			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}
	private void merchantConfirmBill(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Merchant acknowledgement of payment: status 10 becomes 12 on approve or 11 on reject. It
		// uses the same owner-or-staff rule as merchantConfirm.
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null
					|| !"10".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			// --Check id and merchant
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != 10) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// The owner test is the same as in merchantConfirm. The record's own merchant needs no
			// role, and anyone else needs staff plus the book_keeper or operation_manager roles.
			boolean admin = !prod.getMerchant().equalsIgnoreCase(
					account.getUsername());
			if (admin) {
				boolean isStaff = account.checkRole("staff")
						&& account.checkRoles(new String[] { "book_keeper",
								"operation_manager" });
				if (!isStaff) {
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Không có quyền thực thi");
				}
			}

			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());

			// --Merchant confirm
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(12);
				comparisonLog.setAction(ComparisonLog.ACTION_MERCHANT_SUBMIT_BILL);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " xác nhận đã được 1pay thanh toán cho merchant " + prod.getMerchant());
			}

			// --Huy bo Merchant confirm
			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(11);
				comparisonLog.setAction(ComparisonLog.ACTION_MERCHANT_REJECT_BILL);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy xác nhận  được 1pay thanh toán cho merchant "+ prod.getMerchant());
				prod.setRejectLog(comparisonLog.getUsername()
						+ " đã "
						+ ComparisonLog.getActionLog(comparisonLog.getAction())
						+ " với lý do: " + comparisonLog.getReason() + "");
			}

			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void bookkeeperSubmitStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// In this non-popup submit for book_keeper staff, the status parameter must be 0 or 1, but
		// the stored status is not checked. Only 0 or 1 moves to 2. Any other status is saved and
		// logged as a submit with equal before and after values, and that unchanged status is the
		// reply.
		try {
			String prodId = request.getParameter("pid");
			String status = request.getParameter("status");

			if (prodId == null || status == null
					|| !("0".equalsIgnoreCase(status) 
							|| "1".equalsIgnoreCase(status))) { // Đối soát mới
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "book_keeper" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 0 
					|| prod.getStatus() == 1 ) {
				prod.setStatus(2);
			}
			prod.setUpdated_time(new Date());

			// ok reflects only this first update. The second update below does not change the
			// reply.
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_BOOKKEEPER_SUBMIT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);
			// The record is updated again with its comparisonLogs set to a one-element list
			// holding the log that was just inserted.
			List<ComparisonLog> ls = new ArrayList<ComparisonLog>();
			ls.add(comparisonLog);
			prod.setComparisonLogs(ls);
			/** Lưu comparison log */
			comparisonDAO.update(prod);
			comparisonDAO.findById(prodId); //pre loading logs 

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void bookkeeperRejectStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// This reject is for book_keeper staff in the second chain. Only a record at status 2
		// moves to 1. It reads only popup_pid and popup_des, with no status parameter, and unlike
		// the other handlers it leaves updated_time as it was.
		try {
			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "book_keeper" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			String prodId = request.getParameter("popup_pid");
			ComparisonLog comparisonLog = new ComparisonLog();

			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có yêu cầu đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 2) {
				prod.setStatus(1);
			}
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_BOOKKEEPER_REJECT);
			comparisonLog.setStatus_after(prod.getStatus());
			// The reason goes only onto the log; this path does not set rejectLog on the record.
			comparisonLog.setReason(request.getParameter("popup_des"));
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void operatorSubmitStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// This operator submit is for staff with the operation_manager role. It expects status=2
		// and moves a record at 2 to 4. A record at any other status is saved and logged with its
		// status unchanged, and the reply is that unchanged status.
		try {
			String prodId = request.getParameter("pid");
			String status = request.getParameter("status");

			if (prodId == null || status == null
					|| !"2".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 2) {
				prod.setStatus(4);
			}
			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_OPERATOR_SUBMIT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void operatorRejectStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Prints the full request URL to standard output on every call, before any check runs.
		System.out.println(request.getRequestURL());

		// This operator reject is for staff with the operation_manager role, and only a record at
		// 4 moves to 3. A missing or empty popup_pid is refused before the role check. No status
		// parameter or reason is read.
		try {
			String prodId = request.getParameter("popup_pid");

			if (prodId == null || "".equalsIgnoreCase(prodId)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();

			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 4) {
				prod.setStatus(3);
			}
			prod.setUpdated_time(new Date());
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_OPERATOR_REJECT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}


	private void merchantSubmitStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Requires staff with the operation_manager role and has no merchant-owner path. A record
		// at 4 moves to 6; any other stored status is logged unchanged as a merchant submit.
		try {
			String prodId = request.getParameter("pid");
			String status = request.getParameter("status");

			if (prodId == null || status == null
					|| !"4".equalsIgnoreCase(status)) { //Duyet sơ bộ
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			// Only a record at 4 advances, even though the status parameter was already checked to
			// be "4".
			if (prod.getStatus() == 4) { //operator duyệt, tiếp tục duyệt
				prod.setStatus(6);
			}
			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_MERCHANT_SUBMIT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void merchantRejectStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		System.out.println(request.getRequestURL());

		// Reject counterpart for staff with the operation_manager role: only a record at 6 moves
		// to 5, with no reason read and no rejectLog set.
		try {
			String prodId = request.getParameter("popup_pid");

			if (prodId == null || "".equalsIgnoreCase(prodId)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 6) {
				prod.setStatus(5);
			}
			prod.setUpdated_time(new Date());
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_MERCHANT_REJECT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void officalSubmitStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Official submit for staff with the operation_manager role moves a record at 6 to 8. It
		// does not do the B/A pooling that officalConfirm performs on approval.
		try {
			String prodId = request.getParameter("pid");
			String status = request.getParameter("status");

			if (prodId == null || status == null
					|| !"6".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 6) {
				prod.setStatus(8);
			}
			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_OPARATOR_OFFICAL_SUBMIT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void officalRejectStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		System.out.println(request.getRequestURL());

		// Official reject for staff with the operation_manager role: only a record at 8 moves to
		// 7. A missing or empty popup_pid is refused first.
		try {
			String prodId = request.getParameter("popup_pid");

			if (prodId == null || "".equalsIgnoreCase(prodId)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 8) {
				prod.setStatus(7);
			}
			prod.setUpdated_time(new Date());
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_OPARATOR_OFFICAL_REJECT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void accoutingSubmitStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Payment submit for staff with the billing role moves a record at 8 to 10. It does not
		// apply the B/A payment check that billing_confirm performs.
		try {
			String prodId = request.getParameter("pid");
			String status = request.getParameter("status");

			if (prodId == null || status == null
					|| !"8".equalsIgnoreCase(status)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "billing" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 8) {
				prod.setStatus(10);
			}
			prod.setUpdated_time(new Date());

			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_BILLING_SUBMIT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void accoutingRejectStatus(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println(request.getRequestURL());

		// Payment reject for staff with the billing role: only a record at 10 moves to 9. The log
		// is written under the billing-reject action.
		try {
			String prodId = request.getParameter("popup_pid");

			if (prodId == null || "".equalsIgnoreCase(prodId)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId
						+ " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");

			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "billing" });
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			ComparisonLog comparisonLog = new ComparisonLog();
			ComparisonInfo prod = comparisonDAO.findById(prodId);
			if (prod == null) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);

			}
			comparisonLog.setStatus_before(prod.getStatus());
			if (prod.getStatus() == 10) {
				prod.setStatus(9);
			}
			prod.setUpdated_time(new Date());
			boolean ok = comparisonDAO.update(prod);

			comparisonLog.setComparison_id(prodId);
			comparisonLog.setMerchant(prod.getMerchant());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setAction(ComparisonLog.ACTION_BILLING_REJECT);
			comparisonLog.setStatus_after(prod.getStatus());
			comparisonLog.setCreated_time(new Date());
			comparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write(
					((ok ? Integer.toString(prod.getStatus()) : "0"))
							.getBytes());

		} catch (Exception e) {
			throw e;
		}

	}

	private void bookkeeperGetInfoBill(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Replies with a JSON summary of one record: merchant, title and the status label. For
		// each bookkeeper, operator and billing action in its logs it adds the user and date, and
		// for rejects the reason. The caller must be the record's merchant, compared ignoring
		// case, or hold the staff role.
		try {

			// pid is passed to findById without the checks the other handlers apply. A null result
			// is reported as an exception with no leading "0" in the body.
			String prodId = request.getParameter("pid");

			ComparisonInfo com = comparisonDAO.findById(prodId);
			if (com == null) {
				throw new Exception("Không có đối soát id = " + prodId);
			}
			Account account = (Account) request.getSession().getAttribute("account_logined");
			if (!account.getUsername().equalsIgnoreCase(com.getMerchant())
					&& !account.checkRole("staff")) {
				throw new Exception("Không có quyền thực thi");
			}

			List<ComparisonLog> ls_com = comparisonLogDAO
					.findLogOfComparisonInfo(prodId);

			JSONObject jsonData = new JSONObject();
			
			jsonData.put("merchant", com.getMerchant());
			jsonData.put("title", com.getTitle());
			jsonData.put("status_message", getStatusMessage(com.getStatus()));
			// The loop runs only when the record's own comparisonLogs is non-null, but it walks
			// ls_com from comparisonLogDAO. When an action appears more than once, later entries
			// overwrite earlier keys, so the last one in ls_com's order wins.
			if (com.getComparisonLogs() != null) {
				for (ComparisonLog compar : ls_com) {

					// Only bookkeeper, operator and billing actions are reported. Merchant,
					// official-approval and biz-supporter actions add no keys.
					if (ComparisonLog.ACTION_BOOKKEEPER_INI
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("bookkeeper_init_user",
								compar.getUsername());
						jsonData.put("bookkeeper_init_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));
					} else if (ComparisonLog.ACTION_BOOKKEEPER_SUBMIT
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("bookkeeper_submit_user",
								compar.getUsername());
						jsonData.put("bookkeeper_submit_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));

					} else if (ComparisonLog.ACTION_BOOKKEEPER_REJECT
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("bookkeeper_reject_user",
								compar.getUsername());
						jsonData.put("bookkeeper_reject_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));

						jsonData.put("bookkeeper_reject_reason",
								compar.getReason());

					}

					else if (ComparisonLog.ACTION_OPERATOR_SUBMIT
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("operator_submit_user",
								compar.getUsername());
						jsonData.put("operator_submit_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));

					} else if (ComparisonLog.ACTION_OPERATOR_REJECT
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("operator_reject_user",
								compar.getUsername());
						jsonData.put("operator_reject_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));

						jsonData.put("operator_reject_reason",
								compar.getReason());

					} else if (ComparisonLog.ACTION_BILLING_SUBMIT
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("billing_submit_user",
								compar.getUsername());
						jsonData.put("billing_submit_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));

					} else if (ComparisonLog.ACTION_BILLING_REJECT
							.equalsIgnoreCase(compar.getAction())) {

						jsonData.put("billing_reject_user",
								compar.getUsername());
						jsonData.put("billing_reject_date",
								ConvertDateUtil.toDate(compar.getCreated_time()));

						jsonData.put("billing_reject_reason",
								compar.getReason());

					}
				}
			}

			String result = jsonData.toString();
			request.setCharacterEncoding("UTF-8");
			// The content type is set just before the bytes are written, and the body is the JSON
			// text encoded as UTF-8.
			response.setContentType("application/json");
			response.getOutputStream().write(result.getBytes("UTF-8"));

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Maps status codes 0 to 12 to labels that begin with the number. -1 and any other value fall
	 * through the switch and return an empty string, so status_message is "" for a record still at
	 * -1.
	 */
	String getStatusMessage(int status) {
		String result = "";
		switch (status) {
		case 0:
			result = "0: Chờ đối soát đề nghị(Mới khởi tạo)";
			break;
		case 1:
			result = "1: Đối soát đã hủy";
			break;
		case 2:
			result = "2: Đối soát đã đề nghị-Chờ điều hành duyệt";
			break;
		case 3:
			result = "3: Đã hủy bởi điều hành";
			break;
		case 4:
			result = "4: Điều hành đã duyệt chờ Kế toán duyệt";
			break;
		case 5:
			result = "5: Đã hủy bởi Kế toán";
			break;
		case 6:
			result = "6: Merchant đã xác nhận - Chờ duyệt chính thức";
			break;
		case 7:
			result = "7: Đã hủy duyệt chính thức";
			break;
		case 8:
			result = "8: Đã duyệt chính thức - Chờ thanh toán";
			break;
		case 9:
			result = "9: Đã hủy thanh toán";
			break;
		case 10:
			result = "10: Đã thanh toán - Chờ merchant xác nhận";
			break;
		case 11:
			result = "11: Merchant đã hủy xác nhận thanh toán";
			break;
		case 12:
			result = "12: Merchant đã xác nhận được thanh toán";
			break;
		}
		return result;
	}

	/**
	 * Called with the record DAO before the class handles any request; nothing else assigns the
	 * field.
	 */
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

	/**
	 * Called with the log DAO; it is the only place that assigns comparisonLogDAO.
	 */
	public void setComparisonLogDAO(ComparisonLogDAO comparisonLogDAO) {
		this.comparisonLogDAO = comparisonLogDAO;
		
	}

}
