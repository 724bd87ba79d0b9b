/*
 * Answers permission questions for merchant profile screens. Each static method reads the role
 * flags of an Account and returns whether the action is allowed; some methods also read a profile
 * status number or an activation text. The methods share no state and can be called in any order.
 * Most return false for a null account, but enableEditingProfile and both enableViewRates
 * overloads have no null guard, so callers must pass a non-null account.
 */
package vn.bravotra.merchantprofile.util;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.common.MerchantProfileConstant;

public class CheckRolesAction  {
	
	
	/**
	 * cho phep editing hoso,lam ho so cho merchant moi
	 * @param account
	 * @return
	 */
	public static boolean isEnabledMerchantProfile(Account account) {
		if (account == null)
			return false;
		// Any one of the eight listed roles is enough, and the check stops at the first flag that
		// is true.
		boolean result = account.isBizSupporter() || account.isBizSupportManager() || account.isBizStaff() || account.isBizManager() || account.isCustomerCareManager() || account.isOperator() || account.isBilling() || account.isBookKeeper();
		return result;
	}

	public static boolean isSupportProfile(Account account) {
		if (account == null)
			return false;
		boolean result = account.isBizSupporter() || account.isBizSupportManager();
		return result;
	}

	/**
	 * xet duyet ho so merchant profile info
	 * 
	 * @param account
	 * @return
	 */
	public static boolean isReviewProfileInfo(Account account) {
		if (account == null)
			return false;
		boolean result = account.isOperator() || account.isBizSupportManager();
		return result;
	}

	/**
	 * de xuat
	 * 
	 * @param account
	 * @return
	 */
	public static boolean isPromoteRate(Account account) {
		if (account == null)
			return false;
		boolean result = account.isOperator() || account.isBizManager() || account.isBizSupportManager();
		return result;
	}

	public static boolean isMerchantConfirm(Account account) {
		if (account == null)
			return false;
		boolean result = account.isMerchant() || account.isBizManager() || account.isOperator();
		return result;
	}

	public static boolean isReviewProfileRate(Account account) {
		if (account == null)
			return false;
		boolean result = account.isOperator();
		return result;
	}

	public static boolean enableEditingProfile(Account account) {
		boolean enableEditingProfile = (account.isBizSupporter() || account.isBizSupportManager() || account.isBizManager() || account.isOperator());
		return enableEditingProfile;
	}

	public static boolean enableViewRates(Account account) {

		boolean enableViewRates = (account.isBizSupporter() || account.isBizSupportManager() || account.isBizManager() || account.isOperator() || account.isBilling() || account.isBookKeeper() || account.isBizStaff());
		
		return enableViewRates;
	}

	public static boolean enableViewRates(Account account, int status) {
		// This role list is wider than the one in the one-argument overload, because it also
		// admits merchants and customer care managers.
		boolean enableViewRates = (account.isMerchant() || account.isBizSupporter() || account.isBizSupportManager() || account.isBizManager() || account.isCustomerCareManager() || account.isOperator() || account.isBilling() || account.isBookKeeper() || account.isBizStaff());
		// A matching role is not enough on its own: the status must also be at least 4. An
		// operator with status 3 gets false, and the same operator with status 4 or above gets
		// true.
		if (enableViewRates) {
			if (status >= 4) {
				return true;
			}
		}
		
		return false;
	}

	public static boolean isEditContract(Account account, int status) {
		if (account == null) {
			return false;
		}
		// Only the even statuses 0, 2, 4, 6 and 8 have rules, and odd or out-of-range statuses
		// fall through to false. Access narrows as the status rises: a biz supporter may edit only
		// at 0, a support manager at 0 and 2, and from 4 on only an operator.
		if ((status >= 0) && (status <= 8)) {
			switch (status) {
			case 0:
				if (account.isOperator() || account.isBizSupporter() || account.isBizSupportManager())
					return true;
				break;
			case 2:
				if (account.isOperator() || account.isBizSupportManager())
					return true;
				break;
			case 4:
				if (account.isOperator())
					return true;
				break;
			case 6:
				if (account.isOperator())
					return true;
				break;
			case 8:
				if (account.isOperator())
					return true;
				break;
			default:
				break;
			}
		}
		return false;
	}

	public static boolean isEditRates(Account account, int status) {
		if (account == null) {
			return false;
		}
		// Rates can be edited only at statuses 4, 6 and 8. Status 6 is the only case where a
		// merchant account may edit. At 8 only an operator may, so a biz manager gets true at 4
		// and 6 but false at 8.
		if ((status >= 4) && (status <= 8)) {
			switch (status) {
			case 4:
				if (account.isOperator() || account.isBizManager() || account.isBizSupportManager())
					return true;
				break;
			case 6:
				if (account.isOperator() || account.isMerchant() || account.isBizManager())
					return true;
				break;
			case 8:
				if (account.isOperator())
					return true;
				break;
			default:
				break;
			}
		}
		return false;
	}

	public static boolean isVerifyIdentity(Account account) {
		if (account == null) {
			return false;
		}

		if (account.isOperator() || account.isBizSupportManager())
			return true;
		return false;
	}

	public static boolean isCloneProfile(Account account, int status, String activate) {
		if (account == null) {
			return false;
		}

		boolean result = false;
		// Both branches need an operator or a biz manager. Status 10 also needs activate to be
		// approved or destroy, ignoring case, and a null activate gives false. Any other status
		// passes only if it appears in PROFILE_STATUS_REJECT.
		switch (status) {
		case 10:
			if (account.isOperator() || account.isBizManager()) {
				if (("approved".equalsIgnoreCase(activate)) || ("destroy".equalsIgnoreCase(activate)))
					result = true;
			}
			break;
		default:
			if (account.isOperator() || account.isBizManager()) {
				if (MerchantProfileConstant.PROFILE_STATUS_REJECT.contains(status))
					result = true;
			}
			break;
		}
		return result;
	}

	public static boolean isProposeProfile(Account account) {
		if (account == null) {
			return false;
		}
		if (account.isOperator() || account.isBizManager() || account.isBizSupportManager())
			return true;
		return false;
	}
}
