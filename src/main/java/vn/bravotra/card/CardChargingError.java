package vn.bravotra.card;

/**
 * 
 * Lớp báo các lỗi khi charging thẻ
 *
 */

public final class CardChargingError extends RuntimeException {

	public int statusCode = 0; // 0: not set, otherwise: status code
	
	public CardChargingError() { }
	
	public CardChargingError(Throwable throwable) { super(throwable); }
	
	public CardChargingError(String msg) { super(msg); }
	
	public CardChargingError(String msg, int code) { super(msg); statusCode = code;  }
	

	@Override
	public String getMessage() {
		// Zero means no code was set, so the message is left unprefixed; code 13 with "x" gives
		// "13 - x".
		if (statusCode != 0) {
			return new String(Integer.toString(statusCode)+" - "+super.getMessage());
		} else {
			return super.getMessage();
		}
	}

}
