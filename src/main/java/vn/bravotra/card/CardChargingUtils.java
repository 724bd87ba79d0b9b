/*
 * Static helpers for card charging: they look up the message for a two-digit status code and shift
 * a received timestamp forward by seven hours. The status table is filled once in a static block,
 * and main prints one time before and after the shift.
 */
package vn.bravotra.card;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 
 * Lớp tiện ích cho charging thẻ
 *
 */

public class CardChargingUtils {
	/**
	 * Status code to message table; the arrays below repeat the same seven pairs in the same
	 * order.
	 */
	private static Map<String, String> mapStatus = new HashMap<String, String>();
	static {
		mapStatus.put("00", "Giao dịch thành công");
		mapStatus.put("01", "Loại thẻ không được hỗ trợ hoặc gửi sai giá trị của Loại thẻ (type)");
		mapStatus.put("02", "Thẻ không hợp lệ hoặc đã được sử dụng");
		mapStatus.put("10", "Lỗi không xác định");
		mapStatus.put("11", "Truy cập không được phép");
		mapStatus.put("12", "Lỗi hệ thống mWork");
		mapStatus.put("13", "Lỗi hệ thống nhà mạng");
		
	}
	
	public static final String CARD_CHARGING_SUCCESS_STATUS = "00";
	public static final String CARD_CHARGING_UNSPORTED_STATUS = "01";
	public static final String CARD_CHARGING_INVALID_STATUS = "02";
	public static final String CARD_CHARGING_UNDEFINED_STATUS = "10";
	public static final String CARD_CHARGING_NOT_ACCEPTED_STATUS = "11";
	public static final String CARD_CHARGING_MWORK_ERROR_STATUS = "12";
	public static final String CARD_CHARGING_PROVIDER_ERROR_STATUS = "13";

	/**
	 * Index-aligned with cardStatusMessages, so entry i of each array belongs to the same status.
	 */
	public static String[] cardStatusCodes = new String[] {
		CARD_CHARGING_SUCCESS_STATUS,
		CARD_CHARGING_UNSPORTED_STATUS,
		CARD_CHARGING_INVALID_STATUS,
		CARD_CHARGING_UNDEFINED_STATUS,
		CARD_CHARGING_NOT_ACCEPTED_STATUS,
		CARD_CHARGING_MWORK_ERROR_STATUS,
		CARD_CHARGING_PROVIDER_ERROR_STATUS
	};
	
	public static String[] cardStatusMessages = new String[] {
		"Giao dịch thành công",
		"Loại thẻ không được hỗ trợ hoặc gửi sai giá trị của Loại thẻ (type)",
		"Thẻ không hợp lệ hoặc đã được sử dụng",
		"Lỗi không xác định",
		"Truy cập không được phép",
		"Lỗi hệ thống mWork",
		"Lỗi hệ thống nhà mạng"
	};

	/**
	 * Unknown codes and a null status both return null.
	 */
	public static String getCardChargingMessageByStatus(String status) {
		if (mapStatus.containsKey(status)) {
			return mapStatus.get(status);
		}
		
		return null;
	}
	
	public static Date convertToCardCDRTime(Date receivedTime) {
		// Ngay nhan
		try {
			Calendar costReceivedTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			costReceivedTime.setTime(receivedTime);

			// The calendar is in GMT, which has no daylight shifts, so adding 7 to the hour always
			// moves the instant by exactly seven hours; a lenient roll carries past midnight, so
			// 20:00 GMT becomes 03:00 GMT on the next day.
			costReceivedTime.set(Calendar.HOUR_OF_DAY, costReceivedTime.get(Calendar.HOUR_OF_DAY) +7);
			
			return costReceivedTime.getTime();
		} catch (Exception e) {
			// On failure, for example a null receivedTime, the input is returned as it was.
			e.printStackTrace();
			
		} 
		return receivedTime;
	}
	
	/**
	 * Prints the received time, the shifted time and the same shift done inline, all formatted in
	 * the default time zone.
	 */
	public static void main(String[] args) {
		Date receivedTime = new Date();
		Date cardCDRTime = CardChargingUtils.convertToCardCDRTime(receivedTime);
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
		System.out.println(sdf.format(receivedTime));
		System.out.println(sdf.format(cardCDRTime));
		
		Calendar costReceivedTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		costReceivedTime.setTime(receivedTime);
		
		costReceivedTime.set(Calendar.HOUR_OF_DAY, costReceivedTime.get(Calendar.HOUR_OF_DAY) +7);
		System.out.println(sdf.format(costReceivedTime.getTime()));
	}
}
