package vn.bravotra.wallet.service.impl;

import java.util.Date;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import vn.bravotra.wallet.common.WalletUtils;
import vn.bravotra.wallet.exception.AccountAlreadyExistsException;
import vn.bravotra.wallet.exception.InsufficientFundException;
import vn.bravotra.wallet.exception.InvalidBankAccountException;
import vn.bravotra.wallet.exception.TransactionAlreadyExistsException;
import vn.bravotra.wallet.exception.WalletException;
import vn.bravotra.wallet.service.WalletService;

/**
 * Balances live in wallet.accounts. Each money movement updates balances and writes one
 * transactions row per account touched, all sharing one transactionRef and committed together.
 */
public class WalletServiceImpl implements WalletService{

	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private PlatformTransactionManager transactionManager;
	
	/**
	 * Must be called before any other method. The transaction manager has to manage this same
	 * DataSource for the JdbcTemplate writes to join the transactions opened below.
	 */
	public void setDataSource(DataSource dataSource){
		this.dataSource = dataSource;
		jdbcTemplate = new JdbcTemplate(dataSource);
	}	
	
	public void setTransactionManager(PlatformTransactionManager transactionManager){
		this.transactionManager = transactionManager;
	}

	/**
	 * This function create an account with default balance = 0
	 * @param walletAccount
	 */
	@Override
	public void initAccount(String walletAccount) throws AccountAlreadyExistsException, WalletException {
		try {
			String sql = "SELECT COUNT(`account`) FROM `wallet`.`accounts` WHERE `account` =?";
			// Existence is checked by count before the insert, so a repeat call for the same
			// account throws AccountAlreadyExistsException instead of inserting again.
			int count = jdbcTemplate.queryForInt(sql, new Object[]{walletAccount});
			if(count > 0){
				throw new AccountAlreadyExistsException(walletAccount);
			}
			sql = "INSERT INTO `wallet`.`accounts` (`account`, `balance`, `available_balance`, `ctime`, `utime`) VALUES (?,?,?,?,?)";
			// A new account starts with balance and available_balance both at zero.
			jdbcTemplate.update(sql, new Object[]{walletAccount, 0, 0, new Date(), new Date()});
		} catch(DataAccessException e){
			throw new WalletException(e.getMessage(), e);
		}
	}

	
	/**
	 * This function gets the balance of the account
	 * @param account
	 */
	@Override
	public double getBalance(String account) throws InvalidBankAccountException {
		try {
			String sql = "SELECT `balance` FROM `wallet`.`accounts` WHERE `account` = ?";
			// queryForObject throws a DataAccessException when no row matches, so an unknown
			// account, like any other database error here, surfaces as
			// InvalidBankAccountException.
			double balance = jdbcTemplate.queryForObject(sql, new Object[]{account}, Double.class).doubleValue();
			return balance;
		} catch(DataAccessException e){
			e.printStackTrace();
			throw new InvalidBankAccountException(account);
		}
	}
	
	/**
	 * This function gets the available balance of the account
	 * @param account
	 */
	@Override
	public double getAvaibleBalance(String account) throws InvalidBankAccountException {
		try {
			String sql = "SELECT `available_balance` FROM `wallet`.`accounts` WHERE `account` = ?";
			// In this class, only updateAvailableBalance raises this column and only
			// createRequestPaymentTransaction lowers it.
			double avaibleBalance = jdbcTemplate.queryForObject(sql, new Object[]{account}, Double.class).doubleValue();
			return avaibleBalance;
		} catch(DataAccessException e){
			e.printStackTrace();
			throw new InvalidBankAccountException(account);
		}
	}
	
	/**
	 * This function check for sufficient funds in the account
	 * @param targetAccount
	 * @param amount
	 */
	@Override
	public void checkForSufficientFunds(String targetAccount, double amount) throws InvalidBankAccountException, InsufficientFundException {
		double balance = getBalance(targetAccount);
		// Compares against balance, not available_balance, and an amount equal to the balance
		// passes: balance 100 allows 100 but not 100.01.
		if(balance < amount){
			throw new InsufficientFundException(String.format("Account %s did not have enough funds to transfer %s",targetAccount, Double.toString(amount)));
		}
	}
	
	/**
	 * Locks the account row until the current transaction ends, so that concurrent withdrawals
	 * and payments check the balance one at a time.
	 */
	private void lockAccount(String targetAccount) {
		jdbcTemplate.queryForList("SELECT `balance` FROM `wallet`.`accounts` WHERE `account` = ? FOR UPDATE", new Object[]{targetAccount});
	}
	
	/**
	 * This function update the avaiable balance of this account
	 * @param amount
	 * @param targetAccount
	 */
	@Override
	public void updateAvailableBalance(double amount, String targetAccount) throws InvalidBankAccountException,
			InsufficientFundException, WalletException {
		// Non-positive amounts are ignored without error.
		if(amount <= 0){
			return;
		}
		
		// The funds check runs before the transaction opens. The update then raises
		// available_balance by amount and, given the guard above, never lowers it.
		checkForSufficientFunds(targetAccount, amount);
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);
		try {
			String sql = "UPDATE `wallet`.`accounts` SET `available_balance` = `available_balance` + ? WHERE `account`  = ?";
			jdbcTemplate.update(sql, new Object[]{amount, targetAccount});
			transactionManager.commit(status);
		} catch(DataAccessException e){
			transactionManager.rollback(status);
			throw new WalletException(e.getMessage(), e);
		}
	}
	
	/**
	 * This function init a bank account with specific balance (mbank) 
	 */
	@Override
	public void initBank(double amount) throws AccountAlreadyExistsException, WalletException {
		// Only negative amounts are ignored; zero still creates mbank with a zero balance and
		// writes an Init row.
		if(amount < 0){
			return;
		}
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);
		
		// initAccount runs inside this transaction, so if a later step fails the new mbank row is
		// rolled back as well.
		try {
			//Create the bank account; fails if it already exists
			this.initAccount("mbank");
			//Update balance
			String sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account`  = ?";
			jdbcTemplate.update(sql, new Object[]{amount, "mbank"});
			
			//Insert transaction
			double balance = getBalance("mbank");
			double transactionAmount = amount;
			String transactionContent = "Init mBank";
			String transactionType = "c"; //Transaction for credit
			String transactionRef = WalletUtils.generateTransactionRef();
			String transactionId = WalletUtils.generateTransactionId();
			String transactionService = "Bank Init";
			String transactionStatus = "Completed";
			Date ctime = new Date();
			
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// The stored balance is read after the credit, so it already includes amount.
			jdbcTemplate.update(sql,new Object[]{
					transactionAmount, transactionContent, transactionType, transactionRef, "mbank",
					transactionId, ctime, transactionService, transactionStatus, balance});
			transactionManager.commit(status);
		} catch(AccountAlreadyExistsException e){
			transactionManager.rollback(status);
			throw e;
		} catch(WalletException e){
			transactionManager.rollback(status);
			throw e;
		} catch(DataAccessException e){
			transactionManager.rollback(status);
			throw new WalletException(e.getMessage(), e);
		}
		
	}

	/**
	 * This function makes a deposit amount of money to the account
	 * @param amount
	 * @param targetAccount
	 * @param content
	 * @param transactionService
	 * @param chargingType
	 * @param transactionSourceRef
	 * @throws WalletException 
	 */
	@Override
	public void deposit(double amount, String targetAccount, String content, String transactionService,
			String chargingType, String transactionSourceRef) throws TransactionAlreadyExistsException, WalletException {
		// Zero or negative amounts return silently with nothing written or thrown.
		if(amount <= 0){
			return;
		}
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);
		
		try {
			//Check for transaction duplication
			String sql = "SELECT COUNT(`id`) FROM `wallet`.`transactions` WHERE `transaction_source_ref` =?";
			// The duplicate check covers every row in transactions, not only deposits, so a source
			// ref written by any method blocks a deposit with the same value.
			int chkTrans = jdbcTemplate.queryForInt(sql, new Object[]{transactionSourceRef});
			if(chkTrans > 0){
				throw new TransactionAlreadyExistsException("Transactions with the SourceRef "+transactionSourceRef+" already exists");
			}
			
			//Get common info
			String transactionRef = WalletUtils.generateTransactionRef();
			
			//First feed amount from the bank
			//Get balance before this transaction
			double beforeBankBalance = getBalance("mbank");
			//Update balance
			sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` - ? WHERE `account`  = ?";
			// mbank is debited first and is not checked for funds. The recorded balance is the
			// earlier read less amount: mbank at 1000 and amount 200 gives a row balance of 800.
			jdbcTemplate.update(sql, new Object[]{amount, "mbank"});
			//Insert transaction. Note: transaction type is DEBIT
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// Both legs share one transactionRef and the caller's source ref, but each row gets
			// its own transaction id.
			jdbcTemplate.update(sql,new Object[]{
					amount, content, "d", transactionRef, "mbank",
					WalletUtils.generateTransactionId(), new Date(), transactionService, "Completed", (beforeBankBalance - amount), chargingType, transactionSourceRef});
			
			//Then input the amount to the account
			//Get balance before this transaction
			double beforeAccountBalance = getBalance(targetAccount);
			//Update balance
			sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account`  = ?";
			jdbcTemplate.update(sql, new Object[]{amount, targetAccount});
			//Insert transaction. Note: transaction type is CREDIT
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			jdbcTemplate.update(sql,new Object[]{
					amount, content, "c", transactionRef, targetAccount,
					WalletUtils.generateTransactionId(), new Date(), transactionService, "Completed", (beforeAccountBalance + amount), chargingType, transactionSourceRef});
			// Committing only here means a failure in either leg, such as an unknown
			// targetAccount, also undoes the mbank debit.
			transactionManager.commit(status);
		} catch(TransactionAlreadyExistsException e){
			transactionManager.rollback(status);
			throw e;
		} catch(WalletException e){
			transactionManager.rollback(status);
			throw e;
		} catch(DataAccessException e){
			transactionManager.rollback(status);
			throw new WalletException(e.getMessage(), e);
		}
	}
	
	/**
	 * Same as the six-argument deposit, except that the caller's ctime is stored on both rows
	 * instead of the current time.
	 */
	@Override
	public void deposit(double amount, String targetAccount, String content, String transactionService,
			String chargingType, String transactionSourceRef, Date ctime) throws TransactionAlreadyExistsException, WalletException {
		if(amount <= 0){
			return;
		}
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);
		
		try {
			//Check for transaction duplication
			String sql = "SELECT COUNT(`id`) FROM `wallet`.`transactions` WHERE `transaction_source_ref` =?";
			int chkTrans = jdbcTemplate.queryForInt(sql, new Object[]{transactionSourceRef});
			if(chkTrans > 0){
				throw new TransactionAlreadyExistsException("Transactions with the SourceRef "+transactionSourceRef+" already exists");
			}
			
			//Get common info
			String transactionRef = WalletUtils.generateTransactionRef();
			
			//First feed amount from the bank
			//Get balance before this transaction
			double beforeBankBalance = getBalance("mbank");
			//Update balance
			sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` - ? WHERE `account`  = ?";
			jdbcTemplate.update(sql, new Object[]{amount, "mbank"});
			//Insert transaction. Note: transaction type is DEBIT
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			jdbcTemplate.update(sql,new Object[]{
					amount, content, "d", transactionRef, "mbank",
					WalletUtils.generateTransactionId(), ctime, transactionService, "Completed", (beforeBankBalance - amount), chargingType, transactionSourceRef});
			
			//Then input the amount to the account
			//Get balance before this transaction
			double beforeAccountBalance = getBalance(targetAccount);
			//Update balance
			sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account`  = ?";
			jdbcTemplate.update(sql, new Object[]{amount, targetAccount});
			//Insert transaction. Note: transaction type is CREDIT
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			jdbcTemplate.update(sql,new Object[]{
					amount, content, "c", transactionRef, targetAccount,
					WalletUtils.generateTransactionId(), ctime, transactionService, "Completed", (beforeAccountBalance + amount), chargingType, transactionSourceRef});
			transactionManager.commit(status);
		} catch(TransactionAlreadyExistsException e){
			transactionManager.rollback(status);
			throw e;
		} catch(WalletException e){
			transactionManager.rollback(status);
			throw e;
		} catch(DataAccessException e){
			transactionManager.rollback(status);
			throw new WalletException(e.getMessage(), e);
		}
	}
	
	/**
	 * This function makes a withdraw amount of money from the account
	 * @param amount
	 * @param targetAccount	
	 * @param content
	 * @throws WalletException 
	 */
	@Override
	public void withdraw(double amount, String targetAccount, String content) throws InvalidBankAccountException,
	InsufficientFundException, WalletException {
		if(amount <= 0){
			return;
		}
		
		//Common info
		String chargingType = "mBank";
		String transactionSourceRef = String.format("paidto_%s",targetAccount);
		String transactionRef = WalletUtils.generateTransactionRef();
		String transactionService = "withdraw";
		String transactionStatus = "Completed";
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);
		
		try {
			
			lockAccount(targetAccount);
			// A failed check throws before any update, and the exception is rethrown unwrapped
			// after rollback.
			checkForSufficientFunds(targetAccount, amount);

			//Update balance without change available_balance
			//Get account balance before this transaction
			double beforeAccountBalance = getBalance(targetAccount);
			//Update account balance
			String sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` - ? WHERE `account` = ?";
			jdbcTemplate.update(sql, new Object[]{amount,targetAccount});
			//Insert transaction. Note: transaction type is DEBIT
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			jdbcTemplate.update(sql,new Object[]{
					amount,content,"d",transactionRef,targetAccount,
					WalletUtils.generateTransactionId(),new Date(),transactionService,transactionStatus,(beforeAccountBalance - amount),chargingType,transactionSourceRef});
			
			//Get bank balance before this transaction
			double beforeBankBalance = getBalance("mbank");
			//Update bank balance
			sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account` = ?";
			jdbcTemplate.update(sql, new Object[]{amount, "mbank"});
			//Insert transaction. Note: transaction type is CREDIT
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			jdbcTemplate.update(sql,new Object[]{
					amount, content, "c", transactionRef, "mbank",
					WalletUtils.generateTransactionId(),new Date(),transactionService,transactionStatus,(beforeBankBalance + amount),chargingType,transactionSourceRef});
			
			//Committing
			transactionManager.commit(status);
		} catch(InvalidBankAccountException e){
			transactionManager.rollback(status);
			throw e;
		} catch(InsufficientFundException e){
			transactionManager.rollback(status);
			throw e;
		} catch(Exception e){
			// Any other exception, runtime ones included, is wrapped in WalletException after
			// rollback. The two specific catches above must stay first so those pass through
			// unwrapped.
			transactionManager.rollback(status);
			throw new WalletException(e.getMessage(), e);
		}
		
	}

	/**
	 * This function makes a payment transfer from the account to the bank (mbank).
	 * The whole amount is taken from the account; the tax part of it is credited
	 * to the tax account (mtax) and the rest to the bank.
	 * @param amount
	 * @param tax
	 * @param targetAccount
	 * @param content
	 * @param invoice
	 * @throws InvalidBankAccountException 
	 * @throws InsufficientFundException 
	 * @throws WalletException 
	 */
	@Override
	public void createRequestPaymentTransaction(double amount, double tax, String targetAccount,
			String content, Object invoice) throws InvalidBankAccountException, InsufficientFundException, WalletException{
		if(amount <= 0){
			return;
		}
		
		//Common info
		String chargingType = "mBank";
		// The source ref is fixed per account, so every payment and withdrawal from one account
		// shares it. deposit refuses any source ref already present in transactions, so a deposit
		// passing this value is rejected once one of these rows exists.
		String transactionSourceRef = String.format("paidto_%s",targetAccount);
		String transactionRef = WalletUtils.generateTransactionRef();
		String transactionService = "withdraw";
		// Rows from this payment are written as Pending with billing status Paid, whereas withdraw
		// writes Completed.
		String transactionStatus = "Pending";
		String billingStatus = "Paid";
		
		TransactionDefinition def = new DefaultTransactionDefinition();
		TransactionStatus status = this.transactionManager.getTransaction(def);
		
		try {
			lockAccount(targetAccount);
			checkForSufficientFunds(targetAccount, amount);
			//Cap the amount at the current balance of the account
			amount = Math.min(amount,getBalance(targetAccount));
			
			//First withdraw money from account
			//Get account balance before this transaction
			double beforeAmountBalance = getBalance(targetAccount);
			//Update account balance and available balance
			String sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` - ?, `available_balance` = `available_balance` - ? WHERE `account` = ?";
			// Both balance and available_balance drop by the full amount here, unlike withdraw,
			// which leaves available_balance alone.
			jdbcTemplate.update(sql, new Object[]{amount, amount,targetAccount});
			
			//Get bank balance before this transaction
			double beforeBankBalance = getBalance("mbank");
			//Update bank balance
			sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account` = ?";
			// The account loses the full amount, but mbank gains only amount minus tax, and the
			// tax part goes to mtax below. With amount 100, tax 10 and a start balance of 500, the
			// account ends at 400 and mbank gains 90.
			jdbcTemplate.update(sql, new Object[]{(amount - tax),"mbank"});
			
			
			//Insert transaction record for amount money between source account and destination account (debit)
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`, `billing_status`, `billing_time`)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// This debit row records amount minus tax, and its balance column is the start balance
			// less that part: 500 - 90 = 410 in the example above. The account row itself already
			// holds 400 at this point.
			jdbcTemplate.update(sql,new Object[]{
					(amount - tax),content,"d",transactionRef,targetAccount,
					WalletUtils.generateTransactionId(),new Date(),transactionService,transactionStatus,(beforeAmountBalance - (amount - tax)),chargingType,transactionSourceRef,billingStatus,new Date()
					});
			//Insert transaction record for amount money between source account and destination account (credit)
			sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`, `billing_status`, `billing_time`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			jdbcTemplate.update(sql,new Object[]{
					(amount - tax),content,"c",transactionRef, "mbank",
					WalletUtils.generateTransactionId(),new Date(),transactionService,transactionStatus,(beforeBankBalance + (amount - tax)),chargingType,transactionSourceRef,billingStatus,new Date()
					});
			
			// With tax of zero or less the mtax legs are skipped, so mtax need not exist. With
			// positive tax, a missing mtax account throws InvalidBankAccountException and the
			// whole payment rolls back.
			if(tax > 0){
				//Get MTAX balance before this transaction
				double beforeTaxBalance = getBalance("mtax");
				//Update tax balance
				sql = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account` = ?";
				jdbcTemplate.update(sql, new Object[]{tax, "mtax"});
				
				//Insert transaction record for tax money between source account and tax account (debit)
				sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`, `billing_status`, `billing_time`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// The tax debit row's balance is the start balance less the full amount, 400 in
				// the example, which matches the account's final balance.
				jdbcTemplate.update(sql,new Object[]{
						tax, content, "d", transactionRef, targetAccount,
						WalletUtils.generateTransactionId(),new Date(),transactionService,transactionStatus,(beforeAmountBalance - amount),chargingType,transactionSourceRef,billingStatus,new Date()
						});
				//Insert transaction record for tax money between source account and tax account (credit)
				sql = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`, `billing_status`, `billing_time`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				jdbcTemplate.update(sql,new Object[]{
						tax, content, "c", transactionRef, "mtax",
						WalletUtils.generateTransactionId(),new Date(),transactionService,transactionStatus,(beforeTaxBalance + tax),chargingType,transactionSourceRef,billingStatus,new Date()
						});
			}
			
			//Committing
			transactionManager.commit(status);
		} catch(InvalidBankAccountException e){
			transactionManager.rollback(status);
			throw e;
		} catch(InsufficientFundException e){
			transactionManager.rollback(status);
			throw e;
		} catch(Exception e){
			transactionManager.rollback(status);
			throw new WalletException(e.getMessage(), e);
		}
		
	}
	

}
