/*
 * Decides which role permissions an account may grant and collects the ones ticked in a request.
 * rolesMap lists the roles offered to an account by tier, and getPermisisonRequest keeps each
 * offered key whose request parameter is checked. The remaining helpers test role flags, clear two
 * session caches and grow arrays.
 */
package vn.bravotra.web.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.LinkedMap;

import vn.bravotra.account.model.Account;

public class MerchantManagerUtils {
	//Merchant management
	public static final String ALL_ACCOUNT_SESSION = "ALL_ACCOUNT_SESSION";
	/**
	 * Session keys for cached account lists; clearSession removes both together.
	 */
	public static final String ACCOUNT_MANAGER_SESSION = "ACCOUNT_MANAGER_SESSION";
	/**
	 * Get permission user request
	 * @param request
	 * @return List<String>
	 */
	public static List<String> getPermisisonRequest(HttpServletRequest request, HttpServletResponse response){
		List<String> arr = new ArrayList<String>();
		Account account = (Account)request.getSession().getAttribute("account_logined");
		if(account==null) return arr;
		Map<String, String> rolesMap = rolesMap(account);
		// Only keys offered to this account are checked, so a submitted role the account may not
		// grant is ignored.
		for(String key : rolesMap.keySet()){
			addPermission(arr,request.getParameter(key),key);
		}
		
		return arr;
	}
	
	/**
	 * Add permission
	 * @param arr
	 * @param p
	 * @param k
	 */
	public static void addPermission(List<String> arr,String p,String k) {
		// The match is exact and case-sensitive: "true" or the checkbox value "on".
		if(p!=null&&(p.compareTo("true")==0||p.compareTo("on")==0)) {
			arr.add(k);
		}
	}
	
	/**
	 * is Manager???
	 * @param account
	 */
	public static boolean isManager(Account account) {
		// Returns true when any one of the four flags is set.
		if(!account.isOperator()&&!account.isBizSupporter()&&!account.isBizStaff()&&!account.isMerchantManager()){
			return false;
		}
		return true;
	}
	/**
	 * is Operator???
	 * @param account
	 */
	public static boolean isOperator(Account account) {
		// True for operators and for biz support managers.
		if(!account.isOperator()){
			if(!account.isBizSupportManager()){
				return false;
			}	
		}
		return true;
	}
	
	public static Map<String, String> rolesMap(Account account){
		// Keys are request parameter names and values are labels. LinkedMap keeps insertion order,
		// so roles are listed from the widest to the narrowest tier.
		Map<String, String> tmp = new LinkedMap();
		tmp.put("merchant", "Merchant");
		
		// Every account can grant "merchant", and these three roles are added for operator, admin,
		// biz support manager or biz staff.
		if(account.isOperator() || account.isAdmin() || account.isBizSupportManager() || account.isBizStaff())
			tmp.put("merchant_manager", "Merchant Manager");
		if(account.isOperator() || account.isAdmin() || account.isBizSupportManager() || account.isBizStaff())
			tmp.put("customer_care", "Customer Care");
		if(account.isOperator() || account.isAdmin() || account.isBizSupportManager() || account.isBizStaff())
			tmp.put("staff", "Staff");
		if(account.isOperator()|| account.isAdmin() || account.isBizSupportManager())
			tmp.put("staff_manager", "Staff Manager");
		if(account.isOperator()|| account.isAdmin() || account.isBizSupportManager())
			tmp.put("biz_supporter", "Biz Supporter");
		
		// The remaining roles are offered only to operators and admins.
		if(account.isOperator()|| account.isAdmin())
			tmp.put("marketing_manager", "Maketing Manager");
		if(account.isOperator()|| account.isAdmin())
			tmp.put("share_holder", "Share Holder");
		if(account.isOperator()|| account.isAdmin())
			tmp.put("customer_care", "Customer Care");
		if(account.isOperator()|| account.isAdmin())
			tmp.put("book_keeper", "Book Keeper");
		if(account.isOperator()|| account.isAdmin())
			tmp.put("billing", "Billing");
		
		if(account.isOperator()|| account.isAdmin())
			tmp.put("reporter", "Reporter");
		
		if(account.isOperator()|| account.isAdmin())
			tmp.put("operation_manager", "Operation Manager");
		
		return tmp;
	}
	
	/**
	 * clear Session
	 * @param request
	 */
	public static void clearSession(HttpServletRequest request) {
		request.getSession().removeAttribute(ALL_ACCOUNT_SESSION);
		request.getSession().removeAttribute(ACCOUNT_MANAGER_SESSION);
	}
	
	public static <T> T[] append(T[] arr, T element) {
	    final int N = arr.length;
	    // The input array is unchanged, and a new copy one slot longer holds the element last. For
	    // example, [a, b] plus c gives [a, b, c].
	    arr = Arrays.copyOf(arr, N + 1);
	    arr[N] = element;
	    return arr;
	}
}
