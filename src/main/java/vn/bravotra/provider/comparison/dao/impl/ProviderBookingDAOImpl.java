/*
 * Reads aggregated daily telco statistics through Spring's JDBC template and builds comparison
 * data at three levels. One dynamically filtered grouping query yields per-telco elements; those
 * are bucketed by provider and charging service into groups; groups from every active charging
 * service are then merged per provider. Both bucketing steps return lists sorted by their map key,
 * or null instead of an empty list. A separate query lists providers whose summed amount reaches a
 * minimum.
 */
package vn.bravotra.provider.comparison.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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
import vn.bravotra.provider.comparison.dao.ProviderBookingDAO;
import vn.bravotra.provider.comparison.model.ChargingComparisonElement;
import vn.bravotra.provider.comparison.model.ChargingComparisonGroup;
import vn.bravotra.provider.comparison.model.ProviderComparison;

public class ProviderBookingDAOImpl extends SimpleJdbcDaoSupport implements ProviderBookingDAO {

	/**
	 * Schema qualifier written straight into every table reference of the SQL text, so any
	 * replacement set through the setter must already be a complete, quoted schema name.
	 */
	private String databaseCatalog = "`1pay`";
	
	public void setDatabaseCatalog(String databaseCatalog) {
		this.databaseCatalog = databaseCatalog;
	}
	
	/**
	 * Revenue is derived from the two rounded sums rather than read from the query's own
	 * difference column: sums of 100.6 and 40.4 round to 101 and 40 and give 61, not 60.2.
	 */
	private class ChargingComparisonElementMapper implements ParameterizedRowMapper<ChargingComparisonElement> {
		
		public ChargingComparisonElement mapRow(ResultSet rs, int rowNum) throws SQLException {
			ChargingComparisonElement chargingComparisonElement = new ChargingComparisonElement(); 
			chargingComparisonElement.setProvider(rs.getString("payment_provider"));
			chargingComparisonElement.setChargingService(rs.getString("charging_service"));
			chargingComparisonElement.setTelco(rs.getString("telco"));
			chargingComparisonElement.setAmount(Math.round(rs.getDouble("total_revenue")));
			chargingComparisonElement.setProvider_revenue(Math.round(rs.getDouble("total_provider_revenue")));
			double total_1pay_revenue = chargingComparisonElement.getAmount() - chargingComparisonElement.getProvider_revenue();
			chargingComparisonElement.setRevenue(total_1pay_revenue);
			return chargingComparisonElement;
		}
		
	}
	
	@Override
	public List<ChargingComparisonElement> findChargingComparisonElement(String provider,
			String chargingService, String telco, Date fromDate, Date endDate) {
		// Bind values are added in the same order as their placeholders are appended, which the
		// positional query depends on.
		List<Object> args = new ArrayList<Object>();
		// The always-true id condition lets every optional filter below be appended uniformly with
		// AND.
		String sql = "SELECT `payment_provider`,`charging_service`, `telco`, SUM(`total_revenue`)"
				+ " AS `total_revenue`, SUM(`total_provider_revenue`) AS `total_provider_revenue`,"
				+ " SUM(`total_revenue`- `total_provider_revenue`) AS `total_1pay_revenue`"
				+ "  FROM " + databaseCatalog + ".`merchant_telco_statistic_day` WHERE `id` > 0";
		
		// A null or blank filter adds no condition, so it means no restriction; only the provider
		// value is trimmed before binding.
		if (StringUtils.isNotBlank(chargingService)) {
			sql += " AND `charging_service` = ?";
			args.add(chargingService);
		}
		if (StringUtils.isNotBlank(provider)) {
			sql += " AND `payment_provider` = ?";
			args.add(StringUtils.trimToEmpty(provider));
		}
		if (StringUtils.isNotBlank(telco)) {
			sql += " AND `telco` = ?";
			args.add(telco);
		}
		// Both date bounds are inclusive, and either may be omitted to leave that side of the
		// range open.
		if (fromDate != null) {
			sql += " AND `date` >= ?";
			args.add(fromDate);
		}
		if (endDate != null) {
			sql += " AND `date` <= ?";
			args.add(endDate);
		}
		// Grouping on all three columns yields one row per provider, service and telco
		// combination, returned in that sort order.
		sql += " GROUP BY `payment_provider`,`charging_service`, `telco`";
		sql += " ORDER BY `payment_provider`,`charging_service`, `telco`";
		
		System.out.println(sql);
		
		ChargingComparisonElementMapper rowMapper = new ChargingComparisonElementMapper();
		
		return getJdbcTemplate().query(sql, args.toArray(), rowMapper);
	}
	
	@Override
	public List<ChargingComparisonGroup> findChargingComparisonGroup(String provider,
			String chargingService, Date fromDate, Date endDate) {
		// Passing a null telco drops the telco filter, so each group collects the rows of every
		// telco.
		List<ChargingComparisonElement> chargingComparisonElements = findChargingComparisonElement(provider, chargingService, null, fromDate, endDate);
		if (chargingComparisonElements != null && chargingComparisonElements.size() > 0) {
			// group elements by provider and charging service
			Map<String, ChargingComparisonGroup> mapGroups = new HashMap<String, ChargingComparisonGroup>();
			for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
				// The key joins provider and service with a dollar sign, so provider A with
				// service B maps to "A$B" and each such pair gets one group.
				String key = chargingComparisonElement.getProvider() + "$" + chargingComparisonElement.getChargingService();
				// An existing group is reused so that later telco rows for the same pair are
				// appended to its element list.
				ChargingComparisonGroup chargingComparisonGroup = mapGroups.containsKey(key) ? mapGroups.get(key): new ChargingComparisonGroup();
				chargingComparisonGroup.setProvider(chargingComparisonElement.getProvider());
				chargingComparisonGroup.setChargingService(chargingComparisonElement.getChargingService());
				List<ChargingComparisonElement> groupChargingComparisonElements = chargingComparisonGroup.getChargingComparisonElements();
				if (groupChargingComparisonElements == null)
					groupChargingComparisonElements = new ArrayList<ChargingComparisonElement>();
				groupChargingComparisonElements.add(chargingComparisonElement);				
				chargingComparisonGroup.setChargingComparisonElements(groupChargingComparisonElements);				
				mapGroups.put(key, chargingComparisonGroup);
			}
			
			// Copying into a TreeMap orders the groups by the joined key string before they are
			// listed.
			Map<String, ChargingComparisonGroup> treeMap = new TreeMap<String, ChargingComparisonGroup>(mapGroups);
			
			List<ChargingComparisonGroup> results = new ArrayList<ChargingComparisonGroup>();
			for (Map.Entry<String, ChargingComparisonGroup> entry : treeMap.entrySet()) {
				results.add(entry.getValue());
			}
			
			return results;
		}
		// No matching rows yields null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public List<ProviderComparison> findProviderComparisons(String provider,
			Date fromDate, Date endDate) {
		Map<String, ProviderComparison> mapComparisonInfo = new HashMap<String, ProviderComparison>();
		
		// One grouping query runs per active charging service, with the service name trimmed and
		// upper-cased before it is used as a filter.
		for (String chargingService : SharedConstants.ALL_ACTIVED_CHARGING_SERVICES) {
			chargingService = StringUtils.trimToEmpty(chargingService).toUpperCase();
			List<ChargingComparisonGroup> chargingComparisonGroups = findChargingComparisonGroup(provider, chargingService, fromDate, endDate);
			if (chargingComparisonGroups != null && chargingComparisonGroups.size() > 0) {
				for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
					// Comparisons are keyed by provider alone, so groups from different charging
					// services for the same provider accumulate in a single ProviderComparison.
					ProviderComparison comparisonInfo = mapComparisonInfo.containsKey(chargingComparisonGroup.getProvider()) ?
							mapComparisonInfo.get(chargingComparisonGroup.getProvider()) : new ProviderComparison(); 
					comparisonInfo.setProvider(chargingComparisonGroup.getProvider());
					comparisonInfo.setComparison_start(fromDate);
					comparisonInfo.setComparison_end(endDate);
					List<ChargingComparisonGroup> groups = comparisonInfo.getChargingComparisonGroups() != null  ? 
							comparisonInfo.getChargingComparisonGroups() : new ArrayList<ChargingComparisonGroup>();
					groups.add(chargingComparisonGroup);
					comparisonInfo.setChargingComparisonGroups(groups);
					mapComparisonInfo.put(comparisonInfo.getProvider(), comparisonInfo);
				}
			}
		}
		
		// Results are ordered by provider name; when no service produced any group the method
		// returns null.
		if (mapComparisonInfo != null && mapComparisonInfo.size() > 0) {
			Map<String, ProviderComparison> treeMap = new TreeMap<String, ProviderComparison>(mapComparisonInfo);
			
			List<ProviderComparison> results = new ArrayList<ProviderComparison>();
			for (Map.Entry<String, ProviderComparison> entry : treeMap.entrySet()) {
				results.add(entry.getValue());
			}
			
			return results;
		}
		
		return null;
	}

	@Override
	public List<String> findProvider4Comparison(double minAmount, int month,
			int year) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT distinct(`provider`), SUM(`revenue`) FROM  " + databaseCatalog + "." +
				"`provider_payment_profile` WHERE 1=1";
		// Month and year filters apply only when both are valid; a month outside 1 to 12 or a year
		// before 2012 drops both, and the totals span every date.
		if (month > 0 && month <= 12 && year >= 2012) {
			if (month > 0 && month <= 12) {
				sql += " AND MONTH(`start_date`) = ?"; 
				args.add(month);
			}
			if (year >= 2012) {
				sql += " AND YEAR(`start_date`) = ?"; 
				args.add(year);
			}
		}
		sql += " GROUP BY `provider`"; 
		// The amount threshold is inclusive and is always the final bound value, after any month
		// and year values.
		sql += " HAVING SUM(`amount`) >= ?"; 
		args.add(minAmount);
		// Only the first selected column, the provider, is returned; the summed column is read by
		// the query but discarded.
		return getJdbcTemplate().query(sql, args.toArray(), new RowMapper<String>() {
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
			
		});
	}

}
