/*
 * Reads and writes SMS call detail records in MongoDB through an injected MongoTemplate and a
 * configured collection name. Utils converts times to the stored form on save and back to display
 * form after reads, so returned records carry display times. The filtered search and the
 * count-and-amount totals share one private query builder. That builder applies role-based
 * merchant restrictions and returns null to deny, and each public method maps null to its own
 * empty result. The extraction read and the statistics read build their own queries and page in
 * ascending request time.
 */
package vn.bravotra.charging.sms.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.GroupCommand;
import com.mongodb.util.JSON;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsCdrDAO;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.Utils;

public class SmsCdrDAOMongo implements SmsCdrDAO {

	MongoTemplate mongoTemplate; 
	private String mongoCollection;
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
		
	}
	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}
	
	/**
	 * Converts the caller's object in place before saving. Both checks read the request time, so
	 * the response time is converted only when a request time is set.
	 */
	public void save(SmsCdr smsCdr){		
		if (smsCdr!=null){
			if (smsCdr.getRequestTime()!=null){
				smsCdr.setRequestTime(Utils.convertToMongoDBTime(smsCdr.getRequestTime()));
			}
			if (smsCdr.getRequestTime()!=null){
				smsCdr.setResponseTime(Utils.convertToMongoDBTime(smsCdr.getResponseTime()));
			}
		}
		mongoTemplate.save(smsCdr);
	}
	
	public void remove(SmsCdr cdr){
		mongoTemplate.remove(cdr);
	}
	
	public SmsCdr findCdrByReqestId(String requestId){
		Query query = new Query();
		// The request id is trimmed, and null becomes an empty string.
		query.addCriteria(Criteria.where("requestId").is(StringUtils.trimToEmpty(requestId)));
		SmsCdr smsCdr = mongoTemplate.findOne(query, SmsCdr.class);
		// Converts the loaded times to display form. As in save, the response time is converted
		// only when a request time is present.
		if (smsCdr!=null){
			if (smsCdr.getRequestTime()!=null){
				smsCdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getRequestTime()));
			}
			if (smsCdr.getRequestTime()!=null){
				smsCdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getResponseTime()));
			}
		}
		return smsCdr;
	}
	

	/**
	 * Sets one field on the first record with the given _id. True only means nothing threw, so it
	 * is also true when no record matched. Any exception is printed and reported as false.
	 */
	public boolean update(String id, String field, Object value){
		try{
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").is(id));
			Update update = new Update();			
			update.set(field, value);
			mongoTemplate.updateFirst(query, update, SmsCdr.class);
			return true;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	@Override
	public List<SmsCdr> findSms4CdrExtractor(List<String> smsProviders, int offset, int limit) {
		Query query = new Query();
		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		// A record counts as not yet extracted when extractStatus is missing, null or false. These
		// three alternatives are combined with OR.
		searchCriteria.add(Criteria.where("extractStatus").exists(false));
		searchCriteria.add(Criteria.where("extractStatus").is(null));
		searchCriteria.add(Criteria.where("extractStatus").is(false));
		query.addCriteria(new Criteria().orOperator(searchCriteria.toArray(new Criteria[0])));
		// The provider filter is added only for a non-empty list. It is ANDed with the status
		// alternatives, and a null or empty list means all providers.
		if (smsProviders !=null && smsProviders.size() > 0){
			query.addCriteria(Criteria.where("paymentProvider").in(smsProviders));
		}
		// Oldest first. Offset and limit apply only when positive, so 0 means no skip and no cap.
		Sort orderBy = new Sort(Sort.Direction.ASC, "requestTime");
		query.with(orderBy);
		if (offset > 0)
			query.skip(offset);
		if (limit > 0)
			query.limit(limit);
		System.out.println(query.toString());
		List<SmsCdr> cdrs = mongoTemplate.find(query, SmsCdr.class);
		// Records come back with display times; an empty or null result is returned unchanged.
		if (cdrs != null && cdrs.size() > 0){
			for (SmsCdr smsCdr : cdrs){
				if (smsCdr.getRequestTime()!=null ){
					smsCdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getRequestTime()));
				}
				if (smsCdr.getRequestTime() != null){
					smsCdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getResponseTime()));
				}
			}
			return cdrs;
		}
		return cdrs;		
	}
	
	
	/**
	 * Returns the count and then the amount for the findSmsCdr filters. It returns zeros when the
	 * query builder denies access, and null only for a null account.
	 */
	public Double[] countAndAmountCdr(Account account, List<String> restrictedMerchants,
			String commandCode, String moMessage, String mtMessage, String msisdn, 
			String status, String billingStatus, 
			List<Integer> amounts, List<String> telcos, String searchMerchant, 
			List<String> merchants, List<String> providers, 
			Date fromTime, Date toTime) {
		if (account == null)
			return null;
		// This check is separate from the access test in getQuery: it needs the staff role plus
		// the listed roles, and only decides whether the totals are scaled below.
		boolean isAdmin = account.checkRole("staff") 
				&& account.checkRoles(new String[]{"admin", "operation_manager", "biz_supporter", "reporter", "share_holder", "customer_care"});
		Double count =0D;
		Double amount =0D;
		DBCollection collection = mongoTemplate.getCollection(this.mongoCollection);
		Query query = getQuery(account, restrictedMerchants,
				commandCode, moMessage, mtMessage, msisdn, 
				status, billingStatus, 
				amounts, telcos, 
				searchMerchant, merchants, providers,
				fromTime, toTime);
		if (query == null)
			return new Double[]{count, amount};
		
		try {
            //prepare the commands 
            BasicDBObject initial = new BasicDBObject("count", 0);
            initial.put("amount", 0);
            // A null key folds all matching records into one accumulator, where each record adds 1
            // to count and its amount to amount. For example, records of 1000, 2000 and 5000 give
            // count 3 and amount 8000.
            GroupCommand cmd = new GroupCommand(
                            collection, 
                            null,                      
                            query.getQueryObject(),
                            initial, 
                            "function(obj,prev) {prev.count++; prev.amount += obj.amount;}",
                            null);
            //execute the query
            DBObject obj = collection.group(cmd);
            //extract the results
            JSONObject jsonObject = null;
            // The group result keeps its single accumulator under key "0". It is serialized to
            // JSON so both numbers can be read as doubles.
            jsonObject = new JSONObject(JSON.serialize(obj.toMap()));
            System.out.println("RESULT:" + jsonObject.toString() );
            // When nothing matches, the result is empty and both values stay zero.
            if (!jsonObject.has("0"))
            	return new Double[]{count, amount};
            count =   ((JSONObject)jsonObject.get("0")).getDouble("count");
			amount =   ((JSONObject)jsonObject.get("0")).getDouble("amount");
			// For those roles, a rate strictly between 0 and 1 scales both totals. A rate of 0.5
			// turns count 3 and amount 8000 into 1.5 and 4000, so count can be fractional.
			if (isAdmin && SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1){
				count = count*SharedConstants.MBIZ_RATE;
				amount = amount*SharedConstants.MBIZ_RATE;
			}
        
        } catch (Exception e) {
        	// Any driver or parsing failure is rethrown unchecked, with the original exception as
        	// its cause.
        	throw new RuntimeException(e);
        
        }
		return new Double[]{ count, amount};
	}
	
	
	@Override
	public List<SmsCdr> findSmsCdr(Account account, List<String> restrictedMerchants,
			String commandCode, String moMessage, 
			String mtMessage, String msisdn, String status, String billingStatus, 
			List<Integer> amounts, List<String> telcos, String searchMerchant, 
			List<String> merchants, List<String> providers, 
			Date fromTime, Date toTime, int offset, int limit) {
		Query query = getQuery(account, restrictedMerchants,
				commandCode, moMessage, mtMessage, msisdn,
				status, billingStatus, 
				amounts, telcos, searchMerchant, merchants, providers,
				fromTime, toTime);
		// When access is denied the result is null, not an empty list.
		if (query == null)
			return null;
		// Newest first. Offset and limit apply only when positive.
		Sort orderBy = new Sort(Sort.Direction.DESC, "requestTime");
		query.with(orderBy);
		if (offset > 0)
			query.skip(offset);
		if (limit > 0)
			query.limit(limit);
		List<SmsCdr> cdrs = mongoTemplate.find(query, SmsCdr.class);		
		if (cdrs != null && cdrs.size() > 0){
			for (SmsCdr smsCdr : cdrs){
				if (smsCdr.getRequestTime()!=null ){
					smsCdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getRequestTime()));
				}
				if (smsCdr.getRequestTime() != null){
					smsCdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getResponseTime()));
				}
			}
			return cdrs;
		}
		return cdrs;		
	}
	
	final DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
	@Override
	public List<SmsCdr> findSmsCdr4Statistic(String paymentProvider, String serviceNumber, 
			Date fromTime, Date toTime, 
			int offset, int limit) {
		Query query = new Query();

		if (StringUtils.isNotEmpty(paymentProvider)){
			query.addCriteria(Criteria.where("paymentProvider").is(paymentProvider));
		}
		
		if (StringUtils.isNotEmpty(serviceNumber)){
			query.addCriteria(Criteria.where("shortCode").is(serviceNumber));
		}
		
		// The time range applies only when both ends are given and fromTime is strictly before
		// toTime; otherwise all times match.
		if (fromTime!=null && toTime!=null && fromTime.before(toTime)){
			Criteria dateCriteria = new Criteria().andOperator(
				Criteria.where("requestTime").gte(Utils.convertToMongoDBTime(fromTime)), 
				Criteria.where("requestTime").lte(Utils.convertToMongoDBTime(toTime)));
			query.addCriteria(dateCriteria);	
		}
		
		Sort orderBy = new Sort(Sort.Direction.ASC, "requestTime");
		query.with(orderBy);
		if (offset>0)
			query.skip(offset);
		if (limit>0)
			query.limit(limit);
		List<SmsCdr> cdrs = mongoTemplate.find(query, SmsCdr.class);
		if (cdrs != null && cdrs.size() > 0){
			// Both times are converted for every record, without the null checks the other reads
			// use.
			for (SmsCdr smsCdr : cdrs){
				smsCdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getRequestTime()));
				smsCdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(smsCdr.getResponseTime()));
			}
			return cdrs;
		}
		return cdrs;		
	}
	
	
	/**
	 * Returns null for a null account, for a non-admin with no restricted merchants, and when
	 * every requested merchant lies outside the restriction. All collected criteria are combined
	 * with AND.
	 */
	private Query getQuery(Account account, List<String> restrictedMerchants, String commandCode,
			String moMessage,
			String mtMessage, String msisdn, String status, String billingStatus, 
			List<Integer> amounts,
			List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers, Date fromTime,
			Date toTime) {
		if (account == null)
			return null;
		// Full merchant access goes to admins, and to staff whom checkRoles accepts for
		// biz_supporter or customer_care.
		boolean isAdmin = account.isAdmin() 
				|| ( account.isStaff() && account.checkRoles(new String[]{"biz_supporter", "customer_care"}));
		Query query = new Query();
		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		
		if (StringUtils.isNotEmpty(searchMerchant)){
			// In MBIZ mode, an admin's search text is used only if it is a substring of some MBIZ
			// merchant name; otherwise it is silently dropped. That substring check is
			// case-sensitive, but the stored-merchant match that follows is a case-insensitive
			// literal.
			if (isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS!=null && SharedConstants.MBIZ_MERCHANTS.length > 0){
				for (String mbizMerchant : SharedConstants.MBIZ_MERCHANTS){
					if (mbizMerchant.indexOf(searchMerchant) != -1){
						searchCriteria.add(Criteria.where("merchant").regex(Pattern.quote(searchMerchant), "i"));
						break;
					}
				}
			}else{
				searchCriteria.add(Criteria.where("merchant").regex(Pattern.quote(searchMerchant), "i"));
			}
		}
		

		if (!isAdmin){
			if (restrictedMerchants == null || restrictedMerchants.isEmpty())
				return null;
			// Requested merchants are intersected with the permitted list. For example, restricted
			// [a, b] and requested [b, c] give merchant b. With no request, the whole permitted
			// list is used.
			List<String> filterMerchants = new ArrayList<String>();
			if (merchants !=null && merchants.size() > 0){
				for (String merchant : merchants){
					if (restrictedMerchants.contains(merchant)){
						filterMerchants.add(merchant);
					}
				}
				if (filterMerchants.size() == 0)
					return null;
			}
			if (filterMerchants.size() > 0){
				if (filterMerchants.size() > 1)
					searchCriteria.add(Criteria.where("merchant").in(filterMerchants));
				else
					searchCriteria.add(Criteria.where("merchant").is(filterMerchants.get(0)));
			}else{
				if (restrictedMerchants.size() > 1)
					searchCriteria.add(Criteria.where("merchant").in(restrictedMerchants));
				else
					searchCriteria.add(Criteria.where("merchant").is(restrictedMerchants.get(0)));
			}
						
		}else{
			// Admins get a merchant filter only when they request merchants.
			if (merchants !=null && merchants.size() > 0){
				if (merchants.size() > 1)
					searchCriteria.add(Criteria.where("merchant").in(merchants));
				else
					searchCriteria.add(Criteria.where("merchant").is(merchants.get(0)));
			}
		}
		

		// The MBIZ restriction narrows the search to MBIZ merchants, except for customer_care and
		// biz_supporter.
		if (searchCriteria!=null 
					&& isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS!=null 
						&& SharedConstants.MBIZ_MERCHANTS.length > 0
						&& !account.checkRole("customer_care") && !account.checkRole("biz_supporter")){
			// Because all criteria are ANDed, this limits any merchant filter above to MBIZ
			// merchants.
			searchCriteria.add(Criteria.where("merchant").in(Arrays.asList(SharedConstants.MBIZ_MERCHANTS)));
		}
		
		if (StringUtils.isNotEmpty(commandCode)){
			// The command code must equal the given text, ignoring case. Quoting makes regex
			// characters match literally.
			searchCriteria.add(Criteria.where("commandCode").regex
					(Pattern.compile("^" + Pattern.quote(commandCode.toLowerCase()) + "$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
		}
		
		// MO message, MT message and msisdn each match as a case-insensitive literal substring.
		if (StringUtils.isNotEmpty(moMessage)){
			searchCriteria.add(Criteria.where("moMessage").regex
					(Pattern.compile(Pattern.quote(moMessage), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
		}
		
		if (StringUtils.isNotEmpty(mtMessage)){
			searchCriteria.add(Criteria.where("mtMessage").regex
					(Pattern.compile(Pattern.quote(mtMessage), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
		}
		
		if (StringUtils.isNotEmpty(msisdn)){
			searchCriteria.add(Criteria.where("msisdn").regex
					(Pattern.compile(Pattern.quote(msisdn), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
		}
		
		if (StringUtils.isNotEmpty(status)){
			searchCriteria.add(Criteria.where("status").is(status));
		}
		
		if (StringUtils.isNotEmpty(billingStatus)){
			searchCriteria.add(Criteria.where("billingStatus").is(billingStatus));
		}
		
		if (amounts !=null && amounts.size() > 0){
			searchCriteria.add(Criteria.where("amount").in(amounts));
		}
		
		if (telcos !=null && telcos.size() > 0){
			searchCriteria.add(Criteria.where("telco").in(telcos));
		}		
		
		
		if (providers !=null && providers.size() > 0){
			if (providers.size() > 1)
				searchCriteria.add(Criteria.where("paymentProvider").in(providers));
			else
				searchCriteria.add(Criteria.where("paymentProvider").is(providers.get(0)));
		}
		
		// A missing bound is filled in: fromTime with the epoch, toTime with now. So a range with
		// only fromTime set runs up to the current time. A reversed range adds no time filter.
		if (fromTime !=null || toTime != null){
			if (fromTime==null)
				fromTime = new Date(0L);
			if (toTime==null)
				toTime = new Date();
			if (fromTime.getTime() <= toTime.getTime()){
				searchCriteria.add(Criteria.where("requestTime").gte(Utils.convertToMongoDBTime(fromTime)));
				searchCriteria.add(Criteria.where("requestTime").lte(Utils.convertToMongoDBTime(toTime)));
			}
		}
		
		// Several criteria go into one $and, because adding separate criteria on the same key,
		// such as merchant or requestTime, to one Query is rejected. With no criteria, the query
		// matches every record.
		if (searchCriteria!=null){
			if (searchCriteria.size() > 1)
				query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
			else if (searchCriteria.size() == 1)
				query.addCriteria(searchCriteria.get(0));
		}
		System.out.println(query.toString());
		return query;
	}

}
