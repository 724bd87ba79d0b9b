package vn.bravotra.wallet.common;

/**
 * The inner classes are non-static, but their constants are compile-time values and are used
 * through the class name.
 */
public class WalletSharedContants {
	public static final String BANK_ACCOUNT = "mbank";
	public static final String TAX_ACCOUNT  = "mtax";
	
	public class WALLET_TRANSACTION_BILLING_STATUS {
		/**
		 * "None" is also the value of WALLET_TRANSACTION_STATUS.NONE.
		 */
		public static final String NONE = "None";
		public static final String PAID = "Paid";
	}
	
	public class WALLET_TRANSACTION_SERVICE {
		public static final String COMMISSION_SERVICE = "commission";
		public static final String BONUS_SERVICE       = "bonus";
		public static final String WITHDRAW_SERVICE    = "withdraw";
	}
	
	public class WALLET_TRANSACTION_STATUS {
		
		public static final String NONE        = "None"; // none status
		public static final String COMPLETED   = "Completed"; // processed sucessfully
		public static final String PENDING     = "Pending"; // pending: = submitted + in-progress
		
		// extended status
		public static final String SUBMITTED   = "Submitted"; // submitted
		public static final String APPROVED    = "Approved"; // approved to process
		public static final String CANCELLED   = "Cancelled";
		/**
		 * The stored value contains a space and must be matched exactly.
		 */
		public static final String IN_PROGRESS = "In progress";
		
	}
	
	public class WALLET_TRANSACTION_TYPE {
		/**
		 * The stored values are the single letters "c" and "d", not the constant names.
		 */
		public static final String CREDIT  = "c"; // tien dau tu vao vi => Nguoi dung la nguoi nhan tien (tai khoan trong)
		public static final String DEBIT   = "d"; // day la truong hop khi nguoi dung bi nguoi khac rut tien tu tai khoan cua ho
	}
	
}
