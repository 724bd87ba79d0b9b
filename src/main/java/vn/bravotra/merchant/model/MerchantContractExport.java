/*
 * Wraps a MerchantContract so an export can read flat per-channel flags. Each status getter
 * returns the marker "x" when the contract's charging-services map has a matching entry, and null
 * otherwise; getHasHardCopy does the same for the hard-copy flag. Every getter dereferences the
 * wrapped contract directly, so it must be set through the constructor or setter before any getter
 * runs.
 */
package vn.bravotra.merchant.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class MerchantContractExport implements Serializable {
    /**
     * The only state the getters read.
     */
    MerchantContract merchantContract;

    private String status_card;
    private String status_sms;
    private String status_wap;
    private String status_iac;
    private String hasHardCopy;

    /**
     * @param merchantContract the merchantContract to set
     */
    public void setMerchantContract(MerchantContract merchantContract) {
        this.merchantContract = merchantContract;
    }

    /**
     * @return the merchantContract
     */
    public MerchantContract getMerchantContract() {
        return merchantContract;
    }


    /**
     * Scans the map's keys in iteration order until one equals "CARD", ignoring case; for example
     * {"card": ...} yields "x". An empty or null map, or no such key, yields null. The matched key
     * is also printed to standard output.
     */
    public String getStatus_card() {
        Map<String, String> chargingServices_ = merchantContract.getChargingServices();

        if (chargingServices_ != null && chargingServices_.size() > 0){
            Iterator it = chargingServices_.keySet().iterator();
            Object key;
            do {
                if (!it.hasNext()) {
                    return null;
                }
                key = it.next();
                String charging = chargingServices_.get(key.toString());
            } while (!"CARD".equalsIgnoreCase(key.toString()));
            System.out.println(key.toString());
            return "x";
        }
        return null;
    }

    /**
     * Same key scan as getStatus_card, matching "SMS".
     */
    public String getStatus_sms() {
        Map<String, String> chargingServices_ = merchantContract.getChargingServices();

        if (chargingServices_ != null && chargingServices_.size() > 0){
            Iterator it = chargingServices_.keySet().iterator();
            Object key;
            do {
                if (!it.hasNext()) {
                    return null;
                }
                key = it.next();
                String charging = chargingServices_.get(key.toString());
            } while (!"SMS".equalsIgnoreCase(key.toString()));
            System.out.println(key.toString());
            return "x";
        }
        return null;
    }

    /**
     * Same key scan as getStatus_card, matching "WAP".
     */
    public String getStatus_wap() {
        Map<String, String> chargingServices_ = merchantContract.getChargingServices();

        if (chargingServices_ != null && chargingServices_.size() > 0){
            Iterator it = chargingServices_.keySet().iterator();
            Object key;
            do {
                if (!it.hasNext()) {
                    return null;
                }
                key = it.next();
                String charging = chargingServices_.get(key.toString());
            } while (!"WAP".equalsIgnoreCase(key.toString()));
            System.out.println(key.toString());
            return "x";
        }
        return null;
    }

    /**
     * Unlike the card, SMS and WAP getters, this one matches on the map's values: {"k": "iac"}
     * yields "x", while a key named "IAC" with a different value does not. A null value fails the
     * comparison and the scan moves on.
     */
    public String getStatus_iac() {
        Map<String, String> chargingServices_ = merchantContract.getChargingServices();

        if (chargingServices_ != null && chargingServices_.size() > 0){
            Iterator it = chargingServices_.keySet().iterator();
            Object key;
            String charging;
            do {
                if (!it.hasNext()) {
                    return null;
                }
                key = it.next();
                charging = chargingServices_.get(key.toString());
            } while (!"IAC".equalsIgnoreCase(charging));
            System.out.println(key.toString());
            return "x";
        }
        return null;
    }

    /**
     * Value scan like getStatus_iac, matching "BANK" ignoring case.
     */
    public String getStatus_bank() {
        Map<String, String> chargingServices_ = merchantContract.getChargingServices();

        if (chargingServices_ != null && chargingServices_.size() > 0){
            Iterator it = chargingServices_.keySet().iterator();
            Object key;
            String charging;
            do {
                if (!it.hasNext()) {
                    return null;
                }
                key = it.next();
                charging = chargingServices_.get(key.toString());
            } while (!"BANK".equalsIgnoreCase(charging));
            System.out.println(key.toString());
            return "x";
        }
        return null;
    }

    public String getHasHardCopy() {
        // Returns "x" when the contract reports a hard copy, null otherwise.
        if (merchantContract.getHasHardCopy()){
            return "x";
        }
        return null;
    }

    public MerchantContractExport(MerchantContract merchantContract) {
        this.merchantContract = merchantContract;
    }
}
