/*
 * Serializable holder that bundles one ComparisonInfo with account, billing information and
 * identity records plus an index, so they can be passed on together; it only stores what its
 * setters receive.
 */
package vn.bravotra.comparison.model;

import java.io.Serializable;

import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Identity;

public class ComparisonExporter implements Serializable {
	
/**
 * A position value set by the caller; nothing here assigns or checks it.
 */
private int index; 	
private Account account;
private BillingInformation billingInfo;
private Identity identity;
private ComparisonInfo com;
public int getIndex() {
	return index;
}
public void setIndex(int index) {
	this.index = index;
}
public Account getAccount() {
	return account;
}
public void setAccount(Account account) {
	this.account = account;
}
public BillingInformation getBillingInfo() {
	return billingInfo;
}
public void setBillingInfo(BillingInformation billingInfo) {
	this.billingInfo = billingInfo;
}
public Identity getIdentity() {
	return identity;
}
public void setIdentity(Identity identity) {
	this.identity = identity;
}
public ComparisonInfo getCom() {
	return com;
}
public void setCom(ComparisonInfo com) {
	this.com = com;
}

}
