/*
 * A plain serializable bean whose six fields are read and written through paired getters and
 * setters, with no checks or logic of its own; the string constants let queries name the matching
 * columns without spelling them out.
 */
package vn.bravotra.wallet.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds one row of the wallet "accounts" table. The constants below are its column names.
 */
public class WalletAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String WALLET_ACCOUNT_ID_FIELD = "id";
	public static final String WALLET_ACCOUNT_ACCOUNT_FIELD = "account";
	public static final String WALLET_ACCOUNT_BALANCE_FIELD = "balance";
	public static final String WALLET_AVAIBLE_BALANCE_FIELD = "available_balance";
	public static final String WALLET_ACCOUNT_CTIME_FIELD = "ctime";
	public static final String WALLET_ACCOUNT_UTIME_FIELD = "utime";

	/**
	 * Stays 0 until set, so a row not yet loaded or saved carries id 0.
	 */
	private int id;
	private String account;
	/**
	 * Nothing here ties availableBalance to balance: each is set on its own, and no check keeps
	 * one within the other.
	 */
	private double balance;
	private double availableBalance;
	/**
	 * The setters store the given Date object and the getters hand the same object back, so
	 * changing it afterwards changes this row.
	 */
	private Date ctime;
	private Date utime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getAvailableBalance() {
		return availableBalance;
	}

	public void setAvailableBalance(double availableBalance) {
		this.availableBalance = availableBalance;
	}

	public Date getCtime() {
		return ctime;
	}

	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}

	public Date getUtime() {
		return utime;
	}

	public void setUtime(Date utime) {
		this.utime = utime;
	}
}
