/*
 * Static role checks on an Account that gate comparison actions. Every method returns false for a
 * null account, so callers can pass an absent login without checking it first; otherwise it
 * returns true only when one of its listed role flags is set.
 */
package vn.bravotra.provider.comparison.utils;

import vn.bravotra.account.model.Account;

public class CheckRolesAction {
	
	/**
	 * True for a book-keeper, billing or operator account.
	 */
	public static boolean isRoleComparision(Account account) {
		if(account == null ){
			return false;
		}else{
			if(account.isBookKeeper() || account.isBilling() || account.isOperator()){
				return true;
			}else {
				return false;
			}
		}
	}
	
	/**
	 * Applies the same test as isRolePreliminaryApprove: only the book-keeper flag passes.
	 */
	public static boolean isRoleRequirePreliminary(Account account) {
		if(account == null){
			return false;
		}else{
			if(account.isBookKeeper()){ // nhânviênđốisoát
				return true;
			}else{
				return false;
			}
		}
	}
	
	public static boolean isRolePreliminaryApprove(Account account) {
		if(account == null){
			return false;
		}else{
			if(account.isBookKeeper()){ // nhânviênđốisoát
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * The widest check here: merchant accounts pass, as well as book-keepers and operators.
	 */
	public static boolean isRoleMerchantConfirm(Account account) {
		if(account == null){
			return false;
		}else{
			if(account.isBookKeeper() || account.isOperator() || account.isMerchant()){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public static boolean isRoleOfficialApprove(Account account) {
		if(account == null){
			return false;
		}else{
			if(account.isOperator()){ // Operator
				return true;
			}else{
				return false;
			}
		}
	}
	
	public static boolean isRoleBilling(Account account) {
		if(account == null){
			return false;
		}else{
			if(account.isBilling()){ // Hạchtoán
				return true;
			}else{
				return false;
			}
		}
	}
	
	
	
}
