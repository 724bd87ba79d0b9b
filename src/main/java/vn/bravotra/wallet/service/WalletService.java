/*
 * Declares the wallet's account operations: creating accounts, reading total and available
 * balances, checking funds and changing the available balance, and recording deposits, withdrawals
 * and payment requests. Failures come back as checked exceptions for an existing account or
 * transaction, an unknown account, or too little money.
 */
package vn.bravotra.wallet.service;

import java.util.Date;

import vn.bravotra.wallet.exception.AccountAlreadyExistsException;
import vn.bravotra.wallet.exception.InsufficientFundException;
import vn.bravotra.wallet.exception.InvalidBankAccountException;
import vn.bravotra.wallet.exception.TransactionAlreadyExistsException;
import vn.bravotra.wallet.exception.WalletException;

public interface WalletService {
	
	public static final String BEAN_NAME = "walletService";
	
	public void initAccount(String account) throws AccountAlreadyExistsException, WalletException;
	public void initBank(double balance) throws AccountAlreadyExistsException, WalletException;

	/**
	 * Total balance and available balance are separate values, matching the two balance fields
	 * WalletAccount carries.
	 */
	public double getBalance(String account) throws InvalidBankAccountException;
	
	public double getAvaibleBalance(String account) throws InvalidBankAccountException;
	
	public void updateAvailableBalance(double amount, String account) throws InvalidBankAccountException, InsufficientFundException, WalletException;
	
	/**
	 * Returns nothing, so a shortfall or unknown account is reported only by the thrown exception.
	 */
	public void checkForSufficientFunds(String account, double amount) throws InvalidBankAccountException, InsufficientFundException;
	
	public void deposit(double amount, String account, String transactionRef, String transactionId, String transactionService, String transactionContent) throws TransactionAlreadyExistsException, WalletException ;
	/**
	 * Same as the overload above plus an explicit transactionDate.
	 */
	public void deposit(double amount, String account, String transactionRef, String transactionId, String transactionService, String transactionContent, Date transactionDate) throws TransactionAlreadyExistsException, WalletException ;
	
	public void withdraw(double amount, String account, String transactionId) throws InvalidBankAccountException, InsufficientFundException, WalletException ;
	
	public void createRequestPaymentTransaction(double totalAmount, double onePayFee, String accountONEPAY, String transactionId, Object source) throws InvalidBankAccountException, InsufficientFundException, WalletException ;
}
