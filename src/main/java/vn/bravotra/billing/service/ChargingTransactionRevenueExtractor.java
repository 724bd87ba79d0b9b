/*
 * Recomputes merchant and provider revenue shares for charging transactions in a date range and
 * rebuilds the payment-profile and statistic tables derived from them. reset zeroes the revenue
 * columns and extraction flag of matching transactions and deletes the matching profile and
 * statistic rows, all in one database transaction. getTotal4Execute counts transactions still
 * flagged as not extracted. The public execute reads a batch of them in charging-time order and
 * hands each row to the private execute. That method, in its own transaction per row, marks the
 * row extracted, resolves profiles and rates, accumulates payment profiles, writes the revenue
 * back and adds the row to eight day and hour aggregates; main wires the bean and drives reset,
 * then repeated count-and-batch passes.
 */
package vn.bravotra.billing.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import vn.bravotra.billing.model.ProviderProfile;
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
import vn.bravotra.wallet.extractor.MerchantProviderStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantProviderStatisticHourExtractor;
import vn.bravotra.wallet.extractor.MerchantTelcoStatisticDayExtractor;
import vn.bravotra.wallet.extractor.MerchantTelcoStatisticHourExtractor;
import vn.bravotra.wallet.extractor.ProviderPaymentProfileExtractor;

public class ChargingTransactionRevenueExtractor {
	/**
	 * Used only to log the rollback in the per-row execute; every other path prints to standard
	 * output or prints stack traces.
	 */
	private static Logger logger = Logger.getLogger(ChargingTransactionRevenueExtractor.class);

	/**
	 * Every public method, and each processed row, borrows its own connection from this pool.
	 * While a batch runs, the connection holding the SELECT result set stays open alongside the
	 * per-row connection, so a batch holds two connections at once.
	 */
	private DataSource dataSource;
	private MerchantProfileService merchantProfileService;
	private ProviderProfileManager providerProfileManager;
	/**
	 * Writes the computed revenue and profile fields back onto the charging transaction row, using
	 * the caller's connection so the write joins the per-row transaction.
	 */
	private ChargingTransactionExtractor chargingTransactionExtractor;
	/**
	 * Both payment-profile extractors take the per-row connection: getCurrentAmount supplies the
	 * accumulated amount that selects a rate, and execute adds the row's revenue to the profile.
	 */
	private MerchantPaymentProfileExtractor merchantPaymentProfileExtractor;
	private ProviderPaymentProfileExtractor providerPaymentProfileExtractor;
	/**
	 * The eight statistic extractors come in day and hour pairs for four groupings: provider,
	 * content, telco and price. Each one is fed every processed row, and reset deletes from the
	 * eight tables of the same names.
	 */
	private MerchantProviderStatisticDayExtractor merchantProviderStatisticDayExtractor;
	private MerchantProviderStatisticHourExtractor merchantProviderStatisticHourExtractor;
	private MerchantContentStatisticDayExtractor merchantContentStatisticDayExtractor;
	private MerchantContentStatisticHourExtractor merchantContentStatisticHourExtractor;
	private MerchantTelcoStatisticDayExtractor merchantTelcoStatisticDayExtractor;
	private MerchantTelcoStatisticHourExtractor merchantTelcoStatisticHourExtractor;
	private MerchantPriceStatisticDayExtractor merchantPriceStatisticDayExtractor;
	private MerchantPriceStatisticHourExtractor merchantPriceStatisticHourExtractor;
	
	/**
	 * None of the injected collaborators is null-checked. dataSource is used by every method; the
	 * other collaborators are used only by the per-row execute, so all must be set before a batch
	 * runs.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
	
	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}

	public void setChargingTransactionExtractor(ChargingTransactionExtractor chargingTransactionExtractor) {
		this.chargingTransactionExtractor = chargingTransactionExtractor;
	}

	public void setMerchantPaymentProfileExtractor(MerchantPaymentProfileExtractor merchantPaymentProfileExtractor) {
		this.merchantPaymentProfileExtractor = merchantPaymentProfileExtractor;
	}

	public void setProviderPaymentProfileExtractor(ProviderPaymentProfileExtractor providerPaymentProfileExtractor) {
		this.providerPaymentProfileExtractor = providerPaymentProfileExtractor;
	}

	public void setMerchantProviderStatisticDayExtractor(
			MerchantProviderStatisticDayExtractor merchantProviderStatisticDayExtractor) {
		this.merchantProviderStatisticDayExtractor = merchantProviderStatisticDayExtractor;
	}

	public void setMerchantProviderStatisticHourExtractor(
			MerchantProviderStatisticHourExtractor merchantProviderStatisticHourExtractor) {
		this.merchantProviderStatisticHourExtractor = merchantProviderStatisticHourExtractor;
	}

	public void setMerchantContentStatisticDayExtractor(
			MerchantContentStatisticDayExtractor merchantContentStatisticDayExtractor) {
		this.merchantContentStatisticDayExtractor = merchantContentStatisticDayExtractor;
	}

	public void setMerchantContentStatisticHourExtractor(
			MerchantContentStatisticHourExtractor merchantContentStatisticHourExtractor) {
		this.merchantContentStatisticHourExtractor = merchantContentStatisticHourExtractor;
	}

	public void setMerchantTelcoStatisticDayExtractor(
			MerchantTelcoStatisticDayExtractor merchantTelcoStatisticDayExtractor) {
		this.merchantTelcoStatisticDayExtractor = merchantTelcoStatisticDayExtractor;
	}

	public void setMerchantTelcoStatisticHourExtractor(
			MerchantTelcoStatisticHourExtractor merchantTelcoStatisticHourExtractor) {
		this.merchantTelcoStatisticHourExtractor = merchantTelcoStatisticHourExtractor;
	}

	public void setMerchantPriceStatisticDayExtractor(
			MerchantPriceStatisticDayExtractor merchantPriceStatisticDayExtractor) {
		this.merchantPriceStatisticDayExtractor = merchantPriceStatisticDayExtractor;
	}

	public void setMerchantPriceStatisticHourExtractor(
			MerchantPriceStatisticHourExtractor merchantPriceStatisticHourExtractor) {
		this.merchantPriceStatisticHourExtractor = merchantPriceStatisticHourExtractor;
	}

	/**
	 * Returns true only after every statement below has committed together; any SQLException rolls
	 * all of them back and yields false. A null bound drops that condition, so reset(null, null)
	 * clears every transaction row and every row of the ten profile and statistic tables.
	 */
	public boolean reset(Date fromDate, Date toDate) {
		System.out.println("START RESET");
		// The transaction bounds here are widened with `Utils.getStartOfDay`/`getEndOfDay`,
		// the same way `getTotal4Execute` and `execute` widen them.
		String strSQL = "UPDATE `1pay`.`charging_transaction` SET `merchant_revenue` = ?, `merchant_payment_profile`= ?, `provider_revenue` = ?, `provider_payment_profile`= ?, `is_extract` = ? WHERE 1=1";
		// Clauses are appended in the same order the parameters are bound below, which keeps the
		// running index aligned with the placeholders.
		if (fromDate != null)
			strSQL += " AND `charging_time` >= ?";

		if (toDate != null)
			strSQL += " AND `charging_time` <= ?";

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = dataSource.getConnection();
			// set auto commit false
			conn.setAutoCommit(false);
			// The five SET values take positions 1 to 5. The optional bounds then take 6 and 7, or
			// 6 alone when only one of them is given.
			int index = 1;

			pstmt = conn.prepareStatement(strSQL);
			// Revenues become 0, profile codes empty and is_extract 0, which is the state that
			// getTotal4Execute and execute select for reprocessing.
			pstmt.setDouble(index++, 0);
			pstmt.setString(index++, "");
			pstmt.setDouble(index++, 0);
			pstmt.setString(index++, "");
			pstmt.setByte(index++, (byte) 0);

			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			int affectedRows = pstmt.executeUpdate();

			// An empty range counts as failure: the exception skips every delete, rolls back and
			// makes reset return false, so main runs no batches.
			if (affectedRows == 0) {
				throw new SQLException("Update failed, no rows affected.");
			}

			// -------------------------------

			pstmt.close();
			// Payment profiles are matched on their own start_date and end_date against bounds
			// from Utils.getStartOfMonth and getEndOfMonth, not the day bounds used for
			// transactions. Only profiles lying wholly inside that window are deleted; one whose
			// dates reach past either bound is kept.
			strSQL = "DELETE FROM `1pay`.`merchant_payment_profile` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `start_date` >= ?";

			if (toDate != null)
				strSQL += " AND `end_date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfMonth(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfMonth(toDate).getTime()));

			// Unlike the transaction update, a delete that removes nothing is accepted, because
			// this count is never checked.
			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			// Provider profiles are cleared with the same month-based window as merchant profiles.
			strSQL = "DELETE FROM `1pay`.`provider_payment_profile` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `start_date` >= ?";

			if (toDate != null)
				strSQL += " AND `end_date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfMonth(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfMonth(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			// Each statistic table is cleared on its date column with the same day-widened bounds
			// as the transactions, so hour tables are cleared for whole days too.
			strSQL = "DELETE FROM `1pay`.`merchant_content_statistic_day` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_content_statistic_hour` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_price_statistic_day` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_price_statistic_hour` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_provider_statistic_day` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_provider_statistic_hour` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_telco_statistic_day` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// -------------------------------

			pstmt.close();
			strSQL = "DELETE FROM `1pay`.`merchant_telco_statistic_hour` WHERE 1=1";
			if (fromDate != null)
				strSQL += " AND `date` >= ?";

			if (toDate != null)
				strSQL += " AND `date` <= ?";
			
			index = 1;
			pstmt = conn.prepareStatement(strSQL);
			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			affectedRows = pstmt.executeUpdate();

			// This one commit covers the update and all ten deletes, so statistics are never left
			// deleted while transactions stay marked as extracted.
			conn.commit();

			return true;
		} catch (SQLException sqle) {
			sqle.printStackTrace();

			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Always make sure result sets and statements are closed,
			// and the connection is returned to the pool
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
				conn = null;
			}
		}
		// Reached only after an SQLException was caught, since the success path returns from
		// inside the try.
		System.out.println("FINISH RESET");
		return false;
	}

	/**
	 * Returns how many rows have is_extract 0 and match the optional service and the day-widened
	 * bounds. It returns 0 both when none match and when the query fails, and main's loop stops on
	 * either.
	 */
	public int getTotal4Execute(String chargingService, Date fromDate, Date toDate) {
		String strSQL = "SELECT count(`id`) FROM `1pay`.`charging_transaction` WHERE 1=1 AND `is_extract` = ?";

		// A null or empty service adds no filter and binds nothing, so the index still matches the
		// placeholders.
		if (StringUtils.isNotEmpty(chargingService))
			strSQL += " AND `charging_service`= ? ";

		if (fromDate != null)
			strSQL += " AND `charging_time` >= ?";

		if (toDate != null)
			strSQL += " AND `charging_time` <= ?";

		System.out.println(strSQL);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int total = 0;

		try {
			conn = dataSource.getConnection();
			
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;

			// is_extract = ? is always the first placeholder, so it is bound before any of the
			// optional ones.
			pstmt.setByte(index++, (byte) 0);
			if (StringUtils.isNotEmpty(chargingService))
				pstmt.setString(index++, chargingService);

			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			rs = pstmt.executeQuery();

			// process query results
			while (rs.next()) {
				total = rs.getInt(1);
				break;
			}

		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} finally {
			// Always make sure result sets and statements are closed,
			// and the connection is returned to the pool
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
				rs = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
				conn = null;
			}
		}

		return total;
	}
	
	/**
	 * Processes up to limit unextracted rows, oldest charging_time first. Each row commits or
	 * rolls back on its own, so one failing row leaves earlier rows extracted and later rows still
	 * run. Per-row results are ignored here; the caller notices failures only when the next count
	 * does not drop.
	 */
	public void execute(String chargingService, Date fromDate, Date toDate, int limit) {
		String strSQL = "SELECT * FROM `1pay`.`charging_transaction` WHERE 1=1 AND `is_extract` = ?";

		if (StringUtils.isNotEmpty(chargingService))
			strSQL += " AND `charging_service`= ? ";

		if (fromDate != null)
			strSQL += " AND `charging_time` >= ?";

		if (toDate != null)
			strSQL += " AND `charging_time` <= ?";

		strSQL += " ORDER BY `charging_time` ASC";
		
		// A limit of zero or less leaves the query unbounded. Offset 0 is correct on every pass,
		// because rows processed earlier now have is_extract 1 and fall out of the filter; limit
		// 1000 gives LIMIT 0,1000.
		if (limit > 0)
			strSQL += " LIMIT 0," + limit;

		System.out.println(strSQL);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = dataSource.getConnection();
			
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;

			pstmt.setByte(index++, (byte) 0);
			if (StringUtils.isNotEmpty(chargingService))
				pstmt.setString(index++, chargingService);

			if (fromDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getStartOfDay(fromDate).getTime()));

			if (toDate != null)
				pstmt.setTimestamp(index++, new Timestamp(Utils.getEndOfDay(toDate).getTime()));

			rs = pstmt.executeQuery();

			// process query results
			while (rs.next()) {
				int chargingTransid = rs.getInt("id");
				String transactionSourceRef = rs.getString("transaction_ref");
				String merchant = rs.getString("merchant");
				String contentService = rs.getString("content_service");
				String paymentProvider = rs.getString("payment_provider");
				// The service parameter is overwritten with each row's own value. The query's
				// filter was already bound, so this only changes what is passed on per row.
				chargingService = rs.getString("charging_service");
				String telco = rs.getString("telco");

				double amount = rs.getDouble("amount");
				double revenueA = rs.getDouble("revenue_a");
				double tax = rs.getDouble("tax");
				double revenue = rs.getDouble("revenue");

				byte billingStatus = rs.getByte("billing_status");
				byte status = rs.getByte("status");

				// charging_time
				Date chargingTime = new Date(rs.getTimestamp("charging_time").getTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(chargingTime);
				// The hour of day (0 to 23) is taken in the JVM default time zone and feeds the
				// hour aggregates; a charge at 14:30 gives 14.
				int hour = cal.get(Calendar.HOUR_OF_DAY);

				// Called while this result set is still open. The private method uses a second
				// connection, so its commits are independent of this read.
				execute(chargingTransid, transactionSourceRef, merchant, contentService, chargingService, 
						paymentProvider, telco, amount, revenueA, tax,
						revenue, billingStatus, status,
						chargingTime, hour);
			}

		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} finally {
			// Always make sure result sets and statements are closed,
			// and the connection is returned to the pool
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
				rs = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
				pstmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
				conn = null;
			}
		}
	}

	/**
	 * Returns true only when the whole row has committed. is_extract is set first, in the same
	 * transaction as every profile and aggregate update, so on rollback the row returns to
	 * is_extract 0 and a later batch picks it up again.
	 */
	private boolean execute(int chargingTransId, String transactionSourceRef, String merchant, String contentService, String chargingService,
			String paymentProvider, String telco, double amount, double revenueA, double tax, double revenue, byte billingStatus, byte status, Date chargingTime, int hour) {
		String merchantPaymentProfile;
		String providerPaymentProfile;
		boolean result = false;

		// A telco value of EVN, in any case, is replaced by VTM before any lookup, so rates,
		// profiles and telco statistics all see VTM.
		if ("EVN".equalsIgnoreCase(telco))
			telco = "VTM";

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = dataSource.getConnection();
			// set auto commit false
			conn.setAutoCommit(false);

			pstmt = conn.prepareStatement("UPDATE `1pay`.`charging_transaction` SET `is_extract` = ? WHERE `id` = ?");
			int index = 1;
			pstmt.setByte(index++, (byte) 1);
			pstmt.setInt(index++, chargingTransId);

			int affectedRows = pstmt.executeUpdate();

			// If no row matches the id, the exception aborts before any profile or statistic is
			// touched.
			if (affectedRows == 0) {
				throw new SQLException("Update failed, no rows affected.");
			}

			//-----------THONG TIN THANH TOAN CUA MERCHANT---------------

			double merchantRevenue = 0;
			merchantPaymentProfile = "";

			String merchantContract = "";
			String merchantPolicy = "";

			// If the merchant has no active profile, the default active profile is used. When a
			// contract exists for the merchant, that profile takes the contract's merchant, the
			// contract info and a profile code of merchant plus _merchant_profile; for merchant M1
			// the code becomes M1_merchant_profile.
			MerchantProfile merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant);
			if (merchantProfile == null) {
				merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
				MerchantContract contractInfo = merchantProfileService.findMerchantContractByMerchant(merchant);
				if(merchantProfile != null && contractInfo != null){
					merchantProfile.setMerchant(contractInfo.getMerchant());
					merchantProfile.setProfileCode(contractInfo.getMerchant() + "_merchant_profile");
					merchantProfile.setContractInfo(contractInfo);	
				}
			}

			// With neither its own profile nor a default, the row fails through the normal
			// SQLException path, is rolled back and stays unextracted.
			if (merchantProfile == null)
				throw new SQLException(merchant + "'s Profile not existeds");

			merchantPaymentProfile = StringUtils.trimToEmpty(merchantProfile.getProfileCode());
			merchantContract = StringUtils.trimToEmpty(merchantProfile.getContractInfo().getContractType());
			merchantPolicy = StringUtils.trimToEmpty(merchantProfile.getContractInfo().getPaymentPolicy());
			// A 15_1 or 15+1 policy is split by day of month: a charge on the 15th gets 15_1_1,
			// one on the 16th gets 15_1_2. This split value, not the raw policy, is what is stored
			// on the row and grouped on in the aggregates.
			if("15_1".equalsIgnoreCase(merchantPolicy) || "15+1".equalsIgnoreCase(merchantPolicy)){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(chargingTime);
				int day = calendar.get(Calendar.DATE);
				merchantPolicy = (day < 16) ? "15_1_1" : "15_1_2";
			}

			// The accumulated amount is read before this row is added below, so the rate reflects
			// only what earlier rows put into the profile. Telco is passed only when the service
			// is CARD, in any case; every other service is queried with a null telco.
			double currentMerchantAmount = merchantPaymentProfileExtractor.getCurrentAmount(conn, merchant,
					merchantPaymentProfile, chargingService, "CARD".equalsIgnoreCase(chargingService) ? telco : null,
					chargingTime);
			double merchantRate = merchantProfileService.getCharingRate(merchantProfile, currentMerchantAmount,
					chargingService, telco);
			// Shares and profile totals change only when billing status, status and revenue are
			// all positive; otherwise merchantRevenue stays 0. Example: revenue 10000 at rate 0.8
			// gives 8000.
			if ((billingStatus > 0 && status > 0) && revenue > 0) {
				merchantRevenue = revenue * merchantRate;

				// add to merchant profile
				merchantPaymentProfileExtractor.execute(conn, merchant, merchantPaymentProfile, chargingService, telco,
						revenue, merchantRevenue, chargingTime);
			}

			//-----------THONG TIN THANH TOAN CUA PROVIDER---------------

			double providerRevenue = 0;
			providerPaymentProfile = "";
			
			String providerContract = "";
			String providerPolicy = "";

			ProviderProfile providerProfile = providerProfileManager.getProviderProfile(paymentProvider, 1);
			// A missing provider profile aborts the row the same way a missing merchant profile
			// does.
			if (providerProfile == null)
				throw new SQLException(paymentProvider + "'s Profile not existeds");

			providerPaymentProfile = StringUtils.trimToEmpty(providerProfile.getProfileCode());
			
			providerContract = StringUtils.trimToEmpty(providerProfile.getContractType());
			providerPolicy = StringUtils.trimToEmpty(providerProfile.getPaymentPolicy());
			// Uses the same day-of-month split as the merchant policy above.
			if("15_1".equalsIgnoreCase(providerPolicy) || "15+1".equalsIgnoreCase(providerPolicy)){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(chargingTime);
				int day = calendar.get(Calendar.DATE);
				providerPolicy = (day < 16) ? "15_1_1" : "15_1_2";
			}
			
			// Unlike the merchant lookup, telco is passed here for every service.
			double currentProviderAmount = providerPaymentProfileExtractor.getCurrentAmount(conn, paymentProvider,
					providerPaymentProfile, chargingService, telco, chargingTime);
			double providerRate = providerProfileManager.getCharingRate(providerProfile, currentProviderAmount,
					chargingService, telco, true);
			if ((billingStatus > 0 && status > 0) && revenue > 0) {
				// Computed the same way as the merchant share: revenue 10000 at a provider rate of
				// 0.9 gives 9000.
				providerRevenue = revenue * providerRate;

				// add to provider profile
				providerPaymentProfileExtractor.execute(conn, paymentProvider, providerPaymentProfile, chargingService,
						telco, revenue, providerRevenue, chargingTime);
			}

			// The columns that reset cleared are written only for billed rows. Other rows keep the
			// zero and empty values that reset left there.
			if ((billingStatus > 0 && status > 0) && revenue > 0) {
				// update charging commision
				chargingTransactionExtractor.updateChargingRevenue(conn, chargingTransId, merchantRevenue,
						merchantPaymentProfile, merchantContract, merchantPolicy, providerRevenue, providerPaymentProfile, providerContract, providerPolicy);
			}

			// STATISTIC DAY
			int numOfTrans = 1;
			// Every row, billed or not, is added to all eight aggregates with a count of 1 and its
			// raw amounts; an unbilled row adds 0 merchant and provider revenue. The price
			// aggregates key on (int) amount, which drops any fraction, so 10000.75 is grouped as
			// 10000.
			merchantProviderStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime,
					chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans, amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);
			
			// STATISTIC HOUR
			merchantProviderStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime, hour,
					chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans, amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);
			
			// STATISTIC DAY
			merchantContentStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime,
					contentService, chargingService, paymentProvider, providerContract, providerPolicy, 
					numOfTrans, amount, revenueA, tax,
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// STATISTIC HOUR
			merchantContentStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime, hour,
					contentService, chargingService, paymentProvider, providerContract, providerPolicy,
					numOfTrans, amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// STATISTIC DAY
			merchantTelcoStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime,
					telco, chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans,
					amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// STATISTIC HOUR
			merchantTelcoStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime, hour, 
					telco, chargingService, paymentProvider, providerContract, providerPolicy, 
					numOfTrans, amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// STATISTIC DAY
			merchantPriceStatisticDayExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime,
					(int) amount, chargingService, paymentProvider, providerContract, providerPolicy, numOfTrans,
					amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// STATISTIC HOUR
			merchantPriceStatisticHourExtractor.execute(conn, merchant, merchantContract, merchantPolicy, chargingTime,
					hour, (int) amount, chargingService, paymentProvider, providerContract, providerPolicy, 
					numOfTrans, amount, revenueA, tax, 
					revenue, merchantRevenue, providerRevenue,
					billingStatus, status);

			// One commit makes the extracted flag, the profile totals, the revenue columns and all
			// eight aggregates visible together.
			conn.commit();
			result = true;
		} catch (SQLException sqle) {
			sqle.printStackTrace();

			if (conn != null) {
				try {
					logger.error("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Always make sure result sets and statements are closed,
			// and the connection is returned to the pool
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
				pstmt = null;
			}

			if (conn != null) {
				try {
					// Anything not committed is rolled back, then auto-commit is switched back on
					// before the connection is returned to the pool.
					if (!result) {
						try {
							conn.rollback();
						} catch (SQLException e) {
						}
					}
					conn.setAutoCommit(true);
					conn.close();
				} catch (SQLException e) {
				}
				conn = null;
			}
		}

		return result;
	}
	
	
	/**
	 * Used only by main to parse the range bounds, in the JVM default time zone.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The bean and all its collaborators come from the Spring XML context loaded from the
	 * classpath.
	 */
	public static void main(String[] args) throws Exception {
		ChargingTransactionRevenueExtractor extractor = new ClassPathXmlApplicationContext("/vn/bravotra/wallet/wallet-application-context.xml").getBean(ChargingTransactionRevenueExtractor.class);

		// These bounds are widened again to whole days by reset, by each count and by each batch.
		Date fromDate = dtFormat.parse("2013-09-01 00:00:00");
		Date toDate = dtFormat.parse("2013-09-30 23:59:59");
		

		// Batches run only if the reset committed. Each pass processes at most 1000 rows and is
		// followed by a recount, until no waiting row is counted or a pass makes no progress.
		if(extractor.reset(fromDate, toDate)){
			// A null service adds no service filter, so transactions of every charging service are
			// counted and processed.
			String chargingService = null;
			
			int total = extractor.getTotal4Execute(chargingService, fromDate, toDate);
			// Starting at Integer.MAX_VALUE lets the first pass run for any positive count.
			int previousTotal = Integer.MAX_VALUE;
			while(total > 0 && total < previousTotal){
				System.out.println(total);
				// Each pass reads the oldest 1000 rows still unextracted. Rows that failed and
				// rolled back are read again on the next pass.
				extractor.execute(chargingService, fromDate, toDate, 1000);
				previousTotal = total;
				total = extractor.getTotal4Execute(chargingService, fromDate, toDate);
			}
			
			System.out.println("FINISH");
		}
	}
}
