package vn.bravotra.card.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status codes returned by a card charge, their Vietnamese messages, and groupings of the codes.
 * Codes are two-digit strings, so "1" or "001" never match "01".
 */
public class ChargeStatus {
	// 00 - Giao dich thanh cong.
	public static final String SUCCESS_STATUS =  "00";
	// 01 - Loi, dia chi IP truy cap API bi tu choi.
	public static final String  INVALID_IP_STATUS =  "01";
	// 02 - Loi, tham so gui tu merchant toi chua chinh xac (thuong sai ten tham so hoac thieu tham so).
	public static final String  INVALID_INPUT_PARAMS_STATUS =  "02";
	// 03- Loi, merchant khong ton tai hoac merchant dang bi khoa ket noi.
	public static final String  MERCHANT_LOCKED_OR_NOT_EXISTED_STATUS =  "03";
	// 04 - Mat khau hoac chu ky xac thuc khong chinh xac.
	public static final String  INVALID_PASSWORD_OR_SIGNATURE_STATUS =  "04";
	// 05- Trung ma giao dich (transRef).
	public static final String  TRAN_REF_IS_DUPLICATED_STATUS =  "05";
	// 06- Ma giao dich khong ton tai hoac sai dinh dang.
	public static final String  TRAN_REF_NOT_EXISTED_OR_INVALID_STATUS =  "06";
	// 07- The da duoc su dung hoac the sai.
	public static final String  CARD_IS_USED_OR_NOT_EXISTED_STATUS =  "07";
	// 08- The bi khoa.
	public static final String  CARD_LOCKED_STATUS =  "08";
	// 09- The het han su dung.
	public static final String  CARD_EXPIRED_STATUS =  "09";
	// 10- The chua duoc kich hoat hoac khong ton tai.
	public static final String  CARD_NOT_ACTIVED_OR_NOT_EXISTED_STATUS =  "10";
	// 11- Ma the sai dinh dang.
	public static final String  CARD_PIN_FORMAT_INCORRECT_STATUS =  "11";
	// 12- Serial the khong dung.
	public static final String  CARD_SERIAL_INVALID_STATUS =  "12";
	// 13- Ma the va so serial khong khop.
	public static final String  CARD_SERIAL_AND_PIN_NOT_MATCH_STATUS =  "13";
	// 14- The khong ton tai.
	public static final String  CARD_NOT_EXISTED_STATUS =  "14";
	// 15- The khong su dung duoc.
	public static final String  CARD_CAN_NOT_BE_USED_STATUS =  "15";
	// 16- So lan thu (nhap sai lien tiep) cua the vuot qua gioi han cho phep.
	public static final String  NUMBER_FALSE_ENTRY_EXCEED_LIMIT_STATUS =  "16";
	// 17- He thong don vi phat hanh (Telco) bi loi hoac qua tai the chua bi tru.
	public static final String  TELCO_SYSTEMS_OVERLOADED_STATUS =  "17";
	// 18- He thong don vi phat hanh (Telco) bi loi hoac qua tai, the co the bi tru can phoi hop voi 1pay.vn de tra soat.
	public static final String  TELCO_SYSTEMS_OVERLOADED_UNSURE_STATUS =  "18";
	// 19- Don vi phat hanh khong ton tai.
	public static final String  TELCO_NOT_EXISTED_STATUS =  "19";
	// 20- Don vi phat hanh khong ho tro nghiep vu nay.
	public static final String  TELCO_NOT_SUPPORT_BIZ_STATUS =  "20";
	// 21- Khong ho tro loai card nay.
	public static final String  CARD_TYPE_NOT_SUPPORTED_STATUS =  "21";
	// 22- Ket noi toi he thong don vi phat hanh (Telco) bi loi, the chua bi tru (thuong do loi ket noi voi Telco, vi du sai tham so ket noi, ma khong lien quan den merchant)
	public static final String  TELCO_CONNECTOR_CORRUPTED_STATUS =  "22";
	// 23- Loi 1Pay ket noi the toi he thong don vi cung cap bi loi, the chua bi tru.
	public static final String  ONEPAY_CHARGE_ERROR_STATUS =  "23";
	// 99- Loi, tuy nhien loi chua duoc dinh nghia hoac chua xac dinh duoc nguyen nhan.
	public static final String  UNKNOWN_OR_UNDEFINE_ERROR_STATUS =  "99";
	
	/**
	 * Message for each status code above, in the same order. Only the map below links a code to
	 * its text; the shared name prefix does not.
	 */
	public static final String  SUCCESS_MESSAGE =  "Giao dịch thành công.";
	public static final String  INVALID_IP_MESSAGE =  "Lỗi, địa chỉ IP truy cập API bị từ chối.";
	public static final String  INVALID_INPUT_PARAMS_MESSAGE =  "Lỗi, tham số gửi từ merchant tới chưa chính xác (thường sai tên tham số hoặc thiếu tham số).";
	public static final String  MERCHANT_LOCKED_OR_NOT_EXISTED_MESSAGE =  "Lỗi, merchant không tồn tại hoặc merchant đang bị khóa kết nối.";
	public static final String  INVALID_PASSWORD_OR_SIGNATURE_MESSAGE =  "Mật khẩu hoặc chữ ký xác thực không chính xác.";
	public static final String  TRAN_REF_IS_DUPLICATED_MESSAGE =  "Tru\u0300ng ma\u0303 giao di\u0323ch (transRef)";
	public static final String  TRAN_REF_NOT_EXISTED_OR_INVALID_MESSAGE =  "Ma\u0303 giao di\u0323ch kho\u0302ng t\u00f4\u0300n ta\u0323i ho\u1eb7c sai \u0111\u1ecbnh d\u1ea1ng";
	public static final String  CARD_IS_USED_OR_NOT_EXISTED_MESSAGE =  "Thẻ đã được sử dụng, hoặc thẻ sai.";
	public static final String  CARD_LOCKED_MESSAGE =  "Thẻ bị khóa";
	public static final String  CARD_EXPIRED_MESSAGE =  "Thẻ hết hạn sử dụng.";
	public static final String  CARD_NOT_ACTIVED_OR_NOT_EXISTED_MESSAGE =  "Thẻ chưa được kích hoạt hoặc không tồn tại.";
	public static final String  CARD_PIN_FORMAT_INCORRECT_MESSAGE =  "Mã thẻ sai định dạng.";
	public static final String  CARD_SERIAL_INVALID_MESSAGE =  "Serial thẻ không đúng.";
	public static final String  CARD_SERIAL_AND_PIN_NOT_MATCH_MESSAGE =  "Mã thẻ và số serial không khớp.";
	public static final String  CARD_NOT_EXISTED_MESSAGE =  "Thẻ không tồn tại";
	public static final String  CARD_CAN_NOT_BE_USED_MESSAGE =  "Thẻ không sử dụng được.";
	public static final String  NUMBER_FALSE_ENTRY_EXCEED_LIMIT_MESSAGE =  "Số lần thử (nhập sai liên tiếp) của thẻ vượt quá giới hạn cho phép.";
	public static final String  TELCO_SYSTEMS_OVERLOADED_MESSAGE =  "Hệ thống đơn vị phát hành (Telco) bị lỗi hoặc quá tải, thẻ chưa bị trừ.";
	public static final String  TELCO_SYSTEMS_OVERLOADED_UNSURE_MESSAGE =  "Hệ thống đơn vị phát hành (Telco) bị lỗi hoặc quá tải, thẻ có thể bị trừ, cần phối hợp với 1pay.vn để tra soát.";
	public static final String  TELCO_NOT_EXISTED_MESSAGE =  "Đơn vị phát hành không tồn tại.";
	public static final String  TELCO_NOT_SUPPORT_BIZ_MESSAGE =  "Đơn vị phát hành không hỗ trợ nghiệp vụ này.";
	public static final String  CARD_TYPE_NOT_SUPPORTED_MESSAGE =  "Không hỗ trợ loại card này.";
	public static final String  TELCO_CONNECTOR_CORRUPTED_MESSAGE =  "Kết nối tới hệ thống đơn vị phát hành (Telco) bị lỗi, thẻ chưa bị trừ (thường do lỗi kết nối với Telco, ví dụ sai tham số kết nối, mà không liên quan đến merchant).";
	public static final String  ONEPAY_CHARGE_ERROR_MESSAGE =  "Lỗi 1Pay kết nối thẻ tới hệ thống đơn vị cung cấp bị lỗi, thẻ chưa bị trừ.";
	public static final String  UNKNOWN_OR_UNDEFINE_ERROR_MESSAGE =  "Lỗi, tuy nhiên lỗi chưa được định nghĩa hoặc chưa xác định được nguyên nhân.";

	/**
	 * Must stay declared above the static block. Static initializers run in source order, and the
	 * block would otherwise call put on a null map.
	 */
	private static Map<String,String> MAP_STATUS_MESSAGE = new HashMap<String,String>();

	static{
		// One entry per code. Putting the same code twice keeps only the later message and raises
		// no error.
		MAP_STATUS_MESSAGE.put(SUCCESS_STATUS,SUCCESS_MESSAGE);
		MAP_STATUS_MESSAGE.put(INVALID_IP_STATUS,INVALID_IP_MESSAGE);
		MAP_STATUS_MESSAGE.put(INVALID_INPUT_PARAMS_STATUS,INVALID_INPUT_PARAMS_MESSAGE);
		MAP_STATUS_MESSAGE.put(MERCHANT_LOCKED_OR_NOT_EXISTED_STATUS,MERCHANT_LOCKED_OR_NOT_EXISTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(INVALID_PASSWORD_OR_SIGNATURE_STATUS,INVALID_PASSWORD_OR_SIGNATURE_MESSAGE);
		MAP_STATUS_MESSAGE.put(TRAN_REF_IS_DUPLICATED_STATUS,TRAN_REF_IS_DUPLICATED_MESSAGE);
		MAP_STATUS_MESSAGE.put(TRAN_REF_NOT_EXISTED_OR_INVALID_STATUS,TRAN_REF_NOT_EXISTED_OR_INVALID_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_IS_USED_OR_NOT_EXISTED_STATUS,CARD_IS_USED_OR_NOT_EXISTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_LOCKED_STATUS,CARD_LOCKED_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_EXPIRED_STATUS,CARD_EXPIRED_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_NOT_ACTIVED_OR_NOT_EXISTED_STATUS,CARD_NOT_ACTIVED_OR_NOT_EXISTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_PIN_FORMAT_INCORRECT_STATUS,CARD_PIN_FORMAT_INCORRECT_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_SERIAL_INVALID_STATUS,CARD_SERIAL_INVALID_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_SERIAL_AND_PIN_NOT_MATCH_STATUS,CARD_SERIAL_AND_PIN_NOT_MATCH_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_NOT_EXISTED_STATUS,CARD_NOT_EXISTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_CAN_NOT_BE_USED_STATUS,CARD_CAN_NOT_BE_USED_MESSAGE);
		MAP_STATUS_MESSAGE.put(NUMBER_FALSE_ENTRY_EXCEED_LIMIT_STATUS,NUMBER_FALSE_ENTRY_EXCEED_LIMIT_MESSAGE);
		MAP_STATUS_MESSAGE.put(TELCO_SYSTEMS_OVERLOADED_STATUS,TELCO_SYSTEMS_OVERLOADED_MESSAGE);
		MAP_STATUS_MESSAGE.put(TELCO_SYSTEMS_OVERLOADED_UNSURE_STATUS,TELCO_SYSTEMS_OVERLOADED_UNSURE_MESSAGE);
		MAP_STATUS_MESSAGE.put(TELCO_NOT_EXISTED_STATUS,TELCO_NOT_EXISTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(TELCO_NOT_SUPPORT_BIZ_STATUS,TELCO_NOT_SUPPORT_BIZ_MESSAGE);
		MAP_STATUS_MESSAGE.put(CARD_TYPE_NOT_SUPPORTED_STATUS,CARD_TYPE_NOT_SUPPORTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(TELCO_CONNECTOR_CORRUPTED_STATUS,TELCO_CONNECTOR_CORRUPTED_MESSAGE);
		MAP_STATUS_MESSAGE.put(ONEPAY_CHARGE_ERROR_STATUS,ONEPAY_CHARGE_ERROR_MESSAGE);
		MAP_STATUS_MESSAGE.put(UNKNOWN_OR_UNDEFINE_ERROR_STATUS,UNKNOWN_OR_UNDEFINE_ERROR_MESSAGE);
	}


	/**
	 * Returns the message for a two-digit code, or null for any unknown code, including null and
	 * codes without the leading zero.
	 */
	public static String getMessage(String status){
		if(MAP_STATUS_MESSAGE.containsKey(status)){
			return MAP_STATUS_MESSAGE.get(status);
		}
		return null;
	}


	/**
	 * The success list, the invalid-card list and the error list together hold each of the 25
	 * codes exactly once (1 + 9 + 15), so a new code belongs in the map and in exactly one of
	 * them. Lists from Arrays.asList are fixed-size: add and remove throw
	 * UnsupportedOperationException.
	 */
	public static final List<String> ALL_CHARGING_SUCCESS_STATUS = Arrays.asList(
			SUCCESS_STATUS
	);

	/**
	 * Codes 07 to 15. Code 16, the limit on a card's failed entries, is in the error lists
	 * instead.
	 */
	public static final List<String> ALL_CHARGING_INVALID_CARD_STATUS = Arrays.asList(
			CARD_IS_USED_OR_NOT_EXISTED_STATUS,
			CARD_LOCKED_STATUS,
			CARD_EXPIRED_STATUS,
			CARD_NOT_ACTIVED_OR_NOT_EXISTED_STATUS,
			CARD_PIN_FORMAT_INCORRECT_STATUS,
			CARD_SERIAL_INVALID_STATUS,
			CARD_SERIAL_AND_PIN_NOT_MATCH_STATUS,
			CARD_NOT_EXISTED_STATUS,
			CARD_CAN_NOT_BE_USED_STATUS
	);

	/**
	 * Every code other than 00 and 07 to 15. Code 18's message says the card may already be
	 * debited, while 17, 22 and 23 say it was not, so list membership alone can't tell these
	 * apart.
	 */
	public static final List<String> ALL_CHARGING_ERROR_STATUS = Arrays.asList(
			INVALID_IP_STATUS,
			INVALID_INPUT_PARAMS_STATUS,
			MERCHANT_LOCKED_OR_NOT_EXISTED_STATUS,
			INVALID_PASSWORD_OR_SIGNATURE_STATUS,
			TRAN_REF_IS_DUPLICATED_STATUS,
			TRAN_REF_NOT_EXISTED_OR_INVALID_STATUS,
			NUMBER_FALSE_ENTRY_EXCEED_LIMIT_STATUS,
			TELCO_SYSTEMS_OVERLOADED_STATUS,
			TELCO_SYSTEMS_OVERLOADED_UNSURE_STATUS,
			TELCO_NOT_EXISTED_STATUS,
			TELCO_NOT_SUPPORT_BIZ_STATUS,
			CARD_TYPE_NOT_SUPPORTED_STATUS,
			TELCO_CONNECTOR_CORRUPTED_STATUS,
			UNKNOWN_OR_UNDEFINE_ERROR_STATUS,
			ONEPAY_CHARGE_ERROR_STATUS
	);

	/**
	 * Holds the same nine codes as ALL_CHARGING_INVALID_CARD_STATUS. A change to one list is not
	 * reflected in the other.
	 */
	public static final List<String> ALL_CHARGING_INVALID_STATUS = Arrays.asList(
			CARD_IS_USED_OR_NOT_EXISTED_STATUS,
			CARD_LOCKED_STATUS,
			CARD_EXPIRED_STATUS,
			CARD_NOT_ACTIVED_OR_NOT_EXISTED_STATUS,
			CARD_PIN_FORMAT_INCORRECT_STATUS,
			CARD_SERIAL_INVALID_STATUS,
			CARD_SERIAL_AND_PIN_NOT_MATCH_STATUS,
			CARD_NOT_EXISTED_STATUS,
			CARD_CAN_NOT_BE_USED_STATUS
	);


	/**
	 * The error list without 05, 06, 21 and 99, leaving eleven codes.
	 */
	public static final List<String> ALL_SYSTEM_ERROR_STATUS = Arrays.asList(
			INVALID_IP_STATUS,
			INVALID_INPUT_PARAMS_STATUS,
			MERCHANT_LOCKED_OR_NOT_EXISTED_STATUS,
			INVALID_PASSWORD_OR_SIGNATURE_STATUS,
			NUMBER_FALSE_ENTRY_EXCEED_LIMIT_STATUS,
			TELCO_SYSTEMS_OVERLOADED_STATUS,
			TELCO_SYSTEMS_OVERLOADED_UNSURE_STATUS,
			TELCO_NOT_EXISTED_STATUS,
			TELCO_NOT_SUPPORT_BIZ_STATUS,
			TELCO_CONNECTOR_CORRUPTED_STATUS,
			ONEPAY_CHARGE_ERROR_STATUS
	);
}
