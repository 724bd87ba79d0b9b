/*
 * Stores and queries IAC call detail records in MongoDB through Spring's MongoTemplate. Saving
 * converts requestTime and responseTime with Utils.convertToMongoDBTime, and each method that
 * returns records converts them with Utils.mongoDbTimeToDisplayTime. findIacCdrs and
 * countAndAmountIacCdr share getQuery, which turns the searcher's roles and the filter arguments
 * into one query; a null query means the searcher may see nothing. The template and the collection
 * name are injected through the setters and must be set before any call.
 */
package vn.bravotra.charging.iac.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.GroupCommand;
import com.mongodb.util.JSON;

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
import vn.bravotra.charging.iac.dao.IacCdrDAO;
import vn.bravotra.charging.iac.model.IacCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.Utils;

public class IacCdrDAOMongo implements IacCdrDAO {
	
	/**
	 * Runs all typed reads and writes; for IacCdr the collection comes from the class mapping, not
	 * from mongoCollection.
	 */
	MongoTemplate mongoTemplate;
	/**
	 * Collection name used only by countAndAmountIacCdr, which needs the raw DBCollection for the
	 * group command.
	 */
	private String mongoCollection;
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}
	
	@Override
	public void saveIacCdr(IacCdr cdr) {
		//convert to mongoDB time
		if(cdr.getRequestTime()!=null)cdr.setRequestTime(Utils.convertToMongoDBTime(cdr.getRequestTime()));
		if(cdr.getResponseTime()!=null)cdr.setResponseTime(Utils.convertToMongoDBTime(cdr.getResponseTime()));
		
		// The caller's cdr is changed in place, so after saving it holds the converted times
		// rather than the ones it was given.
		this.mongoTemplate.save(cdr);
	}

	@Override
	public IacCdr findIacCdrByRequestId(String requestId) {
		Query query = new Query();
		// requestId is matched exactly and findOne gives one matching record or null.
		query.addCriteria(Criteria.where("requestId").is(requestId));
		IacCdr cdr= this.mongoTemplate.findOne(query, IacCdr.class);
		if(cdr!=null){
			if(cdr.getRequestTime()!=null)cdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(cdr.getRequestTime()));
			if(cdr.getResponseTime()!=null)cdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(cdr.getResponseTime()));
		}
		return cdr;
	}

	@Override
	public boolean update(String mdbId, String fieldName, Object fieldValue){
		// mdbId is compared to _id as a string and only the first match is changed. The result is
		// true whenever nothing throws, including when no document matched, and false after a
		// failure whose stack trace is printed.
		try{
			Query query = new Query();
		    query.addCriteria(Criteria.where("_id").is(mdbId));
		    Update update = new Update();
		    update.set(fieldName, fieldValue);
		    this.mongoTemplate.updateFirst(query, update, IacCdr.class);
		    return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}	
	}
	
	@Override
	public List<IacCdr> findIac4CdrExtractor(List<String> providers, int offset, int limit) {
		Query query = new Query();
		
		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		
		// A record counts as not yet extracted when extractStatus is missing, null or false; the
		// three alternatives are joined with $or.
		searchCriteria.add(Criteria.where("extractStatus").exists(false));
		searchCriteria.add(Criteria.where("extractStatus").is(null));
		searchCriteria.add(Criteria.where("extractStatus").is(false));
		query.addCriteria(new Criteria().orOperator(searchCriteria.toArray(new Criteria[0])));
		
		// The provider filter is a separate top-level condition, so it must hold alongside the
		// $or.
		if(providers!=null&&providers.size()>0)query.addCriteria(Criteria.where("provider").in(providers));

		// Oldest requests first, so paging with offset and limit walks the unextracted records in
		// request order.
		Sort orderBy = new Sort(Sort.Direction.ASC, "requestTime");
		query.with(orderBy);
		
		// Zero or negative offset and limit are ignored, so limit 0 returns every match.
		if(offset>0)query.skip(offset);
		if(limit>0)query.limit(limit);
		System.out.println(query.toString());
		
		List<IacCdr> cdrs= this.mongoTemplate.find(query, IacCdr.class);
		if(cdrs!=null&&cdrs.size()>0){
			//convert to display time
			for(IacCdr cdr: cdrs){
				if(cdr.getRequestTime()!=null)cdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(cdr.getRequestTime()));
				if(cdr.getResponseTime()!=null)cdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(cdr.getResponseTime()));
			}
		}
		return cdrs;	
	}
	@Override
	public List<IacCdr> findIacCdrs(
			Account searcher,
			List<String> restrictMerchants, 
			String command, String moMessage, String mtMessage, String msisdn, String status, String billingStatus,
			List<Integer> amounts, List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers,
			Date fromTime, Date toTime, int offset, int limit) {

		// A null query means the searcher is missing or may see no merchant, and the caller then
		// gets null rather than an empty list.
		Query query = getQuery(searcher, restrictMerchants, command, moMessage, mtMessage, msisdn, status, billingStatus,
				amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
		if(query==null){
			return null;
		}
		
		// Newest first, the reverse of the extractor's order.
		Sort orderBy = new Sort(Sort.Direction.DESC, "requestTime");
		query.with(orderBy);
		
		if(offset>0)query.skip(offset);
		if(limit>0)query.limit(limit);
		
		List<IacCdr> cdrs= this.mongoTemplate.find(query, IacCdr.class);
		if(cdrs!=null&&cdrs.size()>0){
			//convert to display time
			for(IacCdr iacCdr: cdrs){
				iacCdr.setRequestTime(Utils.mongoDbTimeToDisplayTime(iacCdr.getRequestTime()));
				iacCdr.setResponseTime(Utils.mongoDbTimeToDisplayTime(iacCdr.getResponseTime()));
			}
			return cdrs;
		}
		return cdrs;
	}

	@Override
	public Double[] countAndAmountIacCdr(
			Account searcher,
			List<String> restrictMerchants, 
			String command,
			String moMessage, 
			String mtMessage, 
			String msisdn, 
			String status, 
			String billingStatus,
			List<Integer> amounts, 
			List<String> telcos,
			String searchMerchant,
			List<String> merchants,
			List<String> providers,
			Date fromTime, 
			Date toTime) {
		
		// A missing searcher yields null here, while a null query for any other reason yields
		// {0.0, 0.0}.
		if(searcher==null) return null;
		
		//mBIZ check
		boolean isAdmin = searcher.checkRole("staff") && searcher.checkRoles(new String[]{"admin", "operation_manager",
				"biz_supporter", "reporter", "share_holder", "customer_care"});
		
		// These stay 0.0 when the query is null or the group command fails.
		Double count = 0.0;
		Double amount = 0.0;
		
		DBCollection collection = this.mongoTemplate.getCollection(mongoCollection);
		Query query = getQuery(searcher, restrictMerchants, command, moMessage, mtMessage, msisdn, status, billingStatus,
				amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
		if(query==null){
			return new Double[]{count, amount};
		}
		try {
			// Accumulator seeded for each group; with a null key every matching document falls
			// into one group, whose reduce function counts it and adds its amount.
			BasicDBObject initial = new BasicDBObject("count", 0);
			initial.put("amount", 0);
			GroupCommand cmd = new GroupCommand(collection, null, query.getQueryObject(), initial, "function(obj,prev) {prev.count++; prev.amount += obj.amount;}", null);
	        DBObject obj = collection.group(cmd);

	        JSONObject jsonObject = null;
	        // The group result is a list; as a map its elements are keyed "0", "1" and so on, so
	        // the single group is read under "0". With no matching documents the list is empty,
	        // get("0") throws, and the catch leaves both totals at zero.
	        jsonObject = new JSONObject(JSON.serialize(obj.toMap()));
	        
	        System.out.println("RESULT:"+jsonObject.toString());
	        
	        count = ((JSONObject)jsonObject.get("0")).getDouble("count");
	        amount = ((JSONObject)jsonObject.get("0")).getDouble("amount");
	        
	        //if is admin then hide biz amount revenue
	        if(isAdmin && SharedConstants.MBIZ_RATE>0 && SharedConstants.MBIZ_RATE<1.0){
	        	// Both figures are scaled by the rate for the roles checked above; for example,
	        	// rate 0.4 turns a count of 10 and amount 50000 into 4.0 and 20000.0. Rates
	        	// outside (0, 1) leave them unchanged.
	        	count = count * SharedConstants.MBIZ_RATE;
	        	amount = amount * SharedConstants.MBIZ_RATE;
	        }
        } catch (Exception e) {
        }
		return new Double[]{count, amount};
	}

	/**
	 * Builds one query from the searcher's rights and the filters, returning null when nothing may
	 * be shown: a missing searcher, a non-admin without restrictMerchants, or a non-admin whose
	 * chosen merchants all lie outside restrictMerchants. Null or empty filters add no condition.
	 */
	private Query getQuery(
			Account searcher,
			List<String> restrictMerchants, 
			String command,
			String moMessage, String mtMessage, 
			String msisdn, 
			String status, 
			String billingStatus,
			List<Integer> amounts, 
			List<String> telcos, 
			String searchMerchant, 
			List<String> merchants, 
			List<String> providers,
			Date fromTime, 
			Date toTime) {
		
		if(searcher==null) return null;
		
		// This admin test differs from countAndAmountIacCdr's: it accepts isAdmin(), or a staff
		// account for which checkRoles accepts the biz_supporter and customer_care list.
		boolean isAdmin = searcher.isAdmin() || (searcher.isStaff() && searcher.checkRoles(new String[]{"biz_supporter", "customer_care"}));
		
		Query query = new Query();

		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		if(StringUtils.isNotEmpty(searchMerchant)) {
			//check from mBIZ merchant 
			if(isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS!=null && SharedConstants.MBIZ_MERCHANTS.length>0) {
				for(String mbizMerchant: SharedConstants.MBIZ_MERCHANTS) {
					if(mbizMerchant.indexOf(searchMerchant)!=-1) {
						searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
						break;
					}
				}
			}else {
				searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
			}
		}
		
		if(!isAdmin){
			if(restrictMerchants==null || restrictMerchants.isEmpty()) return null;
			
			// Non-admins get the intersection of the requested merchants with restrictMerchants:
			// restrict [A, B] and merchants [B, C] give merchant B, merchants [C] give null, and
			// no merchants give all of restrictMerchants.
			List<String> filterMerchants = new ArrayList<String>();
			if(merchants!=null&&merchants.size()>0){
				for(String merchant: merchants){
					if(restrictMerchants.contains(merchant))filterMerchants.add(merchant);
				}
				
				if(filterMerchants.size()==0){
					return null;//user filters invalid merchant
				}
			}

			if(filterMerchants.size()>0){
				// One merchant uses equality and several use $in; both select the same documents.
				if(filterMerchants.size()>1) searchCriteria.add(Criteria.where("merchant").in(filterMerchants));
  				else searchCriteria.add(Criteria.where("merchant").is(filterMerchants.get(0)));
  			} else {
  				if(restrictMerchants.size()>1) searchCriteria.add(Criteria.where("merchant").in(restrictMerchants));
  				else searchCriteria.add(Criteria.where("merchant").is(restrictMerchants.get(0)));
  			}
		}else{
			if(merchants!=null&&merchants.size()>0){
				if(merchants.size()>1) searchCriteria.add(Criteria.where("merchant").in(merchants));
  				else searchCriteria.add(Criteria.where("merchant").is(merchants.get(0)));
  			}
		}
		//if check mbiz
		if(isAdmin&&SharedConstants.MBIZ&&SharedConstants.MBIZ_MERCHANTS!=null&&SharedConstants.MBIZ_MERCHANTS.length>0&&!searcher.checkRole("customer_care")&&!searcher.checkRole("biz_supporter")){
			searchCriteria.add(Criteria.where("merchant").in(Arrays.asList(SharedConstants.MBIZ_MERCHANTS)));//biz can only check their transactions
		}
		
		if(StringUtils.isNotEmpty(command)) {
			// Command must match the whole stored value, case-insensitively; its characters are
			// matched literally.
			searchCriteria.add(Criteria.where("command").regex(Pattern.compile("^"+Pattern.quote(command.toLowerCase())+"$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
		}
		
		// The text is quoted and matched anywhere in the field, case-insensitively; for example
		// msisdn "0912" also matches longer numbers that contain it.
		if(StringUtils.isNotEmpty(moMessage)){
			searchCriteria.add(Criteria.where("moMessage").regex(Pattern.compile(Pattern.quote(moMessage), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
		}
		
		if(StringUtils.isNotEmpty(mtMessage)){
			searchCriteria.add(Criteria.where("mtMessage").regex(Pattern.compile(Pattern.quote(mtMessage), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
		}
		
		if(StringUtils.isNotEmpty(msisdn)){
			searchCriteria.add(Criteria.where("msisdn").regex(Pattern.compile(Pattern.quote(msisdn), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
		}
		
		// status and billingStatus must match exactly, including case.
		if(StringUtils.isNotEmpty(status)){
			searchCriteria.add(Criteria.where("status").is(status));
		}
		
		if(StringUtils.isNotEmpty(billingStatus)){
			searchCriteria.add(Criteria.where("billingStatus").is(billingStatus));
		}
		
		// Each list filter matches any listed value; an empty list adds no condition rather than
		// matching nothing.
		if(amounts!=null&&amounts.size()>0){
			searchCriteria.add(Criteria.where("amount").in(amounts));
		}
		
		if(telcos!=null&&telcos.size()>0){
			searchCriteria.add(Criteria.where("telco").in(telcos));
		}
		
		if(providers!=null&&providers.size()>0){
			if(providers.size()>1) searchCriteria.add(Criteria.where("provider").in(providers));
			else searchCriteria.add(Criteria.where("provider").is(providers.get(0)));
  		}
		
		// A missing bound is filled in: fromTime becomes the epoch and toTime the current time. If
		// fromTime is after toTime the time filter is dropped, so the search spans all dates. Both
		// bounds get the same conversion used when saving.
		if(fromTime!=null||toTime!=null){
			if(fromTime==null)fromTime = new Date(0);
			if(toTime==null)toTime = new Date();
			if(fromTime.getTime()<=toTime.getTime()){
				searchCriteria.add(Criteria.where("requestTime").gte(Utils.convertToMongoDBTime(fromTime)));
				searchCriteria.add(Criteria.where("requestTime").lte(Utils.convertToMongoDBTime(toTime)));
			}
		}

		if(searchCriteria!=null){
			// Joining every condition under one $and lets several conditions on merchant coexist;
			// with no conditions the query matches all records.
			if(searchCriteria.size() > 1) query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
			else if(searchCriteria.size() == 1) query.addCriteria(searchCriteria.get(0));
		}
		
		System.out.println(query.toString());
		
		return query;
	}

}
