/*
 * Declares persistence for SMS scenarios: lookup by id, save, delete, and an update that only
 * replaces an existing record. It also declares a filtered count and a paged search, both limited
 * by the caller's account and permitted merchants.
 */
package vn.bravotra.charging.sms.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.pojo.SmsScenario;

public interface SmsScenarioDAO {
	public SmsScenario findById(String id);
	public void save(SmsScenario pojo);
	public void delete(SmsScenario pojo);
	public boolean update(SmsScenario smsScenario);
	int findTotalSmsScenario(Account account, List<String> restrictedMerchants, String merchant, String title, String respMsg, int status);
	List<SmsScenario> findSmsScenario(Account account, List<String> restrictedMerchants, String merchant, String title, String respMsg, int status, int offset, int limit);
}
