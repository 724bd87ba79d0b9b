package vn.bravotra.account.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;

/**
 * Keeps, for each department of SharedConstants.DEPARTMENTS, the accounts tagged with it. The maps
 * are static so that static helpers can read them; run() builds them anew from the accounts and
 * swaps them in, so readers never see a half-built map. Keys keep the order of DEPARTMENTS, and a
 * department without accounts has no key.
 */
public class AccountCacheBuilder {
	private static final Logger logger = Logger.getLogger(AccountCacheBuilder.class);

	/**
	 * Usernames of the department's merchants: merchants tagged with it and merchants found under
	 * its merchant managers.
	 */
	public static volatile Map<String, List<String>> MAP_DEPARTMENT_MERCHANTS = new LinkedHashMap<String, List<String>>();

	/**
	 * The department's merchant managers: those tagged with it and those found under them.
	 */
	public static volatile Map<String, List<Account>> MAP_DEPARTMENT_MERCHANT_MANAGERS = new LinkedHashMap<String, List<Account>>();

	/**
	 * The department's business staff (biz managers included).
	 */
	public static volatile Map<String, List<Account>> MAP_DEPARTMENT_STAFF = new LinkedHashMap<String, List<Account>>();

	/**
	 * The head of the department: its first account that is a biz manager.
	 */
	public static volatile Map<String, Account> MAP_DEPARTMENT_CHEF_MANAGERS = new LinkedHashMap<String, Account>();

	private AccountDAO accountDAO;

	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	/**
	 * Rebuilds the maps from the accounts. Errors are logged and leave the previous maps in place.
	 */
	public synchronized void run() {
		try {
			Map<String, List<String>> departmentMerchants = new LinkedHashMap<String, List<String>>();
			Map<String, List<Account>> departmentMerchantManagers = new LinkedHashMap<String, List<Account>>();
			Map<String, List<Account>> departmentStaff = new LinkedHashMap<String, List<Account>>();
			Map<String, Account> departmentChefManagers = new LinkedHashMap<String, Account>();

			for (String department : SharedConstants.DEPARTMENTS) {
				List<Account> accounts = accountDAO.findByTag(department);
				if (accounts == null || accounts.size() <= 0) {
					continue;
				}

				// merchants and merchant managers tagged with the department, then all accounts
				// below each of its merchant managers
				List<Account> rs = new ArrayList<Account>();
				List<Account> staff = new ArrayList<Account>();
				for (Account acc : accounts) {
					if (acc.checkRole("merchant") || acc.checkRole("merchant_manager")) {
						rs.add(acc);
					}
					if (acc.isBizStaff()) {
						staff.add(acc);
					}
					if (acc.isBizManager() && !departmentChefManagers.containsKey(department)) {
						departmentChefManagers.put(department, acc);
					}
				}
				for (Account acc : new ArrayList<Account>(rs)) {
					if (acc.checkRole("merchant_manager")) {
						accountDAO.findByOwner(rs, acc.getUsername(), Arrays.asList(new String[] { "merchant_manager", "merchant" }),
								true, Arrays.asList(new String[] { "merchant_manager" }));
					}
				}

				List<String> merchants = new ArrayList<String>();
				List<Account> merchantManagers = new ArrayList<Account>();
				for (Account acc : rs) {
					if (acc.checkRole("merchant")) {
						merchants.add(acc.getUsername());
					}
					if (acc.checkRole("merchant_manager")) {
						merchantManagers.add(acc);
					}
				}
				departmentMerchants.put(department, merchants);
				departmentMerchantManagers.put(department, merchantManagers);
				departmentStaff.put(department, staff);
			}

			MAP_DEPARTMENT_MERCHANTS = departmentMerchants;
			MAP_DEPARTMENT_MERCHANT_MANAGERS = departmentMerchantManagers;
			MAP_DEPARTMENT_STAFF = departmentStaff;
			MAP_DEPARTMENT_CHEF_MANAGERS = departmentChefManagers;
		} catch (Exception e) {
			logger.error("Building the account cache failed", e);
		}
	}
}
