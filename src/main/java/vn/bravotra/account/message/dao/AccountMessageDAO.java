/*
 * Declares the storage operations for account messages: saving, removing, paging through a user's
 * messages of one type within a date range, counting that same set, and loading one message by id.
 */
package vn.bravotra.account.message.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.AccountMessage;

public interface AccountMessageDAO {
    final static String BEAN_NAME = "accountMessageDAO";
    
    public boolean insert(AccountMessage message);
    
    public boolean update(AccountMessage message);
    
    public void delete(AccountMessage message);
    
    /**
     * The date range, offset and limit together select one page of the filtered messages, while
     * countMessage takes the same filters without paging so callers can work out the page total.
     */
    public List<AccountMessage> getAccountMessages(String username, String type, Date startDate, Date endDate, int offset, int limit);
    
    public int countMessage(String username, String type,  Date startDate, Date endDate);
    
    public AccountMessage getAccountMessage(String id);
}
