/*
 * Read-side contract that aggregates charging revenue by provider, charging service and telco over
 * a date range, and lists providers for comparison by a minimum amount in a month and year;
 * BEAN_NAME is a constant name for the implementing bean.
 */
package vn.bravotra.provider.comparison.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.provider.comparison.model.ChargingComparisonElement;
import vn.bravotra.provider.comparison.model.ChargingComparisonGroup;
import vn.bravotra.provider.comparison.model.ProviderComparison;

public interface ProviderBookingDAO {

	String BEAN_NAME = "providerBookingDAO";

	List<ChargingComparisonElement> findChargingComparisonElement(String provider,
			String chargingService, String telco, Date startTime, Date endTime);

	List<ChargingComparisonGroup> findChargingComparisonGroup(String provider,
			String chargingService, Date startTime, Date endTime);

	List<ProviderComparison> findProviderComparisons(String provider, Date startTime, Date endTime);

	List<String> findProvider4Comparison(double minAmount, int month, int year);
}
