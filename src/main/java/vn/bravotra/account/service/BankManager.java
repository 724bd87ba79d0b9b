/*
 * Exposes a lookup of one bank by its code and a list of all active banks; it is published under
 * the bean name "bankDAO".
 */
package vn.bravotra.account.service;

import java.util.List;

import vn.bravotra.account.model.Bank;

public interface BankManager {
    final static String BEAN_NAME = "bankDAO";
    
    public Bank find(String code);
    
    public List<Bank> findAllBank();
}
