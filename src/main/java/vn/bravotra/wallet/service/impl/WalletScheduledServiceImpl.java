/*
 * Turns raw charging records from five channels (card, WAP, SMS, IAC and bank) into one stored
 * charging transaction plus day and hour statistic rows, and grants merchant experience points for
 * each record that is stored. Each public extract method checks its own record type, normalizes
 * merchant, telco, status flags and amounts, and works out the pre-tax revenue. It then hands
 * everything to the private extractCDR. extractCDR uses one connection with auto-commit off. It
 * skips references already stored, computes VAT and the merchant and provider shares from their
 * payment profiles, and writes the transaction and ten statistic rows, committing all of them
 * together or rolling all back. Collaborators are injected through setters and must all be set
 * before any extract call.
 */
package vn.bravotra.wallet.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.card.model.CardCdr;
import vn.bravotra.card.model.ChargeStatus;
import vn.bravotra.charging.bank.model.BankCdr;
import vn.bravotra.charging.iac.model.IacCdr;
import vn.bravotra.charging.method.ChargingMethod;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.charging.wap.model.WapCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.gamification.GamificationService;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.utils.Utils;
import vn.bravotra.wallet.extractor.ChargingTransactionExtractor;
import vn.bravotra.wallet.extractor.MerchantContentStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantContentStatisticHourExtractor;
import vn.bravotra.wallet.extractor.MerchantPaymentProfileExtractor;
import vn.bravotra.wallet.extractor.MerchantPriceStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantPriceStatisticHourExtractor;
import vn.bravotra.wallet.extractor.MerchantProviderComparisonStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantProviderComparisonStatisticHourExtractor;
import vn.bravotra.wallet.extractor.MerchantProviderStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantProviderStatisticHourExtractor;
import vn.bravotra.wallet.extractor.MerchantTelcoStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantTelcoStatisticHourExtractor;
import vn.bravotra.wallet.extractor.ProviderPaymentProfileExtractor;
import vn.bravotra.wallet.service.WalletScheduledService;

public class WalletScheduledServiceImpl implements WalletScheduledService {

	/**
	 * Logs one pipe-separated line per incoming record, plus the rollback notice written by
	 * extractCDR.
	 */
	private static Logger logger = Logger.getLogger(WalletScheduledService.class);

	/**
	 * Source of every connection: findLastTimeOfTrans and each extractCDR call borrow one and
	 * close it before returning.
	 */
	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Called once per successfully extracted record with the merchant and the number of experience
	 * points to add.
	 */
	private GamificationService gamificationService;

	public void setGamificationService(GamificationService gamificationService) {
		this.gamificationService = gamificationService;
	}

	/**
	 * Resolves the merchant's active profile, the fallback default profile, the merchant contract
	 * and the merchant's share rate inside extractCDR.
	 */
	private MerchantProfileService merchantProfileService;

	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	/**
	 * Supplies the provider profile, looked up with a second argument of 1, and the provider's
	 * share rate; a missing profile aborts the whole extraction.
	 */
	private ProviderProfileManager providerProfileManager;

	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}

	/**
	 * Reads and adds to running per-merchant totals on the connection it is given, so its writes
	 * commit or roll back together with the transaction row.
	 */
	private MerchantPaymentProfileExtractor merchantPaymentProfileExtractor;

	public void setMerchantPaymentProfileExtractor(MerchantPaymentProfileExtractor merchantPaymentProfileExtractor) {
		this.merchantPaymentProfileExtractor = merchantPaymentProfileExtractor;
	}

	/**
	 * Provider counterpart of the merchant totals extractor, also working on the caller's
	 * connection inside the same database transaction.
	 */
	private ProviderPaymentProfileExtractor providerPaymentProfileExtractor;

	public void setProviderPaymentProfileExtractor(ProviderPaymentProfileExtractor providerPaymentProfileExtractor) {
		this.providerPaymentProfileExtractor = providerPaymentProfileExtractor;
	}

	/**
	 * Both checks whether a source reference is already stored and inserts the transaction row,
	 * always on the connection extractCDR passes in.
	 */
	private ChargingTransactionExtractor chargingTransactionExtractor;

	public void setChargingTransactionExtractor(ChargingTransactionExtractor chargingTransactionExtractor) {
		this.chargingTransactionExtractor = chargingTransactionExtractor;
	}

	/**
	 * The ten statistic extractors from here on come in day and hour pairs, grouped by provider
	 * comparison, provider, content service, telco and price; extractCDR calls every one of them
	 * once per stored record.
	 */
	private MerchantProviderComparisonStatisticDayExtractor merchantProviderComparisonStatisticDayExtractor;

	public void setMerchantProviderComparisonStatisticDayExtractor(
			MerchantProviderComparisonStatisticDayExtractor merchantProviderComparisonStatisticDayExtractor) {
		this.merchantProviderComparisonStatisticDayExtractor = merchantProviderComparisonStatisticDayExtractor;
	}

	private MerchantProviderComparisonStatisticHourExtractor merchantProviderComparisonStatisticHourExtractor;

	public void setMerchantProviderComparisonStatisticHourExtractor(
			MerchantProviderComparisonStatisticHourExtractor merchantProviderComparisonStatisticHourExtractor) {
		this.merchantProviderComparisonStatisticHourExtractor = merchantProviderComparisonStatisticHourExtractor;
	}

	private MerchantProviderStatisticDayExtractor merchantProviderStatisticDayExtractor;

	public void setMerchantProviderStatisticDayExtractor(
			MerchantProviderStatisticDayExtractor merchantProviderStatisticDayExtractor) {
		this.merchantProviderStatisticDayExtractor = merchantProviderStatisticDayExtractor;
	}

	private MerchantProviderStatisticHourExtractor merchantProviderStatisticHourExtractor;

	public void setMerchantProviderStatisticHourExtractor(
			MerchantProviderStatisticHourExtractor merchantProviderStatisticHourExtractor) {
		this.merchantProviderStatisticHourExtractor = merchantProviderStatisticHourExtractor;
	}

	private MerchantContentStatisticDayExtractor merchantContentStatisticDayExtractor;

	public void setMerchantContentStatisticDayExtractor(
			MerchantContentStatisticDayExtractor merchantContentStatisticDayExtractor) {
		this.merchantContentStatisticDayExtractor = merchantContentStatisticDayExtractor;
	}

	private MerchantContentStatisticHourExtractor merchantContentStatisticHourExtractor;

	public void setMerchantContentStatisticHourExtractor(
			MerchantContentStatisticHourExtractor merchantContentStatisticHourExtractor) {
		this.merchantContentStatisticHourExtractor = merchantContentStatisticHourExtractor;
	}

	private MerchantTelcoStatisticDayExtractor merchantTelcoStatisticDayExtractor;

	public void setMerchantTelcoStatisticDayExtractor(
			MerchantTelcoStatisticDayExtractor merchantTelcoStatisticDayExtractor) {
		this.merchantTelcoStatisticDayExtractor = merchantTelcoStatisticDayExtractor;
	}

	private MerchantTelcoStatisticHourExtractor merchantTelcoStatisticHourExtractor;

	public void setMerchantTelcoStatisticHourExtractor(
			MerchantTelcoStatisticHourExtractor merchantTelcoStatisticHourExtractor) {
		this.merchantTelcoStatisticHourExtractor = merchantTelcoStatisticHourExtractor;
	}

	private MerchantPriceStatisticDayExtractor merchantPriceStatisticDayExtractor;

	public void setMerchantPriceStatisticDayExtractor(
			MerchantPriceStatisticDayExtractor merchantPriceStatisticDayExtractor) {
		this.merchantPriceStatisticDayExtractor = merchantPriceStatisticDayExtractor;
	}

	private MerchantPriceStatisticHourExtractor merchantPriceStatisticHourExtractor;

	public void setMerchantPriceStatisticHourExtractor(
			MerchantPriceStatisticHourExtractor merchantPriceStatisticHourExtractor) {
		this.merchantPriceStatisticHourExtractor = merchantPriceStatisticHourExtractor;
	}

	/**
	 * Formats record timestamps in the log lines only; it is one static instance shared by all
	 * calls.
	 */
	public static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Share of a tax-inclusive revenue that is VAT: for revenueA 11000, tax is 11000 / 11 = 1000
	 * and the net revenue is 10000, which is a 10% rate added on top of the net figure.
	 */
	public static double VAT_TAX_RATE = 1 / 11.0d;

	/**
	 * Returns the latest charging_time stored for the given charging service, read with MAX over
	 * the charging_transaction table. When the query fails, or the service has no rows so the
	 * maximum is NULL and converting it throws, the exception is printed and null is returned, so
	 * callers must handle null. Result set, statement and connection are closed in the finally
	 * block in reverse order of opening, and each close failure is ignored.
	 */
	@Override
	public Date findLastTimeOfTrans(String chargingService) {
		String sql = "SELECT MAX(`charging_time`) FROM `1pay`.`charging_transaction` WHERE `charging_service` = ? ";

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = dataSource.getConnection();

			pstmt = conn.prepareStatement(sql);
			int index = 1;
			pstmt.setString(index++, chargingService);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				return new Date(rs.getTimestamp(1).getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException logOrIgnore) {
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException logOrIgnore) {
				}
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException logOrIgnore) {
				}
		}

		return null;
	}

	/**
	 * Accepts only amounts found in a fixed table of 18 face values, from 500 up to 5000000. The
	 * loop scans every slot, so the unset slot 0 also makes an input of 0 return true; negative
	 * and all other values return false. The table is rebuilt on every call.
	 */
	public boolean validatePrice(int input) {

		// index 0 stays 0
		int TELCO_USD[] = new int[19];
		TELCO_USD[1] = 500;
		TELCO_USD[2] = 1000;
		TELCO_USD[3] = 2000;
		TELCO_USD[4] = 3000;
		TELCO_USD[5] = 4000;
		TELCO_USD[6] = 5000;
		TELCO_USD[7] = 10000;
		TELCO_USD[8] = 15000;
		TELCO_USD[9] = 20000;
		TELCO_USD[10] = 30000;
		TELCO_USD[11] = 40000;
		TELCO_USD[12] = 50000;
		TELCO_USD[13] = 100000;
		TELCO_USD[14] = 200000;
		TELCO_USD[15] = 300000;
		TELCO_USD[16] = 500000;
		TELCO_USD[17] = 1000000;
		TELCO_USD[18] = 5000000;

		for (int price : TELCO_USD) {
			if (price == input) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Experience earned for an amount is one point per 10000, rounded half up by Math.round. For
	 * example, 15000 gives 1.5, which rounds to 2; 4000 gives 0.4, which rounds to 0; 50000 gives
	 * exactly 5.
	 */
	public int calculateExpByTransAmount(double amount) {
		double scaledAmount = amount / 10000;
		return (int) (Math.round(scaledAmount));
	}

	/**
	 * Stores one normalized record and all its statistics in a single database transaction. It
	 * returns true when that transaction commits or when the reference is already stored, and
	 * false after a SQLException, which is rolled back. Other runtime exceptions propagate, and
	 * the finally block rolls back whatever was not committed. Callers pass amount and revenueA
	 * already zeroed for unsuccessful records, so such records are written with zero money but
	 * still reach every statistic extractor along with their status flags.
	 */
	private boolean extractCDR(String transactionSourceRef, String merchant, String contentService,
			String chargingService, String paymentProvider, String telco, String msisdn, double amount, double revenueA,
			byte billingStatus, byte status, String message, String walletTransactionContent, Date chargingTime,
			int hour, Date createdTime, Date updatedTime) {

		// An empty merchant falls back to the same fixed default merchant code the card and WAP
		// callers use; the "unknown" merchant set by the SMS, IAC and bank callers is not empty
		// and is kept.
		if (StringUtils.isEmpty(merchant)) {
			merchant = "1pay";
		}

		// The telco value "evn" is matched case-insensitively and stored under the "VTM" code, so
		// its rows group with that code in every statistic.
		if ("evn".equalsIgnoreCase(telco)) {
			telco = "VTM";
		}

		boolean result = false;

		Connection conn = null;
		try {
			// Get a connection from a data source (the best practice).
			conn = dataSource.getConnection();

			// Set auto commit to false so we can commit manually
			// (the best practice).
			conn.setAutoCommit(false);

			// Check duplicated transaction
			int id = this.chargingTransactionExtractor.checkExisted(conn, transactionSourceRef);
			// A reference that is already stored counts as success: the method returns true
			// without writing anything, and the finally block then restores auto-commit and closes
			// the connection.
			if (id > 0) {
				System.out.println("Transaction: " + transactionSourceRef + " already existeds");
				return result = true;
			}

			// Tax and net revenue stay 0 unless both flags are set and revenueA is positive; for
			// revenueA 11000 this gives tax 1000 and revenue 10000 before rounding.
			double tax = 0d;
			double revenue = 0d;
			if (billingStatus > 0 && status > 0 && revenueA > 0) {
				tax = VAT_TAX_RATE * revenueA;
				revenue = revenueA - tax;
			}

			double merchantRevenue = 0d;
			String merchantPaymentProfile = "";
			String merchantContract = "";
			String merchantPolicy = "";

			// Profile resolution uses the merchant's active profile if there is one. Otherwise it
			// takes the default active profile and, when the merchant has a contract, relabels it
			// with the contract's merchant, a profile code of merchant + "_merchant_profile" and
			// that contract.
			MerchantProfile merchantProfile = this.merchantProfileService.findMerchantActivedProfile(merchant);
			if (merchantProfile == null) {
				merchantProfile = this.merchantProfileService.findDefaultMerchantActivedProfile();
				MerchantContract merchantContract2 = this.merchantProfileService.findMerchantContractByMerchant(merchant);
				if (merchantContract2 != null) {
					merchantProfile.setMerchant(merchantContract2.getMerchant());
					merchantProfile.setProfileCode(merchantContract2.getMerchant() + "_merchant_profile");
					merchantProfile.setContractInfo(merchantContract2);
				}
			}
			// Contract type and payment policy come from the profile's contract info; trimToEmpty
			// turns null or blank values into empty strings before they are stored.
			if (merchantProfile != null) {
				merchantPaymentProfile = StringUtils.trimToEmpty(merchantProfile.getProfileCode());
				merchantContract = StringUtils.trimToEmpty(merchantProfile.getContractInfo().getContractType());
				merchantPolicy = StringUtils.trimToEmpty(merchantProfile.getContractInfo().getPaymentPolicy());
				// Split payment policies are stored by half-month of the charging time: days 1 to
				// 15 give "15_1_1" and days 16 onward give "15_1_2". For example, a charge on the
				// 20th is recorded under "15_1_2"; Calendar reads the day in the default time
				// zone.
				if ("15_1".equalsIgnoreCase(merchantPolicy) || "15+1".equalsIgnoreCase(merchantPolicy)) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(chargingTime);
					int day = calendar.get(Calendar.DATE);
					merchantPolicy = day < 16 ? "15_1_1" : "15_1_2";
				}
				// The running total is read before this record is added to it, and telco narrows
				// the lookup only for the CARD service; every other service passes null.
				double currentMerchantAmount = merchantPaymentProfileExtractor.getCurrentAmount(conn, merchant,
						merchantPaymentProfile, chargingService, "CARD".equalsIgnoreCase(chargingService) ? telco : null,
						chargingTime);
				// The rate lookup receives the profile, that running total, the service and the
				// telco; the merchant share is net revenue times this rate, so revenue 10000 at
				// rate 0.7 gives 7000.
				double merchantRate = this.merchantProfileService.getCharingRate(merchantProfile,
						currentMerchantAmount, chargingService, telco);
				// Only billed, successful records with positive revenue add to the merchant total,
				// and they add the unrounded revenue and share; the stored transaction gets
				// rounded values later.
				if (billingStatus > 0 && status > 0 && revenueA > 0) {
					merchantRevenue = revenue * merchantRate;
					merchantPaymentProfileExtractor.execute(conn, merchant, merchantPaymentProfile, chargingService,
							telco, revenue, merchantRevenue, chargingTime);
				}
			}

			double providerRevenue = 0d;
			String providerPaymentProfile = "";
			String providerContract = "";
			String providerPolicy = "";

			// The provider profile is required: a missing one is raised as a SQLException, so the
			// catch block rolls back the merchant total already written on this connection and the
			// method returns false.
			ProviderProfile providerProfile = this.providerProfileManager.getProviderProfile(paymentProvider, 1);
			if (providerProfile == null) {
				throw new SQLException(paymentProvider + "'s Profile not existeds");
			}
			providerPaymentProfile = StringUtils.trimToEmpty(providerProfile.getProfileCode());
			providerContract = StringUtils.trimToEmpty(providerProfile.getContractType());
			providerPolicy = StringUtils.trimToEmpty(providerProfile.getPaymentPolicy());
			// Same half-month split as the merchant policy, applied to the provider's policy.
			if ("15_1".equalsIgnoreCase(providerPolicy) || "15+1".equalsIgnoreCase(providerPolicy)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(chargingTime);
				int day = calendar.get(Calendar.DATE);
				providerPolicy = day < 16 ? "15_1_1" : "15_1_2";
			}
			// Unlike the merchant lookup, telco is passed for the provider total whatever the
			// charging service is.
			double currentProviderAmount = providerPaymentProfileExtractor.getCurrentAmount(conn, paymentProvider,
					providerPaymentProfile, chargingService, telco, chargingTime);
			double providerRate = this.providerProfileManager.getCharingRate(providerProfile, currentProviderAmount,
					chargingService, telco, true);
			if (billingStatus > 0 && status > 0 && revenueA > 0) {
				providerRevenue = revenue * providerRate;
				providerPaymentProfileExtractor.execute(conn, paymentProvider, providerPaymentProfile, chargingService,
						telco, revenue, providerRevenue, chargingTime);
			}

			// Money values are rounded to whole units only here, after both profile totals were
			// updated with unrounded figures. The rounded values feed the transaction row and
			// every statistic row; for example, a tax of 18181.8 is stored as 18182.
			amount = Math.round(amount);
			revenueA = Math.round(revenueA);
			tax = Math.round(tax);
			revenue = Math.round(revenue);
			merchantRevenue = Math.round(merchantRevenue);
			providerRevenue = Math.round(providerRevenue);

			// Save charging_transaction
			this.chargingTransactionExtractor.create(conn, transactionSourceRef, merchant, contentService,
					chargingService, paymentProvider, telco, msisdn, amount, revenueA, tax, revenue, merchantRevenue,
					merchantPaymentProfile, merchantContract, merchantPolicy, providerRevenue, providerPaymentProfile,
					providerContract, providerPolicy, billingStatus, status, message, chargingTime, createdTime,
					updatedTime);

			// Each record counts as one transaction in every statistic row. The cast (int) amount
			// used below serves as the price dimension, so unsuccessful records, whose amount is
			// 0, fall under price 0.
			int numOfTrans = 1;

			/************************************* Statistic **************************************/

			// Statistic Merchant-Provider Comparison By Day
			this.merchantProviderComparisonStatisticDayExtractor.execute(conn, merchant, merchantContract,
					merchantPolicy, chargingTime, chargingService, telco, (int) amount, paymentProvider,
					providerContract, providerPolicy, numOfTrans, amount, revenueA, tax, revenue, merchantRevenue,
					providerRevenue, billingStatus, status);

			// Statistic Merchant-Provider Comparison By Hour
			this.merchantProviderComparisonStatisticHourExtractor.execute(conn, merchant, merchantContract,
					merchantPolicy, chargingTime, hour, chargingService, telco, (int) amount, paymentProvider,
					providerContract, providerPolicy, numOfTrans, amount, revenueA, tax, revenue, merchantRevenue,
					providerRevenue, billingStatus, status);

			// Statistic Merchant-Provider By Day
			this.merchantProviderStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans,
					amount, revenueA, tax, revenue, merchantRevenue, providerRevenue, billingStatus, status);

			// Statistic Merchant-Provider By Hour
			this.merchantProviderStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, hour, chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans,
					amount, revenueA, tax, revenue, merchantRevenue, providerRevenue, billingStatus, status);

			// Statistic Merchant-Content By Day
			this.merchantContentStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, contentService, chargingService, paymentProvider, providerContract, providerPolicy,
					numOfTrans, amount, revenueA, tax, revenue, merchantRevenue, providerRevenue, billingStatus,
					status);

			// Statistic Merchant-Content By Hour
			this.merchantContentStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, hour, contentService, chargingService, paymentProvider, providerContract,
					providerPolicy, numOfTrans, amount, revenueA, tax, revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// Statistic Merchant-Telco By Day
			this.merchantTelcoStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, telco, chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans,
					amount, revenueA, tax, revenue, merchantRevenue, providerRevenue, billingStatus, status);

			// Statistic Merchant-Telco By Hour
			this.merchantTelcoStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, hour, telco, chargingService, paymentProvider, providerContract, providerPolicy,
					numOfTrans, amount, revenueA, tax, revenue, merchantRevenue, providerRevenue, billingStatus, status);

			// Statistic Merchant-Price By Day
			this.merchantPriceStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, (int) amount, chargingService, paymentProvider, providerContract, providerPolicy,
					numOfTrans, amount, revenueA, tax, revenue, merchantRevenue, providerRevenue, billingStatus, status);

			// Statistic Merchant-Price By Hour
			this.merchantPriceStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy,
					chargingTime, hour, (int) amount, chargingService, paymentProvider, providerContract,
					providerPolicy, numOfTrans, amount, revenueA, tax, revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// Finally we commit this transaction
			conn.commit();

			// result becomes true only after the commit succeeds, so the finally block rolls back
			// on every path that leaves without committing, apart from the duplicate return.
			result = true;
		} catch (SQLException sqle) {
			// Only SQLException is caught here; after the rollback attempt the method falls
			// through and returns false.
			sqle.printStackTrace();
			// Rollback if error occurs for data consistent
			if (conn != null) {
				try {
					logger.error("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException logOrIgnore) {
					logOrIgnore.printStackTrace();
				}
			}
		} finally {
			if (conn != null) {
				try {
					// Anything not committed is rolled back before auto-commit is restored, so the
					// connection goes back in its default mode without keeping partial rows.
					if (!result) {
						try {
							conn.rollback();
						} catch (SQLException logOrIgnore) {
						}
					}
					conn.setAutoCommit(true);
					conn.close();
				} catch (SQLException logOrIgnore) {
				}
			}
		}

		return result;

	}

	/**
	 * Normalizes a card top-up record and stores it through extractCDR. Records whose status is
	 * neither a charging success nor a system error return true without storing anything, so the
	 * caller treats them as handled. A face value missing from the validatePrice table returns
	 * false. Only status "00" marks the record billed and successful, and then amount and revenueA
	 * both equal the card face value, with no channel rate applied.
	 */
	@Override
	public boolean extractCardCDR(CardCdr cdr, ChargingMethod cardCharging) {

		String transactionSourceRef = "";
		String merchant = "";
		String contentService = "";
		String chargingService = "";
		String paymentProvider = "";
		String telco = "";
		String msisdn = "";
		byte billingStatus = 0;
		byte status = 0;
		String message = "";
		double amount = 0d;
		double revenueA = 0d;
		Date chargingTime = new Date();
		int hour = 0;
		String walletTransactionContent = "";
		Date createdTime = new Date();
		Date updatedTime = new Date();

		// Check status abandon
		if (!ChargeStatus.ALL_CHARGING_SUCCESS_STATUS.contains(cdr.getStatus())
				&& !ChargeStatus.ALL_SYSTEM_ERROR_STATUS.contains(cdr.getStatus())) {
			return true;
		}

		logger.info(new StringBuilder("CARD|").append(cdr.getId()).append("|").append(cdr.getStatus()).append("|")
				.append(cdr.getMerchant()).append("|").append(cdr.getSerial()).append("|").append(cdr.getAmount())
				.append("|").append(dtFormat.format(cdr.getTimestamp())).toString());

		// validate price
		if (!validatePrice(cdr.getAmount())) {
			return false;
		}

		transactionSourceRef = cdr.getId();
		// An empty merchant falls back to the fixed default merchant code, and an empty app code
		// falls back to "Default App".
		merchant = StringUtils.isNotEmpty(cdr.getMerchant()) ? cdr.getMerchant() : "1pay";
		contentService = StringUtils.isNotEmpty(cdr.getApp_code()) ? cdr.getApp_code() : "Default App";
		chargingService = "CARD";
		paymentProvider = cdr.getPaymentProvider();
		// Known card type names are mapped case-insensitively to short telco codes; any other type
		// is kept as it arrives, and extractCDR later maps "evn" as well.
		telco = cdr.getType();
		if ("mobifone".equalsIgnoreCase(cdr.getType())) {
			telco = "VMS";
		} else if ("vinaphone".equalsIgnoreCase(cdr.getType())) {
			telco = "VNP";
		} else if ("viettel".equalsIgnoreCase(cdr.getType())) {
			telco = "VTM";
		} else if ("gate".equalsIgnoreCase(cdr.getType())) {
			telco = "GATE";
		} else if ("vcoin".equalsIgnoreCase(cdr.getType())) {
			telco = "VCOIN";
		} else if ("zing".equalsIgnoreCase(cdr.getType())) {
			telco = "ZING";
		}
		// Card records carry no phone number, so msisdn is the literal "unknown".
		msisdn = "unknown";
		billingStatus = "00".equalsIgnoreCase(cdr.getStatus()) ? (byte) 1 : (byte) 0;
		status = "00".equalsIgnoreCase(cdr.getStatus()) ? (byte) 1 : (byte) 0;
		message = StringUtils.trimToEmpty(cdr.getMessage());
		// The stored message is capped at 250 characters; each channel applies the same cap before
		// calling extractCDR.
		if (message.length() > 250) {
			message = message.substring(0, 250);
		}
		amount = billingStatus > 0 && status > 0 ? cdr.getAmount() : 0;
		revenueA =  billingStatus > 0 && status > 0 ? cdr.getAmount() : 0;
		chargingTime = cdr.getTimestamp();
		Calendar cal = Calendar.getInstance();
		cal.setTime(chargingTime);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		walletTransactionContent = String.format("CARD|N\u1ea1p th\u1ebb %s|%.2f|Serial:%s", telco, amount, cdr.getSerial());
		createdTime = new Date();
		updatedTime = new Date();

		boolean isExtracted = this.extractCDR(transactionSourceRef, merchant, contentService, chargingService,
				paymentProvider, telco, msisdn, amount, revenueA, billingStatus, status, message,
				walletTransactionContent, chargingTime, hour, createdTime, updatedTime);
		// Experience is granted only after a true result: 1 point for the stored record, plus
		// calculateExpByTransAmount for a successful one. For example, a successful 50000 card
		// gives 1 + 5 = 6 points.
		if (isExtracted) {
			int exp = 1;
			if (status > 0 && amount > 0) {
				exp += calculateExpByTransAmount(amount);
			}
			gamificationService.asynIncExp(merchant, exp);
		}

		return isExtracted;
	}

	/**
	 * Normalizes a WAP purchase record and stores it through extractCDR. A missing msisdn, or an
	 * amount missing from the validatePrice table, returns false before any rate lookup. For a
	 * successful record, revenueA is the amount times a percentage rate from the charging method's
	 * table for the caller's operator, so it is a fraction of the amount, not the full amount.
	 */
	@Override
	public boolean extractWapCDR(WapCdr cdr, ChargingMethod chargingMethod) {

		String transactionSourceRef = "";
		String merchant = "";
		String contentService = "";
		String chargingService = "";
		String paymentProvider = "";
		String telco = "";
		String msisdn = "";
		byte billingStatus = 0;
		byte status = 0;
		String message = "";
		double amount = 0d;
		double revenueA = 0d;
		Date chargingTime = new Date();
		int hour = 0;
		String walletTransactionContent = "";
		Date createdTime = new Date();
		Date updatedTime = new Date();

		logger.info(new StringBuilder("WAP|").append(cdr.getId()).append("|").append(cdr.getStatus()).append("|")
				.append(cdr.getMerchant()).append("|").append(cdr.getCid()).append("|").append(cdr.getAmount())
				.append("|").append(dtFormat.format(cdr.getTimestamp())).toString());

		// validate msisdn
		if (StringUtils.isEmpty(cdr.getMsisdn())) {
			return false;
		}

		// validate price
		if (!validatePrice(cdr.getAmount())) {
			return false;
		}

		Map<String, String> mapChargingRevenureRate = new HashMap<String, String>();
		// The operator code is derived from the msisdn and upper-cased; a blank code, or one with
		// no rate map of its own, uses the "DEFAULT" map.
		String operator = StringUtils.trimToEmpty(Utils.findMobileOperatorCode(cdr.getMsisdn())).toUpperCase();
		if (StringUtils.isEmpty(operator) || !chargingMethod.getRates().containsKey(operator)) {
			mapChargingRevenureRate = chargingMethod.getRates().get("DEFAULT");
		} else {
			mapChargingRevenureRate = chargingMethod.getRates().get(operator);
		}
		// Rates are percentage strings keyed by the amount as text. For example, a rate of "45"
		// under key "10000" gives 0.45 and revenueA 4500 for a successful record. The parse runs
		// before the status is known, so every valid price needs an entry in the selected map even
		// for unsuccessful records.
		double methodChargingRevenureRate = Double
				.parseDouble(mapChargingRevenureRate.get(cdr.getAmount() + "")) / 100.0d;

		transactionSourceRef = cdr.getId();
		merchant = StringUtils.isNotEmpty(cdr.getMerchant()) ? cdr.getMerchant() : "1pay";
		contentService = StringUtils.isNotEmpty(cdr.getApp_code()) ? cdr.getApp_code() : "Default App";
		chargingService = "WAP";
		paymentProvider = cdr.getPaymentProvider();
		// The msisdn is non-empty at this point, so telco is the operator code derived from it; a
		// blank code becomes "unknown".
		telco = StringUtils.isNotEmpty(cdr.getMsisdn())
				? StringUtils.trimToEmpty(Utils.findMobileOperatorCode(cdr.getMsisdn()))
				: StringUtils.trimToEmpty(cdr.getTelco());
		if (StringUtils.isEmpty(telco)) {
			telco = "unknown";
		}
		msisdn = Utils.getFormatedMsisdn(cdr.getMsisdn());
		// WAP records have a single status field: "1" sets both the billing status and the status,
		// and any other value leaves both at 0.
		billingStatus = "1".equals(cdr.getStatus()) ? (byte) 1 : (byte) 0;
		status = "1".equals(cdr.getStatus()) ? (byte) 1 : (byte) 0;
		message = StringUtils.trimToEmpty(cdr.getMessage());
		if (message.length() > 250) {
			message = message.substring(0, 250);
		}
		// Unsuccessful records carry zero amount and revenue, so they add nothing to the totals
		// and score only the base experience point.
		amount = billingStatus > 0 && status > 0 ? cdr.getAmount() : 0;
		revenueA = billingStatus > 0 && status > 0 ? cdr.getAmount() * (methodChargingRevenureRate) : 0;
		chargingTime = cdr.getTimestamp();
		Calendar cal = Calendar.getInstance();
		cal.setTime(chargingTime);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		walletTransactionContent = String.format("WAP|Mua item %s|%.2f|itemid:%s", telco, amount, cdr.getCid());
		createdTime = new Date();
		updatedTime = new Date();

		boolean isExtracted = this.extractCDR(transactionSourceRef, merchant, contentService, chargingService,
				paymentProvider, telco, msisdn, amount, revenueA, billingStatus, status, message,
				walletTransactionContent, chargingTime, hour, createdTime, updatedTime);
		if (isExtracted) {
			int exp = 1;
			if (status > 0 && amount > 0) {
				exp += calculateExpByTransAmount(amount);
			}
			gamificationService.asynIncExp(merchant, exp);
		}

		return isExtracted;
	}

	/**
	 * SMS price table, indexed by the second character of the short code; each of its eight values
	 * also appears in the validatePrice table.
	 */
	final int arrSmsPrice[] = { 500, 1000, 2000, 3000, 4000, 5000, 10000, 15000 };

	/**
	 * Normalizes an SMS record whose price is not a field of the record but is encoded in its
	 * short code, and stores it through extractCDR. Billing status and status come from two
	 * separate fields, and amount and revenue become non-zero only when both equal "1". The stored
	 * message joins msisdn, short code, MO text and MT text, capped at 250 characters.
	 */
	@Override
	public boolean extractSmsCDR(SmsCdr cdr, ChargingMethod chargingMethod) {

		String transactionSourceRef = "";
		String merchant = "";
		String contentService = "";
		String chargingService = "";
		String paymentProvider = "";
		String telco = "";
		String msisdn = "";
		byte billingStatus = 0;
		byte status = 0;
		String message = "";
		double amount = 0d;
		double revenueA = 0d;
		Date chargingTime = new Date();
		int hour = 0;
		String walletTransactionContent = "";
		Date createdTime = new Date();
		Date updatedTime = new Date();

		logger.info(new StringBuilder("SMS|").append(cdr.getId()).append("|").append(cdr.getStatus()).append("|")
				.append(cdr.getMerchant()).append("|").append(cdr.getShortCode()).append("|")
				.append(cdr.getMoMessage()).append("|").append(dtFormat.format(cdr.getRequestTime())).toString());

		// validate msisdn
		if (StringUtils.isEmpty(cdr.getMsisdn())) {
			return false;
		}

		// validate price: second digit of the short code selects the price
		String shortCode = StringUtils.trimToEmpty(cdr.getShortCode());
		// For example, short code "8538" has '5' at position 1, giving index 5 and price 5000. A
		// non-digit gives -1 from Character.digit, and a code shorter than two characters also
		// gives -1. Digits 8 and 9 lie past the eight-entry table; all of these cases are rejected
		// next.
		int priceIndex = shortCode.length() > 1 ? Character.digit(shortCode.charAt(1), 10) : -1;
		if (priceIndex < 0 || priceIndex >= arrSmsPrice.length) {
			return false;
		}
		int price = arrSmsPrice[priceIndex];
		if (!validatePrice(price)) {
			return false;
		}
		
		Map<String, String> mapChargingRevenureRate = new HashMap<String, String>();
		String operator = StringUtils.trimToEmpty(Utils.findMobileOperatorCode(cdr.getMsisdn())).toUpperCase();
		if (StringUtils.isEmpty(operator) || !chargingMethod.getRates().containsKey(operator)) {
			mapChargingRevenureRate = chargingMethod.getRates().get("DEFAULT");
		} else {
			mapChargingRevenureRate = chargingMethod.getRates().get(operator);
		}
		// The rate map is keyed by the derived price as text, so each table price that can occur
		// must have an entry in the selected map.
		double methodChargingRevenureRate = Double
				.parseDouble(mapChargingRevenureRate.get(price + "")) / 100.0d;

		transactionSourceRef = cdr.getId();
		// The default merchant here is "unknown", which extractCDR keeps because it is not empty.
		merchant = StringUtils.isNotEmpty(cdr.getMerchant()) ? cdr.getMerchant() : "unknown";
		contentService = StringUtils.isNotEmpty(cdr.getApp_code()) ? cdr.getApp_code() : "Default App";
		chargingService = "SMS";
		paymentProvider = cdr.getPaymentProvider();
		telco = StringUtils.isNotEmpty(cdr.getMsisdn())
				? StringUtils.trimToEmpty(Utils.findMobileOperatorCode(cdr.getMsisdn()))
				: StringUtils.trimToEmpty(cdr.getTelco());
		if (StringUtils.isEmpty(telco)) {
			telco = "unknown";
		}
		msisdn = Utils.getFormatedMsisdn(cdr.getMsisdn());
		billingStatus = "1".equals(cdr.getBillingStatus()) ? (byte) 1 : (byte) 0;
		status = "1".equals(cdr.getStatus()) ? (byte) 1 : (byte) 0;
		message = cdr.getMsisdn() + "|" + cdr.getShortCode() + "|" + cdr.getMoMessage() + "|" + cdr.getMtMessage();
		if (message.length() > 250) {
			message = message.substring(0, 250);
		}
		// With both flags "1", price 5000 and a rate of 0.5, amount is 5000 and revenueA 2500;
		// with either flag unset, both are 0.
		amount = billingStatus > 0 && status > 0 ? price : 0;
		revenueA = billingStatus > 0 && status > 0 ? price * (methodChargingRevenureRate) : 0;
		chargingTime = cdr.getRequestTime();
		Calendar cal = Calendar.getInstance();
		cal.setTime(chargingTime);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		walletTransactionContent = String.format("SMS|ShortCode: %s|%.2f|moid:%s", shortCode, amount,
				cdr.getRequestId());
		createdTime = new Date();
		updatedTime = new Date();

		boolean isExtracted = this.extractCDR(transactionSourceRef, merchant, contentService, chargingService,
				paymentProvider, telco, msisdn, amount, revenueA, billingStatus, status, message,
				walletTransactionContent, chargingTime, hour, createdTime, updatedTime);
		if (isExtracted) {
			int exp = 1;
			if (status > 0 && amount > 0) {
				exp += calculateExpByTransAmount(amount);
			}
			gamificationService.asynIncExp(merchant, exp);
		}

		return isExtracted;
	}

	/**
	 * Normalizes an IAC record, whose price comes straight from its amount field, and stores it
	 * through extractCDR. Like SMS, it needs an msisdn, a price in the validatePrice table and
	 * both flag fields equal to "1" for non-zero money. The rate lookup and the stored telco can
	 * use different sources, so they may disagree for the same record.
	 */
	@Override
	public boolean extractIacCDR(IacCdr cdr, ChargingMethod chargingMethod) {

		String transactionSourceRef = "";
		String merchant = "";
		String contentService = "";
		String chargingService = "";
		String paymentProvider = "";
		String telco = "";
		String msisdn = "";
		byte billingStatus = 0;
		byte status = 0;
		String message = "";
		double amount = 0d;
		double revenueA = 0d;
		Date chargingTime = new Date();
		int hour = 0;
		String walletTransactionContent = "";
		Date createdTime = new Date();
		Date updatedTime = new Date();

		logger.info(new StringBuilder("IAC|").append(cdr.getId()).append("|").append(cdr.getStatus()).append("|")
				.append(cdr.getMerchant()).append("|").append(cdr.getCommand()).append("|")
				.append(cdr.getMoMessage()).append("|").append(dtFormat.format(cdr.getRequestTime())).toString());

		// validate msisdn
		if (StringUtils.isEmpty(cdr.getMsisdn())) {
			return false;
		}

		// validate price
		int price = cdr.getAmount();
		if (!validatePrice(price)) {
			return false;
		}

		Map<String, String> mapChargingRevenureRate = new HashMap<String, String>();
		// The record's own telco, trimmed and upper-cased, takes precedence for the rate lookup;
		// only when it is empty is the operator derived from the msisdn. Codes without a rate map
		// fall back to "DEFAULT".
		String operator = StringUtils.isNotEmpty(cdr.getTelco()) ? StringUtils.trimToEmpty(cdr.getTelco()).toUpperCase()
				: StringUtils.trimToEmpty(Utils.findMobileOperatorCode(cdr.getMsisdn())).toUpperCase();
		if (StringUtils.isEmpty(operator) || !chargingMethod.getRates().containsKey(operator)) {
			mapChargingRevenureRate = chargingMethod.getRates().get("DEFAULT");
		} else {
			mapChargingRevenureRate = chargingMethod.getRates().get(operator);
		}
		double methodChargingRevenureRate = Double
				.parseDouble(mapChargingRevenureRate.get(price + "")) / 100.0d;

		transactionSourceRef = cdr.getId();
		merchant = StringUtils.isNotEmpty(cdr.getMerchant()) ? cdr.getMerchant() : "unknown";
		contentService = StringUtils.isNotEmpty(cdr.getApp_code()) ? cdr.getApp_code() : "Default App";
		chargingService = "IAC";
		paymentProvider = cdr.getProvider();
		msisdn = Utils.getFormatedMsisdn(cdr.getMsisdn());
		// The stored telco uses the record's value only on an exact, case-sensitive match against
		// the operator list after trimming; otherwise it is derived from the msisdn, which is
		// non-empty here.
		if (Arrays.asList(SharedConstants.MOBILE_OPERATORS).contains(StringUtils.trimToEmpty(cdr.getTelco()))) {
			telco = StringUtils.trimToEmpty(cdr.getTelco());
		} else {
			telco = StringUtils.isNotEmpty(cdr.getMsisdn())
					? StringUtils.trimToEmpty(Utils.findMobileOperatorCode(cdr.getMsisdn()))
					: StringUtils.trimToEmpty(cdr.getTelco());
		}
		if (StringUtils.isEmpty(telco)) {
			telco = "unknown";
		}
		billingStatus = "1".equals(cdr.getBillingStatus()) ? (byte) 1 : (byte) 0;
		status = "1".equals(cdr.getStatus()) ? (byte) 1 : (byte) 0;
		message = cdr.getMsisdn() + "|" + cdr.getCommand() + "|" + cdr.getMoMessage() + "|" + cdr.getMtMessage();
		if (message.length() > 250) {
			message = message.substring(0, 250);
		}
		amount = billingStatus > 0 && status > 0 ? price : 0;
		revenueA = billingStatus > 0 && status > 0 ? price * (methodChargingRevenureRate) : 0;
		chargingTime = cdr.getRequestTime();
		Calendar cal = Calendar.getInstance();
		cal.setTime(chargingTime);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		walletTransactionContent = String.format("IAC|GameCode: %s|%.2f|moid:%s", cdr.getCommand(), amount,
				cdr.getRequestId());
		createdTime = new Date();
		updatedTime = new Date();

		boolean isExtracted = this.extractCDR(transactionSourceRef, merchant, contentService, chargingService,
				paymentProvider, telco, msisdn, amount, revenueA, billingStatus, status, message,
				walletTransactionContent, chargingTime, hour, createdTime, updatedTime);
		if (isExtracted) {
			int exp = 1;
			if (status > 0 && amount > 0) {
				exp += calculateExpByTransAmount(amount);
			}
			gamificationService.asynIncExp(merchant, exp);
		}

		return isExtracted;
	}

	/**
	 * Normalizes a bank payment record and stores it through extractCDR. The record needs a
	 * non-empty response code and an amount no larger than 5000000, the top of the validatePrice
	 * table; the table itself is not consulted, so any amount up to that cap passes. Response code
	 * "00" marks the record billed and successful, and revenueA is then the full amount with no
	 * channel rate applied.
	 */
	@Override
	public boolean extractBankCDR(BankCdr cdr, ChargingMethod bankCharging) {

		String transactionSourceRef = "";
		String merchant = "";
		String contentService = "";
		String chargingService = "";
		String paymentProvider = "";
		String telco = "";
		String msisdn = "";
		byte billingStatus = 0;
		byte status = 0;
		String message = "";
		double amount = 0d;
		double revenueA = 0d;
		Date chargingTime = new Date();
		int hour = 0;
		String walletTransactionContent = "";
		Date createdTime = new Date();
		Date updatedTime = new Date();

		logger.info(new StringBuilder("BANK|").append(cdr.getId()).append("|").append(cdr.getMerchant()).append("|")
				.append(cdr.getOrder_id()).append("|").append(cdr.getOrder_info()).append("|").append(cdr.getAmount())
				.append("|").append(cdr.getResponse_code()).append("|").append(dtFormat.format(cdr.getRequest_time()))
				.toString());

		// validate response code
		if (StringUtils.isEmpty(cdr.getResponse_code())) {
			return false;
		}

		// validate price
		if (cdr.getAmount() > 5000000) {
			return false;
		}

		transactionSourceRef = cdr.getId();
		merchant = StringUtils.isNotEmpty(cdr.getMerchant()) ? cdr.getMerchant() : "unknown";
		contentService = StringUtils.isNotEmpty(cdr.getApp_code()) ? cdr.getApp_code() : "Default App";
		chargingService = "BANK";
		paymentProvider = cdr.getProvider();
		// The card type fills the telco slot, so bank rows are grouped by it in the telco
		// statistics; a blank type becomes "unknown", and msisdn stays an empty string for bank
		// records.
		telco = StringUtils.trimToEmpty(cdr.getCard_type());
		if (StringUtils.isEmpty(telco)) {
			telco = "unknown";
		}
		billingStatus = "00".equalsIgnoreCase(cdr.getResponse_code()) ? (byte) 1 : (byte) 0;
		status = "00".equalsIgnoreCase(cdr.getResponse_code()) ? (byte) 1 : (byte) 0;
		message = cdr.getMerchant() + "|" + cdr.getOrder_id() + "|" + cdr.getOrder_info() + "|" + cdr.getAmount();
		if (message.length() > 250) {
			message = message.substring(0, 250);
		}
		// For example, response "00" with 200000 stores amount and revenueA of 200000, which in
		// extractCDR gives tax 18182 and revenue 181818 after rounding.
		amount = billingStatus > 0 && status > 0 ? cdr.getAmount() : 0;
		revenueA = billingStatus > 0 && status > 0 ? cdr.getAmount() : 0;
		chargingTime = cdr.getRequest_time();
		Calendar cal = Calendar.getInstance();
		cal.setTime(chargingTime);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		walletTransactionContent = String.format("BANK|orderid: %s|%.2f", cdr.getOrder_id(), amount);
		createdTime = new Date();
		updatedTime = new Date();

		boolean isExtracted = this.extractCDR(transactionSourceRef, merchant, contentService, chargingService,
				paymentProvider, telco, msisdn, amount, revenueA, billingStatus, status, message,
				walletTransactionContent, chargingTime, hour, createdTime, updatedTime);
		// The same experience rule as the other channels applies, so a successful 200000 payment
		// scores 1 + 20 = 21 points.
		if (isExtracted) {
			int exp = 1;
			if (status > 0 && amount > 0) {
				exp += calculateExpByTransAmount(amount);
			}
			gamificationService.asynIncExp(merchant, exp);
		}

		return isExtracted;
	}

	/**
	 * Stand-alone entry point that only prints 792 / 1000, which is 0.792; it touches none of the
	 * service's fields or collaborators.
	 */
	public static void main(String[] args) {
		double rate = 792.0d / 1000d;
		System.out.println(rate);
	}
}
