/*
 * Builds billing comparison data by querying revenue statistics through Spring's JdbcTemplate.
 * findComparisonInfo calls findChargingComparisonGroup once per active charging service. That call
 * runs findChargingComparisonElement, an SQL sum per merchant, service and telco over a date
 * range, then drops some SMS/IAC rows and groups the rest by merchant and service. The groups are
 * then merged per merchant and sorted by merchant. findMerchant4Comparison is a separate aggregate
 * over the payment profile table. Every table name is prefixed with databaseCatalog, which the
 * setter can override.
 */
package vn.bravotra.comparison.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

import vn.bravotra.common.SharedConstants;
import vn.bravotra.comparison.dao.BookingDAO;
import vn.bravotra.comparison.model.ChargingComparisonElement;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;

public class BookingDAOImpl extends SimpleJdbcDaoSupport implements BookingDAO {
	
	/**
	 * Concatenated straight into the SQL before ".`table`", so any value must carry its own
	 * backtick quoting.
	 */
	private String databaseCatalog = "`1pay`";
	
	public void setDatabaseCatalog(String databaseCatalog) {
		this.databaseCatalog = databaseCatalog;
	}
	
	/**
	 * Get Charging Comparison  by Merchant, ChargingService, Telco
	 */
	public List<ChargingComparisonElement> findChargingComparisonElement(String merchant, String chargingService, String telco, Date fromDate, Date endDate) {
		// Arguments are appended in the same order as their placeholders, so the two must stay
		// aligned when filters change.
		List<Object> args=new ArrayList<Object>();
		
		// The always-true `id` > 0 condition lets every optional filter below start with AND.
		String sql = new StringBuilder("SELECT `merchant`,`charging_service`, `telco`, SUM(`total_revenue`) AS `total_revenue`, SUM(`total_merchant_revenue`) AS `total_merchant_revenue`  FROM ").append(databaseCatalog).append(".`merchant_telco_statistic_day` WHERE `id` > 0").toString();
		if (StringUtils.isNotBlank(chargingService)) {
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		
		// A whitespace-only merchant is ignored, like the other blank filters.
		if (StringUtils.isNotBlank(merchant)) {
			sql += " AND `merchant` = ?";
			// Only the merchant is trimmed before binding, so " M1 " matches M1; the service and
			// telco are bound as given.
			args.add(StringUtils.trimToEmpty(merchant));
		}
		
		if (StringUtils.isNotBlank(telco)) {
			sql += " AND `telco` = ?";
			args.add(telco);
		}
		
		// Both date bounds are inclusive, and a null date leaves that side of the range open.
		if (fromDate != null) {
			sql += " AND `date` >= ?";
			args.add(fromDate);
		}
		
		if (endDate != null) {
			sql += " AND `date` <= ?";
			args.add(endDate);
		}
		
		// Revenue is summed per merchant, service and telco over the range, so each telco yields
		// one row.
		sql += " GROUP BY `merchant`,`charging_service`, `telco`";
		sql += " ORDER BY `merchant`,`charging_service`, `telco`";
		System.out.println(sql);
		ChargingComparisonElementMapper rowMapper = new ChargingComparisonElementMapper();
		return getJdbcTemplate().query(sql, args.toArray(), rowMapper);

	}
	
	/**
	 * Returns null when the query finds no rows, but an empty list when rows exist and the telco
	 * filter skips all of them.
	 */
	public List<ChargingComparisonGroup> findChargingComparisonGroup(String merchant, String chargingService, Date fromDate, Date endDate) {
		List<ChargingComparisonGroup> results = null;
		// A null telco turns off the telco filter so every telco is fetched.
		List<ChargingComparisonElement> chargingComparisonElements = findChargingComparisonElement(merchant, chargingService, null, fromDate, endDate);
		if (chargingComparisonElements != null && chargingComparisonElements.size() > 0) {
			Map<String, ChargingComparisonGroup> mapGroups = new HashMap<String, ChargingComparisonGroup>();
			for (ChargingComparisonElement chargingComparisonElement: chargingComparisonElements) {
				// Process only for selected telco
				if (("SMS".equalsIgnoreCase(StringUtils.trimToEmpty(chargingComparisonElement.getChargingService()).toUpperCase()) || "IAC".equalsIgnoreCase(StringUtils.trimToEmpty(chargingComparisonElement.getChargingService()).toUpperCase())) && !Arrays.asList(new String[]{"VNP", "VMS", "VTM", "VNM"}).contains(StringUtils.trimToEmpty(chargingComparisonElement.getTelco()).toUpperCase())) {
					// Only SMS and IAC are restricted; other services keep every telco. For
					// example, an SMS row with telco "vms " is kept after trimming and
					// upper-casing, while an IAC row with telco "ABC" is skipped.
					continue;
				}
				
				// The key joins merchant and service, e.g. "M1$SMS", so one group collects all
				// telco rows of that pair.
				String key = new StringBuilder().append(chargingComparisonElement.getMerchant()).append("$").append(chargingComparisonElement.getChargingService()).toString();
				ChargingComparisonGroup chargingComparisonGroup = mapGroups.containsKey(key) ? mapGroups.get(key) : new ChargingComparisonGroup();
				chargingComparisonGroup.setMerchant(chargingComparisonElement.getMerchant());
				chargingComparisonGroup.setChargingService(chargingComparisonElement.getChargingService());
				// Here the service is compared without trimming, so "SMS" or "sms" gets 98.0,
				// while " SMS" gets 100.0.
				chargingComparisonGroup.setRate("SMS".equalsIgnoreCase(chargingComparisonElement.getChargingService()) ? 98.0 : 100.0);
				
				List<ChargingComparisonElement> groupChargingComparisonElements = chargingComparisonGroup.getChargingComparisonElements();
				if (groupChargingComparisonElements == null) {
					groupChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
				}
				groupChargingComparisonElements.add(chargingComparisonElement);
				chargingComparisonGroup.setChargingComparisonElements(groupChargingComparisonElements);
				// The put is needed for newly created groups; re-putting an existing one changes
				// nothing.
				mapGroups.put(key, chargingComparisonGroup);
			}
			
			// Copying into a TreeMap orders the groups by their key string.
			Map<String, ChargingComparisonGroup> treeMap = new TreeMap<String, ChargingComparisonGroup>(mapGroups);
			results = new ArrayList<ChargingComparisonGroup>();
			for(Map.Entry<String, ChargingComparisonGroup> entry: treeMap.entrySet()) {
				results.add(entry.getValue());
			}
		}
		
		return results;
	}
	
	/**
	 * Returns null when no service yields any group; otherwise it returns one entry per merchant,
	 * sorted by merchant.
	 */
	public List<ComparisonInfo> findComparisonInfo(String merchant, Date fromDate, Date endDate) {
		List<ComparisonInfo> results = null;
		
		Map<String, ComparisonInfo> mapComparisonInfo = new HashMap<String, ComparisonInfo>();
		for (String chargingService: SharedConstants.ALL_ACTIVED_CHARGING_SERVICES) {
			// A blank entry here would leave the service filter off and fetch every service.
			chargingService = StringUtils.trimToEmpty(chargingService).toUpperCase();
			
			List<ChargingComparisonGroup> chargingComparisonGroups = findChargingComparisonGroup(merchant, chargingService, fromDate, endDate);
			if (chargingComparisonGroups != null && chargingComparisonGroups.size() > 0) {
				for (ChargingComparisonGroup chargingComparisonGroup: chargingComparisonGroups) {
					// One ComparisonInfo per merchant collects its groups from every service, in
					// the order of the service list.
					ComparisonInfo comparisonInfo = mapComparisonInfo.containsKey(chargingComparisonGroup.getMerchant()) ? mapComparisonInfo.get(chargingComparisonGroup.getMerchant()) : new ComparisonInfo();
					comparisonInfo.setMerchant(chargingComparisonGroup.getMerchant());
					comparisonInfo.setComparison_start(fromDate);
					comparisonInfo.setComparison_end(endDate);
					
					List<ChargingComparisonGroup> groups = comparisonInfo.getChargingComparisonGroups() != null ? comparisonInfo.getChargingComparisonGroups() : new ArrayList<ChargingComparisonGroup>();
					groups.add(chargingComparisonGroup);
					comparisonInfo.setChargingComparisonGroups(groups);
					mapComparisonInfo.put(comparisonInfo.getMerchant(), comparisonInfo);
				}
			}
		}
		
		if (mapComparisonInfo != null && mapComparisonInfo.size() > 0) {
			Map<String, ComparisonInfo> treeMap = new TreeMap<String, ComparisonInfo>(mapComparisonInfo);
			results = new ArrayList<ComparisonInfo>();
			for(Map.Entry<String, ComparisonInfo> entry: treeMap.entrySet()) {
				results.add(entry.getValue());
			}
		}
		
		return results;
	}
	
	/**
	 * Returns the merchants whose summed amount is at least limit, optionally limited to one month
	 * and year of start_date.
	 */
	public List<String> findMerchant4Comparison (double limit, int cmonth, int cyear) {
		List<Object> args=new ArrayList<Object>();
		String sql = new StringBuilder("SELECT distinct(`merchant`), SUM(`revenue`) FROM  ").append(databaseCatalog).append(".`merchant_payment_profile` WHERE 1=1").toString();
		
		// Both filters apply only together: (3, 2013) filters by March 2013, but (3, 2011) or (0,
		// 2013) drops both and covers all dates.
		if (cmonth > 0 && cmonth <= 12 && cyear >= 2012) {
			if (cmonth > 0 && cmonth <= 12) {
				sql += " AND MONTH(`start_date`) = ?";
				args.add(cmonth);
			}
			if (cyear >= 2012) {
				sql += " AND YEAR(`start_date`) = ?";
				args.add(cyear);
			}
		}
		
		// The threshold is bound last so that it follows the month and year arguments.
		sql += " GROUP BY `merchant` HAVING SUM(`amount`) >= ?";
		 args.add(limit);
		
		List<String> merchants = getJdbcTemplate().query(sql, args.toArray(),
                new RowMapper<String>() {
                    public String mapRow(ResultSet rs, int rowNum) throws
                            SQLException {
                        // Only the merchant column is read, and the summed revenue is discarded.
                        return rs.getString(1);
                    }
                });
		
		return merchants;
	}
	
	/********************************************* INNERCLASS MAPPER HERE *****************************************/
	/**
	 * Row mapper for charging comparison elements
	 *
	 */
	private class ChargingComparisonElementMapper implements
			ParameterizedRowMapper<ChargingComparisonElement> {
		/**
		 * Column names are the query's aliases, so total_revenue becomes the amount and
		 * total_merchant_revenue becomes the revenue.
		 */
		@Override
		public ChargingComparisonElement mapRow(ResultSet rs, int numRow)
				throws SQLException {
			ChargingComparisonElement item = new ChargingComparisonElement();
			item.setMerchant(rs.getString("merchant"));
			item.setChargingService(rs.getString("charging_service"));
			item.setTelco(rs.getString("telco"));
			item.setAmount(rs.getDouble("total_revenue"));
			item.setRevenue(rs.getDouble("total_merchant_revenue"));
			return item;
		}
	}
}
