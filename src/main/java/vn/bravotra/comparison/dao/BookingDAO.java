/*
 * Declares read queries that build billing comparison data from revenue statistics: per-telco
 * totals, those totals grouped by merchant and charging service, per-merchant comparison info, and
 * merchants whose summed amount reaches a threshold.
 */
package vn.bravotra.comparison.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.comparison.model.ChargingComparisonElement;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;

public interface BookingDAO {
	public static final String BEAN_NAME = "bookingDAO";
	
	public List<ChargingComparisonElement> findChargingComparisonElement(String merchant, String chargingService, String telco, Date fromDate, Date endDate);
	
	public List<ChargingComparisonGroup> findChargingComparisonGroup(String merchant, String chargingService, Date fromDate, Date endDate);
	
	public List<ComparisonInfo> findComparisonInfo(String merchant, Date fromDate, Date endDate);
	
	public List<String> findMerchant4Comparison(double minRevenue, int cmonth, int cyear);
	
}
