/*
 * Static role checks over an Account, each deciding whether the account may take part in one step
 * of a comparison workflow. Every method returns false for a null account, so callers need no null
 * check of their own, and each result is an OR of the account's role flags.
 */
package vn.bravotra.comparison.utils;

import vn.bravotra.account.model.Account;

public class CheckRolesAction {

    public static boolean isRoleComparision(Account account) {
        if (account == null) {
            return false;
        }
        // True for any of five roles; merchant and biz staff accounts are not among them, so they
        // get false here.
        return account.isBizManager() || account.isBookKeeper()
                || account.isBilling() || account.isOperator() || account.isMerchantManager();
    }

    public static boolean isRoleRequirePreliminary(Account account){
        if (account == null) {
            return false;
        }
        return account.isBookKeeper();
    }

    public static boolean isRolePreliminaryApprove(Account account){
        if (account == null) {
            return false;
        }
        if(account.isOperator() || account.isBizManager() || account.isBizStaff()){
            return true;
        }
        return false;
    }

    public static boolean isRoleMerchantConfirm(Account account){
        if (account == null) {
            return false;
        }
        return account.isMerchant() || account.isBookKeeper() || account.isOperator();
    }

    public static boolean isRoleOfficialApprove(Account account){
        if (account == null) {
            return false;
        }
        return  account.isOperator();
    }

    public static boolean isRoleBilling(Account account){
        if (account == null) {
            return false;
        }
        return account.isBilling();
    }

    public static boolean isRoleMerchantConfirmBilling(Account account){
        if (account == null) {
            return false;
        }
        // Repeats the role set of isRoleMerchantConfirm as a separate check, so editing one leaves
        // the other unchanged.
        return account.isMerchant() || account.isBookKeeper() || account.isOperator();
    }

}
