/*
 * Declares storage for refund log entries: save, lookup by id, filtered listing, and removal
 * either of one entry or of every entry for a refund key.
 */
package vn.bravotra.merchant.refund.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.merchant.refund.model.MerchantRefundLog;

public interface MerchantRefundLogDAO {

	public void save(MerchantRefundLog merchantRefundLog);
	
	public void remove(MerchantRefundLog merchantRefundLog);
	
	public void remove(String merchantRefund);
	
	public MerchantRefundLog getMerchantRefundLog(String id);
	
	public List<MerchantRefundLog> getMerchantRefundLogs(
			String merchantRefund, 
			String account, 
			List<String> action,
			Date fromDate,
			Date endDate);
	
}
