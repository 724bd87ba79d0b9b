/*
 * Serves banks from an in-memory list set by setBanks, which must run before either lookup or both
 * fail on a null list.
 */
package vn.bravotra.account.service.impl;

import java.util.ArrayList;
import java.util.List;

import vn.bravotra.account.model.Bank;
import vn.bravotra.account.service.BankManager;

public class BankManagerImpl implements BankManager {
    /**
     * The list is static, so it is shared by every instance, and each call to setBanks replaces it
     * for all of them.
     */
    private static List<Bank> banks;

    @Override
    public Bank find(String code) {
        for(Bank bank : banks) {
            if (code.equalsIgnoreCase(bank.getCode())) {
                return bank;
            }
        }
        return null;
    }

    @Override
    public List<Bank> findAllBank() {
        List<Bank> rs = new ArrayList<Bank>();
        final int status = 1;
        for(Bank bank : banks) {
            if (status == bank.getStatus()) {
                rs.add(bank);
            }
        }
        return rs;
    }

    public void setBanks(List<Bank> newBanks) {
        banks = newBanks;
    }
}
