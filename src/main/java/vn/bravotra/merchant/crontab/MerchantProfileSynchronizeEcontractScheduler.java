/*
 * Adds charging services to merchant contracts based on the ..._charging_has_econtract markers in
 * account properties. When a property carries a marker, each contract of the matching merchant
 * gains an entry for that service if it lacks one, and is then saved. All properties and contracts
 * are loaded up front, and the run returns early if either list is null or empty. Existing entries
 * are never overwritten, so once contracts hold their entries, later runs change nothing.
 */
package vn.bravotra.merchant.crontab;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.account.model.AccountProperty;
import vn.bravotra.account.property.dao.AccountPropertyDAO;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;

public class MerchantProfileSynchronizeEcontractScheduler {
    private MerchantProfileService merchantProfileService;
    private AccountPropertyDAO accountPropertyDAO;

    public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
        this.merchantProfileService = merchantProfileService;
    }

    public void setAccountPropertyDAO(AccountPropertyDAO accountPropertyDAO) {
        this.accountPropertyDAO = accountPropertyDAO;
    }

    public synchronized void run() {
        List<AccountProperty> accountProperties = accountPropertyDAO.findAllAccountProperties();
        List<MerchantContract> merchantContracts = merchantProfileService.findAllMerchantContracts(0, -1);
        if (accountProperties == null || accountProperties.size() <= 0 || merchantContracts == null || merchantContracts.size() <= 0) {
            return;
        }

        for (AccountProperty accountProperty : accountProperties) {
            // Only one service per property is used: the first marker found, in the order
            // getEcontractServiceCharging checks them. The lookup runs again for service and gives
            // the same value for an unchanged property.
            if (StringUtils.isNotEmpty(getEcontractServiceCharging(accountProperty))) {
                String merchant = accountProperty.getUsername();
                String service = getEcontractServiceCharging(accountProperty);

                for (MerchantContract merchantContract : merchantContracts) {
                    // Merchant names match ignoring case, and every matching contract is updated,
                    // not only the first.
                    if ((merchantContract.getMerchant().equalsIgnoreCase(merchant)) &&
                            (!isExistingChargingServiceInMerchantContract(merchantContract, service))) {
                        // A contract with no services map gets a new insertion-ordered one.
                        Map<String, String> chargingServices = merchantContract.getChargingServices();
                        if (chargingServices == null) {
                            chargingServices = new LinkedHashMap<>();
                        }

                        // The key is the upper-cased service and the value is built from the
                        // contract's merchant name: merchant shopx with SMS gives key SMS and
                        // value shopx_merchant_sms_contract_content.
                        chargingServices.put(service.toUpperCase(), merchantContract.getMerchant()
                                + "_merchant_" + service.toLowerCase() + "_contract_content");
                        merchantContract.setChargingServices(chargingServices);
                        // Saved once for each contract that gains an entry; contracts that already
                        // hold the key are not saved.
                        merchantProfileService.saveMerchantContract(merchantContract);
                    }
                }

            }
        }
    }

    /**
     * Returns CARD, SMS, WAP, IAC or BANK for the first marker found anywhere in the param string,
     * checked in that order, so a param with both card and sms markers yields CARD. A null
     * property, a param with no marker, or an exception such as one from a null param all return
     * null.
     */
    private String getEcontractServiceCharging(AccountProperty accountProperty) {
        if (accountProperty == null) {
            return null;
        }
        try {
            if (accountProperty.getParam().indexOf("card_charging_has_econtract") >= 0) {
                return "CARD";
            }
            if (accountProperty.getParam().indexOf("sms_charging_has_econtract") >= 0) {
                return "SMS";
            }
            if (accountProperty.getParam().indexOf("wap_charging_has_econtract") >= 0) {
                return "WAP";
            }
            if (accountProperty.getParam().indexOf("iac_charging_has_econtract") >= 0) {
                return "IAC";
            }
            if (accountProperty.getParam().indexOf("bank_charging_has_econtract") >= 0) {
                return "BANK";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the contract's services map has the upper-cased service as a key; a null
     * contract or a null map counts as missing.
     */
    private boolean isExistingChargingServiceInMerchantContract(MerchantContract merchantContract, String chargingService) {
        if (merchantContract == null || merchantContract.getChargingServices() == null) {
            return false;
        }
        Map<String, String> chargingServices = merchantContract.getChargingServices();
        if (chargingServices.containsKey(chargingService.toUpperCase())) {
            return true;
        }
        return false;
    }
}
