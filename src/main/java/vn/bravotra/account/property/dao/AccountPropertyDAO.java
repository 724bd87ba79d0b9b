/*
 * Declares the storage operations for account properties: saving and removing one property,
 * listing every property, listing those of one user, and looking up a single property by name and
 * key.
 */
package vn.bravotra.account.property.dao;

import java.util.List;

import vn.bravotra.account.model.AccountProperty;

public interface AccountPropertyDAO {
    final static String BEAN_NAME = "accountPropertyDAO";
    
    public boolean save(AccountProperty accountProperty);
    
    public void remove(AccountProperty accountProperty);
    
    public List<AccountProperty> findAllAccountProperties();
    
    public List<AccountProperty> getAccountProperties(String username);
    
    public AccountProperty getAccountProperty(String name, String key);
    
}
