/*
 * Declares storage operations for SMS call detail records. These cover saving and removing single
 * records, lookup by request id and single-field updates. They also cover batches still waiting
 * for extraction, a filtered paged search with a matching count-and-sum, and paged reads for
 * statistics by provider and short code.
 */
package vn.bravotra.charging.sms.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.model.SmsCdr;

public interface SmsCdrDAO {

	/**
	 * Bean name for looking up the implementation.
	 */
	static final String BEAN_NAME = "smsCdrDAO";
	void save(SmsCdr secSmsCdr);
	void remove(SmsCdr cdr);
	SmsCdr findCdrByReqestId(String requestId);
	boolean update(String id, String field, Object value);
	List<SmsCdr> findSms4CdrExtractor(List<String> smsProviders, int offset, int limit);
	List<SmsCdr> findSmsCdr(Account account, List<String> restrictedMerchants,
			String commandCode, String moMessage, 
			String mtMessage, String msisdn, String status, String billingStatus, 
			List<Integer> amounts, List<String> telcos, 
			String searchMerchant, List<String> merchants, List<String> providers, 
			Date fromTime, Date toTime, int offset, int limit);
	/**
	 * Returns two values, the record count and then the summed amount, for the same filters
	 * findSmsCdr takes, without paging.
	 */
	Double[] countAndAmountCdr(Account account, List<String> restrictedMerchants,
			String commandCode, String moMessage,
			String mtMessage, String msisdn, String status, String billingStatus, 
			List<Integer> amounts, List<String> telcos, 
			String searchMerchant, List<String> merchants, List<String> providers, 
			Date fromTime, Date toTime);
	List<SmsCdr> findSmsCdr4Statistic(String paymentProvider, String serviceNumber, 
			Date fromTime, Date toTime, int offset, int limit);
}
