/*
 * Reads merchant dashboard statistics from pre-aggregated day and hour tables through Spring JDBC,
 * and limits each query to the merchants the calling account may see. Each query method builds its
 * SQL text and a matching argument list one clause at a time. It resolves the merchant scope
 * through findMerchantsOfDepartment or findMyOwnMerchants, which read static caches in
 * AccountCacheBuilder and SharedConstants and the injected AccountDAO. It then runs the query with
 * one of the inner row mappers. For admin-type accounts it multiplies the counters and amounts by
 * SharedConstants.MBIZ_RATE when that rate lies strictly between 0 and 1. The catalog name and
 * AccountDAO arrive through setters and must be set before queries run; the class's own static
 * state is the logger, a synchronized date formatter and a group-by pattern.
 */
package vn.bravotra.dashboard.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

import vn.bravotra.account.cache.AccountCacheBuilder;
import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.dashboard.bean.MerchantStatistic;
import vn.bravotra.dashboard.dao.DashBoardDAO;
import vn.bravotra.pojos.MerchantContentStatisticDay;
import vn.bravotra.pojos.MerchantContentStatisticHour;
import vn.bravotra.pojos.MerchantPriceStatisticDay;
import vn.bravotra.pojos.MerchantPriceStatisticHour;
import vn.bravotra.pojos.MerchantProviderStatisticDay;
import vn.bravotra.pojos.MerchantProviderStatisticHour;
import vn.bravotra.pojos.MerchantTelcoStatisticDay;
import vn.bravotra.pojos.MerchantTelcoStatisticHour;
import vn.bravotra.pojos.PaymentProvider;
import vn.bravotra.utils.Utils;

/**
 * Every query runs through getJdbcTemplate() from SimpleJdbcDaoSupport, so a DataSource or
 * JdbcTemplate must be injected into the superclass before any database method is called. The
 * inner mappers are non-static inner classes, so each instance holds a reference to this DAO,
 * although none of them reads its fields.
 */
public class DashBoardDAOImpl extends SimpleJdbcDaoSupport implements DashBoardDAO {

	/**
	 * Turns one row of the aggregated content-by-day query into a MerchantContentStatisticDay,
	 * reading each value by column label. The labels are the AS aliases in getMcContDays, which
	 * reuse the table's own column names, so renaming an alias there makes the matching rs.getXxx
	 * call throw SQLException for an unknown column. By JDBC rules a NULL in an int or double
	 * column comes back as 0, and a NULL date comes back as null.
	 */
	private class MerchantContentStatisticDayMapper implements ParameterizedRowMapper<MerchantContentStatisticDay> {
		@Override
		public MerchantContentStatisticDay mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantContentStatisticDay item = new MerchantContentStatisticDay();
			item.setChargingService(rs.getString("charging_service"));
			item.setContentService(rs.getString("content_service"));
			item.setDate(rs.getDate("date"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Same column mapping as the content day mapper, plus hour. Hour is read with getByte, so the
	 * column is expected to hold small values such as 0 to 23, which fit the signed byte range.
	 */
	private class MerchantContentStatisticHourMapper implements ParameterizedRowMapper<MerchantContentStatisticHour> {
		@Override
		public MerchantContentStatisticHour mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantContentStatisticHour item = new MerchantContentStatisticHour();
			item.setChargingService(rs.getString("charging_service"));
			item.setContentService(rs.getString("content_service"));
			item.setDate(rs.getDate("date"));
			item.setHour(rs.getByte("hour"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Maps price-dimension day rows. The content_service column of the content mapper is replaced
	 * by price, read as an int, and the remaining labels follow the aliases in getMcPriceDays.
	 */
	private class MerchantPriceStatisticDayMapper implements ParameterizedRowMapper<MerchantPriceStatisticDay> {
		@Override
		public MerchantPriceStatisticDay mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantPriceStatisticDay item = new MerchantPriceStatisticDay();
			item.setChargingService(rs.getString("charging_service"));
			item.setPrice(rs.getInt("price"));
			item.setDate(rs.getDate("date"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Hour form of the price mapper. It needs both date and hour in the result, and both
	 * getMcPriceHours queries always select them.
	 */
	private class MerchantPriceStatisticHourMapper implements ParameterizedRowMapper<MerchantPriceStatisticHour> {
		@Override
		public MerchantPriceStatisticHour mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantPriceStatisticHour item = new MerchantPriceStatisticHour();
			item.setChargingService(rs.getString("charging_service"));
			item.setPrice(rs.getInt("price"));
			item.setDate(rs.getDate("date"));
			item.setHour(rs.getByte("hour"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Maps provider-level day rows, which carry no content, price or telco column. Only
	 * getMerchantProviderStatisticDays uses it; getMerchantStatistic reads the same table through
	 * MerchantStatisticMapper instead.
	 */
	private class MerchantProviderStatisticDayMapper implements ParameterizedRowMapper<MerchantProviderStatisticDay> {
		@Override
		public MerchantProviderStatisticDay mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantProviderStatisticDay item = new MerchantProviderStatisticDay();
			item.setChargingService(rs.getString("charging_service"));
			item.setDate(rs.getDate("date"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Hour form of the provider mapper, shared by both getMerchantProviderStatisticHours
	 * overloads.
	 */
	private class MerchantProviderStatisticHourMapper implements ParameterizedRowMapper<MerchantProviderStatisticHour> {
		@Override
		public MerchantProviderStatisticHour mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantProviderStatisticHour item = new MerchantProviderStatisticHour();
			item.setChargingService(rs.getString("charging_service"));
			item.setDate(rs.getDate("date"));
			item.setHour(rs.getByte("hour"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Reads the narrower merchant summary: charging service, merchant, the six counters, and the
	 * amount and revenue sums. getMerchantStatistic also selects merchant and provider revenue
	 * sums, but this mapper leaves them unread, so they never reach the MerchantStatistic bean.
	 */
	private class MerchantStatisticMapper implements ParameterizedRowMapper<MerchantStatistic> {
		@Override
		public MerchantStatistic mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantStatistic item = new MerchantStatistic();
			item.setChargingService(rs.getString("charging_service"));
			item.setMerchant(rs.getString("merchant"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			return item;
		}
	}
	
	/**
	 * Maps telco-dimension day rows. Unlike every other mapper here, it tolerates a failure while
	 * reading the date.
	 */
	private class MerchantTelcoStatisticDayMapper implements ParameterizedRowMapper<MerchantTelcoStatisticDay> {
		@Override
		public MerchantTelcoStatisticDay mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantTelcoStatisticDay item = new MerchantTelcoStatisticDay();
			item.setChargingService(rs.getString("charging_service"));
			item.setTelco(rs.getString("telco"));
			// Any exception from reading date is caught, and the row is stamped with the current
			// time instead. The other columns are still mapped and the row is kept, so callers see
			// the current date on that row.
			try{
				item.setDate(rs.getDate("date"));
			}catch(Exception ex){
				item.setDate(new Date());
			}
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Hour form of the telco mapper. Here a failure while reading date propagates as SQLException,
	 * like a failure on any other column.
	 */
	private class MerchantTelcoStatisticHourMapper implements ParameterizedRowMapper<MerchantTelcoStatisticHour> {
		@Override
		public MerchantTelcoStatisticHour mapRow(ResultSet rs, int numRow) throws SQLException {
			MerchantTelcoStatisticHour item = new MerchantTelcoStatisticHour();
			item.setChargingService(rs.getString("charging_service"));
			item.setTelco(rs.getString("telco"));
			item.setDate(rs.getDate("date"));
			item.setHour(rs.getByte("hour"));
			item.setMerchant(rs.getString("merchant"));
			item.setMerchantContract(rs.getString("merchant_contract"));
			item.setMerchantPolicy(rs.getString("merchant_policy"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setProviderContract(rs.getString("provider_contract"));
			item.setProviderPolicy(rs.getString("provider_policy"));
			item.setTotalTrans(rs.getInt("total_trans"));
			item.setTotalSuccess(rs.getInt("total_success"));
			item.setTotalFailure(rs.getInt("total_failure"));
			item.setTotalBillingTrans(rs.getInt("total_billing_trans"));
			item.setTotalBillingSuccess(rs.getInt("total_billing_success"));
			item.setTotalBillingFailure(rs.getInt("total_billing_failure"));
			item.setTotalAmount(rs.getDouble("total_amount"));
			item.setTotalRevenue(rs.getDouble("total_revenue"));
			item.setTotalMerchantRevenue(rs.getDouble("total_merchant_revenue"));
			item.setTotalProviderRevenue(rs.getDouble("total_provider_revenue"));
			return item;
		}
	}
	
	/**
	 * Maps a full payment_provider row fetched with SELECT *, so it depends on the table having
	 * these exact column names. The two timestamps are copied into plain java.util.Date objects
	 * through getTime(), which is called directly on the returned Timestamp. Both columns must
	 * therefore be non-null for a row to map.
	 */
	private class PaymentProviderMapper implements ParameterizedRowMapper<PaymentProvider> {
		@Override
		public PaymentProvider mapRow(ResultSet rs, int numRow) throws SQLException {
			PaymentProvider item = new PaymentProvider();
			item.setId(rs.getInt("id"));
			item.setPaymentProvider(rs.getString("payment_provider"));
			item.setChargingService(rs.getString("charging_service"));
			item.setStatus(rs.getByte("status"));
			item.setCreatedTime(new Date(rs.getTimestamp("created_time").getTime()));
			item.setModifiedTime(new Date(rs.getTimestamp("modified_time").getTime()));
			return item;
		}
	}

	/**
	 * The logger is keyed to the DashBoardDAO interface rather than this class. The logging
	 * category configured for the interface therefore controls the SQL trace lines that every
	 * query method writes.
	 */
	final static Logger logger = Logger.getLogger(DashBoardDAO.class);
	
	/**
	 * Schema prefix written in front of each statistics table and payment_provider, as
	 * catalog.`table`. It carries its own backquotes and is pasted into the SQL text rather than
	 * bound as a parameter, so any replacement must be a complete quoted identifier. The three
	 * totals queries near the end do not use it; they name their tables unqualified, so those
	 * resolve against the connection's default schema.
	 */
	private String databaseCatalog = "`1pay`";
	/**
	 * Only findMyOwnMerchants uses this, for the admin and merchant_manager lookups. It stays null
	 * until setAccountDAO runs, and those branches call it without a null check.
	 */
	private AccountDAO	accountDAO;

	/**
	 * Sets the schema prefix. The field is read each time SQL is built, so a new value applies to
	 * every later query.
	 */
	public void setDatabaseCatalog(String databaseCatalog) {
		this.databaseCatalog = databaseCatalog;
	}

	/**
	 * Sets the account lookup that findMyOwnMerchants uses when it resolves which merchants an
	 * account owns.
	 */
	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	/**
	 * Shared yyyy-MM-dd formatter, used only to render dates in the log lines. SimpleDateFormat
	 * keeps a mutable Calendar, so the three-argument format is overridden as synchronized;
	 * DateFormat.format(Date) delegates to that method. Threads calling it on this single static
	 * instance therefore take turns. parse is not overridden, and this class only formats.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/**
	 * Accepts one column reference: word characters, optionally wrapped in backquotes, optionally
	 * preceded by one qualifier and a dot. For example, date, `date` and t.`merchant` match.
	 * SUM(`total_trans`), `date` DESC and a.b.c do not.
	 */
	private static final Pattern GROUP_BY_COLUMN = Pattern.compile("`?\\w+`?(\\.`?\\w+`?)?");

	/**
	 * Checks a comma-separated GROUP BY list before it is pasted into the SQL text, since a column
	 * list cannot be a bind parameter. Each piece is trimmed only for the check, and the original
	 * string is returned and appended unchanged. For "`date`, `merchant`", the pieces "`date`" and
	 * "`merchant`" both match. For "date,,merchant", the empty middle piece fails, and the
	 * IllegalArgumentException escapes the calling query method, which has no catch.
	 */
	private static String checkGroupBy(String groupBy) {
		for(String column : groupBy.split(",")){
			if(!GROUP_BY_COLUMN.matcher(column.trim()).matches()){
				throw new IllegalArgumentException("Invalid group by column: " + column);
			}
		}
		return groupBy;
	}

	/**
	 * Resolves a department name to its merchant list from the static AccountCacheBuilder cache,
	 * without touching the database. It returns null for a department missing from the cache.
	 * Admin-type accounts get a new filtered list while the MBIZ restriction is on; every other
	 * case gets the cached list object itself.
	 */
	@Override
	public List<String> findMerchantsOfDepartment(Account account, String department) {
		
		// This role set includes share_holder, unlike the set used by the statistic query methods.
		// A share_holder therefore counts as admin here but not in the query that called this
		// method.
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing", "share_holder"});
		if(AccountCacheBuilder.MAP_DEPARTMENT_MERCHANTS.containsKey(department)){
			// The MBIZ restriction applies only when MBIZ is on and MBIZ_MERCHANTS holds at least
			// one name. A null or empty array falls through to the unfiltered cached list.
			if(isAdmin && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
				List<String> myMerchants = new ArrayList<String>();
				// Keeps the department's order and matches names ignoring case. The break stops at
				// the first match, so a name listed twice in MBIZ_MERCHANTS still adds the
				// merchant once. For department [A, B, C] and MBIZ_MERCHANTS [c, a], the result is
				// [A, C]. An empty result is returned as is, and the query methods treat it like
				// null.
				for(String mc : AccountCacheBuilder.MAP_DEPARTMENT_MERCHANTS.get(department)){
					for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
						if(activedMerchant.equalsIgnoreCase(mc)){
							myMerchants.add(mc);
							break;
						}
					}
				}
				return myMerchants;
			}
			else return AccountCacheBuilder.MAP_DEPARTMENT_MERCHANTS.get(department);
		}
		// A department missing from the cache yields null, not an empty list. Each query method
		// then returns null instead of running without a merchant condition.
		return null;
	}

	/**
	 * Builds the sorted, de-duplicated list of merchant usernames an account may see, or null if
	 * it has none. Admin-type accounts get every account with the merchant role. Other accounts
	 * get themselves if they hold the merchant role, plus whatever accountDAO.findByOwner leaves
	 * in the working list for merchant managers.
	 */
	@Override
	public List<String> findMyOwnMerchants(Account account) {
		
		// Starts as an empty mutable list because the non-admin branch appends to it and hands it
		// to findByOwner. In the admin branch it is replaced by the DAO's own result.
		List<Account> rs = new ArrayList<Account>();
		
		// Same wider role set as findMerchantsOfDepartment, with share_holder included.
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing", "share_holder"});
		if(isAdmin){
			// A null result from findByRole is tolerated: the null check further down skips the
			// loop, and the method returns null.
			rs = accountDAO.findByRole("merchant");
		}
		else{
			// A merchant account starts with itself in the list, so a plain merchant always sees
			// at least its own username.
			if(account.checkRole("merchant")){
				rs.add(account);
			}
			
			if(account.checkRole("merchant_manager")){
				// The list rs is passed to findByOwner, and that call's return value is discarded.
				// Only what the callee adds to rs can reach the result. The owner is matched by
				// the account's username, and the role lists and flag are passed through as
				// written.
				accountDAO.findByOwner(rs, account.getUsername(), Arrays.asList(new String[]{"merchant_manager", "merchant"}), true, Arrays.asList(new String[]{"merchant_manager"}));
			}
		}
		
		// Guards both the null list from findByRole and an account that matched no branch, such as
		// one with neither merchant nor merchant_manager role.
		if(rs != null && rs.size() > 0){
			List<String> myMerchants = new ArrayList<String>();
			for(Account acc : rs){
				// Only accounts holding the merchant role contribute a username. A merchant
				// manager without that role therefore never appears in its own list.
				if(acc.checkRole("merchant")){
					// Admin-type accounts under an active MBIZ restriction keep only usernames
					// that appear in MBIZ_MERCHANTS, ignoring case. Every other account keeps each
					// merchant username it found.
					if(isAdmin && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
						for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
							if(activedMerchant.equalsIgnoreCase(acc.getUsername())){
								myMerchants.add(acc.getUsername());
								break;
							}
						}
					}
					else myMerchants.add(acc.getUsername());
				}
			}
			// myMerchants is never null at this point. The size check makes an account with no
			// qualifying merchants return null rather than an empty list.
			if(myMerchants != null && myMerchants.size() > 0){
				// A case-insensitive TreeSet both sorts the names and drops names that differ only
				// in case, keeping the first one added. From [beta, Alpha, ALPHA] it yields
				// [Alpha, beta].
				Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				set.addAll(myMerchants);
				return (new ArrayList<String>(set));
			}
		}
		// Null signals that no merchants are visible. The query methods then return null without
		// running any SQL.
		return null;
	}
	
	/**
	 * Lists active payment provider names, optionally for one charging service. It serves only
	 * staff accounts that also hold one of the listed management or reporting roles, and both
	 * conditions must hold. Any other account, an empty table or a failure gives null.
	 */
	@Override
	public List<String> findMyOwnProviders(Account account, String chargingService) {
		
		try{
			if(account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager", "share_holder", "reporter", "billing", "merchant_manager"})){
				List<Object> args = new ArrayList<Object>();
				
				// WHERE 1=1 lets every later condition start with AND, whichever optional filters
				// are present.
				String sql = new StringBuilder("SELECT * FROM ").append(databaseCatalog).append(".`payment_provider` WHERE 1=1").toString();
				
				// A blank or whitespace-only charging service adds no clause, so providers of
				// every charging service are listed.
				if(StringUtils.isNotBlank(chargingService)){
					sql += " AND `charging_service` = ?";
					args.add(chargingService);
				}
				
				// Only providers whose status equals 1 are listed. The value is bound as a Byte,
				// matching the byte status the mapper reads.
				sql += " AND `status` = ?";
				args.add(Byte.valueOf((byte) 1));
				
				PaymentProviderMapper rowMapper = new PaymentProviderMapper();
				// Placeholders and args are appended in the same order, so the argument array
				// lines up with the question marks: charging service first when present, status
				// last.
				List<PaymentProvider> rs = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
				
				if(rs != null && rs.size() > 0){
					List<String> myProviders = new ArrayList<String>();
					for(PaymentProvider provider : rs){
						myProviders.add(provider.getPaymentProvider());
					}
					
					if(myProviders != null && myProviders.size() > 0){
						// Sorting ignores case and case variants collapse into one entry, so two
						// rows naming the same provider in different case produce a single name.
						Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
						set.addAll(myProviders);
						return (new ArrayList<String>(set));
					}
				}
			}
		}catch(Exception ex){
			// Any failure, including a query error, is printed to standard error. The method then
			// falls through to return null, which callers cannot tell apart from having no
			// providers.
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns per-day content statistics, summed over the dimensions named in groupBy. Every
	 * String filter is optional. The merchant scope comes from, in priority order, an explicit
	 * merchant, a department, or for non-admin accounts the account's own merchants. The date
	 * range is inclusive at both ends. Null is returned for a null account and whenever a
	 * department or ownership lookup finds no merchants. Otherwise the list from JdbcTemplate is
	 * returned, possibly with its counters scaled.
	 */
	@Override
	public List<MerchantContentStatisticDay> getMcContDays(Account account, String chargingService, String department, String merchant,
															String merchantContract, String merchantPolicy, String paymentProvider, String providerContract,
															String providerPolicy, String contentService, Date fromDate, Date endDate, String groupBy) {
		// A null account returns null before any SQL is built, since neither role nor scope can be
		// decided.
		if(account == null) return null;
		// This admin set lacks share_holder. A share_holder therefore takes the ownership branch
		// below, where findMyOwnMerchants counts it as admin and returns every merchant. Its
		// results are never scaled here.
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		// Holds the bind values, appended in step with each ? added to sql. Adding a clause
		// without its value, or in a different order, shifts every later binding.
		List<Object> args = new ArrayList<Object>();
		
		// Each SUM is aliased back to its column name, so the row mapper reads the same labels
		// whether or not GROUP BY is used. The always-true id > 0 condition lets every optional
		// filter begin with AND.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`,  `payment_provider`, `provider_contract`, `provider_policy`, `content_service`, `date`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_content_statistic_day` WHERE `id` > 0").toString();
		
		// For admin-type accounts with an active MBIZ list, results are first limited to those
		// merchants. This clause is ANDed with any later merchant clause, so an explicit merchant
		// outside the list returns no rows.
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				// The first placeholder gets a leading space and later ones a comma. Three
				// merchants give " AND `merchant` IN ( ?, ?, ?)".
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		// isNotBlank skips null, empty and whitespace-only charging services. A non-blank value is
		// bound untrimmed.
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		// An explicit merchant takes precedence, and the department and ownership branches are
		// skipped entirely. The check is isNotEmpty, so "  " passes and is bound as "" after
		// trimToEmpty, which matches only rows whose merchant is empty.
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			// The department scope comes from the cache. A null or empty list makes the whole
			// method return null instead of querying without a merchant condition.
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				// Two or more merchants become an IN list with one placeholder each; for example,
				// [m1, m2] gives " AND `merchant` IN (?, ?)". A single merchant uses equality
				// instead.
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					// The single-merchant case binds the name untrimmed, while the IN branch trims
					// each name.
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Non-admin accounts with neither merchant nor department are limited to their own
			// merchants, and the method returns null when they have none. Admin-type accounts that
			// reach this point get no merchant condition beyond the MBIZ list above.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		// Contract and policy filters use isNotEmpty and bind the trimmed value. A whitespace-only
		// argument therefore adds a clause that matches only empty column values.
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchantContract));
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchantPolicy));
		}
		
		// The payment provider is bound exactly as given, without trimming, so a value with
		// surrounding spaces only matches a stored value with the same spaces.
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(StringUtils.trimToEmpty(providerContract));
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(StringUtils.trimToEmpty(providerPolicy));
		}
		
		// Content service uses isNotBlank, so unlike the contract and policy filters, a
		// whitespace-only value adds no clause at all.
		if(StringUtils.isNotBlank(contentService)){
			sql += " AND `content_service` = ?";
			args.add(contentService);
		}
		
		// Both bounds are inclusive, so a fromDate and endDate on the same day select that single
		// day. A null bound leaves that side open.
		if(fromDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` >= ?").toString();
			args.add(fromDate);
		}
		
		if(endDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` <= ?").toString();
			args.add(endDate);
		}
		
		// The validated column list is appended verbatim. Without a GROUP BY, the SUMs fold all
		// matching rows into one aggregate row.
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		
		// The ordering is appended after GROUP BY, as SQL requires. Rows come back by date, then
		// by content service, both ascending.
		sql += " ORDER BY `date` ASC, `content_service` ASC";
		
		MerchantContentStatisticDayMapper rowMapper = new MerchantContentStatisticDayMapper();
		// Logs the caller's username in upper case, the final SQL, and the date bounds as
		// yyyy-MM-dd, separated by "|". The bound merchant and filter values are not logged, and a
		// null bound prints as null.
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(fromDate!=null?dtFormat.format(fromDate):fromDate).append("|").append(endDate!=null?dtFormat.format(endDate):endDate).toString());
		
		// JdbcTemplate binds args by position and applies the mapper to each row. With no catch in
		// this method, an SQL error propagates to the caller as a Spring DataAccessException.
		List<MerchantContentStatisticDay> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		// Scaling runs only for admin-type accounts, only when MBIZ_RATE is strictly between 0 and
		// 1, and only on a non-empty result. A rate of exactly 0 or 1 returns the rows untouched.
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantContentStatisticDay> fakeResult = new ArrayList<MerchantContentStatisticDay>();
			for(MerchantContentStatisticDay statistic : result){
				// The int cast truncates the counters, so counts round down. At rate 0.7, 15
				// transactions, 7 successes and 8 failures become 10, 4 and 5, so success plus
				// failure no longer equals the total.
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				// Amounts are doubles and keep their fraction; an amount of 1000 at rate 0.7
				// becomes 700.0. The three billing counters are not touched and keep their queried
				// values.
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				// Each row object is changed in place, so the scaled values also appear in the
				// list the query returned. The new list holds the same objects in the same order.
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		// Without scaling, the list is returned as JdbcTemplate built it. It may be empty but is
		// not null.
		return result;
	}

	/**
	 * Returns hourly content statistics for one day. It uses the same optional filters and
	 * merchant scoping as getMcContDays, but the date filter is a single equality on inDate and
	 * rows are ordered by hour. A null inDate drops the date condition, so every stored day is
	 * included.
	 */
	@Override
	public List<MerchantContentStatisticHour> getMcContHours(Account account, String chargingService, String department, String merchant, String merchantContract,
																String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
																String contentService, Date inDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Reads the hour table and selects hour next to date, because the hour mapper reads both
		// columns.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `content_service`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_content_statistic_hour` WHERE `id` > 0").toString();
		
		// Same admin MBIZ restriction as the day query. It is rebuilt from the static array on
		// every call, so changes to SharedConstants take effect on the next call.
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		// Merchant scoping follows the same order as the day query: explicit merchant, then
		// department, then the account's own merchants for non-admin accounts.
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			// Department resolution uses findMerchantsOfDepartment's wider admin set. For a
			// share_holder under MBIZ, the department list is therefore filtered by
			// MBIZ_MERCHANTS, even though this method does not treat that account as admin.
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Each call repeats the ownership lookup, which goes to AccountDAO for share_holders
			// and merchant managers; nothing is cached in this class.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchantContract));
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchantPolicy));
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(StringUtils.trimToEmpty(providerContract));
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(StringUtils.trimToEmpty(providerPolicy));
		}
		
		if(StringUtils.isNotBlank(contentService)){
			sql += " AND `content_service` = ?";
			args.add(contentService);
		}
		
		// Equality on date replaces the range used by the day queries, and a null inDate skips it.
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Ordering by hour first places rows from different content services in the same hour next
		// to each other.
		sql += " ORDER BY `hour` ASC, `content_service` ASC";
		
		MerchantContentStatisticHourMapper rowMapper = new MerchantContentStatisticHourMapper();
		// Only inDate is logged alongside the SQL, since this overload has no hour bounds.
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).toString());
		
		List<MerchantContentStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		// Scaling follows the same conditions as in the day query: an admin-type account, a rate
		// strictly between 0 and 1, and a non-empty list.
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantContentStatisticHour> fakeResult = new ArrayList<MerchantContentStatisticHour>();
			for(MerchantContentStatisticHour statistic : result){
				// Truncation can zero out small counts: at rate 0.5, a single transaction becomes
				// 0 while its amount becomes half.
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		// Non-admin results, and admin results when scaling is off, return unchanged.
		return result;
	}

	/**
	 * Overload of the hourly content query that can also bound the hour. An hour argument outside
	 * 0 to 23, such as -1, leaves that side unbounded; everything else matches the single-day
	 * hourly query.
	 */
	@Override
	public List<MerchantContentStatisticHour> getMcContHours(Account account, String chargingService, String department, String merchant, String merchantContract,
																String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
																String contentService, Date inDate, int fromHour, int toHour, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Same hour table and columns as the unbounded overload, so the same mapper applies.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`,  `content_service`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_content_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		// An explicit merchant still wins here, and for admin-type accounts the MBIZ IN clause
		// stays on top of it.
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// For a share_holder, this branch runs because the account is not admin here, and
			// findMyOwnMerchants then returns every merchant account, filtered by MBIZ when that
			// is on.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchantContract));
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchantPolicy));
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(StringUtils.trimToEmpty(providerContract));
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(StringUtils.trimToEmpty(providerPolicy));
		}
		
		if(StringUtils.isNotBlank(contentService)){
			sql += " AND `content_service` = ?";
			args.add(contentService);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		// fromHour and toHour are inclusive. fromHour 8 with toHour 11 selects hours 8, 9, 10 and
		// 11; fromHour 8 with toHour 24 selects hour 8 onwards, because 24 fails the range check.
		if(fromHour >= 0 && fromHour < 24){
			sql += " AND `hour` >= ?";
			// The int is autoboxed to Integer for binding.
			args.add(fromHour);
		}
		
		if(toHour >= 0 && toHour < 24){
			sql += " AND `hour` <= ?";
			args.add(toHour);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// The hour ordering holds across days only when inDate is set; with a null inDate, the
		// same hour from different days interleaves.
		sql += " ORDER BY `hour` ASC, `content_service` ASC";
		
		MerchantContentStatisticHourMapper rowMapper = new MerchantContentStatisticHourMapper();
		// The log line adds both hour bounds after the date, and prints them even when they were
		// ignored as out of range.
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).append("|").append(fromHour).append("|").append(toHour).toString());
		
		List<MerchantContentStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantContentStatisticHour> fakeResult = new ArrayList<MerchantContentStatisticHour>();
			for(MerchantContentStatisticHour statistic : result){
				// At rate 0.25, 9 successes become 2, because 2.25 is truncated.
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns per-day statistics split by price point. Filters and scoping follow getMcContDays,
	 * with a price filter in place of content service. Contract, policy and provider strings are
	 * bound as given here, without the trimming the content queries apply.
	 */
	@Override
	public List<MerchantPriceStatisticDay> getMcPriceDays(Account account, String chargingService, String department, String merchant, String merchantContract,
															String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
															int price, Date fromDate, Date endDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`,  `payment_provider`, `provider_contract`, `provider_policy`, `price`, `date`, SUM(`total_trans`) AS `total_trans`, SUM(total_success) AS `total_success`, SUM(total_failure) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(total_amount) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_price_statistic_day` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		// Only the explicit merchant is trimmed among the string filters in this method.
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// The ownership fallback applies only when neither merchant nor department was given.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		// Bound untrimmed, so a value with surrounding spaces is matched literally, unlike
		// getMcContDays, where the same filter is trimmed.
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		// Price filters only when positive; 0 or a negative number means any price.
		if(price > 0){
			sql = new StringBuilder().append(sql).append(" AND `price` = ?").toString();
			args.add(price);
		}

		if(fromDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` >= ?").toString();
			args.add(fromDate);
		}
		
		if(endDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` <= ?").toString();
			args.add(endDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Rows come back by date, then by price ascending.
		sql += " ORDER BY `date` ASC, `price` ASC";
		
		MerchantPriceStatisticDayMapper rowMapper = new MerchantPriceStatisticDayMapper();
		// Logs the date bounds only; the price is not part of the log line.
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(fromDate!=null?dtFormat.format(fromDate):fromDate).append("|").append(endDate!=null?dtFormat.format(endDate):endDate).toString());
		
		List<MerchantPriceStatisticDay> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		// Same scaling gate as the other statistic queries; price itself is never scaled.
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantPriceStatisticDay> fakeResult = new ArrayList<MerchantPriceStatisticDay>();
			for(MerchantPriceStatisticDay statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns hourly price statistics for one day. It combines the price filter of getMcPriceDays
	 * with the single-date equality and hour ordering of the hourly queries.
	 */
	@Override
	public List<MerchantPriceStatisticHour> getMcPriceHours(Account account, String chargingService, String department, String merchant, String merchantContract,
															String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
															int price, Date inDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Reads the price hour table and selects both date and hour for the hour mapper.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `price`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_price_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			// A department with no cached merchants ends the method with null before any SQL runs.
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		// A price of 0 disables the filter, so a price point of 0 itself cannot be selected this
		// way.
		if(price > 0){
			sql = new StringBuilder().append(sql).append(" AND `price` = ?").toString();
			args.add(price);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Orders by hour, then price, so each hour's price points are listed from lowest to
		// highest.
		sql += " ORDER BY `hour` ASC, `price` ASC";
		
		MerchantPriceStatisticHourMapper rowMapper = new MerchantPriceStatisticHourMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).toString());
		
		List<MerchantPriceStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantPriceStatisticHour> fakeResult = new ArrayList<MerchantPriceStatisticHour>();
			for(MerchantPriceStatisticHour statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		// Returns the JdbcTemplate list when no scaling applies.
		return result;
	}

	/**
	 * Hour-bounded form of the hourly price query. The hour bounds behave as in the hour-bounded
	 * content query.
	 */
	@Override
	public List<MerchantPriceStatisticHour> getMcPriceHours(Account account, String chargingService, String department, String merchant, String merchantContract,
															String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
															int price, Date inDate, int fromHour, int toHour, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `price`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_price_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			// Department scope is resolved the same way as in the unbounded overload.
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		if(price > 0){
			sql = new StringBuilder().append(sql).append(" AND `price` = ?").toString();
			args.add(price);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		// Each bound is added only for 0 to 23. With fromHour 20 and toHour 3, both clauses are
		// added and no hour satisfies both, so the result is empty.
		if(fromHour >= 0 && fromHour < 24){
			sql += " AND `hour` >= ?";
			args.add(fromHour);
		}
		
		if(toHour >= 0 && toHour < 24){
			sql += " AND `hour` <= ?";
			args.add(toHour);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		sql += " ORDER BY `hour` ASC, `price` ASC";
		
		MerchantPriceStatisticHourMapper rowMapper = new MerchantPriceStatisticHourMapper();
		// Hour bounds are logged as given, including values that were ignored.
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).append("|").append(fromHour).append("|").append(toHour).toString());
		
		List<MerchantPriceStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantPriceStatisticHour> fakeResult = new ArrayList<MerchantPriceStatisticHour>();
			for(MerchantPriceStatisticHour statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns per-day statistics split by telco. It uses the same scoping and the same untrimmed
	 * contract and policy binding as the price queries, with an optional telco filter. Rows are
	 * mapped through MerchantTelcoStatisticDayMapper, the one mapper that substitutes the current
	 * time when the date cannot be read.
	 */
	@Override
	public List<MerchantTelcoStatisticDay> getMcTelcoDays(Account account, String chargingService, String department, String merchant, String merchantContract,
															String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
															String telco, Date fromDate, Date endDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Reads the telco day table; the selected aliases match the labels
		// MerchantTelcoStatisticDayMapper reads.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `telco`, `date`, SUM(`total_trans`) AS `total_trans`, SUM(total_success) AS `total_success`, SUM(total_failure) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(total_amount) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_telco_statistic_day` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			// For admin-type accounts, the department list may already be narrowed by MBIZ inside
			// findMerchantsOfDepartment, and then the MBIZ IN clause narrows it again.
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		// Telco uses isNotBlank and is bound untrimmed.
		if(StringUtils.isNotBlank(telco)){
			sql += " AND `telco` = ?";
			args.add(telco);
		}
		
		if(fromDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` >= ?").toString();
			args.add(fromDate);
		}
		
		if(endDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` <= ?").toString();
			args.add(endDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Rows come back by date, then by telco ascending.
		sql += " ORDER BY `date` ASC, `telco` ASC";
		
		MerchantTelcoStatisticDayMapper rowMapper = new MerchantTelcoStatisticDayMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(fromDate!=null?dtFormat.format(fromDate):fromDate).append("|").append(endDate!=null?dtFormat.format(endDate):endDate).toString());
		
		// Because of the telco day mapper, a row whose date cannot be read still appears in the
		// list, dated now.
		List<MerchantTelcoStatisticDay> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantTelcoStatisticDay> fakeResult = new ArrayList<MerchantTelcoStatisticDay>();
			for(MerchantTelcoStatisticDay statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns hourly telco statistics for one day, with an optional telco filter and ordering by
	 * hour then telco.
	 */
	@Override
	public List<MerchantTelcoStatisticHour> getMcTelcoHours(Account account, String chargingService, String department, String merchant, String merchantContract,
															String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
															String telco, Date inDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Reads the telco hour table and selects both date and hour for the hour mapper.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `telco`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROm ").append(databaseCatalog).append(".`merchant_telco_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Non-admin accounts without an explicit merchant or department see only their own
			// merchants' rows.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		// A blank telco leaves every telco in the result, each as its own row only if groupBy
		// includes telco.
		if(StringUtils.isNotBlank(telco)){
			sql += " AND `telco` = ?";
			args.add(telco);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		sql += " ORDER BY `hour` ASC, `telco` ASC";
		
		MerchantTelcoStatisticHourMapper rowMapper = new MerchantTelcoStatisticHourMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).toString());
		
		// Any database failure propagates uncaught, as in the other statistic queries.
		List<MerchantTelcoStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantTelcoStatisticHour> fakeResult = new ArrayList<MerchantTelcoStatisticHour>();
			for(MerchantTelcoStatisticHour statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Hour-bounded telco query. The hour and date rules match the other hour-bounded overloads.
	 */
	@Override
	public List<MerchantTelcoStatisticHour> getMcTelcoHours(Account account, String chargingService, String department, String merchant, String merchantContract,
															String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
															String telco, Date inDate, int fromHour, int toHour, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Same table and columns as the unbounded telco hour overload.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `telco`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_telco_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Ownership scoping is identical to the other query methods, including the null return
			// when no merchants are found.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		if(StringUtils.isNotBlank(telco)){
			sql += " AND `telco` = ?";
			args.add(telco);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		// An inclusive lower hour bound; it is applied only when fromHour is within 0 to 23.
		if(fromHour >= 0 && fromHour < 24){
			sql += " AND `hour` >= ?";
			args.add(fromHour);
		}
		
		if(toHour >= 0 && toHour < 24){
			sql += " AND `hour` <= ?";
			args.add(toHour);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		sql += " ORDER BY `hour` ASC, `telco` ASC";
		
		MerchantTelcoStatisticHourMapper rowMapper = new MerchantTelcoStatisticHourMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).append("|").append(fromHour).append("|").append(toHour).toString());
		
		List<MerchantTelcoStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantTelcoStatisticHour> fakeResult = new ArrayList<MerchantTelcoStatisticHour>();
			for(MerchantTelcoStatisticHour statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns per-day statistics at merchant and provider level, without content, price or telco
	 * splits. It uses the same scoping and filters as the other day queries. Ordering is by date
	 * only, so rows sharing a date come back in whatever order the database produces.
	 */
	@Override
	public List<MerchantProviderStatisticDay> getMerchantProviderStatisticDays(Account account, String chargingService, String department, String merchant, String merchantContract,
																				String merchantPolicy, String paymentProvider, String providerContract,
																				String providerPolicy, Date fromDate, Date endDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Reads the provider day table, which has no content, price or telco column, so those
		// filters do not exist here.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`,  `date`, SUM(`total_trans`) AS `total_trans`, SUM(total_success) AS `total_success`, SUM(total_failure) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(total_amount) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_provider_statistic_day` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Ownership scoping again falls back to findMyOwnMerchants for non-admin accounts.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		if(fromDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` >= ?").toString();
			args.add(fromDate);
		}
		
		if(endDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` <= ?").toString();
			args.add(endDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Date is the only sort key here, unlike the other day queries, which add a second one.
		sql += " ORDER BY `date` ASC";
		
		MerchantProviderStatisticDayMapper rowMapper = new MerchantProviderStatisticDayMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(fromDate!=null?dtFormat.format(fromDate):fromDate).append("|").append(endDate!=null?dtFormat.format(endDate):endDate).toString());
		
		List<MerchantProviderStatisticDay> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantProviderStatisticDay> fakeResult = new ArrayList<MerchantProviderStatisticDay>();
			for(MerchantProviderStatisticDay statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns hourly provider-level statistics for one day, ordered by date then hour. With a null
	 * inDate it spans every day, and the date-first ordering then keeps each day's hours together.
	 */
	@Override
	public List<MerchantProviderStatisticHour> getMerchantProviderStatisticHours(Account account, String chargingService, String department, String merchant, String merchantContract,
																				String merchantPolicy, String paymentProvider, String providerContract,
																				String providerPolicy, Date inDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Reads the provider hour table and selects both date and hour for
		// MerchantProviderStatisticHourMapper.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROm ").append(databaseCatalog).append(".`merchant_provider_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// The ownership lookup may call AccountDAO, so this query can touch the account store
			// as well as the statistics table.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Date-first ordering keeps hours grouped by day when several days are returned.
		sql += " ORDER BY `date` ASC, `hour` ASC";
	
		MerchantProviderStatisticHourMapper rowMapper = new MerchantProviderStatisticHourMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).toString());
		
		List<MerchantProviderStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantProviderStatisticHour> fakeResult = new ArrayList<MerchantProviderStatisticHour>();
			for(MerchantProviderStatisticHour statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Hour-bounded provider-level query, following the same rules as the other hour-bounded
	 * overloads.
	 */
	@Override
	public List<MerchantProviderStatisticHour> getMerchantProviderStatisticHours(Account account, String chargingService, String department, String merchant, String merchantContract,
																				String merchantPolicy, String paymentProvider, String providerContract, String providerPolicy,
																				Date inDate, int fromHour, int toHour, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Same provider hour table and columns as the unbounded overload.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`, `merchant_contract`, `merchant_policy`, `payment_provider`, `provider_contract`, `provider_policy`, `date`, `hour`, SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_provider_statistic_hour` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(StringUtils.isNotEmpty(merchant)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
			args.add(StringUtils.trimToEmpty(merchant));
		}
		else if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Non-admin accounts with no merchants of their own get null, not an empty list.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(StringUtils.isNotEmpty(merchantContract)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_contract` = ?").toString();
			args.add(merchantContract);
		}
		
		if(StringUtils.isNotEmpty(merchantPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `merchant_policy` = ?").toString();
			args.add(merchantPolicy);
		}
		
		if(StringUtils.isNotEmpty(paymentProvider)){
			sql = new StringBuilder().append(sql).append(" AND `payment_provider` = ?").toString();
			args.add(paymentProvider);
		}
		
		if(StringUtils.isNotEmpty(providerContract)){
			sql = new StringBuilder().append(sql).append(" AND `provider_contract` = ?").toString();
			args.add(providerContract);
		}
		
		if(StringUtils.isNotEmpty(providerPolicy)){
			sql = new StringBuilder().append(sql).append(" AND `provider_policy` = ?").toString();
			args.add(providerPolicy);
		}
		
		if(inDate != null){
			sql += " AND `date` = ?";
			args.add(inDate);
		}
		
		// An out-of-range fromHour, such as -1 or 24, adds no lower bound.
		if(fromHour >= 0 && fromHour < 24){
			sql += " AND `hour` >= ?";
			args.add(fromHour);
		}
		
		if(toHour >= 0 && toHour < 24){
			sql += " AND `hour` <= ?";
			args.add(toHour);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		sql += " ORDER BY `date` ASC, `hour` ASC";
	
		MerchantProviderStatisticHourMapper rowMapper = new MerchantProviderStatisticHourMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(inDate!=null?dtFormat.format(inDate):inDate).append("|").append(fromHour).append("|").append(toHour).toString());
		
		List<MerchantProviderStatisticHour> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantProviderStatisticHour> fakeResult = new ArrayList<MerchantProviderStatisticHour>();
			for(MerchantProviderStatisticHour statistic : result){
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenueA = statistic.getTotalRevenueA() * SharedConstants.MBIZ_RATE;
				double totalTax = statistic.getTotalTax() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				double totalMerchantRevenue = statistic.getTotalMerchantRevenue() * SharedConstants.MBIZ_RATE;
				double totalProviderRevenue = statistic.getTotalProviderRevenue() * SharedConstants.MBIZ_RATE;
				double total1PayRevenue = statistic.getTotal1PayRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenueA(totalRevenueA);
				statistic.setTotalTax(totalTax);
				statistic.setTotalRevenue(totalRevenue);
				statistic.setTotalMerchantRevenue(totalMerchantRevenue);
				statistic.setTotalProviderRevenue(totalProviderRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		return result;
	}

	/**
	 * Returns a merchant summary over a date range, read from the provider day table. There is no
	 * merchant parameter. The scope is a department if given; otherwise non-admin accounts see
	 * their own merchants, and admin-type accounts see all rows that pass the MBIZ list. Rows are
	 * ordered by merchant, and the caller's groupBy decides how many rows one merchant yields.
	 */
	@Override
	public List<MerchantStatistic> getMerchantStatistic(Account account, String chargingService, String department, Date fromDate, Date endDate, String groupBy) {
		if(account == null) return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "billing"});
		
		List<Object> args = new ArrayList<Object>();
		
		// Selects only charging service and merchant as plain columns, which is all the merchant
		// mapper needs besides the sums. The two extra revenue sums are computed but not mapped.
		String sql = new StringBuilder().append("SELECT `charging_service`, `merchant`,SUM(`total_trans`) AS `total_trans`, SUM(`total_success`) AS `total_success`, SUM(`total_failure`) AS `total_failure`, SUM(`total_billing_trans`) AS `total_billing_trans`, SUM(`total_billing_success`) AS `total_billing_success`, SUM(`total_billing_failure`) AS `total_billing_failure`, SUM(`total_amount`) AS `total_amount`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`  FROM ").append(databaseCatalog).append(".`merchant_provider_statistic_day` WHERE `id` > 0").toString();
		
		if(isAdmin  && (SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0)){
			sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
			int i = 0;
			for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
				sql += (i>0?", ?":" ?");
				args.add(activedMerchant);
				i++;
			}
			sql += ")";
		}
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		// Department is checked first here, since there is no explicit merchant to take
		// precedence.
		if(StringUtils.isNotEmpty(department)){
			List<String> restrictedMerchants = findMerchantsOfDepartment(account, department);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		else if(!isAdmin){
			// Without a department, a non-admin account is limited to its own merchants, and the
			// method returns null when it has none.
			List<String> restrictedMerchants = findMyOwnMerchants(account);
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				if(restrictedMerchants.size() > 1){
					sql = new StringBuilder().append(sql).append(" AND `merchant` IN (").toString();
					boolean blnMark = true;
					for(String mc : restrictedMerchants){
						sql = new StringBuilder().append(sql).append(blnMark?"?":", ?").toString();
						args.add(StringUtils.trimToEmpty(mc));
						blnMark = false;
					}
					sql += ")";
				}
				else{
					sql = new StringBuilder().append(sql).append(" AND `merchant` = ?").toString();
					args.add(restrictedMerchants.get(0));
				}
			}
			else return null;
		}
		
		if(fromDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` >= ?").toString();
			args.add(fromDate);
		}
		
		if(endDate != null){
			sql = new StringBuilder().append(sql).append(" AND `date` <= ?").toString();
			args.add(endDate);
		}
		
		if(StringUtils.isNotBlank(groupBy)){
			sql = new StringBuilder().append(sql).append(" GROUP BY ").append(checkGroupBy(groupBy)).toString();
		}
		// Sorting by merchant name ascending makes one merchant's rows adjacent.
		sql += " ORDER BY `merchant` ASC";
		
		MerchantStatisticMapper rowMapper = new MerchantStatisticMapper();
		logger.info(new StringBuilder().append(account.getUsername().toUpperCase()).append(": ").append(sql).append("|").append(fromDate!=null?dtFormat.format(fromDate):fromDate).append("|").append(endDate!=null?dtFormat.format(endDate):endDate).toString());
		
		// The list holds MerchantStatistic beans with only the mapped fields set.
		List<MerchantStatistic> result = getJdbcTemplate().query(sql, args.toArray(), rowMapper);
		
		// Scales only the five fields this bean carries through this path: the three counters,
		// amount and revenue.
		if(isAdmin && (SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) && result != null && result.size() > 0){
			List<MerchantStatistic> fakeResult = new ArrayList<MerchantStatistic>();
			for(MerchantStatistic statistic : result){
				// At rate 0.9, 21 transactions become 18, because 18.9 is truncated.
				int totalTrans = (int)(statistic.getTotalTrans() * SharedConstants.MBIZ_RATE);
				int totalSuccess = (int)(statistic.getTotalSuccess() * SharedConstants.MBIZ_RATE);
				int totalFailure = (int)(statistic.getTotalFailure() * SharedConstants.MBIZ_RATE);
				double totalAmount = statistic.getTotalAmount() * SharedConstants.MBIZ_RATE;
				double totalRevenue = statistic.getTotalRevenue() * SharedConstants.MBIZ_RATE;
				
				statistic.setTotalTrans(totalTrans);
				statistic.setTotalSuccess(totalSuccess);
				statistic.setTotalFailure(totalFailure);
				statistic.setTotalAmount(totalAmount);
				statistic.setTotalRevenue(totalRevenue);
				
				fakeResult.add(statistic);
			}
			
			return fakeResult;
		}
		
		// Returns the unscaled list otherwise.
		return result;
	}
	
	/**
	 * Counts distinct merchants in the provider day table, optionally for one charging service and
	 * a date range, with no account or MBIZ scoping. COUNT is never NULL, so no matching rows give
	 * 0. A query failure propagates, since there is no catch.
	 */
	@Override
	public long findTotalBillableMerchants(String chargingService, Date fromDate, Date endDate){
		
		// The table name is unqualified, so it resolves in the connection's default schema rather
		// than in databaseCatalog.
		String sql = "SELECT COUNT(DISTINCT(`merchant`)) FROM `merchant_provider_statistic_day` WHERE 1=1";
		List<Object> args = new ArrayList<Object>();
		
		if(StringUtils.isNotBlank(chargingService)){
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		if(fromDate != null){
			sql += " AND `date` >= ?";
			// Bounds pass through Utils.getStartOfDay and Utils.getEndOfDay before binding, unlike
			// the raw dates the scoped queries bind.
			args.add(Utils.getStartOfDay(fromDate));
		}
		
		if(endDate != null){
			sql += " AND `date` <= ?";
			args.add(Utils.getEndOfDay(endDate));
		}
		
		// queryForLong expects exactly one row with one column, and COUNT always provides it.
		return getJdbcTemplate().queryForLong(sql, args.toArray());
	}
	
	/**
	 * Returns total revenue across all merchants in the provider day table for an optional
	 * charging service and date range. The total is neither scoped to an account nor scaled.
	 */
	@Override
	public double findTotalRevenue(String chargingService, Date fromDate, Date endDate){
		try{
			String sql = "SELECT SUM(`total_revenue`) AS `revenue` FROM `merchant_provider_statistic_day` WHERE 1=1";
			List<Object> args = new ArrayList<Object>();
			
			if(StringUtils.isNotBlank(chargingService)){
				sql += " AND `charging_service` = ?";
				args.add(chargingService);
			}
			
			if(fromDate != null){
				sql += " AND `date` >= ?";
				args.add(Utils.getStartOfDay(fromDate));
			}
			
			if(endDate != null){
				sql += " AND `date` <= ?";
				args.add(Utils.getEndOfDay(endDate));
			}
			
			// SUM over no rows yields NULL, which comes back as a null Double and becomes 0.
			Double revenue = getJdbcTemplate().queryForObject(sql, args.toArray(), Double.class);
			return revenue != null ? revenue.doubleValue() : 0;
		}catch(Exception ex){
			// Failures are logged and the method returns 0, so a 0 result can mean either no
			// revenue or a failed query.
			logger.error("findTotalRevenue failed", ex);
		}
		
		return 0;
	}
	
	/**
	 * Returns a revenue total from the content day table, with optional provider, merchant and
	 * content service filters. Each filter uses isNotBlank and binds the value untrimmed. No
	 * account scoping or scaling is applied.
	 */
	@Override
	public double findTotalRevenue(String chargingService, String provider, String merchant, String contentService, Date fromDate, Date endDate){
		try{
			// Reads the content table rather than the provider table, and the table name is again
			// unqualified.
			String sql = "SELECT SUM(`total_revenue`) AS `revenue` FROM `merchant_content_statistic_day` WHERE 1=1";
			List<Object> args = new ArrayList<Object>();
			
			if(StringUtils.isNotBlank(chargingService)){
				sql += " AND `charging_service` = ?";
				args.add(chargingService);
			}
			
			if(StringUtils.isNotBlank(provider)){
				sql += " AND `payment_provider` = ?";
				args.add(provider);
			}
			
			if(StringUtils.isNotBlank(merchant)){
				sql += " AND `merchant` = ?";
				args.add(merchant);
			}
			
			if(StringUtils.isNotBlank(contentService)){
				sql += " AND `content_service` = ?";
				args.add(contentService);
			}
			
			if(fromDate != null){
				sql += " AND `date` >= ?";
				args.add(Utils.getStartOfDay(fromDate));
			}
			
			if(endDate != null){
				sql += " AND `date` <= ?";
				args.add(Utils.getEndOfDay(endDate));
			}
			
			Double revenue = getJdbcTemplate().queryForObject(sql, args.toArray(), Double.class);
			return revenue != null ? revenue.doubleValue() : 0;
		}catch(Exception ex){
			logger.error("findTotalRevenue failed", ex);
		}
		
		return 0;
	}
	
	/**
	 * Finds the first department, in SharedConstants.DEPARTMENTS order, whose cached merchant list
	 * contains the merchant. List.contains compares with equals, so the match is case-sensitive,
	 * unlike the MBIZ filtering. A merchant found in no list gives null.
	 */
	@Override
	public String findDepartmentOfMerchant(String merchant){
		for(String department : SharedConstants.DEPARTMENTS){
			List<String> departmentMerchants = AccountCacheBuilder.MAP_DEPARTMENT_MERCHANTS.get(department);
			// Departments missing from the cache map are skipped rather than causing a failure.
			if(departmentMerchants != null && departmentMerchants.contains(merchant)) return department;
		}
		
		return null;
	}

	/**
	 * Reads the cached chef manager for a department directly; an unknown department gives null.
	 */
	@Override
	public Account findChefManagerOfDepartment(String department) {
		return AccountCacheBuilder.MAP_DEPARTMENT_CHEF_MANAGERS.get(department);
	}

	/**
	 * Returns the cached staff list for a department as stored in the map, or null when the
	 * department is absent.
	 */
	@Override
	public List<Account> findStaffOfDepartment(String department) {
		return AccountCacheBuilder.MAP_DEPARTMENT_STAFF.get(department);
	}

	/**
	 * Returns the cached merchant managers for a department, or null when the department is
	 * absent.
	 */
	@Override
	public List<Account> findMerchantManagerOfDepartment(String department) {
		return AccountCacheBuilder.MAP_DEPARTMENT_MERCHANT_MANAGERS.get(department);
	}
}
