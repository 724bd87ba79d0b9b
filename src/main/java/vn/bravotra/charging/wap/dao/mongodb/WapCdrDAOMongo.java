/*
 * Stores and queries WapCdr records through a MongoTemplate, converting timestamps with Utils to
 * the stored form on save and in query bounds, and back to display form on records read. getQuery
 * builds the shared filter for findWapCdr and countAndAmountCdr from the caller's account and
 * search fields; when it returns null the account may see nothing, and findWapCdr then returns
 * null while countAndAmountCdr returns zeros. Both setters must be called before use;
 * mongoCollection is read only by countAndAmountCdr, which runs a raw group command on that
 * collection.
 */
package vn.bravotra.charging.wap.dao.mongodb;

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
import vn.bravotra.charging.wap.dao.WapCdrDAO;
import vn.bravotra.charging.wap.model.WapCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.Utils;

public class WapCdrDAOMongo implements WapCdrDAO {
	MongoTemplate mongoTemplate;
	private String mongoCollection;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}	
	
	public void save(WapCdr cdr) {
		if (cdr.getTimestamp() != null) {
			cdr.setTimestamp(Utils.convertToMongoDBTime(cdr.getTimestamp()));
		}
		mongoTemplate.save(cdr);
	}

	public void remove(WapCdr wapCdr) {
		mongoTemplate.remove(wapCdr);
	}

	public WapCdr findCdrByTrans(String appCode, String transId) {
		Query query = new Query();
		// trimToEmpty turns null into "", so a missing app_code or transid matches only records
		// stored with that empty value, and surrounding spaces are ignored.
		query.addCriteria(Criteria.where("app_code").is(StringUtils.trimToEmpty(appCode)));
		query.addCriteria(Criteria.where("transid").is(StringUtils.trimToEmpty(transId)));

		final WapCdr cdr = mongoTemplate.findOne(query, WapCdr.class);
		if (cdr != null && cdr.getTimestamp() != null) {
			cdr.setTimestamp(Utils.mongoDbTimeToDisplayTime(cdr.getTimestamp()));
		}
		return cdr;
	}
	
	/**
	 * Matches _id against the string as given and sets one field on the first match; true means
	 * only that the call did not throw, including when no record matched.
	 */
	public boolean update(String id, String field, Object value) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").is(id));

			Update update = new Update();
			update.set(field, value);
			mongoTemplate.updateFirst(query, update, WapCdr.class);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public List<WapCdr> findWap4CdrExtractor(List<String> providers, int offset, int limit) {
		Query query = new Query();

		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		// The three alternatives cover a missing, null or false extractStatus; records with any
		// other value, such as true, are excluded.
		searchCriteria.add(Criteria.where("extractStatus").exists(false));
		searchCriteria.add(Criteria.where("extractStatus").is(null));
		searchCriteria.add(Criteria.where("extractStatus").is(false));
		query.addCriteria(new Criteria().orOperator(searchCriteria.toArray(new Criteria[0])));
		
		if (providers != null && providers.size() > 0) {
			query.addCriteria(Criteria.where("paymentProvider").in(providers));
		}		
		
		// Oldest records come first, so paging with offset and limit walks the backlog in arrival
		// order; an offset or limit of zero or less means no skip or no cap.
		final Sort orderBy = new Sort(Sort.Direction.ASC, "timestamp");
		query.with(orderBy);
		
		if (offset > 0) {
			query.skip(offset);
		}

		if (limit > 0) {
			query.limit(limit);
		}

		System.out.println(query.toString());

		List<WapCdr> cdrs = mongoTemplate.find(query, WapCdr.class);

		if (cdrs != null && cdrs.size() > 0) {
			for (WapCdr cdr : cdrs) {
				if (cdr.getTimestamp() != null) {
					cdr.setTimestamp(Utils.mongoDbTimeToDisplayTime(cdr.getTimestamp()));
				}
			}
		}

		return cdrs;
	}

	@Override
	public List<WapCdr> findWapCdr(Account account, List<String> restrictedMerchants, String msisdn, String status, List<Integer> amounts, List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers, Date fromTime, Date toTime, int offset, int limit) {
		Query query = getQuery(account, restrictedMerchants, msisdn, status, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
		if (query == null) {
			return null;
		}
		
		final Sort orderBy = new Sort(Sort.Direction.DESC, "timestamp");
		query.with(orderBy);
		
		if (offset > 0) {
			query.skip(offset);
		}

		if (limit > 0) {
			query.limit(limit);
		}
		
		List<WapCdr> cdrs = mongoTemplate.find(query, WapCdr.class);
		
		if (cdrs != null && cdrs.size() > 0) {
			for (WapCdr wapCdr : cdrs) {
				wapCdr.setTimestamp(Utils.mongoDbTimeToDisplayTime(wapCdr.getTimestamp()));
			}
		}
		
		return cdrs;		
	}

	@Override
	public Double[] countAndAmountCdr(Account account, List<String> restrictedMerchants, String msisdn, String status, List<Integer> amounts, List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers, Date fromTime, Date toTime) {
		if (account == null) {
			return null;
		}
		
		// This admin test differs from the one in getQuery: it needs the staff role plus one of
		// the listed roles, and only it decides whether the totals are scaled below.
		final boolean isAdmin = account.checkRole("staff") && account.checkRoles(new String[] {"admin", "operation_manager", "biz_supporter", "reporter", "share_holder", "customer_care"});
		
		Double count = 0d;
		Double amount = 0d;
		
		final DBCollection collection = mongoTemplate.getCollection(mongoCollection);
		
		final Query query = getQuery(account, restrictedMerchants, msisdn, status, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
		if (query == null) {
			return new Double[] { count, amount };
		}

		try {
			BasicDBObject initial = new BasicDBObject("count", 0);
			initial.put("amount", 0);
			
		    // Sums count and amount over all matching records in a single group
		    final GroupCommand cmd = new GroupCommand(collection, null, query.getQueryObject(), initial,
		        		                       "function(obj,prev) {prev.count++; prev.amount += obj.amount;}",
		        		                       null );
			
		    // With a null key the group command puts every matching record into one group, so the
		    // result holds at most a single entry, serialized under key "0"; when nothing matched
		    // there is no "0" and both totals stay at zero.
		    final DBObject obj = collection.group(cmd);
		    
		    JSONObject jsonObject = null;
            jsonObject = new JSONObject(JSON.serialize(obj.toMap()));
            
            System.out.println("RESULT:" + jsonObject.toString());
            if (jsonObject.has("0")) {
            	count = ((JSONObject) jsonObject.get("0")).getDouble("count");
            	amount = ((JSONObject) jsonObject.get("0")).getDouble("amount");
            }
		    
            // For admins, when MBIZ_RATE lies strictly between 0 and 1 both totals are scaled by
            // it: 10 records summing 100000 at a rate of 0.5 become 5.0 and 50000.0.
            if (isAdmin && SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) {
            	count = count * SharedConstants.MBIZ_RATE;
            	amount = amount * SharedConstants.MBIZ_RATE;
            }
		}
		catch (Exception e) {
			// A failed group command or result parse returns null, the same as a null account,
			// whereas an account limited to no merchants gets zeros.
			e.printStackTrace();
			return null;
		}
		return new Double[] { count, amount };
	}
	
	private Query getQuery(Account account, List<String> restrictedMerchants, String msisdn, String status, List<Integer> amounts, List<String> telcos, String searchMerchant, List<String> merchants, List<String> providers, Date fromTime, Date toTime) {
		if (account == null) {
			return null;
		}	
		
		// Admins here are account admins, or staff holding biz_supporter or customer_care; they
		// may search any merchant, while everyone else is limited to restrictedMerchants.
		final boolean isAdmin = account.isAdmin() || (account.isStaff() && account.checkRoles(new String[] {"biz_supporter", "customer_care"}));
		
		Query query = new Query();

		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		if (StringUtils.isNotEmpty(searchMerchant)) {
			// In MBIZ mode an admin's merchant text is applied only if it occurs inside one of the
			// MBIZ_MERCHANTS names; otherwise no merchant text filter is added. The text is used
			// as a case-insensitive regular expression, not quoted.
			if (isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0) {
				for (String mbizMerchant : SharedConstants.MBIZ_MERCHANTS) {
					if (mbizMerchant.indexOf(searchMerchant) != -1) {
						searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
						break;
					}
				}
			} else {
				searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
			}
		}
		
		// Non-admins must have a merchant list; requested merchants are cut down to those in it,
		// and an empty overlap means no query. With restricted [a, b] and requested [b, c] the
		// filter becomes merchant = b; with nothing requested it is merchant in [a, b].
		if (!isAdmin) {
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				return null;
			}

			List<String> filterMerchants = new ArrayList<String>();
			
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
			
			if (filterMerchants.size() > 0) {
				if (filterMerchants.size() > 1) {
					searchCriteria.add(Criteria.where("merchant").in(filterMerchants));
				} else {
					searchCriteria.add(Criteria.where("merchant").is(filterMerchants.get(0)));
				}
			} else {
				if (restrictedMerchants.size() > 1) {
					searchCriteria.add(Criteria.where("merchant").in(restrictedMerchants));
				} else {
					searchCriteria.add(Criteria.where("merchant").is(restrictedMerchants.get(0)));
				}				
			}
		} else if (merchants != null && merchants.size() > 0) {
			if (merchants.size() > 1) {
				searchCriteria.add(Criteria.where("merchant").in(merchants));
			} else {
				searchCriteria.add(Criteria.where("merchant").is(merchants.get(0)));
			}
		}
		
		// Admins other than customer_care and biz_supporter are, in MBIZ mode, further held to
		// MBIZ_MERCHANTS, AND-ed with any merchant filters added above.
		if (searchCriteria != null && isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0 && !account.checkRole("customer_care") && !account.checkRole("biz_supporter")) {
			searchCriteria.add(Criteria.where("merchant").in(Arrays.asList(SharedConstants.MBIZ_MERCHANTS)));
		}

		if (StringUtils.isNotEmpty(msisdn)) {
			String searchMsisdn = msisdn;
			// Pattern.quote makes the input a literal substring, so a '.' or '+' in it matches
			// only itself.
			searchCriteria.add(Criteria.where("msisdn").regex(Pattern.compile(Pattern.quote(searchMsisdn), Pattern.CASE_INSENSITIVE|Pattern.DOTALL)));
		}
		
		if (StringUtils.isNotEmpty(status)) {
			searchCriteria.add(Criteria.where("status").is(status));
		}
		
		if (amounts != null && amounts.size() > 0) {
			searchCriteria.add(Criteria.where("amount").in(amounts));
		}
		
		if (telcos != null && telcos.size() > 0) {
			searchCriteria.add(Criteria.where("telco").in(telcos));
		}
		
		if (providers != null && providers.size() > 0) {
			if (providers.size() > 1) {
				searchCriteria.add(Criteria.where("paymentProvider").in(providers));
			}
			else {
				searchCriteria.add(Criteria.where("paymentProvider").is(providers.get(0)));
			}
		}
		
		// A missing bound is opened to the epoch or to now; if fromTime is after toTime the range
		// is dropped entirely, so the query is not limited by time rather than matching nothing.
		if (fromTime != null || toTime != null) {
			if (fromTime == null) {
				fromTime = new Date(0);
			}
			
			if (toTime == null) {
				toTime = new Date();
			}
			
			if (fromTime.getTime() <= toTime.getTime()) {
				searchCriteria.add(Criteria.where("timestamp").gte(Utils.convertToMongoDBTime(fromTime)));
				searchCriteria.add(Criteria.where("timestamp").lte(Utils.convertToMongoDBTime(toTime)));
			}
		}
		
		// Several criteria can target the same field, such as merchant, so two or more are joined
		// under one $and instead of being added one by one; with none, the query is empty and
		// matches every record.
		if (searchCriteria != null) {
			if (searchCriteria.size() > 1) {
				query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
			} else if (searchCriteria.size() == 1) {
				query.addCriteria(searchCriteria.get(0));
			}
		}
		
		System.out.println(query.toString());
		return query;
	}
}
