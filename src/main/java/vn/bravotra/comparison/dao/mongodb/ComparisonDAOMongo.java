/*
 * Stores and queries comparison records in MongoDB, using MongoTemplate for entity-mapped calls
 * and a raw driver collection, named by mongoCollection, for counts, paged lists, distinct
 * merchants and single-field updates. Every whole-record write first rewrites the five date fields
 * with Utils.convertToMongoDBTime, and each single-record read rewrites them back with
 * Utils.mongoDbTimeToDisplayTime. Both conversions change the passed or returned object in place.
 * The paged list and its count share getQuery, which turns the caller's account roles, merchant
 * limits, period, policies, contract types, charging services and statuses into one filter, where
 * null means nothing is visible.
 */
package vn.bravotra.comparison.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.utils.Utils;

public class ComparisonDAOMongo implements ComparisonDAO {
	/**
	 * Set through setMongoTemplate and used by every method, so it must be set before any call.
	 */
	MongoTemplate mongoTemplate;
	/**
	 * Collection name used only by the raw-driver paths, which are the field update, count, paged
	 * find and distinct; the MongoTemplate calls resolve the collection from the ComparisonInfo
	 * class.
	 */
	private String mongoCollection;

	@Override
	public boolean save(ComparisonInfo comparisonInfo) {
		try {
			comparisonInfo.setContract_date(Utils.convertToMongoDBTime(comparisonInfo.getContract_date()));
			comparisonInfo.setComparison_start(Utils.convertToMongoDBTime(comparisonInfo.getComparison_start()));
			comparisonInfo.setComparison_end(Utils.convertToMongoDBTime(comparisonInfo.getComparison_end()));
			comparisonInfo.setCreated_time(Utils.convertToMongoDBTime(comparisonInfo.getCreated_time()));
			comparisonInfo.setUpdated_time(Utils.convertToMongoDBTime(comparisonInfo.getUpdated_time()));
			mongoTemplate.save(comparisonInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean insert(ComparisonInfo comparisonInfo) {
		try {
			comparisonInfo.setContract_date(Utils.convertToMongoDBTime(comparisonInfo.getContract_date()));
			comparisonInfo.setComparison_start(Utils.convertToMongoDBTime(comparisonInfo.getComparison_start()));
			comparisonInfo.setComparison_end(Utils.convertToMongoDBTime(comparisonInfo.getComparison_end()));
			comparisonInfo.setCreated_time(Utils.convertToMongoDBTime(comparisonInfo.getCreated_time()));
			comparisonInfo.setUpdated_time(Utils.convertToMongoDBTime(comparisonInfo.getUpdated_time()));
			mongoTemplate.save(comparisonInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	@Override
	public boolean update(ComparisonInfo comparisonInfo) {
		try {
			comparisonInfo.setContract_date(Utils.convertToMongoDBTime(comparisonInfo.getContract_date()));
			comparisonInfo.setComparison_start(Utils.convertToMongoDBTime(comparisonInfo.getComparison_start()));
			comparisonInfo.setComparison_end(Utils.convertToMongoDBTime(comparisonInfo.getComparison_end()));
			comparisonInfo.setCreated_time(Utils.convertToMongoDBTime(comparisonInfo.getCreated_time()));
			comparisonInfo.setUpdated_time(Utils.convertToMongoDBTime(comparisonInfo.getUpdated_time()));
			mongoTemplate.save(comparisonInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	@Override
	public void delete(ComparisonInfo comparisonInfo) {
		mongoTemplate.remove(comparisonInfo);
	}
	
	@Override
	public ComparisonInfo findById(String id) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
		ComparisonInfo comparisonInfo = mongoTemplate.findOne(query, ComparisonInfo.class);
		if (comparisonInfo != null) {
			comparisonInfo.setContract_date(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getContract_date()));
			comparisonInfo.setComparison_start(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getComparison_start()));
			comparisonInfo.setComparison_end(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getComparison_end()));
			comparisonInfo.setCreated_time(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getCreated_time()));
			comparisonInfo.setUpdated_time(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getUpdated_time()));
		}
		return comparisonInfo;
	}
	
	@Override
	public ComparisonInfo findByCode(String code) {
		Query query = new Query();
		query.addCriteria(Criteria.where("comparisonCode").is(StringUtils.trimToEmpty(code)));
		ComparisonInfo comparisonInfo = mongoTemplate.findOne(query, ComparisonInfo.class);
		if (comparisonInfo != null) {
			comparisonInfo.setContract_date(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getContract_date()));
			comparisonInfo.setComparison_start(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getComparison_start()));
			comparisonInfo.setComparison_end(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getComparison_end()));
			comparisonInfo.setCreated_time(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getCreated_time()));
			comparisonInfo.setUpdated_time(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getUpdated_time()));
		}
		return comparisonInfo;
	}

	@Override
	public ComparisonInfo findComparisonInfo(String merchant, String paymentPolicy, int billingCycle, int cmonth, int cyear) {
		Query query = new Query();
		query.addCriteria(Criteria.where("merchant").is(StringUtils.trimToEmpty(merchant)));
		if(StringUtils.isNotEmpty(paymentPolicy)) {
			query.addCriteria(Criteria.where("payment_policy").is(StringUtils.trimToEmpty(paymentPolicy)));
		}
		if (billingCycle > 0) {
			query.addCriteria(Criteria.where("billing_cycle").is(billingCycle));
		}
		query.addCriteria(Criteria.where("c_month").is(cmonth));
		query.addCriteria(Criteria.where("c_year").is(cyear));
		
		ComparisonInfo comparisonInfo = mongoTemplate.findOne(query, ComparisonInfo.class);
		if (comparisonInfo != null) {
			comparisonInfo.setContract_date(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getContract_date()));
			comparisonInfo.setComparison_start(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getComparison_start()));
			comparisonInfo.setComparison_end(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getComparison_end()));
			comparisonInfo.setCreated_time(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getCreated_time()));
			comparisonInfo.setUpdated_time(Utils.mongoDbTimeToDisplayTime(comparisonInfo.getUpdated_time()));
		}
		return comparisonInfo;
	}
	
	@Override
	public void update(String comparisonId, String field, Object value) {
		try {
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			DBObject searchById = new BasicDBObject("_id", new ObjectId(comparisonId));
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(field, value));
			collection.update(searchById, set);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int findTotalBillingComparisons(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, int month, int year, List<String> paymentPolicies, List<String> contractTypes,
			List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus) {
		BasicDBObject query = getQuery(account, restrictedMerchants, searchMerchant, merchants, month, year, paymentPolicies, contractTypes, chargingServices, status, restrictedStatus);
		if (query == null) {
			return 0;
		}
		DBCollection collection = mongoTemplate.getCollection(mongoCollection);
		return (int) collection.count(query);
	}
	
	@Override
	public List<ComparisonInfo> findBillingComparisons(Account account, List<String> restrictedMerchants, String searchMerchant, 
			List<String> merchants, int month, int year, List<String> paymentPolicies, 
			List<String> contractTypes,	List<String> chargingServices, List<Integer> status, 
			List<Integer> restrictedStatus, int offset, int limit) {
		BasicDBObject query = getQuery(account, restrictedMerchants, searchMerchant, merchants, month, year, paymentPolicies, contractTypes, chargingServices, status, restrictedStatus);
		if (query == null) {
			return null;
		}
		DBCollection collection = mongoTemplate.getCollection(mongoCollection);
		DBCursor cursor = collection.find(query);
		
		// Sort order is newest comparison_end first, then payment_policy and merchant ascending,
		// then newest created_time, then status; skip and limit are applied after this sort, so
		// pages stay stable.
		BasicDBObject orderBy = new BasicDBObject("comparison_end", -1).append("payment_policy", 1).append("merchant", 1).append("created_time", -1).append("status", 1);
		cursor.sort(orderBy);
		
		cursor.skip(offset);
		cursor.limit(limit);

		List<ComparisonInfo> results = null;
		try {
			while (cursor.hasNext()) {
				if (results == null) {
					results = new ArrayList<ComparisonInfo>();
				}
				DBObject obj = cursor.next();
				// Rows that dbObjectToPojo maps to null are dropped, so a page can hold fewer than
				// limit items.
				ComparisonInfo attachPaymentApp = ComparisonInfo.dbObjectToPojo(obj);
				if (attachPaymentApp != null) {
					results.add(attachPaymentApp);
				}
			}
		} finally {
			// Closing in finally frees the cursor even when mapping a row throws.
			cursor.close();
		}
		return results;
	}
	
	@Override
	public List<String> findMerchantOfExistedComparisons(int month, int year) {
		DBCollection collection = mongoTemplate.getCollection(mongoCollection);
		BasicDBObject query = new BasicDBObject();
		query.put("month", month);
		query.put("year", year);
		List<String> merchants = collection.distinct("merchant", query);
		if (merchants != null) {
			Collections.sort(merchants);
		}
		return merchants;
	}	
	
	/**
	 * Returns null to signal that no row may be shown: when account is null, when a non-staff
	 * caller has no allowed merchants, or when search or merchant choice leaves none of them.
	 */
	private BasicDBObject getQuery(Account account, List<String> restrictedMerchants,
			String searchMerchant, List<String> merchants, 
			int month, int year, List<String> paymentPolicies, 
			List<String> contractTypes,	List<String> chargingServices,
			List<Integer> status, List<Integer> restrictedStatus) {
		
		if (account == null) {
			return null;
		}
		boolean isStaff = account.checkRoles(new String[] { "admin", "operation_manager", "book_keeper", "billing",
				"biz_supporter" });
		if (StringUtils.isNotEmpty(searchMerchant)) {
			searchMerchant = StringUtils.trimToEmpty(searchMerchant).toLowerCase();
		}
		BasicDBObject query = new BasicDBObject();
		// A non-staff caller is narrowed in steps: allowed merchants, then substring search, then
		// the requested merchants. With allowed [Alpha, Beta], search "al" and requested [Beta],
		// the search leaves [Alpha], Beta is not in it, and null is returned.
		if (!isStaff) {
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				return null;
			}
			
			List<String> filterMerchants = new ArrayList<String>();
			if (StringUtils.isNotEmpty(searchMerchant)) {
				for (String merchant : restrictedMerchants) {
					// This is a case-insensitive substring match, and the search term is already
					// lowercased.
					if (merchant.toLowerCase().indexOf(searchMerchant) != -1) {
						filterMerchants.add(merchant);
					}
				}
				if (filterMerchants.size() == 0) {
					return null;
				}
				restrictedMerchants = filterMerchants;
			}

			filterMerchants = new ArrayList<String>();
			if (merchants != null && merchants.size() > 0) {
				for (String merchant : merchants) {
					if (restrictedMerchants.contains(merchant)) {
						filterMerchants.add(merchant);
					}
				}
				if (filterMerchants.size() == 0) {
					return null;
				}
			}
			
			// One merchant becomes a plain equality and several become $in, the same single-or-$in
			// pattern used for contract types, charging services and statuses below.
			if (filterMerchants.size() > 0) {
				if (filterMerchants.size() > 1) {
					query.put("merchant", new BasicDBObject("$in", filterMerchants));
				} else {
					query.put("merchant", filterMerchants.get(0));
				}
			} else if (restrictedMerchants.size() > 1) {
				query.put("merchant", new BasicDBObject("$in", restrictedMerchants));
			} else {
				query.put("merchant", restrictedMerchants.get(0));
			}
		} else {
			if (merchants != null && merchants.size() > 0) {
				if (merchants.size() > 1) {
					query.put("merchant", new BasicDBObject("$in", merchants));
				} else {
					query.put("merchant", merchants.get(0));
				}
			}
			
			// The search regex overwrites any merchant list set just above, so for staff a search
			// term wins over chosen merchants; Pattern.quote makes the term's characters literal.
			if (StringUtils.isNotEmpty(searchMerchant)) {
				query.put("merchant", Pattern.compile(Pattern.quote(searchMerchant), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
			}
		}

		// Each non-blank policy adds one $or branch; "15_1_2" becomes payment_policy "15_1" with
		// billing_cycle 2, and other values match payment_policy only. If every entry is blank, no
		// $or is added.
		if (paymentPolicies != null && paymentPolicies.size() > 0) {
			List<BasicDBObject> chargingCriteria = new ArrayList<BasicDBObject>();
			int billingCycle = 0;
			
			for (String paymentPolicy : paymentPolicies) {
				if (StringUtils.isBlank(paymentPolicy)) {
					continue;
				}
				
				// "15_1_1" and "15_1_2" are policy "15_1" with the billing cycle taken from the suffix
				if ("15_1_1".equalsIgnoreCase(paymentPolicy)
						|| "15_1_2".equalsIgnoreCase(paymentPolicy)) {
					
					billingCycle = Integer.parseInt(paymentPolicy.substring(paymentPolicy.lastIndexOf("_") + 1));
					paymentPolicy = "15_1";
					
					chargingCriteria.add(new BasicDBObject("$and", 
								new BasicDBObject[] { new BasicDBObject("payment_policy", paymentPolicy), 
													  new BasicDBObject("billing_cycle", billingCycle)}));
				} else {
					chargingCriteria.add(new BasicDBObject("payment_policy", paymentPolicy));
				}
			}
			
			if (chargingCriteria.size() > 0) {
				query.put("$or", chargingCriteria);
			}
		}
			
		// Outside months 1..12 or for years before 2010, the period is not filtered at all rather
		// than yielding no rows.
		if (month >= 1 
				&& month <= 12
				&& year >= 2010) {
			query.put("month", month);
			query.put("year", year);
		}
		
		if (contractTypes != null && contractTypes.size() > 0) {
			if (contractTypes.size() > 1) {
				query.put("contract_type", new BasicDBObject("$in", contractTypes));
			} else {
				query.put("contract_type", contractTypes.get(0));
			}
		}
		
		// A list containing every ALL_ACTIVED_CHARGING_SERVICES entry adds no filter; otherwise
		// the dotted path matches any element of chargingComparisonGroups.
		if (chargingServices != null && chargingServices.size() > 0 
				&& !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES))) {
			if (chargingServices.size() > 1) {
				query.put("chargingComparisonGroups.chargingService", new BasicDBObject("$in", chargingServices));
			} else {
				query.put("chargingComparisonGroups.chargingService", chargingServices.get(0));
			}
		}
		
		if (!isStaff) {
			// The status filter built below uses the same key and replaces this lower bound
			// whenever filterStatus is non-empty.
			query.put("status", new BasicDBObject("$gte", Integer.valueOf(4)));
		}
		
		// With restrictedMerchants non-empty, requested statuses are kept only if listed in
		// restrictedStatus, so status [1,4,5] with restrictedStatus [4,5] gives [4,5]. Otherwise
		// the request is used as is, and with no request restrictedStatus is used.
		List<Integer> filterStatus = new ArrayList<Integer>();
		if (status != null && status.size() > 0) {
			if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
				for (Integer st : status) {
					if (restrictedStatus.contains(st)) {
						filterStatus.add(st);
					}
				}
			} else {
				filterStatus = status;
			}
		} else if (restrictedStatus != null && restrictedStatus.size() > 0) {
			filterStatus = restrictedStatus;
		}
		
		if (filterStatus != null && filterStatus.size() > 0) {
			if (filterStatus.size() > 1) {
				// A list equal as a set to COMPARISON_BIZ_SUPPORT_STATUS becomes status <= 0, and
				// one equal to COMPARISON_STATUS becomes status >= 0, instead of an $in of those
				// values.
				if (isSameListStatus(filterStatus, ComparisonInfo.COMPARISON_BIZ_SUPPORT_STATUS)) {
					query.put("status", new BasicDBObject("$lte", Integer.valueOf(0)));
				} else if (isSameListStatus(filterStatus, ComparisonInfo.COMPARISON_STATUS)) {
					query.put("status", new BasicDBObject("$gte", Integer.valueOf(0)));
				} else {
					query.put("status", new BasicDBObject("$in", filterStatus));
				}
			} else {
				query.put("status", filterStatus.get(0));
			}
		}
		System.out.println(query.toString());
		
		return query;
	}
	
	/**
	 * Counts equal sizes plus mutual containsAll as a match, so duplicates are not weighed:
	 * [1,1,2] and [1,2,2] compare as the same.
	 */
	private boolean isSameListStatus(List<Integer> lsStatus1, List<Integer> lsStatus2) {
		if (lsStatus1.size() != lsStatus2.size()) {
			return false;
		}
		
		if (lsStatus1.containsAll(lsStatus2) && lsStatus2.containsAll(lsStatus1)) {
			return true;
		}
		return false;
	}
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

}
