package vn.bravotra.charging.wap.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.wap.model.WapCdr;

public interface WapCdrDAO {
	public static final String BEAN_NAME="wapCdrDAO";
	
	public void save(WapCdr wapCdr);

	public void remove(WapCdr wapCdr);
	public WapCdr findCdrByTrans(String app_code, String transId);
	public boolean update(String id, String field, Object value);
	
	/**
	 * Finds the CDRs not extracted yet, i.e. whose "extractStatus" is missing, null or false,
	 * optionally restricted to the given payment providers, ordered by timestamp.
	 * 
	 * @return a list of matched records
	 */
	public List<WapCdr> findWap4CdrExtractor(List<String> providers, int offset, int limit);

	public List<WapCdr> findWapCdr(Account account, List<String> restrictedMerchants, String msisdn, String status, List<Integer> amounts, List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers, Date fromTime, Date toTime, int offset, int limit);
	public Double[] countAndAmountCdr(Account account, List<String> restrictedMerchants, String msisdn, String status, List<Integer> amounts, List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers, Date fromTime, Date toTime);
}
