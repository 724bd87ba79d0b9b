/*
 * Normalizes a bank's raw response code into one of ten two-character codes, and separately into a
 * Vietnamese message, by reading only the first character of the raw code. The two static methods
 * use the same switch, so a raw code always gets a matching normalized code and text. There is no
 * case for '2', so it falls to the catch-all, as do non-digit characters. Input must not be null,
 * because both methods call length() on it directly.
 */
package vn.bravotra.charging.bank.entities;

import java.util.Arrays;
import java.util.List;

public class OrderResponse{

    //--** các sữ liệu chuẩn hóa từ bank response**--//
    public static final String SUCCESS_RESPONSE_CODE = "00";                    
    /**
     * There is no constant for a leading '2', so raw codes that start with '2' normalize to "99".
     */
    public static final String CARD_REJECTED_AND_LOCKED_RESPONSE_CODE = "01";   
    public static final String CARD_EXPRIRED_RESPONSE_CODE = "03";              
    public static final String NUMBER_FALSE_ENTRY_EXCEED_LIMIT_RESPOSNE_CODE = "04";
    public static final String NO_REPLY_RESPONSE_CODE = "05";
    public static final String CONNECTOR_CORRUPTED_RESPONSE_CODE = "06";
    public static final String CASH_OUT_RESPONSE_CODE = "07";                   
    public static final String CHECKSUM_ERROR_RESPONSE_CODE = "08";            
    public static final String UNSUPPORTED_CHARGING_TYPE_RESPONSE_CODE = "09";
    public static final String UNKNOWN_OR_UNDEFINE_RESPONSE_CODE = "99";
    //--** các sữ liệu chuẩn hóa từ bank response**--//

    public static final List<String> ALL_BANK_ORDER_RESPONSE_CODES = Arrays.asList(
            SUCCESS_RESPONSE_CODE,
            CARD_REJECTED_AND_LOCKED_RESPONSE_CODE,
            CARD_EXPRIRED_RESPONSE_CODE,
            NUMBER_FALSE_ENTRY_EXCEED_LIMIT_RESPOSNE_CODE,
            NO_REPLY_RESPONSE_CODE,
            CONNECTOR_CORRUPTED_RESPONSE_CODE,
            CASH_OUT_RESPONSE_CODE,
            CHECKSUM_ERROR_RESPONSE_CODE,
            UNSUPPORTED_CHARGING_TYPE_RESPONSE_CODE,
            UNKNOWN_OR_UNDEFINE_RESPONSE_CODE
        );

    /**
     * Only charAt(0) decides the result. For example, "12" reads '1' and gives "01", "7" gives
     * "07", and "A3" reads 'A' and gives "99".
     */
    public static String standardizedResponseCode(String vResponseCode) {
        String result = "";

        // An empty string skips the switch and gives "99", the same code as an unmatched
        // character.
        if(vResponseCode.length() >= 1){
            switch (vResponseCode.charAt(0)) {
                case '0':
                    //duy nhất trường hợp "0" được tính là thành công
                    result = SUCCESS_RESPONSE_CODE;
                    break;
                case '1':
                    result = CARD_REJECTED_AND_LOCKED_RESPONSE_CODE;
                    break;
                case '3':
                    result = CARD_EXPRIRED_RESPONSE_CODE;
                    break;
                case '4':
                    result = NUMBER_FALSE_ENTRY_EXCEED_LIMIT_RESPOSNE_CODE;
                    break;
                case '5':
                    result = NO_REPLY_RESPONSE_CODE;
                    break;
                case '6':
                    result = CONNECTOR_CORRUPTED_RESPONSE_CODE;
                    break;
                case '7':
                    result = CASH_OUT_RESPONSE_CODE;
                    break;
                case '8':
                    result = CHECKSUM_ERROR_RESPONSE_CODE;
                    break;
                case '9':
                    result = UNSUPPORTED_CHARGING_TYPE_RESPONSE_CODE;
                    break;
                // This catches '2' and every non-digit first character.
                default:
                    result = UNKNOWN_OR_UNDEFINE_RESPONSE_CODE;
                    break;
            }
            return result;
        }else{
            return UNKNOWN_OR_UNDEFINE_RESPONSE_CODE; 
        }
    }

    /**
     * Mirrors standardizedResponseCode case for case. A new code must be added to both switches,
     * or a code and its text will stop matching.
     */
    public static String getResponseDescription(String vResponseCode){
         String result = "";
        if(vResponseCode.length() >= 1){
            switch (vResponseCode.charAt(0)) {
                case '0':
                    //duy nhất trường hợp "0" được tính là thành công
                    result = "Giao dịch thành công";
                    break;
                case '1':
                    result = "Ngân hàng từ chối thanh toán: thẻ/tài khoản bị khóa";
                    break;
                case '3':
                    result = "Thẻ hết hạn";
                    break;
                case '4':
                    result = "Lỗi người mua hàng: Quá số lần cho phép. (Sai OTP, quá hạn mức trong ngày)";
                    break;
                case '5':
                    result = "Không có trả lời của Ngân hàng";
                    break;
                case '6':
                    result = "Lỗi giao tiếp với Ngân hàng";
                    break;
                case '7':
                    result = "Tài khoản không đủ tiền";
                    break;
                case '8':
                    result = "Lỗi checksum dữ liệu";
                    break;
                case '9':
                    result = "Kiểu giao dịch không được hỗ trợ";
                    break;
                default:
                    result = "Không xác định";
                    break;
            }
            return result;
        }else{
            // Unlike the default case, empty input gets its own message ("no value returned")
            // rather than "Không xác định".
            return "Không có giá trị trả về";
        } 
    }
    
}
