/*
 * Lists the merchant usernames an account may view. Staff roles see every merchant account, a
 * merchant sees itself, and a merchant_manager also gets the accounts found through findByOwner
 * under its username. The results are limited to merchant-role accounts, deduplicated
 * case-insensitively and sorted; null means there are none.
 */
package vn.bravotra.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.service.MerchantService;

@Service
public class MerchantServiceImpl implements MerchantService {

	@Autowired AccountDAO accountDAO;
	
	@Override
	public List<String> findMyOwnMerchants(Account account) {
		List<Account> rs = new ArrayList<>();
		if (account.checkRoles(new String[] {"admin", "operation_manager", "biz_supporter", "reporter", "share_holder", "customer_care"})) {
			
			rs = accountDAO.findByRole("merchant");
			
		} else {
			//merchant xem thong tin cua chinh minh
			if (account.checkRole("merchant")) {
				rs.add(account);
			}
	
			if (account.checkRole("merchant_manager")) {
				// rs is passed in and the return value is ignored; only rs is read afterwards.
				accountDAO.findByOwner(rs, account.getUsername(), Arrays.asList("merchant_manager", "merchant"), true, Arrays.asList("merchant_manager"));
			}					
		}
		if (rs != null && rs.size() > 0) {
			List<String> myMerchants = new ArrayList<String>();
			for (Account acc : rs) {
				if (acc.checkRole("merchant")) {
					myMerchants.add(acc.getUsername());
				}
			}
			
			if (myMerchants != null && myMerchants.size() > 0) {
				// TreeSet keeps the first spelling of each name, so Bob, alice, bob gives [alice,
				// Bob].
				Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER); 
				set.addAll(myMerchants);
				return new ArrayList<String>(set);
			} else {
				return null;
			}
		
		}
		
		return null;
	}

}
