/*
 * Stores, updates and searches fuzzy CDR records in MongoDB through an injected MongoTemplate and
 * collection name, both set by setters before the data methods run. Dates go in through
 * Utils.convertToMongoDBTime and come back out through Utils.mongoDbTimeToDisplayTime, changing
 * the entity objects in place. Both search methods share the private getQuery. It turns the
 * account's privileges and the optional filters into one AND of criteria, or into null when the
 * caller may see nothing. findFuzzyCdrs sorts and pages the matches, while countAndAmount totals
 * them with a server-side group.
 */
package vn.bravotra.card.dao.mongodb;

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
import vn.bravotra.card.dao.FuzzyCdrDAO;
import vn.bravotra.card.model.FuzzyCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.Utils;

public class FuzzyCdrDAOMongo implements FuzzyCdrDAO {

	private MongoTemplate mongoTemplate;
	/**
	 * Only countAndAmount reads this name; the other methods use the collection that MongoTemplate
	 * maps from FuzzyCdr.
	 */
	private String mongoCollection;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

	@Override
	public FuzzyCdr getFuzzyCdr(String id) {
		Query query = new Query();
		// The id is trimmed first, so padded input still matches and a null id becomes an empty
		// string instead of a null criterion.
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));

		FuzzyCdr fcdr = mongoTemplate.findOne(query, FuzzyCdr.class);
		if (fcdr != null) {
			// Converts the stored times back to display form on the returned object itself.
			if (fcdr.getCreated_time() != null)
				fcdr.setCreated_time(Utils.mongoDbTimeToDisplayTime(fcdr
						.getCreated_time()));
			if (fcdr.getModified_time() != null)
				fcdr.setModified_time(Utils.mongoDbTimeToDisplayTime(fcdr
						.getModified_time()));
		}

		return fcdr;
	}

	@Override
	public void save(FuzzyCdr fcdr) {
		try {
			// A time later than now is clamped to the current time before conversion, so a created
			// time one day ahead is saved as now. The caller's object keeps the converted values
			// after the call.
			if (fcdr.getCreated_time() != null) {
				if (fcdr.getCreated_time().after(new Date()))
					fcdr.setCreated_time(new Date());
				fcdr.setCreated_time(Utils.convertToMongoDBTime(fcdr
						.getCreated_time()));
			}
			if (fcdr.getModified_time() != null) {
				if (fcdr.getModified_time().after(new Date()))
					fcdr.setModified_time(new Date());
				fcdr.setModified_time(Utils.convertToMongoDBTime(fcdr
						.getModified_time()));
			}
			mongoTemplate.save(fcdr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	@Override
	public void update(String id, String[] fields, Object[] values) {
		// Null, empty or unequal-length arrays make the call a silent no-op rather than an error.
		if (fields == null || fields.length <= 0 || values == null
				|| values.length <= 0 || fields.length != values.length)
			return;
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").is(id));
			Update update = new Update();
			// fields[i] is set to values[i], pairing the two arrays by position.
			for (int i = 0; i < fields.length; i++) {
				String field = fields[i];
				Object value = values[i];
				update.set(field, value);
			}

			// updateFirst changes at most one matching document.
			mongoTemplate.updateFirst(query, update, FuzzyCdr.class);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	@Override
	public List<String> findAllCardTypes() {
		// A fixed list that is built without any database access.
		String[] ts = { "mobifone", "vinaphone", "viettel", "gate", "vcoin",
				"zing" };
		return Arrays.asList(ts);

	}

	@Override
	public Double[] countAndAmount(Account account,
			List<String> restrictedMerchants, String pin, String serial,
			List<String> status, List<Integer> amounts, List<String> cardTypes,
			String searchAll, List<String> merchants, List<String> providers,
			Date fromTime, Date toTime) {
		// A null account yields null, while a filter that grants nothing yields zero count and
		// amount.
		if (account == null)
			return null;
		Double count = 0d;
		Double amount = 0d;
		DBCollection dbcoll = mongoTemplate.getCollection(mongoCollection);
		Query query = this.getQuery(account, restrictedMerchants, pin, serial,
				status, amounts, cardTypes, searchAll, merchants, providers,
				fromTime, toTime);
		if (query == null)
			return new Double[] { count, amount };
		try {
			// Seeds the accumulator at zero; the reduce function adds one per matching document
			// and sums its amount. With no key, everything falls into a single group.
			BasicDBObject cc = new BasicDBObject("count", 0);
			cc.put("amount", 0);
			GroupCommand cmd = new GroupCommand(dbcoll, null, query
					.getQueryObject(), cc,
					"function(obj,prev) {prev.count++; prev.amount += obj.amount;}",
					null);
			DBObject obj = dbcoll.group(cmd);
			JSONObject result = null;
			// The group result is a list, so its map form is keyed by position, and "0" is the
			// only group.
			result = new JSONObject(JSON.serialize(obj.toMap()));
			System.out.println("RESULT:" + result.toString());
			// When nothing matches there is no "0" entry, getJSONObject throws, the empty catch
			// swallows it, and {0, 0} is returned.
			count = result.getJSONObject("0").getDouble("count");
			amount = result.getJSONObject("0").getDouble("amount");
		} catch (Exception e) {

		}

		return new Double[] { count, amount };

	}

	@Override
	public List<FuzzyCdr> findFuzzyCdrs(Account account,
			List<String> restrictedMerchants, String pin, String serial,
			List<String> status, List<Integer> amounts, List<String> cardTypes,
			String createdBy, List<String> merchants, List<String> providers,
			Date fromTime, Date toTime, int firstResult, int maxResults) {
		Query query = this.getQuery(account, restrictedMerchants, pin, serial,
				status, amounts, cardTypes, createdBy, merchants, providers,
				fromTime, toTime);
		if (query == null)
			return null;

		// Newest records come first.
		Sort orderBy = new Sort(Sort.Direction.DESC, "created_time");
		query.with(orderBy);

		// Values of zero or less mean no skip or no limit, so maxResults 0 returns every match.
		if (firstResult > 0)
			query.skip(firstResult);
		if (maxResults > 0)
			query.limit(maxResults);
		List<FuzzyCdr> fcdrs = mongoTemplate.find(query, FuzzyCdr.class);
		if (fcdrs != null && fcdrs.size() > 0) {
			for (FuzzyCdr fc : fcdrs) {
				if (fc.getCreated_time() != null)
					fc.setCreated_time(Utils.mongoDbTimeToDisplayTime(fc
							.getCreated_time()));
				if (fc.getModified_time() != null)
					fc.setModified_time(Utils.mongoDbTimeToDisplayTime(fc
							.getModified_time()));
			}
			return fcdrs;
		}
		return fcdrs;
	}

	private Query getQuery(Account account, List<String> restrictedMerchants,
			String pin, String serial, List<String> status,
			List<Integer> amounts, List<String> cardTypes, String createdBy,
			List<String> merchants, List<String> providers, Date fromTime,
			Date toTime) {
		if (account == null)
			return null;
		// Admin rights also go to staff whose roles pass checkRoles for biz_supporter or
		// customer_care.
		boolean isAdmin = account.isAdmin()
				|| (account.isStaff() && (account.checkRoles(new String[] {
						"biz_supporter", "customer_care" })));

		Query query = new Query();
		List<Criteria> criList = new ArrayList<Criteria>();
		// createdBy is a literal, case-insensitive substring match on merchant. For an mbiz admin
		// it applies only if some MBIZ merchant contains it, for example "abc" inside "xabcx";
		// otherwise no merchant filter is added for it.
		if (StringUtils.isNotEmpty(createdBy)) {
			if (isAdmin && SharedConstants.MBIZ
					&& SharedConstants.MBIZ_MERCHANTS != null
					&& SharedConstants.MBIZ_MERCHANTS.length > 0) {
				for (String merchant : SharedConstants.MBIZ_MERCHANTS)
					if (merchant.indexOf(createdBy) != -1) {
						criList.add(Criteria.where("merchant").regex(
								Pattern.quote(createdBy), "i"));
						break;
					}

			} else {
				criList.add(Criteria.where("merchant").regex(
						Pattern.quote(createdBy), "i"));

			}
		}
		// A non-admin with no restricted merchants gets null, which the callers turn into no
		// results.
		if (!isAdmin) {
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				return null;
			}

			List<String> mes = new ArrayList<String>();
			// Requested merchants are intersected with the allowed ones; if none overlap, the
			// query is refused with null.
			if (merchants != null && merchants.size() > 0) {
				for (String m : merchants) {
					if (restrictedMerchants.contains(m))
						mes.add(m);
				}
				if (mes.size() == 0)
					return null;
			}

			// With no requested merchants, the filter falls back to every allowed merchant.
			if (mes.size() > 0) {
				if (mes.size() > 1)
					criList.add(Criteria.where("merchant").in(mes));
				else
					criList.add(Criteria.where("merchant").is(mes.get(0)));
			} else {
				if (restrictedMerchants.size() > 1)
					criList.add(Criteria.where("merchant").in(
							restrictedMerchants));
				else
					criList.add(Criteria.where("merchant").is(
							restrictedMerchants.get(0)));
			}

		} else {

			// Admins are filtered only by the merchants they ask for.
			if (merchants != null && merchants.size() > 0) {
				if (merchants.size() > 1)
					criList.add(Criteria.where("merchant").in(merchants));
				else
					criList.add(Criteria.where("merchant").is(merchants.get(0)));
			}

		}

		// Limit an mbiz admin (other than customer care or biz supporters) to the mbiz merchants
		if (isAdmin
				&& SharedConstants.MBIZ
				&& SharedConstants.MBIZ_MERCHANTS != null
				&& SharedConstants.MBIZ_MERCHANTS.length > 0
				&& !(account.checkRole("customer_care") || account
						.checkRole("biz_supporter")))
			criList.add(Criteria.where("merchant").in(
					Arrays.asList(SharedConstants.MBIZ_MERCHANTS)));
		// Pattern.quote makes regex characters in the pin match literally, so a pin search is a
		// plain substring search.
		if (StringUtils.isNotEmpty(pin))
			criList.add(Criteria.where("pin").regex(
					Pattern.compile(Pattern.quote(pin), Pattern.CASE_INSENSITIVE
							| Pattern.DOTALL)));

		if (StringUtils.isNotEmpty(serial))
			criList.add(Criteria.where("serial").regex(
					Pattern.compile(Pattern.quote(serial), Pattern.CASE_INSENSITIVE
							| Pattern.DOTALL)));
		if (status != null && status.size() > 0) {
			if (status.size() > 1)
				criList.add(Criteria.where("status").in(status));
			else
				criList.add(Criteria.where("status").is(status.get(0)));
		}
		if (amounts != null && amounts.size() > 0) {
			if (amounts.size() > 1)
				criList.add(Criteria.where("amount").in(amounts));
			else
				criList.add(Criteria.where("amount").is(amounts.get(0)));
		}

		// Each type is matched both as trimmed and as upper case, so "viettel" becomes "viettel"
		// and "VIETTEL". The list always has at least two entries, so the in branch is always
		// taken.
		if (cardTypes != null && cardTypes.size() > 0) {
			List<String> cts = new ArrayList<String>();
			for (String ca : cardTypes) {
				cts.add(StringUtils.trimToEmpty(ca));
				cts.add(StringUtils.trimToEmpty(ca).toUpperCase());
			}
			if (cts.size() > 1)
				criList.add(Criteria.where("type").in(cts));
			else
				criList.add(Criteria.where("type").is(cts.get(0)));
		}

		if (providers != null && providers.size() > 0) {

			if (providers.size() > 1)
				criList.add(Criteria.where("provider").in(providers));
			else
				criList.add(Criteria.where("provider").is(providers.get(0)));
		}

		// A missing lower bound becomes the epoch and a missing upper bound becomes now. If from
		// is later than to, no time filter is added at all.
		if (fromTime != null || toTime != null) {// Filter by created time
			if (fromTime == null)
				fromTime = new Date(0);
			if (toTime == null)
				toTime = new Date();
			if (fromTime.getTime() <= toTime.getTime()) {

				criList.add(Criteria.where("created_time").gte(
						Utils.convertToMongoDBTime(fromTime)));
				criList.add(Criteria.where("created_time").lte(
						Utils.convertToMongoDBTime(toTime)));

			}

		}

		// andOperator keeps several criteria on the same field, such as the two created_time
		// bounds or more than one merchant clause, as separate clauses. An empty list leaves the
		// query unfiltered.
		if (criList != null) {
			if (criList.size() > 1)
				query.addCriteria(new Criteria().andOperator(criList
						.toArray(new Criteria[] {})));
			else if (criList.size() == 1)
				query.addCriteria(criList.get(0));
		}
		System.out.println(query.toString());
		return query;
	}

}
