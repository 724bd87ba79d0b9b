/*
 * Writes and reads provider comparison log entries in MongoDB through a Spring MongoTemplate. Logs
 * are fetched either for one comparison or as those not yet alerted, newest first by created_time
 * in both cases. A single field can be set on one entry by its ObjectId, and failures are printed
 * and reported as false, null or nothing.
 */
package vn.bravotra.provider.comparison.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.provider.comparison.dao.ProviderComparisonLogDAO;
import vn.bravotra.provider.comparison.model.ProviderComparisonLog;

public class ProviderComparisonLogDAOMongo implements ProviderComparisonLogDAO {

	MongoTemplate mongoTemplate;
	private String mongoCollection;

	/**
	 * The template save inserts, or replaces an entry with the same id; failures are printed and
	 * give false.
	 */
	@Override
	public boolean insert(ProviderComparisonLog providerComparisonLog) {
		try {
			mongoTemplate.save(providerComparisonLog);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * comparison_id is matched as a trimmed string; the result is an empty list when none match,
	 * and null only when the query throws.
	 */
	@Override
	public List<ProviderComparisonLog> findLogOfProviderComparison(String providerComparisonId) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("comparison_id").is(StringUtils.trimToEmpty(providerComparisonId)));
			query.with(new Sort(Sort.Direction.DESC, "created_time"));
			List<ProviderComparisonLog> providerComparisonLogs = mongoTemplate.find(query, ProviderComparisonLog.class);
			return providerComparisonLogs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

	/**
	 * Returns entries whose is_alert is false; entries without that field do not match an equality
	 * test on false.
	 */
	@Override
	public List<ProviderComparisonLog> findProviderComparisonLog4Alert() {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("is_alert").is(false));
			query.with(new Sort(Sort.Direction.DESC, "created_time"));
			List<ProviderComparisonLog> providerComparisonLogs = mongoTemplate.find(query, ProviderComparisonLog.class);
			return providerComparisonLogs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same $set pattern as the comparison DAO, run on mongoCollection; an id string that ObjectId
	 * cannot parse throws, and that exception is only printed.
	 */
	@Override
	public void update(String providerComparisonLogId, String field, Object value) {
		try {
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			DBObject searchById = new BasicDBObject("_id", new ObjectId(providerComparisonLogId));
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(field, value));
			collection.update(searchById, set);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
