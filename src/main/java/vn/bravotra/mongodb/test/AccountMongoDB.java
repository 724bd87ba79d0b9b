/*
 * Loads the Spring context from the Mongo config on the classpath and fetches the account DAO. For
 * each department in SharedConstants.DEPARTMENTS, it reads the accounts tagged with that
 * department and keeps the ones holding the merchant_manager role. It prints every account in that
 * collected list and writes the department into its "tags" field.
 */
package vn.bravotra.mongodb.test;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;

public class AccountMongoDB {

	public static void main(String[] args) {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/mongodb/mongo-config.xml");
		AccountDAO accountDAO = (AccountDAO) ctx.getBean("accountDAO");
		
		for (String department : SharedConstants.DEPARTMENTS) {
			// Departments with a null or empty result are skipped entirely, so no update is issued
			// for them.
			List<Account> accounts = accountDAO.findByTag(department);
			if (accounts != null && accounts.size() > 0) {
				List<Account> rs = new ArrayList<Account>();
				for (Account acc : accounts) {
					if (acc.checkRole("merchant_manager")) {
						rs.add(acc);
						// The same rs list is passed on every call, and accounts added here stay
						// in it for the print and update loop below.
						accountDAO.findByOwner(rs, acc.getUsername(), null, true, null);
					}
				}
				
				if (rs != null && rs.size() > 0) {
					for (Account account : rs) {
						System.out.println(department + " - " + account.getUsername());
						// Passes a one-element array holding only the current department as the
						// new "tags" value.
						accountDAO.update(account.getUsername(), "tags", new String[] {department});
					}
				}
				
			}
		}
		
	}

}
