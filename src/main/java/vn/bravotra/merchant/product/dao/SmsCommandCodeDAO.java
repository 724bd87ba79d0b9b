/*
 * Declares storage and lookup operations for SMS command codes. Its scheduler caller uses save and
 * the lookup by provider and command. Most search methods again come as a count and a paged list
 * over the same date range and filter lists. The remaining methods return labels, command strings,
 * service-number lists and service maps for an account, permission checks for SMS and IAC use, and
 * fee totals over a date range.
 */
package vn.bravotra.merchant.product.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsCommandCode;

public interface SmsCommandCodeDAO {
	public static final String BEAN_NAME = "smsCommandCodeDAO";

	public void save(SmsCommandCode smsCommandCode);

	public SmsCommandCode findSmsCommandCode(String id);

	/**
	 * The scheduler treats a null result as no code for that provider and command and skips the
	 * product.
	 */
	public SmsCommandCode findSmsCommandCode(String provider, String command);
	
	/**
	 * Pairs with findSmsCommandCodes; both take the same filters including maxamount, so a count
	 * here matches the paged results there.
	 */
	public int findTotalSmsCommandCodes(Date fromDate, Date toDate, List<String> merchant_emails, List<String> apps,
			List<String> providers, List<String> status, List<String> type, List<String> command, double maxamount);

	public List<SmsCommandCode> findSmsCommandCodes(Date fromDate, Date toDate, List<String> merchant_emails,
			List<String> apps, List<String> providers, List<String> status, List<String> type, List<String> command,
			double maxamount, int offset, int limit);

	/**
	 * Counterpart of findUnUsedSmsCommandCodes, filtered by the same provider, command and type
	 * lists.
	 */
	public int findTotalUnUsedSmsCommandCodes(List<String> providers, List<String> commands, List<String> types);

	public List<SmsCommandCode> findUnUsedSmsCommandCodes(List<String> providers, List<String> commands,
			List<String> types, int offset, int limit);

	public int findTotalMerchantProductSmsCommandCodes(Date fromDate, Date toDate, List<String> merchant_emails,
			List<String> apps, List<String> providers, List<String> status, List<String> type);

	public List<MerchantProduct> findMerchantProductSmsCommandCodes(Date fromDate, Date toDate,
			List<String> merchant_emails, List<String> apps, List<String> providers, List<String> status,
			List<String> type, int offset, int limit);

	public List<MerchantProduct> findMerchantProductIacCommandCodes(Date fromDate, Date toDate,
			List<String> merchant_emails, List<String> apps, List<String> providers, List<String> status, int offset,
			int limit);

	public String[] getLabel(String provider);

	public String[] getCmds(String provider, String command_code);

	public boolean acceptSMS(Account account, String provider);

	public boolean acceptIAC(Account account, String app_code);

	public List<String> getAllServiceNumbers(Account account);
	
	public List<String> getAllSMSServiceNumbers(Account account);
	
	public List<String> getAllIACServiceNumbers(Account account);

	public Map<String, Map<String, Object>> getAllSMSServiceContent(Account account);

	public Map<String, Map<String, Object>> getAllSMSServiceMap(Account account, String provider, Account merchant,
			List<String> status);

	/**
	 * Returns a single double for one provider, command and type between fromDate and toDate;
	 * getMaintenanceFees takes the same arguments.
	 */
	public double getCreatedFees(String provider, String command, String type, Date fromDate, Date toDate);

	public double getMaintenanceFees(String provider, String command, String type, Date fromDate, Date toDate);
}
