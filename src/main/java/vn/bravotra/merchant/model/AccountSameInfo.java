/*
 * Holds two strings, info and listAccount, set together by the constructor and readable or
 * replaceable through plain getters and setters, with no checks on either value.
 */
package vn.bravotra.merchant.model;

public class AccountSameInfo {

    private String info;
    private String listAccount;

    public AccountSameInfo(String info, String listAccount) {
        this.info = info;
        this.listAccount = listAccount;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getListAccount() {
        return listAccount;
    }

    public void setListAccount(String listAccount) {
        this.listAccount = listAccount;
    }
}
