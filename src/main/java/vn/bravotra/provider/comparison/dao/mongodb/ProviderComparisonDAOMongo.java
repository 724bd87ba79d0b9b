/*
 * Stores and reads provider comparison records in MongoDB through a Spring MongoTemplate, using
 * raw driver calls for single-field updates and for the paged search. The write methods convert
 * the five date fields of the passed object to the database time form before saving, and the
 * single-record finders convert them back to display form, so the caller's object is changed in
 * place. The paged search and its count share one filter builder, getQuery, which applies
 * role-based provider and status limits. It returns null when the account may see nothing, and the
 * two callers turn that null into 0 or a null list.
 */
package vn.bravotra.provider.comparison.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.utils.Utils;

public class ProviderComparisonDAOMongo implements ProviderComparisonDAO {

	MongoTemplate mongoTemplate;
	/**
	 * Name of the collection used by the raw driver calls; template calls that pass the entity or
	 * its class take their collection from the entity mapping instead.
	 */
	private String mongoCollection;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

	/**
	 * Converts the date fields in place, then saves through the template, which inserts or
	 * replaces by id. Any failure is printed and reported as false, and by then the object may
	 * already hold converted dates.
	 */
	@Override
	public boolean save(ProviderComparison providerComparison) {
		try {
			providerComparison.setContract_date(Utils.convertToMongoDBTime(providerComparison.getContract_date()));
			providerComparison.setComparison_start(Utils.convertToMongoDBTime(providerComparison.getComparison_start()));
			providerComparison.setComparison_end(Utils.convertToMongoDBTime(providerComparison.getComparison_end()));
			providerComparison.setCreated_time(Utils.convertToMongoDBTime(providerComparison.getCreated_time()));
			providerComparison.setUpdated_time(Utils.convertToMongoDBTime(providerComparison.getUpdated_time()));
			mongoTemplate.save(providerComparison);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same steps as save, so a record whose id already exists is replaced rather than rejected.
	 */
	@Override
	public boolean insert(ProviderComparison providerComparison) {
		try {
			providerComparison.setContract_date(Utils.convertToMongoDBTime(providerComparison.getContract_date()));
			providerComparison.setComparison_start(Utils.convertToMongoDBTime(providerComparison.getComparison_start()));
			providerComparison.setComparison_end(Utils.convertToMongoDBTime(providerComparison.getComparison_end()));
			providerComparison.setCreated_time(Utils.convertToMongoDBTime(providerComparison.getCreated_time()));
			providerComparison.setUpdated_time(Utils.convertToMongoDBTime(providerComparison.getUpdated_time()));
			mongoTemplate.save(providerComparison);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same steps as save; the whole document is written, not only the changed fields.
	 */
	@Override
	public boolean update(ProviderComparison providerComparison) {
		try {
			providerComparison.setContract_date(Utils.convertToMongoDBTime(providerComparison.getContract_date()));
			providerComparison.setComparison_start(Utils.convertToMongoDBTime(providerComparison.getComparison_start()));
			providerComparison.setComparison_end(Utils.convertToMongoDBTime(providerComparison.getComparison_end()));
			providerComparison.setCreated_time(Utils.convertToMongoDBTime(providerComparison.getCreated_time()));
			providerComparison.setUpdated_time(Utils.convertToMongoDBTime(providerComparison.getUpdated_time()));
			mongoTemplate.save(providerComparison);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void delete(ProviderComparison providerComparison) {
		mongoTemplate.remove(providerComparison);
	}

	/**
	 * Spring Data maps the id property to _id, and trimToEmpty turns a null id into an empty
	 * string. Returns null when nothing matches; otherwise the dates come back in display form.
	 */
	@Override
	public ProviderComparison findById(String id) {

		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
		ProviderComparison providerComparison = mongoTemplate.findOne(query, ProviderComparison.class);
		if (providerComparison != null) {
			providerComparison.setContract_date(Utils.mongoDbTimeToDisplayTime(providerComparison.getContract_date()));
			providerComparison.setComparison_start(Utils.mongoDbTimeToDisplayTime(providerComparison.getComparison_start()));
			providerComparison.setComparison_end(Utils.mongoDbTimeToDisplayTime(providerComparison.getComparison_end()));
			providerComparison.setCreated_time(Utils.mongoDbTimeToDisplayTime(providerComparison.getCreated_time()));
			providerComparison.setUpdated_time(Utils.mongoDbTimeToDisplayTime(providerComparison.getUpdated_time()));
		}
		return providerComparison;
	}

	/**
	 * Matches comparisonCode exactly after trimming; when codes repeat only the first match is
	 * returned.
	 */
	@Override
	public ProviderComparison findByCode(String code) {

		Query query = new Query();
		query.addCriteria(Criteria.where("comparisonCode").is(StringUtils.trimToEmpty(code)));
		ProviderComparison providerComparison = mongoTemplate.findOne(query, ProviderComparison.class);
		if (providerComparison != null) {
			providerComparison.setContract_date(Utils.mongoDbTimeToDisplayTime(providerComparison.getContract_date()));
			providerComparison.setComparison_start(Utils.mongoDbTimeToDisplayTime(providerComparison.getComparison_start()));
			providerComparison.setComparison_end(Utils.mongoDbTimeToDisplayTime(providerComparison.getComparison_end()));
			providerComparison.setCreated_time(Utils.mongoDbTimeToDisplayTime(providerComparison.getCreated_time()));
			providerComparison.setUpdated_time(Utils.mongoDbTimeToDisplayTime(providerComparison.getUpdated_time()));
		}
		return providerComparison;
	}

	/**
	 * Provider, month and year always filter; payment policy filters only when non-empty and
	 * billing cycle only when above 0. So a call with a null policy and cycle 0 matches any policy
	 * and cycle for that provider and period. Returns the first match or null.
	 */
	@Override
	public ProviderComparison findComparisonInfo(String provider, String paymentPolicy, int billingCycle, int c_month, int c_year) {
		Query query = new Query();
		query.addCriteria(Criteria.where("provider").is(StringUtils.trimToEmpty(provider)));
		if (StringUtils.isNotEmpty(paymentPolicy)) {
			query.addCriteria(Criteria.where("payment_policy").is(StringUtils.trimToEmpty(paymentPolicy)));
		}
		if (billingCycle > 0) {
			query.addCriteria(Criteria.where("billing_cycle").is(billingCycle));
		}
		query.addCriteria(Criteria.where("c_month").is(c_month));
		query.addCriteria(Criteria.where("c_year").is(c_year));
		ProviderComparison providerComparison = mongoTemplate.findOne(query, ProviderComparison.class);
		if (providerComparison != null) {
			providerComparison.setContract_date(Utils.mongoDbTimeToDisplayTime(providerComparison.getContract_date()));
			providerComparison.setComparison_start(Utils.mongoDbTimeToDisplayTime(providerComparison.getComparison_start()));
			providerComparison.setComparison_end(Utils.mongoDbTimeToDisplayTime(providerComparison.getComparison_end()));
			providerComparison.setCreated_time(Utils.mongoDbTimeToDisplayTime(providerComparison.getCreated_time()));
			providerComparison.setUpdated_time(Utils.mongoDbTimeToDisplayTime(providerComparison.getUpdated_time()));
		}
		return providerComparison;
	}

	@Override
	public void update(String comparisonId, String field, Object value) {
		try {
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			// new ObjectId throws on a string that is not a valid ObjectId; the catch prints it
			// and nothing is updated, with no signal to the caller.
			DBObject searchById = new BasicDBObject("_id", new ObjectId(comparisonId));
			// $set changes only the named field and leaves the rest of the document as it is; the
			// driver's default update touches only the first match.
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(field, value));
			collection.update(searchById, set);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int findTotalProviderComparisons(Account account, List<String> restrictedProviders, String searchProvider,
			List<String> providers, int month, int year, String paymentPolicy, int billingCycle, List<String> contractTypes,
			List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus) {
		BasicDBObject query = getQuery(account, restrictedProviders, searchProvider, providers, month, year, paymentPolicy,
				billingCycle, contractTypes, chargingServices, status, restrictedStatus);
		// A null query means the account may see no rows, so the count is 0 instead of running an
		// empty filter.
		if (query == null) {
			return 0;
		}

		DBCollection collection = mongoTemplate.getCollection(mongoCollection);
		// The long count from the driver is cast to int.
		return (int) collection.count(query);
	}

	@Override
	public List<ProviderComparison> findProviderComparisons(Account account, List<String> restrictedProviders,
			String searchProvider, List<String> providers, int month, int year, String paymentPolicy, int billingCycle,
			List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus,
			int offset, int limit) {
		BasicDBObject query = getQuery(account, restrictedProviders, searchProvider, providers, month, year, paymentPolicy,
				billingCycle, contractTypes, chargingServices, status, restrictedStatus);
		// Null here, and also when no row is found, since results is created only when the first
		// row arrives.
		if (query == null) {
			return null;
		}

		DBCollection collection = mongoTemplate.getCollection(mongoCollection);

		DBCursor cursor = collection.find(query);
		// Sorted by provider ascending, newest created_time first, then status; skip and limit
		// apply after the sort, giving a page of up to limit rows starting at offset.
		BasicDBObject orderBy = new BasicDBObject("provider", 1).append("created_time", -1).append("status", 1);
		cursor.sort(orderBy);
		cursor.skip(offset);
		cursor.limit(limit);
		List<ProviderComparison> results = null;
		try {
			while (cursor.hasNext()) {
				if (results == null)
					results = new ArrayList<ProviderComparison>();
				DBObject obj = cursor.next();
				ProviderComparison providerComparison = ProviderComparison.dbObjectToPojo(obj);
				if (providerComparison != null)
					results.add(providerComparison);
			}

			return results;
		} finally {
			// The cursor is closed even if mapping a row throws.
			cursor.close();
		}
	}

	/**
	 * Builds the filter shared by the count and the paged search. Returns null when the account is
	 * null, or for a non-staff account when restrictedProviders is empty or none of the requested
	 * providers is in it.
	 */
	private BasicDBObject getQuery(Account account, List<String> restrictedProviders, String searchProvider, List<String> providers,
			int month, int year, String paymentPolicy, int billingCycle, List<String> contractTypes, List<String> chargingServices,
			List<Integer> status, List<Integer> restrictedStatus) {
		if (account == null) {
			return null;
		}
		// The role check decides whether the restrictedProviders limit and the status floor below
		// apply.
		boolean isStaff = account.checkRoles(
				new String[] { "admin", "operation_manager", "book_keeper", "billing", "biz_supporter" });
		BasicDBObject query = new BasicDBObject();
		if (!isStaff) {
			if (restrictedProviders == null || restrictedProviders.isEmpty()) {
				return null;
			}
			// Non-staff requests are narrowed to allowed providers: providers [A, C] with
			// restrictedProviders [A, B] gives provider A; no requested providers gives all of
			// restrictedProviders.
			List<String> filterProviders = new ArrayList<String>();
			if (providers != null && providers.size() > 0) {
				for (String provider : providers) {
					if (restrictedProviders.contains(provider)) {
						filterProviders.add(provider);
					}
				}
				if (filterProviders.size() == 0) {
					return null;
				}
			}

			if (filterProviders.size() > 0) {
				// One value is matched by equality and several by $in; each list filter below
				// follows the same pattern.
				if (filterProviders.size() > 1) {
					query.put("provider", new BasicDBObject("$in", filterProviders));
				} else {
					query.put("provider", filterProviders.get(0));
				}
			} else {
				if (restrictedProviders.size() > 1) {
					query.put("provider", new BasicDBObject("$in", restrictedProviders));
				} else {
					query.put("provider", restrictedProviders.get(0));
				}
			}
		} else {
			if (providers != null && providers.size() > 0) {
				if (providers.size() > 1) {
					query.put("provider", new BasicDBObject("$in", providers));
				} else {
					query.put("provider", providers.get(0));
				}
			}
		}

		if (StringUtils.isNotEmpty(searchProvider)) {
			// The search text is quoted so regex characters match literally, and it matches
			// anywhere in the provider ignoring case. For non-staff the provider limit is kept by
			// combining both conditions under $and, since a second provider key would replace it;
			// for staff the pattern takes the place of any provider list set above.
			Pattern searchPattern = Pattern.compile(Pattern.quote(searchProvider), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			if (!isStaff && query.containsField("provider")) {
				Object providerFilter = query.removeField("provider");
				query.put("$and", Arrays.asList(new BasicDBObject("provider", providerFilter),
						new BasicDBObject("provider", searchPattern)));
			} else {
				query.put("provider", searchPattern);
			}
		}
		if (StringUtils.isNotEmpty(paymentPolicy)) {
			// Example: policy 15_1_2 with cycle 2 filters payment_policy 15_1 and billing_cycle 2,
			// while any other policy with cycle 2 filters the policy alone.
			if ("15_1_1".equalsIgnoreCase(paymentPolicy) || "15_1_2".equalsIgnoreCase(paymentPolicy)) {
				// 15_1_1 and 15_1_2 are searched as 15_1
				paymentPolicy = "15_1";
			}
			query.put("payment_policy", paymentPolicy);
			if ("15_1".equalsIgnoreCase(paymentPolicy)) {
				// billing cycle only applies to 15_1
				if (billingCycle > 0) {
					query.put("billing_cycle", billingCycle);
				}
			}
		}
		// Month and year are filtered only for month 1 to 12 and year 2010 or later. Any other
		// pair, such as 0/0, means no period filter.
		if (month >= 1 && month <= 12 && year >= 2010) {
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

		// No charging-service filter when the list contains every entry of
		// ALL_ACTIVED_CHARGING_SERVICES. The dotted path matches documents where any element of
		// chargingComparisonGroups has one of the given services.
		if (chargingServices != null && chargingServices.size() > 0 && chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)) == false) {
			if (chargingServices.size() > 1) {
				query.put("chargingComparisonGroups.chargingService", new BasicDBObject("$in", chargingServices));
			} else {
				query.put("chargingComparisonGroups.chargingService", chargingServices.get(0));
			}
		}

		// Comparison status
		if (!isStaff) {
			// Non-staff accounts start with a floor of status 4 and above.
			query.put("status", new BasicDBObject("$gte", 4));
		}
		List<Integer> filterStatus = new ArrayList<Integer>();
		// Whenever restrictedProviders is non-empty, regardless of role, requested statuses are
		// kept only if they are also in restrictedStatus: status [1, 4, 5] with restrictedStatus
		// [4, 5] gives [4, 5]. With no requested statuses, restrictedStatus is used as given.
		if (status != null && status.size() > 0) {
			if (restrictedProviders != null && restrictedProviders.size() > 0) {
				for (Integer st : status) {
					if (restrictedStatus != null && restrictedStatus.contains(st)) {
						filterStatus.add(st);
					}
				}
			} else {
				filterStatus = status;
			}
		} else if (restrictedStatus != null && restrictedStatus.size() > 0) {
			filterStatus = restrictedStatus;
		}

		// A list equal to all COMPARISON_STATUS values becomes status >= 0 instead of a long $in.
		// Any status filter set here replaces the earlier value under the same key.
		if (filterStatus != null && filterStatus.size() > 0) {
			if (filterStatus.size() > 1) {
				if (isSameListStatus(filterStatus, ProviderComparison.COMPARISON_STATUS)) {
					query.put("status", new BasicDBObject("$gte", 0));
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
	 * True when both lists have the same size and each contains every element of the other, so
	 * order is ignored: [5, 4] matches [4, 5]. Duplicates can still pass: [4, 4, 5] and [4, 5, 5]
	 * match.
	 */
	private boolean isSameListStatus(List<Integer> lsStatus1, List<Integer> lsStatus2) {
		if (lsStatus1.size() != lsStatus2.size()) {
			return false;
		} else if (lsStatus1.containsAll(lsStatus2) && lsStatus2.containsAll(lsStatus1)) {
			return true;
		}
		return false;
	}

}
