/*
 * Declares storage for merchant profile change logs: inserting one entry, listing the entries of
 * one profile, and listing entries picked for alerting.
 */
package vn.bravotra.merchant.dao;

import java.util.List;

import vn.bravotra.merchant.model.MerchantProfileLog;

public interface MerchantProfileLogDAO {
	public static final String BEAN_NAME = "merchantProfileLogDAO";

	public boolean insert(MerchantProfileLog log);

	public List<MerchantProfileLog> findLogOfMerchantProfile(String profileId);

	public List<MerchantProfileLog> findMerchantProfileLog4Alert();

}
