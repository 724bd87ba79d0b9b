package vn.bravotra.account.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;

public interface AccountDAO {
	/**
	 * The account with this username, or null.
	 */
	public Account find(String username);

	public Account findByEmail(String email);

	public Account findByPhone(String phone);

	public List<Account> findByRole(String role);

	/**
	 * Accounts holding any one of the roles.
	 */
	public List<Account> findByRole(String[] roles);

	/**
	 * Accounts whose tags hold the tag (a department such as "SU0").
	 */
	public List<Account> findByTag(String tag);

	/**
	 * Accounts owned by owner that hold any one of the roles. A null owner matches every owner,
	 * and null or empty roles match every account.
	 */
	public List<Account> findByOwner(String owner, List<String> roles);

	/**
	 * Appends to rs the accounts that findByOwner(owner, roles) gives and that rs does not hold
	 * yet (by username). When recursive, it goes on the same way under each appended account that
	 * holds one of recursiveRoles (null: any), so the whole tree below owner ends up in rs.
	 * Returns rs.
	 */
	public List<Account> findByOwner(List<Account> rs, String owner, List<String> roles, boolean recursive,
			List<String> recursiveRoles);

	/**
	 * Searches accounts, newest first. userName, fullName and referer match any part of the field
	 * ignoring case; owners, roles and tags match any one of their values; fromTime and toTime
	 * bound created_time, both inclusive. Null or empty arguments do not filter. limit 0 returns
	 * every match from offset on.
	 */
	public List<Account> findAccounts(String userName, String fullName, String referer, List<String> owners,
			List<String> roles, List<String> tags, Date fromTime, Date toTime, int offset, int limit);

	/**
	 * Counts what findAccounts gives for the same filters.
	 */
	public int findTotalAccounts(String userName, String fullName, String referer, List<String> owners,
			List<String> roles, List<String> tags, Date fromTime, Date toTime);

	/**
	 * Usernames of merchants created between fromTime and toTime (both inclusive, null does not
	 * bound), oldest first. limit 0 returns all from offset on.
	 */
	public List<String> findMerchants(Date fromTime, Date toTime, int offset, int limit);

	/**
	 * Counts merchants created between fromTime and toTime, as findMerchants.
	 */
	public int findTotalMerchants(Date fromTime, Date toTime);

	/**
	 * Usernames of all merchants, in username order.
	 */
	public List<String> findAllMerchants();

	public List<Account> findAllAccount();

	public boolean insert(Account account);

	/**
	 * Writes the whole account over the stored one.
	 */
	public boolean update(Account account);

	/**
	 * Sets one stored field of the account with this username, e.g. ("status", "verified").
	 */
	public boolean update(String username, String field, Object value);
}
