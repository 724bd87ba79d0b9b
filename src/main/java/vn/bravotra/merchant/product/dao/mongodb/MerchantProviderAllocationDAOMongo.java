/*
 * Stores merchant provider allocations in MongoDB through an injected MongoTemplate. Each read
 * method converts the stored created and updated times to display times with Utils. The save
 * method converts them the other way for the write only. The count and the paged list build the
 * same filters: merchant list, provider list, and case-insensitive regex on status and type. The
 * list call adds a fixed sort and optional skip and limit.
 */
package vn.bravotra.merchant.product.dao.mongodb;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.merchant.product.dao.MerchantProviderAllocationDAO;
import vn.bravotra.merchant.product.model.MerchantProviderAllocation;
import vn.bravotra.utils.Utils;

public class MerchantProviderAllocationDAOMongo implements MerchantProviderAllocationDAO {
	private MongoTemplate mongoTemplate;

	public MerchantProviderAllocationDAOMongo() {
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public void save(MerchantProviderAllocation smsMerchant) {
		// Missing timestamps are filled with the current time, but an existing updated_time is
		// kept, so a caller that changes a record must set updated_time itself.
		if (smsMerchant.getCreated_time() == null) {
			smsMerchant.setCreated_time(new Date());
		}
		if (smsMerchant.getUpdated_time() == null) {
			smsMerchant.setUpdated_time(new Date());
		}
		// The conversion writes into the caller's object only for the save; the display times
		// are put back afterwards.
		Date createdTime = smsMerchant.getCreated_time();
		Date updatedTime = smsMerchant.getUpdated_time();
		smsMerchant.setCreated_time(Utils.convertToMongoDBTime(createdTime));
		smsMerchant.setUpdated_time(Utils.convertToMongoDBTime(updatedTime));
		try {
			this.mongoTemplate.save(smsMerchant);
		} finally {
			smsMerchant.setCreated_time(createdTime);
			smsMerchant.setUpdated_time(updatedTime);
		}
	}

	@Override
	public void delete(MerchantProviderAllocation smsMerchant) {
		this.mongoTemplate.remove(smsMerchant);
	}

	@Override
	public MerchantProviderAllocation findMerchantProviderAllocationById(String id) {
		Query query = new Query();
		// A null id is trimmed to an empty string, so the query runs on that string instead of on
		// null.
		query.addCriteria(Criteria.where("_id").is(StringUtils.trimToEmpty(id)));
		MerchantProviderAllocation smsMerchant = mongoTemplate.findOne(query,
				MerchantProviderAllocation.class);
		if (smsMerchant != null) {
			// Each read path converts both times back for display, the inverse of the conversion
			// made in save.
			if (smsMerchant.getCreated_time() != null) {
				smsMerchant.setCreated_time(Utils.mongoDbTimeToDisplayTime(smsMerchant.getCreated_time()));
			}
			if (smsMerchant.getUpdated_time() != null) {
				smsMerchant.setUpdated_time(Utils.mongoDbTimeToDisplayTime(smsMerchant.getUpdated_time()));
			}
		}
		return smsMerchant;
	}

	@Override
	public int findTotalMerchantProviderAllocations(List<String> merchant, List<String> service_number, String status,
			String type) {
		try {
			Query query = new Query();
			if (merchant != null && merchant.size() > 0) {
				query.addCriteria(Criteria.where("merchant").in(merchant));
			}
			if (service_number != null && service_number.size() > 0) {
				query.addCriteria(Criteria.where("provider").in(service_number));
			}
			if (StringUtils.isNotBlank(status)) {
				// The value is used as an unanchored regex with case-insensitive and dot-all
				// options. A status of "act" therefore also matches "ACTIVE" and "inactive", and
				// any regex metacharacters in the input act as pattern syntax.
				query.addCriteria(Criteria.where("status").regex(status, "is"));
			}
			if (StringUtils.isNotBlank(type)) {
				query.addCriteria(Criteria.where("type").regex(type, "is"));
			}
			System.out.println(query);
			return (int) mongoTemplate.count(query, MerchantProviderAllocation.class);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public List<MerchantProviderAllocation> findMerchantProviderAllocations(List<String> merchant,
			List<String> service_number, String status, String type, int offset, int limit) {
		Query query = new Query();
		if (merchant != null && merchant.size() > 0) {
			query.addCriteria(Criteria.where("merchant").in(merchant));
		}
		if (service_number != null && service_number.size() > 0) {
			query.addCriteria(Criteria.where("provider").in(service_number));
		}
		if (StringUtils.isNotBlank(status)) {
			query.addCriteria(Criteria.where("status").regex(status, "is"));
		}
		if (StringUtils.isNotBlank(type)) {
			query.addCriteria(Criteria.where("type").regex(type, "is"));
		}

		// Newest updated_time comes first, with ties broken by merchant and then provider. For
		// offset 20 and limit 10, records 21 to 30 of that order are returned. A limit of 0 or
		// less returns everything after the skip.
		query.with(new Sort(new Sort.Order(Sort.Direction.DESC, "updated_time"), new Sort.Order(Sort.Direction.ASC, "merchant"),
				new Sort.Order(Sort.Direction.ASC, "provider")));
		if (offset >= 0) {
			query.skip(offset);
		}
		if (limit > 0) {
			query.limit(limit);
		}
		System.out.println(query);
		List<MerchantProviderAllocation> smsMerchants = mongoTemplate.find(query, MerchantProviderAllocation.class);
		if (smsMerchants != null) {
			for (MerchantProviderAllocation smsMerchant : smsMerchants) {
				if (smsMerchant.getCreated_time() != null) {
					smsMerchant.setCreated_time(Utils.mongoDbTimeToDisplayTime(smsMerchant.getCreated_time()));
				}
				if (smsMerchant.getUpdated_time() != null) {
					smsMerchant.setUpdated_time(Utils.mongoDbTimeToDisplayTime(smsMerchant.getUpdated_time()));
				}
			}
			return smsMerchants;
		}
		return smsMerchants;
	}

	@Override
	public MerchantProviderAllocation findMerchantProviderAllocation(String name, String service_number) {
		Query query = new Query();
		// Both values are trimmed and matched exactly, unlike the regex filters above. findOne
		// returns a single record even if several share this merchant and provider.
		query.addCriteria(Criteria.where("merchant").is(StringUtils.trimToEmpty(name)));
		query.addCriteria(Criteria.where("provider").is(StringUtils.trimToEmpty(service_number)));
		MerchantProviderAllocation smsMerchant = mongoTemplate.findOne(query,
				MerchantProviderAllocation.class);
		if (smsMerchant != null) {
			if (smsMerchant.getCreated_time() != null) {
				smsMerchant.setCreated_time(Utils.mongoDbTimeToDisplayTime(smsMerchant.getCreated_time()));
			}
			if (smsMerchant.getUpdated_time() != null) {
				smsMerchant.setUpdated_time(Utils.mongoDbTimeToDisplayTime(smsMerchant.getUpdated_time()));
			}
		}
		return smsMerchant;
	}

}
