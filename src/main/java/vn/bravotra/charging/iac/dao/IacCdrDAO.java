/*
 * Declares the storage operations for IAC call detail records: saving, lookup by request id,
 * single-field update, batch fetch for extraction, and filtered search with a matching count and
 * amount total.
 */
package vn.bravotra.charging.iac.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.iac.model.IacCdr;

public abstract interface IacCdrDAO {
	public static final String BEAN_NAME = "iacCdrDAO";
	
	public abstract void saveIacCdr(IacCdr cdr);
	public abstract IacCdr findIacCdrByRequestId(String requestId);
	public abstract boolean update(String mongoDbId, String fieldName, Object fieldValue);
	
	/**
	 * offset and limit page through the results; the Mongo implementation ignores values of zero
	 * or less.
	 */
	public abstract List<IacCdr> findIac4CdrExtractor(List<String> providers, int offset, int limit);
	
	public abstract List<IacCdr> findIacCdrs(Account searcher, List<String> restrictMerchants,
			String command, String moMessage, String mtMessage, String msisdn,
			String status, String billingStatus, List<Integer> amounts,
			List<String> telcos, String searchMerchant, List<String> merchants,
			List<String> providers, Date fromTime, Date toTime, int offset,
			int limit);

	/**
	 * Returns two values, count then summed amount, for the same filters as findIacCdrs.
	 */
	public abstract Double[] countAndAmountIacCdr(Account searcher, List<String> restrictMerchants,
			String command, String moMessage, String mtMessage, String msisdn,
			String status, String billingStatus, List<Integer> amounts,
			List<String> telcos, String searchMerchant, List<String> merchants,
			List<String> providers, Date fromTime, Date toTime);

}
