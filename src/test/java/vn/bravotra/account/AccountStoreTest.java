/*
 * Seeds accounts through the harness and asserts what the shared accountDAO returns for lookups by
 * name, e-mail, phone, role and owner chain, along with Account's own role checks, which need no
 * store. Names come from unique(), so rows written by other tests into the same database never
 * match.
 */
package vn.bravotra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.accounts;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.unique;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.service.MerchantService;

/**
 * The account store (the root context's accountDAO on the Mongo stand-in) and the role rules that sign-in,
 * landing and merchant lists rest on.
 */
public class AccountStoreTest {

	/**
	 * Sorted sets keep the assertions independent of the order in which the DAO returns accounts.
	 */
	private static Set<String> names(List<Account> accounts) {
		Set<String> names = new TreeSet<String>();
		for (Account account : accounts) {
			names.add(account.getUsername());
		}
		return names;
	}

	private static Set<String> set(String... names) {
		return new TreeSet<String>(Arrays.asList(names));
	}

	@Test
	public void findsStoredAccountByNameEmailPhoneAndRole() {
		AccountDAO dao = accounts();
		String user = unique("store");
		String role = unique("role");
		seedAccount(user, "0987654321", "merchant", role);
		String other = unique("store");
		seedAccount(other, "0981111111", "staff", role);

		// The name padded with spaces still finds the account, so find trims its argument.
		assertEquals(user, dao.find(" " + user + " ").getUsername());
		assertEquals(user, dao.findByEmail(user + "@mail.test").getUsername());
		assertEquals(user, dao.findByPhone("0987654321").getUsername());
		assertNull(dao.find(unique("nobody")));
		// The role name is used only in this test, so exactly these two accounts hold it.
		assertEquals(set(user, other), names(dao.findByRole(role)));
		// The array form matches any of the listed roles: other is found through staff, although
		// the second role exists on no account.
		assertTrue(names(dao.findByRole(new String[] { "staff", unique("none") })).contains(other));
		assertFalse(names(dao.findByRole(new String[] { "staff" })).contains(user));
	}

	@Test
	public void walksOwnersThroughManagersOnlyAndStopsOnLoops() {
		String boss = unique("boss"), manager = unique("mgr"), merchant = unique("mer"), sub = unique("sub");
		seedAccount(boss, null, "merchant_manager");
		seedAccount(manager, null, "merchant_manager");
		seedAccount(merchant, null, "merchant");
		seedAccount(sub, null, "merchant");
		// manager is owned by boss, merchant by manager, sub by merchant, and boss by manager,
		// which closes a loop between boss and manager.
		for (String[] owned : new String[][] { { manager, boss }, { merchant, manager }, { sub, merchant }, { boss, manager } }) {
			accounts().update(owned[0], "owner", owned[1]);
		}
		List<String> roles = Arrays.asList("merchant_manager", "merchant");
		// The plain lookup gives direct children only: manager, but not merchant one level further
		// down.
		assertEquals(set(manager), names(accounts().findByOwner(boss, roles)));
		// The deep walk descends only through merchant_manager accounts. It reaches manager, then
		// merchant and, through the loop, boss again, where it ends rather than repeating. sub is
		// not reached, because its owner merchant is no manager.
		assertEquals(set(manager, merchant, boss), names(accounts().findByOwner(null, boss, roles, true, Arrays.asList("merchant_manager"))));
		// Only accounts with role merchant are kept; the managers in the chain drop out.
		assertEquals(Arrays.asList(merchant), bean("merchantService", MerchantService.class).findMyOwnMerchants(accounts().find(boss)));
	}

	@Test
	public void checksRolesGivenAsVarargsOrArray() {
		Account account = new Account();
		assertFalse(account.checkRoles("admin"));
		account.setRoles(new String[] { "staff", "biz_supporter" });
		assertTrue(account.checkRoles("admin", "biz_supporter"));
		assertTrue(account.checkRoles(new String[] { "reporter", "staff" }));
		// Role matching is case-sensitive, and an empty argument list matches nothing.
		assertFalse(account.checkRoles("Staff"));
		assertFalse(account.checkRoles());
		assertTrue(account.isBizSupporter());
		assertFalse(account.isAdmin());
	}
}
