/*
 * Queries and updates card charging records in the collection named by mongoCollection, so both
 * setters must be called before use. Listing and totals share getQuery, which turns the caller's
 * filters into one AND of criteria, or gives null when the account may see nothing. Listing then
 * sorts, pages and rewrites each timestamp into display time. Totals walk a raw cursor over every
 * match instead.
 */
package vn.bravotra.card.dao.mongodb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import vn.bravotra.account.model.Account;
import vn.bravotra.card.dao.CardCdrDAO;
import vn.bravotra.card.model.CardCdr;
import vn.bravotra.utils.Utils;

/**
 * Card charging transactions in Mongo. The search filters are read as FuzzyCdrDAOMongo reads the same parameter
 * list: allowed merchants, pin, serial, statuses, amounts, card types, merchant text, merchants, providers and a
 * time range on the transaction's timestamp; times are stored in Mongo time form and read back in display time.
 */
public class CardCdrDAOMongo implements CardCdrDAO {

	private MongoTemplate mongoTemplate;
	private String mongoCollection;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

	@Override
	public List<String> findAllCardTypes() {
		// The list is fixed in code and is not read from the stored records.
		return Arrays.asList("mobifone", "vinaphone", "viettel", "gate", "vcoin", "zing");
	}

	@Override
	public boolean update(String cdrId, String column, Object value) {
		try {
			// Only the first document with this _id string is changed. The result is true whenever
			// nothing throws, even when no document matched.
			mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(cdrId)), Update.update(column, value), CardCdr.class, mongoCollection);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The oldest transactions not yet booked into the wallets (extractStatus not true), of the given card types when
	 * there are some.
	 */
	@Override
	public List<CardCdr> findCard4CdrExtractor(List<String> cardTypes, int startPage, int maxResult) {
		// ne(true) also matches records where extractStatus is missing or null, not only false.
		Query query = new Query(Criteria.where("extractStatus").ne(true));
		if (cardTypes != null && cardTypes.size() > 0) {
			query.addCriteria(Criteria.where("type").in(cardTypes));
		}
		// Oldest first, so paging moves forward through the backlog in time order.
		query.with(new Sort(Sort.Direction.ASC, "timestamp"));
		return find(query, startPage, maxResult);
	}

	@Override
	public List<CardCdr> findCardCdr(Account account, List<String> restrictedMerchants, String pin, String serial, List<String> status,
			List<Integer> amounts, List<String> cardTypes, String searchMerchant, List<String> merchants, List<String> providers,
			Date fromTime, Date toTime, int startPage, int maxResult) {
		Query query = getQuery(account, restrictedMerchants, pin, serial, status, amounts, cardTypes, searchMerchant, merchants, providers,
				fromTime, toTime);
		// The caller gets null rather than an empty list when getQuery refuses the account.
		if (query == null) {
			return null;
		}
		// Newest first for the search screens.
		query.with(new Sort(Sort.Direction.DESC, "timestamp"));
		return find(query, startPage, maxResult);
	}

	/**
	 * {count, sum of amounts} of the matching transactions; zeros when the caller may see none.
	 */
	@Override
	public Double[] countAndAmountCdr(Account account, List<String> restrictedMerchants, String pin, String serial, List<String> status,
			List<Integer> amounts, List<String> cardTypes, String searchMerchant, List<String> merchants, List<String> providers,
			Date fromTime, Date toTime) {
		double count = 0;
		double amount = 0;
		Query query = getQuery(account, restrictedMerchants, pin, serial, status, amounts, cardTypes, searchMerchant, merchants, providers,
				fromTime, toTime);
		if (query != null) {
			// The count and the sum cover every matching document and ignore paging. Each document
			// is read into memory one by one.
			DBCursor cursor = mongoTemplate.getCollection(mongoCollection).find(query.getQueryObject());
			try {
				for (DBObject cdr : cursor) {
					count++;
					// An amount that is missing or not a number adds 0 but still counts as a
					// record.
					amount += cdr.get("amount") instanceof Number ? ((Number) cdr.get("amount")).doubleValue() : 0;
				}
			} finally {
				// The cursor is closed even if reading fails part way.
				cursor.close();
			}
		}
		return new Double[] { count, amount };
	}

	private List<CardCdr> find(Query query, int offset, int limit) {
		// startPage is used as a number of documents to skip, not as a page index. A value of 0 or
		// less skips none, and a limit of 0 or less means no limit.
		if (offset > 0) {
			query.skip(offset);
		}
		if (limit > 0) {
			query.limit(limit);
		}
		List<CardCdr> cdrs = mongoTemplate.find(query, CardCdr.class, mongoCollection);
		for (CardCdr cdr : cdrs) {
			// The returned objects are changed in place, so they no longer hold the stored time
			// form.
			cdr.setTimestamp(Utils.mongoDbTimeToDisplayTime(cdr.getTimestamp()));
		}
		return cdrs;
	}

	/**
	 * Null when the caller may see nothing: no account, or someone other than an admin, a biz supporter or customer
	 * care with no allowed merchant among those asked for.
	 */
	private Query getQuery(Account account, List<String> restrictedMerchants, String pin, String serial, List<String> status,
			List<Integer> amounts, List<String> cardTypes, String searchMerchant, List<String> merchants, List<String> providers,
			Date fromTime, Date toTime) {
		if (account == null) {
			return null;
		}
		// Admins, and staff holding biz_supporter or customer_care, may see every merchant.
		boolean isAdmin = account.isAdmin() || (account.isStaff() && account.checkRoles("biz_supporter", "customer_care"));
		List<Criteria> criteria = new ArrayList<Criteria>();
		List<String> visible = merchants;
		if (!isAdmin) {
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				return null;
			}
			// retainAll works on a copy, so the caller's list is left as it was. For example,
			// allowed [a, b] and asked [b, c] gives [b]; asked [c] alone gives null.
			visible = new ArrayList<String>(restrictedMerchants);
			if (merchants != null && merchants.size() > 0) {
				visible.retainAll(merchants);
				if (visible.isEmpty()) {
					return null;
				}
			}
		}
		// For admins the asked-for merchants are used as they are. A null or empty list means no
		// merchant filter.
		if (visible != null && visible.size() > 0) {
			criteria.add(Criteria.where("merchant").in(visible));
		}
		if (StringUtils.isNotEmpty(searchMerchant)) {
			// Pattern.quote makes the text match literally, as a case-insensitive substring.
			criteria.add(Criteria.where("merchant").regex(Pattern.quote(searchMerchant), "i"));
		}
		if (StringUtils.isNotEmpty(pin)) {
			criteria.add(Criteria.where("pin").regex(Pattern.quote(pin), "i"));
		}
		if (StringUtils.isNotEmpty(serial)) {
			criteria.add(Criteria.where("serial").regex(Pattern.quote(serial), "i"));
		}
		if (status != null && status.size() > 0) {
			criteria.add(Criteria.where("status").in(status));
		}
		if (amounts != null && amounts.size() > 0) {
			criteria.add(Criteria.where("amount").in(amounts));
		}
		if (cardTypes != null && cardTypes.size() > 0) {
			// Each type is matched both trimmed and trimmed then upper-cased. For example, "
			// viettel" becomes "viettel" and "VIETTEL".
			List<String> types = new ArrayList<String>();
			for (String type : cardTypes) {
				types.add(StringUtils.trimToEmpty(type));
				types.add(StringUtils.trimToEmpty(type).toUpperCase());
			}
			criteria.add(Criteria.where("type").in(types));
		}
		if (providers != null && providers.size() > 0) {
			criteria.add(Criteria.where("paymentProvider").in(providers));
		}
		if (fromTime != null || toTime != null) {
			// If only one bound is given, a missing start is the epoch and a missing end is the
			// current time.
			criteria.add(Criteria.where("timestamp").gte(Utils.convertToMongoDBTime(fromTime == null ? new Date(0) : fromTime)));
			criteria.add(Criteria.where("timestamp").lte(Utils.convertToMongoDBTime(toTime == null ? new Date() : toTime)));
		}
		Query query = new Query();
		if (criteria.size() > 0) {
			// andOperator lets merchant and timestamp each carry two conditions in one query. With
			// no criteria, the empty query matches every document.
			query.addCriteria(new Criteria().andOperator(criteria.toArray(new Criteria[criteria.size()])));
		}
		return query;
	}
}
