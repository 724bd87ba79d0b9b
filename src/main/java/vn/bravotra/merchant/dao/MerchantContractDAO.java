/*
 * Declares storage operations for merchant contracts: saving with or without an acting account,
 * looking up by id, by merchant within a list of allowed statuses, or the default contract, and
 * listing either all contracts or a filtered page.
 */
package vn.bravotra.merchant.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantContract;

public interface MerchantContractDAO {
	public static final String BEAN_NAME = "merchantContractDAO";

	public boolean save(MerchantContract merchantContract);

	public boolean save(Account account, MerchantContract merchantContract);

	public MerchantContract findById(String id);

	public MerchantContract findByMerchant(String merchant, List<Integer> statusList);

	public MerchantContract findDefaultMerchantContract();

	public List<MerchantContract> findAllMerchantContracts(int offset, int limit);

	/**
	 * Takes the same filters as findMerchantContracts but no offset or limit, so the pair can give
	 * a total and one page of the same filtered set.
	 */
	public int findTotalMerchantContracts(Account account, List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> bankCodes, List<String> paymentTypes, List<String> services,
			List<Integer> statuses, List<Boolean> developingParams);

	public List<MerchantContract> findMerchantContracts(Account account, List<String> restrictedMerchants,
			String searchMerchant, List<String> merchants, List<String> bankCodes, List<String> paymentTypes,
			List<String> services, List<Integer> statuses, List<Boolean> developingParams, int offset, int limit);

}
