/*
 * Declares storage operations for merchant products. These cover saving, single lookups by id,
 * product code, access key, SMS service number and command code, or IAC service number and game
 * code, and paged listing. The filtered searches come in pairs: a findTotal method returns the
 * count, and a matching find method takes the same filters plus offset and limit and returns one
 * page.
 */
package vn.bravotra.merchant.product.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.product.model.MerchantProduct;

public interface MerchantProductDAO {
	public static final String BEAN_NAME = "merchantProductDAO";

	public void save(MerchantProduct merchantProduct);

	public MerchantProduct findMerchantProductById(String id);
	
	public MerchantProduct findMerchantProductByCode(String product_code);
	
	public MerchantProduct findMerchantProductByAccessKey(String access_key);
	
	public MerchantProduct findMerchantProductBySMSConfig(String service_number,String sms_command_code);
	
	public MerchantProduct findMerchantProductByIACGameCode(String iac_service_number,String iac_game_code);

	/**
	 * The scheduler calls this with null service number and command code, a status list holding
	 * only "approved", and offset and limit both 0, then walks every product it returns.
	 */
	public List<MerchantProduct> findMerchantProductsBySMSConfig(String service_number, String sms_command_code,
			List<String> charging_status, int offset, int limit);

	public List<MerchantProduct> findAllMerchantProduct(int offset, int limit);

	/**
	 * Takes the same filters as findMerchantProducts, without offset and limit, so it can size the
	 * pages that method returns.
	 */
	public int findTotalMerchantProducts(Account account, List<String> merchant, String provider, List<String> status, List<String> type,
			List<String> app_codes, List<String> app_groups, List<String> languages, String merchantkw,
			List<String> currencies, Date fromDate, Date endDate);

	public List<MerchantProduct> findMerchantProducts(Account account, List<String> merchant, String provider,
			List<String> status, List<String> type, List<String> app_codes, List<String> app_groups, List<String> languages,
			String merchantkw, List<String> currencies, Date fromDate, Date endDate, int offset, int limit);
	
	public int findTotalProductVerifies(Account account,
			List<String> merchant, List<String> status, List<String> type,
			List<String> app_codes, String merchantkw, List<Integer> verifyOf,
			Date fromDate, Date endDate);
	
	public List<MerchantProduct> findProductVerifies(Account account,
			List<String> merchant, List<String> status, List<String> type,
			List<String> app_codes, String merchantkw, List<Integer> verifyOf,
			Date fromDate, Date endDate, int offset, int limit);

}
