/*
 * Builds payment comparison records (ComparisonInfo) for a merchant, a payment policy and a date
 * window, prices each charging element with the merchant profile's rates, and then inserts or
 * updates the record through ComparisonDAO. generate handles one merchant and fetches its charging
 * groups itself. run walks the merchants returned by bookingDAO and the prefilled records for each
 * one. The private run_* methods work out date windows from the current time, and run_18_n_0 and
 * run_5_n_1 combine them. All four injected collaborators are used by both generate and run, so
 * every setter must be called first.
 */
package vn.bravotra.comparison.crontab;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.comparison.dao.BookingDAO;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ChargingComparisonElement;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.utils.Utils;

public class ComparisonExportScheduler {
	public static final String BEAN_NAME = "comparisonExportScheduler";
	
	private ComparisonDAO comparisonDAO;
	private BookingDAO bookingDAO;
	private MerchantProfileService merchantProfileService;
	private SmsCommandCodeDAO smsCommandCodeDAO;
	
	/**
	 * Minimum final received amount for a record to be saved at all; the run_* methods also pass
	 * it to bookingDAO as the threshold for picking merchants.
	 */
	private static final double LIMITED_AMOUNT = 500000;
	
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

	public void setBookingDAO(BookingDAO bookingDAO) {
		this.bookingDAO = bookingDAO;
	}

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setSmsCommandCodeDAO(SmsCommandCodeDAO smsCommandCodeDAO) {
		this.smsCommandCodeDAO = smsCommandCodeDAO;
	}

	/**
	 * Resolves the profile in this order: the profile active at endDate, then the first inactive
	 * profile found for the window, then the default profile with the contract looked up by
	 * merchant. Returns without saving anything when merchant is empty or no contract is found.
	 */
	public void generate(String merchant, String paymentPolicy, double limited_amount, int month, int year, Date fromDate, Date endDate,
			int counter){
		if(StringUtils.isEmpty(merchant)){
			return;
		}
		MerchantContract merchantContract = null;
		MerchantProfile merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant, endDate);
		if(merchantProfile == null){
			List<MerchantProfile> merchantInActivedProfiles = merchantProfileService.findMerchantInActivedProfile(merchant, endDate, fromDate, new Date(), 0, 1);
			if(merchantInActivedProfiles!=null && merchantInActivedProfiles.size()>0){
				merchantProfile = merchantInActivedProfiles.get(0);
			}
		}
		if(merchantProfile!=null){
			merchantContract = merchantProfile.getContractInfo();
		}
		else{//Get merchant default profile
			merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
			merchantContract = merchantProfileService.findMerchantContractByMerchant(merchant);
		}
		if(merchantContract==null){
			return;
		}
		ComparisonInfo ci = new ComparisonInfo();
		// Only policies containing "15_1" get the cycle number: policy 15_1 with counter 2 and
		// month 3 gives "... chu kỳ 15_1 kỳ 2 tháng 3 năm " followed by the year.
		String title = "Đối soát thanh toán chu kỳ " + paymentPolicy;
		if(counter>0 && paymentPolicy.indexOf("15_1")!=-1){
			title += " kỳ " + counter;
		}
		title += " tháng " + month + " năm " + year;
		ci.setTitle(title);
		ci.setMerchant(merchant);
		ci.setMerchant_profile_code(merchantProfile.getProfileCode());
		ci.setMerchant_name(StringUtils.trimToEmpty(merchantContract.getMerchantName()));
		ci.setContract_no(StringUtils.trimToEmpty(merchantContract.getContractNo()));
		ci.setContract_type(StringUtils.trimToEmpty(merchantContract.getContractType()));
		ci.setContract_date(merchantContract.getContractDate());
		ci.setComparison_start(fromDate);
		ci.setComparison_end(endDate);
		// c_month and c_year name the compared period taken from fromDate, while month and year
		// are the caller's values; the stored-record lookup below keys on c_month and c_year.
		ci.setC_month(Utils.monthOfDay(fromDate));
		ci.setC_year(Utils.yearOfDay(fromDate));
		ci.setMonth(month);
		ci.setYear(year);
		ci.setPayment_policy(paymentPolicy);
		ci.setBilling_cycle(counter);
		List<ChargingComparisonGroup> chargingComparisonGroups = ci.getChargingComparisonGroups();
		if(chargingComparisonGroups==null || chargingComparisonGroups.size()==0){
			//Query to get list group
			chargingComparisonGroups = bookingDAO.findChargingComparisonGroup(merchant, null, fromDate, endDate);
		}
		if(chargingComparisonGroups!=null && chargingComparisonGroups.size()>0){
			List<ChargingComparisonGroup> finalChargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
			for(ChargingComparisonGroup chargingComparisonGroup: chargingComparisonGroups){
				String chargingService = StringUtils.trimToEmpty(chargingComparisonGroup.getChargingService()).toUpperCase();
				if(chargingComparisonGroup.getChargingComparisonElements()!=null){
					for(ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()){
						String telco = StringUtils.trimToEmpty(chargingComparisonElement.getTelco()).toUpperCase();
						chargingComparisonElement.setTelco(telco);
						double amount = chargingComparisonElement.getAmount();
						// CARD services look up the rate by the element's own amount; every other
						// service uses the group's total amount. The stored rate is the original
						// one, but revenue uses the calculated rate, so the two can differ: with a
						// calculated rate of 0.8, an element amount of 100000 gives revenue 80000.
						double orginalRate = merchantProfileService.getOrginalCharingRate(merchantProfile, ("CARD".equalsIgnoreCase(chargingService)?amount:chargingComparisonGroup.getAmount()), chargingService, telco);
						chargingComparisonElement.setRate(orginalRate);
						double calulateRate = merchantProfileService.getCharingRate(merchantProfile, ("CARD".equalsIgnoreCase(chargingService)?amount:chargingComparisonGroup.getAmount()), chargingService, telco);
						double revenue = amount*calulateRate;
						chargingComparisonElement.setRevenue(revenue);
					}
				}
				finalChargingComparisonGroups.add(chargingComparisonGroup);
			}
			ci.setChargingComparisonGroups(finalChargingComparisonGroups);
		}
		// Records below LIMITED_AMOUNT are dropped without being stored.
		if(ci.getAmount_merchant_final_received()>=LIMITED_AMOUNT){
			// A record already stored for the same merchant, policy, cycle and period only gets
			// its profile code and groups replaced; its other fields and fees stay as saved.
			ComparisonInfo obj = comparisonDAO.findComparisonInfo(ci.getMerchant(), paymentPolicy, counter, ci.getC_month(), ci.getC_year());
			if(obj==null){
				try{
					//Ignore 15_1 has only one load data
					if(!"15_1".equalsIgnoreCase(ci.getPayment_policy()) || ci.getBilling_cycle()!=1){
						boolean has_amount_sms = false;
						if(chargingComparisonGroups!=null && chargingComparisonGroups.size()>0){
							for(ChargingComparisonGroup ccg : chargingComparisonGroups){
								if("SMS".equalsIgnoreCase(ccg.getChargingService())){
									has_amount_sms = true;
									break;
								}
							}
						}
						if(has_amount_sms){
							ci.setFee_open(smsCommandCodeDAO.getCreatedFees(merchant, null, null, Utils.getStartOfMonth(ci.getComparison_end()), ci.getComparison_end()));
							//Maintain
							ci.setFee_maintain(smsCommandCodeDAO.getMaintenanceFees(merchant, null, null, Utils.getStartOfMonth(ci.getComparison_end()), ci.getComparison_end()));
						}
					}
				}
				catch(Exception e){
					// If a fee lookup fails, the record is not inserted at all.
					e.printStackTrace();
					return;
				}
				comparisonDAO.insert(ci);
			}
			else{
				obj.setMerchant_profile_code(ci.getMerchant_profile_code());
				obj.setChargingComparisonGroups(ci.getChargingComparisonGroups());
				comparisonDAO.update(obj);
			}
		}
	}

	/**
	 * Same pricing and save steps as generate, but the records come prefilled from bookingDAO for
	 * each merchant picked by amount threshold and period. Contracts whose trimmed policy differs
	 * from paymentPolicy are skipped, so only matching merchants get a record for this run.
	 */
	public void run(String paymentPolicy, int counter, double limited_amount, int month, int year, Date fromDate, Date endDate){
		//find merchants in booking
		int cmonth = Utils.monthOfDay(fromDate);
		int cyear = Utils.yearOfDay(fromDate);
		List<String> merchants = bookingDAO.findMerchant4Comparison(limited_amount, cmonth, cyear);
		if(merchants!=null && merchants.size()>0){
			for(String merchant : merchants){
				// A null result skips the merchant; an empty list does the same through the empty
				// loop.
				List<ComparisonInfo> cis = bookingDAO.findComparisonInfo(merchant, fromDate, endDate);
				if(cis==null){
				}
				else{
					for(ComparisonInfo ci : cis){
						MerchantContract merchantContract = null;
						// The profile lookup depends only on merchant and the dates, so it repeats
						// with the same result for each record of one merchant.
						MerchantProfile merchantProfile = merchantProfileService.findMerchantActivedProfile(merchant, endDate);
						if(merchantProfile == null){
							List<MerchantProfile> merchantInActivedProfiles = merchantProfileService.findMerchantInActivedProfile(merchant, endDate, fromDate, new Date(), 0, 1);
							if(merchantInActivedProfiles!=null && merchantInActivedProfiles.size()>0){
								merchantProfile = merchantInActivedProfiles.get(0);
							}
						}
						if(merchantProfile!=null){
							merchantContract = merchantProfile.getContractInfo();
						}
						else{//Get merchant default profile
							merchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
							merchantContract = merchantProfileService.findMerchantContractByMerchant(ci.getMerchant());
						}
						if(merchantContract==null){
							continue;
						}
						else{//Compare payment priciy
							// A null paymentPolicy accepts every contract's policy.
							if(paymentPolicy!=null){
								if(!paymentPolicy.equalsIgnoreCase(StringUtils.trimToEmpty(merchantContract.getPaymentPolicy()))){
									continue;
								}
							}
						}
						String title = "Đối soát thanh toán chu kỳ " + StringUtils.trimToEmpty(merchantContract.getPaymentPolicy());
						if(counter>0 && StringUtils.trimToEmpty(merchantContract.getPaymentPolicy()).indexOf("15_1")!=-1){
							title += " kỳ " + counter;
						}
						// Unlike generate, the title uses the compared period (cmonth, cyear), not
						// the month and year parameters.
						title += " tháng " + cmonth + " năm " + cyear;
						String description = "";
						String merchantName = StringUtils.trimToEmpty(merchantContract.getMerchantName());
						ci.setTitle(title);
						// Falls back to the merchant code when the contract carries no name.
						ci.setMerchant_name(StringUtils.isNotEmpty(merchantName)?merchantName:ci.getMerchant());
						ci.setMerchant_profile_code(merchantProfile.getProfileCode());
						ci.setContract_no(StringUtils.trimToEmpty(merchantContract.getContractNo()));
						ci.setContract_type(StringUtils.trimToEmpty(merchantContract.getContractType()));
						ci.setContract_date(merchantContract.getContractDate());
						ci.setComparison_start(fromDate);
						ci.setComparison_end(endDate);
						ci.setC_month(cmonth);
						ci.setC_year(cyear);
						ci.setMonth(month);
						ci.setYear(year);
						// Policy and cycle set here are the lookup key used below, so they come
						// from the contract rather than the parameter.
						ci.setPayment_policy(StringUtils.trimToEmpty(merchantContract.getPaymentPolicy()));
						ci.setBilling_cycle(counter);
						List<ChargingComparisonGroup> chargingComparisonGroups = ci.getChargingComparisonGroups();
						// Groups and elements are updated in place, so chargingComparisonGroups
						// still holds the same priced objects used in the SMS check below.
						if(chargingComparisonGroups!=null && chargingComparisonGroups.size()>0){
							List<ChargingComparisonGroup> finalChargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
							for(ChargingComparisonGroup chargingComparisonGroup: chargingComparisonGroups){
								String chargingService = StringUtils.trimToEmpty(chargingComparisonGroup.getChargingService()).toUpperCase();
								if(chargingComparisonGroup.getChargingComparisonElements()!=null){
									for(ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()){
										String telco = StringUtils.trimToEmpty(chargingComparisonElement.getTelco()).toUpperCase();
										chargingComparisonElement.setTelco(telco);
										double amount = chargingComparisonElement.getAmount();
										double orginalRate = merchantProfileService.getOrginalCharingRate(merchantProfile, ("CARD".equalsIgnoreCase(chargingService)?amount:chargingComparisonGroup.getAmount()), chargingService, telco);
										chargingComparisonElement.setRate(orginalRate);
										double calulateRate = merchantProfileService.getCharingRate(merchantProfile, ("CARD".equalsIgnoreCase(chargingService)?amount:chargingComparisonGroup.getAmount()), chargingService, telco);
										double revenue = amount*calulateRate;
										chargingComparisonElement.setRevenue(revenue);
									}
								}
								finalChargingComparisonGroups.add(chargingComparisonGroup);
							}
							ci.setChargingComparisonGroups(finalChargingComparisonGroups);
						}
						ci.setDescription(description);
						//Limited 500K
						if(ci.getAmount_merchant_final_received()>=LIMITED_AMOUNT){
							ComparisonInfo obj = comparisonDAO.findComparisonInfo(ci.getMerchant(), ci.getPayment_policy(), ci.getBilling_cycle(), ci.getC_month(), ci.getC_year());
							if(obj==null){
								try{
									//Ignore 15_1 has only one load data
									if(!"15_1".equalsIgnoreCase(ci.getPayment_policy()) || ci.getBilling_cycle()!=1){
										boolean has_amount_sms = false;
										if(chargingComparisonGroups!=null && chargingComparisonGroups.size()>0){
											for(ChargingComparisonGroup ccg : chargingComparisonGroups){
												if("SMS".equalsIgnoreCase(ccg.getChargingService())){
													has_amount_sms = true;
													break;
												}
											}
										}
										if(has_amount_sms){
											ci.setFee_open(smsCommandCodeDAO.getCreatedFees(merchant, null, null, Utils.getStartOfMonth(ci.getComparison_end()), ci.getComparison_end()));
											//Maintain
											ci.setFee_maintain(smsCommandCodeDAO.getMaintenanceFees(merchant, null, null, Utils.getStartOfMonth(ci.getComparison_end()), ci.getComparison_end()));
										}
									}
								}
								catch(Exception e){
									e.printStackTrace();
									// Moves on to the next record; the one whose fee lookup failed
									// is not inserted.
									continue;
								}
								comparisonDAO.insert(ci);
							}
							else{
								obj.setMerchant_profile_code(ci.getMerchant_profile_code());
								obj.setChargingComparisonGroups(ci.getChargingComparisonGroups());
								comparisonDAO.update(obj);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Window covers the whole preceding calendar month, while month and year name the month the
	 * job runs in; Calendar.add moves back across a year boundary as well.
	 */
	private void run_30_1(){
		Calendar ca = Calendar.getInstance();
		int month = Utils.monthOfDay(ca.getTime());
		int year = Utils.yearOfDay(ca.getTime());
		ca.add(Calendar.MONTH, -1);
		Date dateBefore = ca.getTime();
		Date fromDate = Utils.getStartOfMonth(dateBefore);
		Date endDate = Utils.getEndOfMonth(dateBefore);
		String paymentPolicy = "30_1";
		int counter = 1;
		run(paymentPolicy, counter, LIMITED_AMOUNT, month, year,fromDate,endDate);
	}
	
	
	/**
	 * Same window and month as run_30_1; only the policy differs.
	 */
	private void run_30_15(){
		Calendar ca = Calendar.getInstance();
		int month = Utils.monthOfDay(ca.getTime());
		int year = Utils.yearOfDay(ca.getTime());
		ca.add(Calendar.MONTH, -1);
		Date dateBefore = ca.getTime();
		Date fromDate = Utils.getStartOfMonth(dateBefore);
		Date endDate = Utils.getEndOfMonth(dateBefore);
		String paymentPolicy = "30_15";
		int counter = 1;
		run(paymentPolicy, counter, LIMITED_AMOUNT, month, year,fromDate,endDate);
	}
	
	
	/**
	 * First half of the current month: from the start of the month to the end of day 15, cycle 1.
	 */
	private void run_15_1_1(){
		Calendar ca = Calendar.getInstance();
		int month = Utils.monthOfDay(ca.getTime());
		int year = Utils.yearOfDay(ca.getTime());
		Date fromDate = Utils.getStartOfMonth(ca.getTime());
		// The window always ends on day 15 of the current month, whatever day this is called.
		ca.set(Calendar.DAY_OF_MONTH, 15);
		Date endDate = Utils.getEndOfDay(ca.getTime());
		String paymentPolicy = "15_1";
		int counter = 1;
		run(paymentPolicy, counter, LIMITED_AMOUNT, month, year,fromDate,endDate);
	}
	
	/**
	 * Second half of the preceding month: from the start of day 16 to the end of that month, cycle
	 * 2, labelled with the current month and year.
	 */
	private void run_15_1_2(){
		Calendar ca = Calendar.getInstance();
		int month = Utils.monthOfDay(ca.getTime());
		int year = Utils.yearOfDay(ca.getTime());
		
		ca.add(Calendar.MONTH, -1);
		Date dateBefore = ca.getTime();
		
		// ca has already been moved back one month, so day 16 falls in the preceding month.
		ca.set(Calendar.DAY_OF_MONTH, 16);
		Date fromDate = Utils.getStartOfDay(ca.getTime());
				
		Date endDate = Utils.getEndOfMonth(dateBefore);
		String paymentPolicy = "15_1";
		int counter = 2;
		run(paymentPolicy, counter, LIMITED_AMOUNT, month, year,fromDate,endDate);
	}
	
	/**
	 * Runs only the first-half 15_1 cycle of the current month.
	 */
	public void run_18_n_0(){
		run_15_1_1();
	}
	
	/**
	 * Closes the preceding month for the second 15_1 cycle and for both 30-day policies; each call
	 * queries and saves independently.
	 */
	public void run_5_n_1(){
		run_15_1_2();
		run_30_1();
		run_30_15();
	}
	
	/**
	 * Standalone tiered-rate calculation: each map key is a lower bound, and its percentage
	 * applies to the part of the amount above that bound up to the next one. The keys must be
	 * ascending, which LinkedHashMap insertion order provides. For 271911077: 100000000 at 81.5%
	 * gives 81500000, plus 171911077 at 82% gives 140967083.14, about 222467083.14 in total.
	 */
	public static void main(String args[]){
		Map<Long, Double> vendorRates = new LinkedHashMap<Long, Double>();
		
		vendorRates.put(0l, 81.5);
		vendorRates.put(100000000l, 82.0);
		vendorRates.put(300000000l, 82.5);
		vendorRates.put(500000000l, 83.0);
		vendorRates.put(1000000000l, 83.5);
		
		double amount = 271911077;
		if(amount>0 && vendorRates!=null && vendorRates.size()>0){
			double calulateRevenue = 0;
			double calulateRate = 0;
			double calulateAmount = 0;
			for(Map.Entry<Long, Double> entry : vendorRates.entrySet()){
				// Once the amount passes a bound, the tier just finished is charged at the
				// previous rate; the first entry adds zero because calulateRate starts at 0.
				if(amount>entry.getKey()){
					calulateRevenue = calulateRevenue + (entry.getKey()-calulateAmount)*calulateRate;
					
					calulateAmount = entry.getKey();
					calulateRate = entry.getValue()/100;
				}
				// Stops at the first bound that the amount does not exceed.
				if(amount<=entry.getKey()){
					break;
				}
			}
			// Charges the remainder above the last bound passed at that bound's rate.
			if(amount>calulateAmount){
				calulateRevenue = calulateRevenue + (amount-calulateAmount)*calulateRate;
			}
			System.out.println(calulateRevenue);
		}
	}
}
