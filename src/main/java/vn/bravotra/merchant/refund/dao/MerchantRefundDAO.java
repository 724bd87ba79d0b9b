/*
 * Declares storage operations for merchant refunds: save, remove, lookup by id, and a filtered
 * count and a filtered page that take the same filters in the same order, so a caller can pair a
 * total with one page of results.
 */
package vn.bravotra.merchant.refund.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.refund.model.MerchantRefund;

public interface MerchantRefundDAO {

	public void save(MerchantRefund merchantRefund);
	
	public void remove(MerchantRefund merchantRefund);
	
	public MerchantRefund getMerchantRefund(String id);
	
	public int findTotalMerchantRefunds(
			Account account,
			List<String> restrictedMerchants,
			String searchMerchant, 
			List<String> merchants, 
			List<String> chargingServices, 
			List<String> telcos,
			List<Integer> status,
			List<Integer> types,
			Date fromDate,
			Date endDate);
	
	/**
	 * offset and limit pick the page within the filtered set.
	 */
	public List<MerchantRefund> findMerchantRefunds(
			Account account,
			List<String> restrictedMerchants,
			String searchMerchant, 
			List<String> merchants, 
			List<String> chargingServices, 
			List<String> telcos,
			List<Integer> status,
			List<Integer> types,
			Date fromDate,
			Date endDate,
			int offset,
			int limit);
	
}
