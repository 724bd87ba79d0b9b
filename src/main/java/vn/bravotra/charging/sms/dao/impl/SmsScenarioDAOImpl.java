/*
 * Stores SMS scenarios in MongoDB through a MongoTemplate, which must be injected together with
 * the collection name before use. Single-document operations use the template's object mapping.
 * The count and the paged search share one private filter builder and run raw queries on the named
 * collection. The builder turns the account's roles and merchant restrictions into a merchant
 * filter, or returns null to deny. Both search methods turn that null into an empty answer: zero
 * for the count and null for the search.
 */
package vn.bravotra.charging.sms.dao.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsScenarioDAO;
import vn.bravotra.charging.sms.pojo.SmsScenario;

public class SmsScenarioDAOImpl implements SmsScenarioDAO {

	MongoTemplate mongoTemplate; 
	private String mongoCollection;
	public SmsScenarioDAOImpl() {}
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}
	
	public SmsScenario findById(String id){
		Query query = new Query();
		// The id is trimmed, and a null id becomes an empty string.
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
		return mongoTemplate.findOne(query,
				SmsScenario.class );
	}
	
	public void save(SmsScenario pojo){		
		mongoTemplate.save(pojo);
	}
	
	public void delete(SmsScenario pojo){		
		mongoTemplate.remove(pojo);
	}
	
	@Override
	public int findTotalSmsScenario(Account account,
			List<String> restrictedMerchants, String merchant, String title, 
			String respMsg, int status) {
		BasicDBObject query = getQuery(account, restrictedMerchants, merchant, title, respMsg, status);
		if (query == null)
			return 0;
		DBCollection collection = mongoTemplate.getCollection(this.mongoCollection);
		// The driver's long count is narrowed to int.
		return (int) collection.count(query);
	}

	@Override
	public List<SmsScenario> findSmsScenario(Account account,
			List<String> restrictedMerchants, String merchant, String title, 
			String respMsg, int status, int offset, int limit) {
		BasicDBObject query = getQuery(account, restrictedMerchants, merchant, title, respMsg, status);
		// Null means the account may see no scenarios, and the caller receives null rather than an
		// empty list.
		if (query == null)
			return null;
		DBCollection collection = mongoTemplate.getCollection(this.mongoCollection);
		DBCursor cursor = collection.find(query);		
		// Newest first by timestamp. Sorting before skip and limit keeps pages consistent: offset
		// 20 with limit 10 returns the 21st to 30th newest.
		BasicDBObject orderBy = new BasicDBObject("timestamp", -1);
		cursor.sort(orderBy);
		cursor.skip(offset);
		cursor.limit(limit);
		List<SmsScenario> results = new ArrayList<SmsScenario>();
		// Documents the converter maps to null are dropped, and the finally block closes the
		// cursor even if conversion throws.
		try{
			while (cursor.hasNext()) {
				DBObject obj = cursor.next();
				SmsScenario smsScenario = SmsScenario.dbObjectToPojo(obj);
				if (smsScenario != null)
					results.add(smsScenario);
			}
		}finally{
			cursor.close();
		}
		return results;
	}
	
	@Override
	public boolean update(SmsScenario scenario) {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(scenario.getId()));		
		SmsScenario s = mongoTemplate.findOne(query, SmsScenario.class);
		if (s != null){
			mongoTemplate.save(scenario);
			return true;
		}
		return false;
	}
	
	/**
	 * A null account gets null. The roles admin, operation_manager and reporter skip merchant
	 * restrictions. Other accounts need a non-empty restricted list and may only name a merchant
	 * from it, otherwise they get null. Example: with restricted [a, b], an empty merchant gives
	 * merchant $in [a, b], and merchant c gives null.
	 */
	private BasicDBObject getQuery(Account account,
			List<String> restrictedMerchants, String merchant, String title, 
			String respMsg, int status) {
		if (account == null)
			return null;
		boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "reporter"});
		BasicDBObject query = new BasicDBObject();
		if (!isAdmin){
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()){
				return null;
			}else{
				if (StringUtils.isNotEmpty(merchant) && !restrictedMerchants.contains(merchant))
					return null;
				if ( StringUtils.isEmpty(merchant) 
						&& restrictedMerchants!=null 
						&& restrictedMerchants.size()>0){
					query.put("merchant", new BasicDBObject("$in", restrictedMerchants));
				}
			}
		}
		// An explicit merchant replaces the $in filter set above, because put overwrites the key.
		if (StringUtils.isNotEmpty(merchant)){
			query.put("merchant", merchant);
		}
		if (StringUtils.isNotEmpty(title)){
			// Title and response text match as literal, case-sensitive substrings.
			query.put("title", Pattern.compile(Pattern.quote(title)));
		}
		
		if (StringUtils.isNotEmpty(respMsg)){
			query.put("defaultResp", Pattern.compile(Pattern.quote(respMsg)));
		}
		
		// A negative status turns off the status filter, for example -1 for any status.
		if (status >= 0){
			query.put("status", status);
		}
		
		System.out.println(query.toString());
		return query;
	}
}
