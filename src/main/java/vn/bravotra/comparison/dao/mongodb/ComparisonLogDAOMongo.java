/*
 * Stores and reads comparison log entries in MongoDB, with insert saving through MongoTemplate and
 * update setting one field by _id on the raw collection named by mongoCollection. Both finders
 * return logs newest first by created_time, one for a given comparison_id and one for entries
 * whose is_alert is false. Failures are printed and reported as false or null instead of being
 * thrown.
 */
package vn.bravotra.comparison.dao.mongodb;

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

import vn.bravotra.comparison.dao.ComparisonLogDAO;
import vn.bravotra.comparison.model.ComparisonLog;

public class ComparisonLogDAOMongo implements ComparisonLogDAO {
	MongoTemplate mongoTemplate;
	private String mongoCollection;

	@Override
	public boolean insert(ComparisonLog comparisonLog) {
		try {
			mongoTemplate.save(comparisonLog);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public List<ComparisonLog> findLogOfComparisonInfo(String comparisonInfoId) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("comparison_id").is(StringUtils.trimToEmpty(comparisonInfoId)));
			query.with(new Sort(Sort.Direction.DESC, "created_time"));
			List<ComparisonLog> comparisonLogs = mongoTemplate.find(query, ComparisonLog.class);
			return comparisonLogs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public List<ComparisonLog> findComparisonLog4Alert() {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("is_alert").is(false));
			query.with(new Sort(Sort.Direction.DESC, "created_time"));
			List<ComparisonLog> comparisonLogs = mongoTemplate.find(query, ComparisonLog.class);
			return comparisonLogs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void update(String comparisonLogId, String field, Object value) {
		try {
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			DBObject searchById = new BasicDBObject("_id", new ObjectId(comparisonLogId));
			BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(field, value));
			collection.update(searchById, set);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

}
