/*
 * Shared codes for the merchant profile workflow: string activation states, integer review
 * statuses numbered 0 to 10, action names and a validation switch. The lists group these codes for
 * membership tests or for passing a set of allowed values; for example, the activation scheduler
 * only acts on profiles whose status is STATUS_RATE_APPROVED. Lists built with Arrays.asList are
 * fixed-size, so calling add or remove on them throws UnsupportedOperationException.
 */
package vn.bravotra.merchant.common;

import java.util.Arrays;
import java.util.List;

public class MerchantProfileConstant {
	/**
	 * Values of a profile's activate field. The scheduler sets a profile to approved when it goes
	 * live and sets the merchant's other profiles to destroy.
	 */
	public static final String ACTIVATE_PENDING = "pending";
	public static final String ACTIVATE_APPROVED = "approved";
	public static final String ACTIVATE_READY = "ready";
	public static final String ACTIVATE_DESTROY = "destroy";

	/**
	 * Each of these wraps a single activation state in a list, for use wherever a list of states
	 * is expected.
	 */
	public static final List<String> PROFILE_ACTIVATE_APPROVED = Arrays.asList(ACTIVATE_APPROVED);
	public static final List<String> PROFILE_ACTIVATE_READY = Arrays.asList(ACTIVATE_READY);
	public static final List<String> PROFILE_ACTIVATE_PENDING = Arrays.asList(ACTIVATE_PENDING);

	/**
	 * PROFILE_ACTIVATE holds pending and ready, and PROFILE_REJECT holds destroy and ready, so
	 * ready belongs to both groups.
	 */
	public static final List<String> PROFILE_ACTIVATE = Arrays.asList(ACTIVATE_PENDING, ACTIVATE_READY);
	public static final List<String> PROFILE_REJECT = Arrays.asList(ACTIVATE_DESTROY, ACTIVATE_READY);

	public static final int STATUS_INIT = 0;
	// Huy' cap nhat thong tin
	public static final int STATUS_INFO_CANCEL = 1;
	// Merchant bo sung thong tin
	public static final int STATUS_INFO_REQUIRE = 2;
	// Leader tu choi thong tin bo sung cua merchant
	public static final int STATUS_INFO_REJECTED = 3;
	// Leader approve thong tin bo sung cua merchant
	public static final int STATUS_INFO_APPROVED = 4;
	// Huy' dieu khoan
	public static final int STATUS_RATE_CANCEL = 5;
	// Yeu cau merchant bo sung thong tin
	public static final int STATUS_RATE_REQUIRE = 6;
	// Merchant - Thuong - Tu choi cau hinh dieu khoan
	public static final int STATUS_MERCHANT_CONFIRM_REJECTED = 7;
	// Merchant - Thuong - Dong y cau hinh dieu khoan
	public static final int STATUS_MERCHANT_CONFIRM_APPROVED = 8;
	// Leader tu choi duyet dieu khoan
	public static final int STATUS_RATE_REJECTED = 9;
	// Leader - Dong y cau hinh dieu khoan
	public static final int STATUS_RATE_APPROVED = 10;

	/**
	 * Every status code in ascending order, eleven in all from 0 to 10. The groups below are
	 * subsets: ACTIVE is the even codes 0, 2, 4, 6, 8 and 10; PROCESSING is the same set without
	 * 0; REJECT is the odd codes 1, 3, 5, 7 and 9 plus 10.
	 */
	public static final List<Integer> PROFILE_STATUS = Arrays.asList(STATUS_INIT, STATUS_INFO_CANCEL, STATUS_INFO_REQUIRE, STATUS_INFO_REJECTED, STATUS_INFO_APPROVED,
			STATUS_RATE_CANCEL, STATUS_RATE_REQUIRE, STATUS_MERCHANT_CONFIRM_REJECTED, STATUS_MERCHANT_CONFIRM_APPROVED, STATUS_RATE_REJECTED, STATUS_RATE_APPROVED);

	// Lay duoc rate
	public static final List<Integer> PROFILE_STATUS_ACTIVE = Arrays.asList(STATUS_INIT, STATUS_INFO_REQUIRE, STATUS_INFO_APPROVED,
			STATUS_RATE_REQUIRE, STATUS_MERCHANT_CONFIRM_APPROVED, STATUS_RATE_APPROVED);

	// Dang xu ly
	public static final List<Integer> PROFILE_STATUS_PROCESSING = Arrays.asList(STATUS_INFO_REQUIRE, STATUS_INFO_APPROVED, STATUS_RATE_REQUIRE,
			STATUS_MERCHANT_CONFIRM_APPROVED, STATUS_RATE_APPROVED);
	// Tu choi / cho du tu choi
	public static final List<Integer> PROFILE_STATUS_REJECT = Arrays.asList(STATUS_INFO_CANCEL, STATUS_INFO_REJECTED, STATUS_RATE_CANCEL,
			STATUS_MERCHANT_CONFIRM_REJECTED, STATUS_RATE_REJECTED, STATUS_RATE_APPROVED);
	/**
	 * Holds only STATUS_RATE_APPROVED (10), the status a profile must have before the activation
	 * scheduler will switch it live.
	 */
	public static final List<Integer> PROFILE_STATUS_READY_OR_APPROVED = Arrays.asList(STATUS_RATE_APPROVED);

	/**
	 * Action identifiers, mostly in submit/reject pairs for each review step. The string value is
	 * what gets matched, not the constant name; for example,
	 * ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_SUBMIT is "manager_profile_merchant_confirm", with
	 * no _submit suffix.
	 */
	public static String ACTION_REQUIRE_PROFILE_SUBMIT = "require_profile_submit";
	public static String ACTION_REQUIRE_PROFILE_REJECT = "require_profile_reject";
	public static String ACTION_REQUIRE_SUPPORT_SUBMIT = "require_support_submit";
	public static String ACTION_REQUIRE_SUPPORT_REJECT = "require_support_reject";

	public static String ACTION_OPERATOR_PROFILE_INFO_SUBMIT = "operator_profile_info_submit";
	public static String ACTION_OPERATOR_PROFILE_INFO_REJECT = "operator_profile_info_reject";
	public static String ACTION_MANAGER_PROFILE_RATE_SUBMIT = "manager_profile_rate_submit";
	public static String ACTION_MANAGER_PROFILE_RATE_REJECT = "manager_profile_rate_reject";
	public static String ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_SUBMIT = "manager_profile_merchant_confirm";
	public static String ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_REJECT = "manager_profile_merchant_confirm_reject";
	public static String ACTION_OPERATOR_PROFILE_RATE_SUBMIT = "operator_profile_rate_submit";
	public static String ACTION_OPERATOR_PROFILE_RATE_REJECT = "operator_profile_rate_reject";
	public static String ACTION_OPERATOR_ACTIVE_PROFLIE = "operator_active_profile";
	public static String ACTION_OPERATOR_STOP_PROFLIE = "operator_stop_profile";
	public static String ACTION_MANAGER_PROFILE_CLONE_PROFILE = "manager_profile_clone_profile";
	/**
	 * These values drop the manager_profile_ prefix, for example effective_date and
	 * change_contract_status, so code must match on the values themselves.
	 */
	public static String ACTION_MANAGER_PROFILE_EFFECTIVE_DATE = "effective_date";
	public static String ACTION_MANAGER_PROFILE_BILLING_INFOMATION = "get_profile_infomation";
	public static String ACTION_MANAGER_PROFILE_CONDITION_CLONE = "condition_clone";
	public static String ACTION_MANAGER_CONTRACT_CHANGE_STATUS = "change_contract_status";
	public static String ACTION_MANAGER_GET_REJECTED_PROFILE = "get_rejected_profile";
	public static String ACTION_MANAGER_GET_ACTIVATED_PROFILE = "get_activated_profile";

	/**
	 * VALIDATE_MERCHANT_PROFILE equals VALIDATE_MERCHANT_PROFILE_OFF (0), so wherever it serves as
	 * the setting, validation reads as off; ON is 1.
	 */
	public static final int VALIDATE_MERCHANT_PROFILE = 0;
	public static final int VALIDATE_MERCHANT_PROFILE_OFF = 0;
	public static final int VALIDATE_MERCHANT_PROFILE_ON = 1;
}
