/*
 * Maps comparison status codes to display labels and to icon keys. Three static tables, filled
 * once in the static block, give a label for each code. The getIconStatus* methods turn a code
 * into one of the keys "invi", "wait", "reject", "active" or "normal", and the getIconTitleStatus*
 * methods build a fresh table from those keys to labels on each call. The threshold methods read
 * the codes as a sequence of stages, each with a waiting code and the reject code right after it;
 * every code past a stage counts as done for that stage.
 */
package vn.bravotra.provider.comparison.utils;

import java.util.Hashtable;

public class ProviderComparisonStatusIcon {
	
	/**
	 * Only codes 0 to 6 have names; codes 7 to 11 appear as bare numbers further down.
	 */
	public static final int BOOKING_DRAFT_STATUS = 0;
	public static final int BOOKING_REJECT_STATUS = 1;
	public static final int BOOKING_SUBMIT_STATUS = 2;
	
	public static final int OPERATOR_REJECT_STATUS = 3;
	public static final int OPERATOR_SUBMIT_STATUS = 4;
	
	
	public static final int BILLING_REJECT_STATUS = 5;
	public static final int BILLING_SUBMIT_STATUS = 6;
		
	/**
	 * Holds codes 0 to 4, 9 and 10, so a get for codes 5 to 8 returns null.
	 */
	public static final Hashtable<Integer, String> ALL_COMPARISON_STATUS = new Hashtable<Integer, String>();
	
	/**
	 * Filled with the same eleven codes, 0 to 10, and the same labels as COMPARISON_STATUS.
	 */
	public static final Hashtable<Integer, String> COMPARISON_STATUS_REQUIRE_PRELIMINARY = new Hashtable<Integer, String>();
	
	public static final Hashtable<Integer, String> COMPARISON_STATUS = new Hashtable<Integer, String>();
	
	
	
	static{
		ALL_COMPARISON_STATUS.put(BOOKING_DRAFT_STATUS, "Chờ đề nghị");
		ALL_COMPARISON_STATUS.put(BOOKING_REJECT_STATUS, "Hủy đề nghị");
		ALL_COMPARISON_STATUS.put(BOOKING_SUBMIT_STATUS, "Đã đề nghị");
		ALL_COMPARISON_STATUS.put(OPERATOR_REJECT_STATUS, "Hủy duyệt");
		ALL_COMPARISON_STATUS.put(OPERATOR_SUBMIT_STATUS, "Đã duyệt");
		ALL_COMPARISON_STATUS.put(9, "Hủy thanh toán");
		ALL_COMPARISON_STATUS.put(10, "Đã thanh toán");
		
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(BOOKING_DRAFT_STATUS, "Khởi tạo");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(BOOKING_REJECT_STATUS, "Nhân viên đối soát hủy");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(BOOKING_SUBMIT_STATUS, "Chờ duyệt sơ bộ");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(OPERATOR_REJECT_STATUS, "Hủy duyệt sơ bộ");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(OPERATOR_SUBMIT_STATUS, "Chờ Merchant xác nhận");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(BILLING_REJECT_STATUS, "Merchant hủy");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(BILLING_SUBMIT_STATUS, "Chờ duyệt chính thức");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(8, "Chờ thanh toán");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(7, "Hủy duyệt chính thức");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(10, "Đã thanh toán");
		COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(9, "Hủy thanh toán");
		
		COMPARISON_STATUS.put(BOOKING_DRAFT_STATUS, "Khởi tạo");
		COMPARISON_STATUS.put(BOOKING_REJECT_STATUS, "Nhân viên đối soát hủy");
		COMPARISON_STATUS.put(BOOKING_SUBMIT_STATUS, "Chờ duyệt sơ bộ");
		COMPARISON_STATUS.put(OPERATOR_REJECT_STATUS, "Hủy duyệt sơ bộ");
		COMPARISON_STATUS.put(OPERATOR_SUBMIT_STATUS, "Chờ Merchant xác nhận");
		COMPARISON_STATUS.put(BILLING_REJECT_STATUS, "Merchant hủy");
		COMPARISON_STATUS.put(BILLING_SUBMIT_STATUS, "Chờ duyệt chính thức");
		COMPARISON_STATUS.put(8, "Chờ thanh toán");
		COMPARISON_STATUS.put(7, "Hủy duyệt chính thức");
		COMPARISON_STATUS.put(10, "Đã thanh toán");
		COMPARISON_STATUS.put(9, "Hủy thanh toán");
	}
	

	public static Hashtable getIconTitleStatus(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		statusTitle.put("active",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.BOOKING_DRAFT_STATUS));
		statusTitle.put("reject",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.BOOKING_REJECT_STATUS));
		statusTitle.put("normal",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.BOOKING_SUBMIT_STATUS));
		statusTitle.put("reject",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.OPERATOR_REJECT_STATUS));
		statusTitle.put("normal",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.OPERATOR_SUBMIT_STATUS));
		statusTitle.put("reject",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.BILLING_REJECT_STATUS));
		statusTitle.put("normal",ALL_COMPARISON_STATUS.get(ProviderComparisonStatusIcon.BILLING_SUBMIT_STATUS));
		return statusTitle;
	}
	
	/**
	 * Each of codes 0 to 6 has an icon: 0 is "active", the odd codes 1, 3 and 5 are "reject", and
	 * the even codes 2, 4 and 6 are "normal". Any other code falls through to "invi".
	 */
	public static String getIconStatus(int status){
		String value = "invi";
		switch (status) {
			case BOOKING_DRAFT_STATUS:
				value = "active";
				break;
			case BOOKING_REJECT_STATUS:
				value = "reject";
				break;
			case BOOKING_SUBMIT_STATUS:
				value = "normal";
				break;
			case OPERATOR_REJECT_STATUS:
				value = "reject";
				break;
			case OPERATOR_SUBMIT_STATUS:
				value = "normal";
				break;
			case BILLING_REJECT_STATUS:
				value = "reject";
				break;
			case BILLING_SUBMIT_STATUS:
				value = "normal";
				break;
				
			default:
				break;
		}
		return value;
	}
	
	
	/**
	 * Covers only codes 2 to 4: code 2 gives "active", 3 gives "reject" and 4 gives "normal";
	 * everything else stays "invi".
	 */
	public static String getIconStatusOperator(int status){
		String value = "invi";
		switch (status) {
			
			case BOOKING_SUBMIT_STATUS:
				value = "active";
				break;
			case OPERATOR_REJECT_STATUS:
				value = "reject";
				break;
			case OPERATOR_SUBMIT_STATUS:
				value = "normal";
				break;
				
			default:
				break;
		}
		return value;
	}
	
	/**
	 * Same shape shifted two codes on: 4 gives "active", 5 gives "reject" and 6 gives "normal".
	 */
	public static String getIconStatusAccouting(int status){
		String value = "invi";
		switch (status) {
			case OPERATOR_SUBMIT_STATUS:
				value = "active";
				break;
			case BILLING_REJECT_STATUS:
				value = "reject";
				break;
			case BILLING_SUBMIT_STATUS:
				value = "normal";
				break;
				
			default:
				break;
		}
		return value;
	}
	
	
	/**
	 * Any non-negative code gives "active"; only a negative code gives "wait".
	 */
	public static String getIconStatusBisSupportApprove(int status){
		String value = "wait";
		if(status >= 0){
			value = "active";
		}
		return value;
	}
	
	/**
	 * Differs from the method above only in the negative case, which gives "invi".
	 */
	public static String getIconStatusBisSupport(int status){
		String value = "invi";
		if(status >= 0){
			value = "active";
		}
		return value;
	}
	
	/**
	 * Codes 0 and 1 give "wait", codes 2 and above give "active", and negative codes give "invi".
	 */
	public static String getIconStatusRequireComparison(int status){
		String value = "invi";
		if(status >= 2){
			value = "active";
		}else if(status == 0 || status == 1){
			value = "wait";
		}
		return value;
	}
	
	/**
	 * Stage with waiting code 2 and reject code 3. Codes 0 and 1 give "invi", and 4 and above give
	 * "active"; for example, code 6 gives "active".
	 */
	public static String getIconStatusComPrimary(int status){
		String value = "invi";
		if(status <= 1) {
			value = "invi";
		}else if(status == 2) {
			value = "wait";
		}else if(status == 3) {
			value = "reject";
		}else {
			value = "active";
		}
		return value;
	}
	
	/**
	 * Next stage, with codes 4 and 5. For example, code 3 gives "invi", 5 gives "reject" and 6
	 * gives "active".
	 */
	public static String getIconStatusProviderConfirm(int status){
		String value = "invi";
		if(status  < 4) {
			value = "invi";
		}else if(status == 4) {
			value = "wait";
		}else if(status == 5) {
			value = "reject";
		}else {
			value = "active";
		}
		
		
		
		return value;
	}
	
	/**
	 * Stage with codes 6 and 7; codes 8 and above give "active".
	 */
	public static String getIconStatusProviderConfirmPayment(int status){
		String value = "invi";
		if(status  < 6) {
			value = "invi";
		}else if(status == 6) {
			value = "wait";
		}else if(status == 7) {
			value = "reject";
		}else {
			value = "active";
		}
		
		return value;
	}
	
	/**
	 * Stage with codes 8 and 9; codes 10 and above give "active".
	 */
	public static String getIconStatusBilling(int status){
		String value = "invi";
		if(status  < 8) {
			value = "invi";
		}else if(status == 8) {
			value = "wait";
		}else if(status == 9) {
			value = "reject";
		}else {
			value = "active";
		}
		
		return value;
	}
	
	/**
	 * Stage with codes 10 and 11, so the highest labelled code, 10, gives "wait"; only codes 12
	 * and above give "active".
	 */
	public static String getIconStatusMerchantConfirmBill(int status){
		String value = "invi";
		if(status  < 10) {
			value = "invi";
		}else if(status == 10) {
			value = "wait";
		}else if(status == 11) {
			value = "reject";
		}else {
			value = "active";
		}
		
		return value;
	}
	
	/**
	 * Keyed by the four keys that the threshold methods return; like the other title tables below,
	 * it has no "normal" entry.
	 */
	public static Hashtable getIconTitleStatusBisSupport(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Hỗ trợ đối soát");
		statusTitle.put("wait","Chờ hỗ trợ đối soát");
		statusTitle.put("reject","Đã hủy hỗ trợ đối soát");
		statusTitle.put("active","Đề nghị duyệt sơ bộ");
		
		return statusTitle;
	}
	public static Hashtable getIconTitleStatusRequireComparison(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Đã khởi tạo đối soát");
		statusTitle.put("wait","Đề nghị đối soát");
		statusTitle.put("reject","Đã hủy đề nghị đối soát");
		statusTitle.put("active","Đã đề nghị đối soát");
		
		return statusTitle;
	}
	
	public static Hashtable getIconTitleStatusComPrimary(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Chờ đề nghị duyệt đối soát");
		statusTitle.put("wait","Duyệt đối soát");
		statusTitle.put("reject","Đã hủy duyệt đối soát");
		statusTitle.put("active","Đã duyệt đối soát");
		
		return statusTitle;
	}
	
	public static Hashtable getIconTitleStatusProviderConfirm(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Chờ Provider xác nhận");
		statusTitle.put("wait","Provider xác nhận");
		statusTitle.put("reject","Provider hủy xác nhận");
		statusTitle.put("active","Provider đã xác nhận");
		
		return statusTitle;
	}
	
	public static Hashtable getIconTitleStatusProviderConfirmPayment(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Chờ Provider xác nhận đã thanh toán");
		statusTitle.put("wait","Xác nhận đã thanh toán");
		statusTitle.put("reject","Provider xác nhận đã thanh toán");
		statusTitle.put("active","Provider đã xác nhận đã thanh toán");
		
		return statusTitle;
	}
	public static Hashtable getIconTitleStatus1PayConfirmPayment(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Chờ Provider thanh toán");
		statusTitle.put("wait","Xác nhận đã được thanh toán");
		statusTitle.put("reject","Hủy xác nhận đã được thanh toán");
		statusTitle.put("active","Đã được Provider thanh toán");
		
		return statusTitle;
	}
	
	public static Hashtable getIconTitleStatusMerchantConfirmBill(){
		Hashtable statusTitle = new Hashtable<Object, Object>();
		
		statusTitle.put("invi","Chờ Merchant xác nhận thanh toán");
		statusTitle.put("wait","Merchant xác nhận thanh toán");
		statusTitle.put("reject","Merchant hủy xác nhận" + " " +" thanh toán");
		statusTitle.put("active","Merchant đã xác nhận" + " " + " thanh toán");
		
		return statusTitle;
	}
	
	

}
