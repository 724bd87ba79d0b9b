/*
 * Returns the merchants owned by an account, as a list of strings.
 */
package vn.bravotra.service;

import java.util.List;

import vn.bravotra.account.model.Account;

public interface MerchantService {

	List<String> findMyOwnMerchants(Account account);

}
