/*
 * Maps numeric profile or contract status codes to one of the icon keys "invi", "wait", "reject"
 * and "active", and provides tables from those keys to display titles. Each getIconStatus method
 * covers one stage of the status sequence and each getIconTitle table labels the same keys for
 * that stage.
 */
package vn.bravotra.web.util;

import java.util.Hashtable;

public class MerchantProfileStatusIcon {

	public static String getIconStatusComPrimary(int status){
		// Negative statuses stay "invi", and every status from 2 up counts as done for this first
		// stage.
		String value = "invi";
		if( status >= 2){
			value = "active";
		}else if( status == 0){
			value = "wait";
		}else if( status == 1){
			value = "reject";
		}
		return value;
	}
	
	public static String getIconStatusProviderConfirm(int status){
		String value = "invi";
		// Staged pattern shared by the next three methods: below the stage's code gives "invi",
		// the code gives "wait", code+1 gives "reject" and anything higher gives "active". Here
		// the code is 2, so status 3 gives "reject" and 4 gives "active".
		if( status < 2){
			value = "invi";
		}else if( status == 2){
			value = "wait";
		}else if( status == 3){
			value = "reject";
		}else {
			value = "active";
		}
		
		return value;
	}
	
	public static String getIconStatusProviderConfirmPayment(int status){
		String value = "invi";
		// Stage code 4, so status 5 gives "reject".
		if( status < 4){
			value = "invi";
		}else if( status == 4){
			value = "wait";
		}else if( status == 5){
			value = "reject";
		}else {
			value = "active";
		}
		return value;
	}
	
	public static String getIconStatusMerchantConfirmContract(int status){
		String value = "invi";
		// Stage code 6, so status 8 gives "active".
		if( status < 6){
			value = "invi";
		}else if( status == 6){
			value = "wait";
		}else if( status == 7){
			value = "reject";
			
		}else{
			value = "active";
		}
		return value;
	}
	
	public static String getIconStatusBilling(int status){
		String value = "invi";
		// Stage code 8, so status 9 gives "reject" and 10 gives "active".
		if( status < 8){
			value = "invi";
		}else if( status == 8){
			value = "wait";
		}else if( status == 9){
			value = "reject";

		}else {
			value = "active";
		}
		return value;
	}
	
	public static String getIconStatusActivate(String activate){
		String value = "invi";
		// Case is ignored, and any other value, including null, gives "reject", so this stage
		// never returns "invi".
		if( "pending".equalsIgnoreCase(activate)){
			
			value = "wait";
			
		}else if( "approved".equalsIgnoreCase(activate)){
			
			value = "active";
		}else{
			value = "reject";
		}
		return value;
	}	
	public static Hashtable getIconTitleStatusComPrimary(){
		
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("invi", "Chờ cập nhật thông tin hợp đồng");
		statusTitle.put("wait", "Cập nhật thông tin hợp đồng");
		statusTitle.put("reject", "Hủy cập nhật thông tin hợp đồng");
		statusTitle.put("active", "Đã cập nhật thông tin hợp đồng");
		
		return statusTitle;
		
	}
	
	public static Hashtable getIconTitleStatusProviderConfirm(){
		
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("invi", "Chờ duyệt thông tin hợp đồng");
		statusTitle.put("wait", "Duyệt thông tin hợp đồng");
		statusTitle.put("reject", "Hủy duyệt thông tin hợp đồng");
		statusTitle.put("active", "Đã duyệt thông tin hợp đồng");
		
		return statusTitle;
		
	}
	
	public static Hashtable getIconTitleStatusProviderConfirmPayment(){
		
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("invi", "Chờ đề xuất tỷ lệ");
		statusTitle.put("wait", "Đề xuất tỷ lệ");
		statusTitle.put("reject", "Hủy đề xuất tỷ lệ");
		statusTitle.put("active", "Đã đề xuất tỷ lệ");
		
		return statusTitle;
		
	}
	public static Hashtable getIconTitleStatusMerchantConfirmContract(){
		
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("invi", "Chờ merchant xác nhận hợp đồng");
		statusTitle.put("wait", "Merchant xác nhận hợp đồng");
		statusTitle.put("reject", "Merchant hủy xác nhận hợp đồng");
		statusTitle.put("active", "Merchant đã xác nhận hợp đồng");
		
		return statusTitle;
		
	}
	public static Hashtable getIconTitleStatus1PayConfirmPayment(){
		
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("invi", "Chờ duyệt profile");
		statusTitle.put("wait", "Duyệt profile");
		statusTitle.put("reject", "Hủy duyệt profile");
		statusTitle.put("active", "Đã duyệt profile");
		
		return statusTitle;
		
	}
	
	public static Hashtable getIconTitleStatusActivate(){
		
		// Has no "invi" entry, which matches getIconStatusActivate never returning it.
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("wait", "Kích hoạt profile");
		statusTitle.put("reject", "Kích hoạt profile!");
		statusTitle.put("active", "Hủy kích hoạt profile");
		
		return statusTitle;
		
	}
	
	
	public static String getIconStatusContract(int status){
		//4 la da duyet
		String value = "invi";
		// Statuses other than 1, 2 and 4, such as 0 or 3, stay "invi".
		if(status == 4){
			value = "active";
			
		}else if( status == 2){
			//Cho duyet;
			value = "wait";
			
		}else if( status == 1){
			value = "reject";
			// huy duyet;	
		}
		return value;
	}
	public static Hashtable getIconTitleStatusContract(){
		
		Hashtable statusTitle = new Hashtable();
		statusTitle.put("invi", "Khởi tạo hợp đồng");
		statusTitle.put("wait", "Chờ duyệt hợp đồng");
		statusTitle.put("reject", "Hủy duyệt hợp đồng");
		statusTitle.put("active", "Đã duyệt hợp đồng");
		
		return statusTitle;
		
	}
	
}
