/*
 * Builds per-provider settlement comparison records for a billing window and saves them through
 * the comparison DAO. The public entry points run_18_n_0 and run_5_n_1 each work out two windows
 * from the current clock and pass them to run. run lists providers from the booking DAO, re-rates
 * each charging element against the provider profile and sums each service into a description.
 * generate does the same for one named provider, loading charging groups directly. Both paths
 * insert a record when none matches provider, policy, cycle and period month/year, refresh the
 * groups of an existing one only while its status is 0, and otherwise leave it alone.
 */
package vn.bravotra.provider.comparison.crontab;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.provider.comparison.dao.ProviderBookingDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.model.ChargingComparisonElement;
import vn.bravotra.provider.comparison.model.ChargingComparisonGroup;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.utils.Utils;

public class ProviderComparisonExportScheduler
{
	public static final String BEAN_NAME = "providerComparisonExportScheduler";

	/**
	 * These three collaborators are set only through the setters below and are dereferenced
	 * without null checks, so each must be injected before generate or run is called.
	 */
	private ProviderComparisonDAO providerComparisonDAO;
	private ProviderBookingDAO providerBookingDAO;
	private ProviderProfileManager providerProfileManager;

	public void setProviderComparisonDAO(
			ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}
	
	public void setProviderBookingDAO(ProviderBookingDAO providerBookingDAO) {
		this.providerBookingDAO = providerBookingDAO;
	}
	
	public void setProviderProfileManager(
			ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}

	/**
	 * Returns without saving anything when the provider code is empty or
	 * getProviderProfile(provider, 1) finds no profile.
	 */
	public void generate(String provider,String paymentPolicy,double limited_amount,int month,int year,Date fromDate,Date endDate,int counter) {
		if (StringUtils.isEmpty(provider)) return;
		ProviderProfile providerProfile = this.providerProfileManager.getProviderProfile(provider, 1);
		if (providerProfile == null) return;
		ProviderComparison providerComparison = new ProviderComparison();		
		String title = "1PAY đối soát provider ["+providerProfile.getProviderCode()+"]thanh toán chu kỳ "+paymentPolicy;
		// The cycle number is appended only for a positive counter and a policy containing "15_1".
		// For example, policy "15_1", counter 2 and month 3 give "... chu kỳ 15_1 kỳ 2 tháng 3 năm
		// ...".
		if(counter > 0 && paymentPolicy.indexOf("15_1")!=-1){
			title += " kỳ "+counter;
	
		}
		title += " tháng "+month+" năm "+year;
		providerComparison.setTitle(title);
		providerComparison.setProvider(provider);
		providerComparison.setProvider_name(providerProfile.getProviderName());
		providerComparison.setContract_no(providerProfile.getContractNo());
		providerComparison.setContract_date(providerProfile.getContractDate());
		providerComparison.setContract_type(providerProfile.getContractType());
		providerComparison.setComparison_start(fromDate);
		providerComparison.setComparison_end(endDate);
		// c_month and c_year come from fromDate, the window being settled, while month and year
		// keep the caller's values; the lookup for an existing record keys on the c_ pair.
		providerComparison.setC_month(Utils.monthOfDay(fromDate));
		providerComparison.setC_year(Utils.yearOfDay(fromDate));
		providerComparison.setMonth(month);
		providerComparison.setYear(year);
		providerComparison.setPayment_policy(paymentPolicy);
		providerComparison.setBilling_cycle(counter);
		List<ChargingComparisonGroup> chargingComparisonGroups = providerComparison.getChargingComparisonGroups();
		// Groups are loaded from bookings only when the new object's list is null or empty.
		if(chargingComparisonGroups == null || chargingComparisonGroups.size() == 0){
			chargingComparisonGroups = this.providerBookingDAO.findChargingComparisonGroup(provider, null, fromDate, endDate);
			if (chargingComparisonGroups != null)
			for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
				String chargingService = StringUtils.trimToEmpty(chargingComparisonGroup.getChargingService()).toUpperCase();
				for (ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()) {
					String telco = StringUtils.trimToEmpty(chargingComparisonElement.getTelco()).toUpperCase();
					double currentAmount = chargingComparisonElement.getAmount();
					// The rate depends on the profile, the element amount, the upper-cased service
					// and the telco.
					double rate = this.providerProfileManager.getOrginalCharingRateOfProviderProfile(providerProfile, currentAmount, chargingService, telco);
					chargingComparisonElement.setTelco(telco);
					chargingComparisonElement.setRate(rate);
					double revenue = chargingComparisonElement.getRevenue();
					// A positive revenue from the DAO is kept; otherwise it is amount times rate,
					// so an amount of 100000 at rate 0.5 gives 50000.
					if(revenue <= 0){
						revenue = currentAmount * rate;
						chargingComparisonElement.setRevenue(revenue);
					}
				}
			}
			
			providerComparison.setChargingComparisonGroups(chargingComparisonGroups);	
		}
		// Matching on provider, policy, counter and period month/year means a repeat run for the
		// same window updates the record instead of adding a second one.
		ProviderComparison	existedComparisonInfo = this.providerComparisonDAO.findComparisonInfo(providerComparison.getProvider(), paymentPolicy, counter, providerComparison.getC_month(), providerComparison.getC_year());
		if(existedComparisonInfo == null){
			this.providerComparisonDAO.insert(providerComparison);
		}else if(existedComparisonInfo.getStatus() == 0){
			existedComparisonInfo.setChargingComparisonGroups(providerComparison.getChargingComparisonGroups());
			this.providerComparisonDAO.update(existedComparisonInfo);
		}
	}
	
	/**
	 * Unlike generate, this method takes its comparisons ready-made from the booking DAO per
	 * provider and also builds a description per comparison.
	 */
	public void run(String paymentPolicy,int counter,double limited_amount,int month,int year,Date fromDate,Date endDate) {
		int cmonth = Utils.monthOfDay(fromDate);
		int cyear = Utils.yearOfDay(fromDate);
		// Providers are picked by limited_amount and the period month/year taken from fromDate; a
		// null or empty list ends the run.
		List<String> providers = this.providerBookingDAO.findProvider4Comparison(limited_amount,cmonth,cyear);
		if(providers == null || providers.size() <= 0) return;
		for (String provider : providers) {
			String title = "";
			String description = "";
			List<ProviderComparison> providerComparisons = this.providerBookingDAO.findProviderComparisons(provider, fromDate, endDate);
			if(providerComparisons == null) continue;
			for (ProviderComparison providerComparison : providerComparisons) {
				ProviderProfile providerProfile = this.providerProfileManager.getProviderProfile(providerComparison.getProvider(), 1);
				// A comparison whose provider has no profile is printed to standard output and
				// skipped.
				if(providerProfile == null){
					System.out.println(providerComparison.getProvider());
					continue;
				}
				
				// A non-null paymentPolicy keeps only comparisons whose profile policy matches it,
				// ignoring case.
				if(paymentPolicy!=null&&!paymentPolicy.equalsIgnoreCase(providerProfile.getPaymentPolicy())){
					continue;
				}
					
				// The title uses the profile's policy and the period month/year, whereas generate
				// uses the caller's month and year.
				title = "Đối soát thanh toán chu kỳ "+providerProfile.getPaymentPolicy();
				if(counter > 0 && paymentPolicy.indexOf("15_1")!=-1){
					title += " kỳ "+counter;
			
				}
				title +=" tháng "+cmonth+" năm "+cyear;
				// The description is reset for each comparison, so it covers only that
				// comparison's groups.
				description = "";
				String providerName = providerProfile.getProviderName();
				
				providerComparison.setTitle(title);
				// Falls back to the provider code when the profile has no name.
				providerComparison.setProvider_name(StringUtils.isNotEmpty(providerName)?providerName:providerComparison.getProvider());
				providerComparison.setContract_no(providerProfile.getContractNo());
				providerComparison.setContract_date(providerProfile.getContractDate());
				providerComparison.setContract_type(providerProfile.getContractType());
				providerComparison.setComparison_start(fromDate);
				providerComparison.setComparison_end(endDate);
				providerComparison.setC_month(cmonth);
				providerComparison.setC_year(cyear);
				providerComparison.setMonth(month);
				providerComparison.setYear(year);
				providerComparison.setPayment_policy(providerProfile.getPaymentPolicy());
				providerComparison.setBilling_cycle(counter);
				List<ChargingComparisonGroup> chargingComparisonGroups = providerComparison.getChargingComparisonGroups();
				if(chargingComparisonGroups != null){
					for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
						String chargingService = StringUtils.trimToEmpty(chargingComparisonGroup.getChargingService()).toUpperCase();
						// Per-group totals, summed after each element's revenue has been filled
						// in.
						double groupAmount = 0;
						double groupRevenue = 0;
						for (ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()) {
							String telco = StringUtils.trimToEmpty(chargingComparisonElement.getTelco()).toUpperCase();
							double currentAmount = chargingComparisonElement.getAmount();
							double rate = this.providerProfileManager.getOrginalCharingRateOfProviderProfile(providerProfile, currentAmount, chargingService, telco);
							chargingComparisonElement.setTelco(telco);
							chargingComparisonElement.setRate(rate);
							double revenue = chargingComparisonElement.getRevenue();
							if(revenue <= 0){
								revenue = currentAmount * rate;
								chargingComparisonElement.setRevenue(revenue);
							}
							groupAmount += chargingComparisonElement.getAmount();
							groupRevenue += chargingComparisonElement.getRevenue();
						}
						
						// Only groups with positive total revenue are listed, under the service
						// name as stored. For example, elements of 100000 and 50000 under "SMS"
						// add "SMS:150000.0|", because the sum is a double.
						if(groupRevenue > 0){
							description += chargingComparisonGroup.getChargingService() +":"+ groupAmount +"|" ;
						}
					}
				}
				providerComparison.setDescription(description);
				// Uses the same match key as generate, with the policy now taken from the profile.
				ProviderComparison	existedComparisonInfo = this.providerComparisonDAO.findComparisonInfo(providerComparison.getProvider(), providerComparison.getPayment_policy(), providerComparison.getBilling_cycle(), providerComparison.getC_month(), providerComparison.getC_year());
				if(existedComparisonInfo == null){
					this.providerComparisonDAO.insert(providerComparison);
				}else if(existedComparisonInfo!=null&&existedComparisonInfo.getStatus() == 0){
					existedComparisonInfo.setChargingComparisonGroups(providerComparison.getChargingComparisonGroups());
					this.providerComparisonDAO.update(existedComparisonInfo);
				}
			}
		}
	}
	
	/**
	 * month and year are read before the calendar steps back, so they name the run month while the
	 * window covers the whole previous month.
	 */
	private void run_30_1(){
		double limited_amount = 500000;
		Calendar calendar = Calendar.getInstance();
		int month = Utils.monthOfDay(calendar.getTime());
		int year = Utils.yearOfDay(calendar.getTime());
		
		// Calendar.add clamps the day when the previous month is shorter, so the step back always
		// stays within that month.
		calendar.add(Calendar.MONTH, -1);
		Date dateBefore = calendar.getTime();

		Date fromDate = Utils.getStartOfMonth(dateBefore);
		Date endDate = Utils.getEndOfMonth(dateBefore);
		
		String paymentPolicy = "30_1";
		int counter = 1;
		run(paymentPolicy, counter, limited_amount, month, year, fromDate, endDate);
	}
	
	private void run_30_15(){
		double limited_amount = 500000;
		Calendar calendar = Calendar.getInstance();
		int month = Utils.monthOfDay(calendar.getTime());
		int year = Utils.yearOfDay(calendar.getTime());
		
		calendar.add(Calendar.MONTH, -1);
		Date dateBefore = calendar.getTime();

		Date fromDate = Utils.getStartOfMonth(dateBefore);
		Date endDate = Utils.getEndOfMonth(dateBefore);
		
		String paymentPolicy = "30_15";
		int counter = 1;
		run(paymentPolicy, counter, limited_amount, month, year, fromDate, endDate);
	}
	
	/**
	 * First half of the current month: from its start to the end of day 15, as cycle 1 of policy
	 * "15_1".
	 */
	private void run_15_1_1(){
		double limited_amount = 500000;
		Calendar calendar = Calendar.getInstance();
		int month = Utils.monthOfDay(calendar.getTime());
		int year = Utils.yearOfDay(calendar.getTime());
		
		Date fromDate = Utils.getStartOfMonth(calendar.getTime());		
		calendar.set(Calendar.DAY_OF_MONTH, 15);
		Date endDate = Utils.getEndOfDay(calendar.getTime());
		
		String paymentPolicy = "15_1";
		int counter = 1;
		
		run(paymentPolicy, counter, limited_amount, month, year, fromDate, endDate);
	}
	
	private void run_15_1_2(){
		double limited_amount = 500000;
		Calendar calendar = Calendar.getInstance();
		int month = Utils.monthOfDay(calendar.getTime());
		int year = Utils.yearOfDay(calendar.getTime());
		
		calendar.add(Calendar.MONTH, -1);
		Date dateBefore = calendar.getTime();
		// The day is set after stepping back a month, so cycle 2 runs from the start of the 16th
		// of the previous month to that month's end.
		calendar.set(Calendar.DAY_OF_MONTH, 16);
		Date fromDate = Utils.getStartOfDay(calendar.getTime());
		Date endDate = Utils.getEndOfMonth(dateBefore);
		
		String paymentPolicy = "15_1";
		int counter = 2;
		
		run(paymentPolicy, counter, limited_amount, month, year, fromDate, endDate);
	}

	/**
	 * Settles the first half of the current month for "15_1" and the whole previous month for
	 * "30_15".
	 */
	public void run_18_n_0() {
		run_15_1_1();
		run_30_15();
	}
	
	/**
	 * Settles the whole previous month for "30_1" and the second half of the previous month for
	 * "15_1".
	 */
	public void run_5_n_1() {
		run_30_1();
		run_15_1_2();
	}
	
}
