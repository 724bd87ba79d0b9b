/*
 * Implements AccountDAO over a Spring MongoTemplate, which setMongoTemplate must supply before any
 * call. Single-field lookups go through findOne. findAccounts and findTotalAccounts share
 * searchQuery, so a page and its count apply the same filters; the merchant queries share
 * merchantQuery and createdBetween the same way. The recursive findByOwner calls the flat one once
 * per owner and grows one shared result list. Writes catch exceptions, print them and return
 * false, so true only means the call did not throw.
 */
package vn.bravotra.account.dao.mongodb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;

/**
 * Stores accounts in the collection mapped for Account.
 */
public class AccountDAOMongo implements AccountDAO {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Account find(String username) {
		return findOne("username", username);
	}

	@Override
	public Account findByEmail(String email) {
		return findOne("email", email);
	}

	@Override
	public Account findByPhone(String phone) {
		return findOne("phone", phone);
	}

	/**
	 * First account whose field equals the trimmed value; a null value is looked up as "".
	 */
	private Account findOne(String field, String value) {
		Query query = new Query(Criteria.where(field).is(StringUtils.trimToEmpty(value)));
		return mongoTemplate.findOne(query, Account.class);
	}

	@Override
	public List<Account> findByRole(String role) {
		// roles is an array, so this matches accounts holding the role among others
		Query query = new Query(Criteria.where("roles").is(role));
		return mongoTemplate.find(query, Account.class);
	}

	@Override
	public List<Account> findByRole(String[] roles) {
		// The cast hands the array to in(Object...) as its list of values, so an account matches
		// when it holds any one of these roles.
		Query query = new Query(Criteria.where("roles").in((Object[]) roles));
		return mongoTemplate.find(query, Account.class);
	}

	@Override
	public List<Account> findByTag(String tag) {
		Query query = new Query(Criteria.where("tags").is(tag));
		return mongoTemplate.find(query, Account.class);
	}

	@Override
	public List<Account> findByOwner(String owner, List<String> roles) {
		Query query = new Query();
		if (owner != null) {
			// Criteria added on different keys combine with AND, so owner and roles must both
			// match when both are given.
			query.addCriteria(Criteria.where("owner").is(owner));
		}
		if (roles != null && roles.size() > 0) {
			query.addCriteria(Criteria.where("roles").in(roles));
		}
		return mongoTemplate.find(query, Account.class);
	}

	@Override
	public List<Account> findByOwner(List<Account> rs, String owner, List<String> roles, boolean recursive,
			List<String> recursiveRoles) {
		if (rs == null) {
			rs = new ArrayList<Account>();
		}
		// Depth-first walk: with owner A managing B and C, and B managing D, the result gets B,
		// then D under B, then C.
		List<Account> accounts = findByOwner(owner, roles);
		if (accounts == null) {
			return rs;
		}
		for (Account account : accounts) {
			// An account already collected is neither added again nor walked again, which also
			// ends the walk when owners form a loop.
			if (contains(rs, account.getUsername())) {
				continue;
			}
			rs.add(account);
			// A null recursiveRoles walks under every appended account, while an empty list makes
			// checkRoles false, so nothing below is walked.
			if (recursive && (recursiveRoles == null
					|| account.checkRoles(recursiveRoles.toArray(new String[recursiveRoles.size()])))) {
				findByOwner(rs, account.getUsername(), roles, recursive, recursiveRoles);
			}
		}
		return rs;
	}

	private boolean contains(List<Account> accounts, String username) {
		for (Account account : accounts) {
			// Null entries are skipped, but StringUtils.equals treats two null usernames as equal.
			if (account != null && StringUtils.equals(account.getUsername(), username)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Account> findAccounts(String userName, String fullName, String referer, List<String> owners,
			List<String> roles, List<String> tags, Date fromTime, Date toTime, int offset, int limit) {
		Query query = searchQuery(userName, fullName, referer, owners, roles, tags, fromTime, toTime);
		// Sorting before skip and limit makes pages stable: offset 20 with limit 10 gives the 21st
		// to 30th newest, and limit 0 sets no limit in MongoDB.
		query.with(new Sort(Sort.Direction.DESC, "created_time"));
		query.skip(offset);
		query.limit(limit);
		return mongoTemplate.find(query, Account.class);
	}

	@Override
	public int findTotalAccounts(String userName, String fullName, String referer, List<String> owners,
			List<String> roles, List<String> tags, Date fromTime, Date toTime) {
		Query query = searchQuery(userName, fullName, referer, owners, roles, tags, fromTime, toTime);
		// The count uses the query without skip or limit, so it covers every match, narrowed to
		// int.
		return (int) mongoTemplate.count(query, Account.class);
	}

	private Query searchQuery(String userName, String fullName, String referer, List<String> owners,
			List<String> roles, List<String> tags, Date fromTime, Date toTime) {
		Query query = new Query();
		if (StringUtils.isNotEmpty(userName)) {
			// Pattern.quote makes the input literal, so "a.b" matches only a real dot; the
			// unanchored regex matches anywhere in the field.
			query.addCriteria(Criteria.where("username").regex(Pattern.quote(userName), "i"));
		}
		if (StringUtils.isNotEmpty(fullName)) {
			query.addCriteria(Criteria.where("full_name").regex(Pattern.quote(fullName), "i"));
		}
		if (StringUtils.isNotEmpty(referer)) {
			query.addCriteria(Criteria.where("referer").regex(Pattern.quote(referer), "i"));
		}
		if (owners != null && owners.size() > 0) {
			query.addCriteria(Criteria.where("owner").in(owners));
		}
		if (roles != null && roles.size() > 0) {
			query.addCriteria(Criteria.where("roles").in(roles));
		}
		if (tags != null && tags.size() > 0) {
			query.addCriteria(Criteria.where("tags").in(tags));
		}
		Criteria created = createdBetween(fromTime, toTime);
		if (created != null) {
			query.addCriteria(created);
		}
		return query;
	}

	/**
	 * created_time between the bounds, both inclusive; null when neither bound is given.
	 */
	private Criteria createdBetween(Date fromTime, Date toTime) {
		if (fromTime == null && toTime == null) {
			return null;
		}
		// Chaining gte and lte on one Criteria keeps both bounds in a single created_time
		// condition.
		Criteria criteria = Criteria.where("created_time");
		if (fromTime != null) {
			criteria.gte(fromTime);
		}
		if (toTime != null) {
			criteria.lte(toTime);
		}
		return criteria;
	}

	private Query merchantQuery(Date fromTime, Date toTime) {
		Query query = new Query(Criteria.where("roles").is("merchant"));
		Criteria created = createdBetween(fromTime, toTime);
		if (created != null) {
			query.addCriteria(created);
		}
		return query;
	}

	@Override
	public List<String> findMerchants(Date fromTime, Date toTime, int offset, int limit) {
		Query query = merchantQuery(fromTime, toTime);
		query.with(new Sort(Sort.Direction.ASC, "created_time"));
		query.skip(offset);
		query.limit(limit);
		return usernames(query);
	}

	@Override
	public int findTotalMerchants(Date fromTime, Date toTime) {
		return (int) mongoTemplate.count(merchantQuery(fromTime, toTime), Account.class);
	}

	@Override
	public List<String> findAllMerchants() {
		Query query = merchantQuery(null, null);
		query.with(new Sort(Sort.Direction.ASC, "username"));
		return usernames(query);
	}

	private List<String> usernames(Query query) {
		// Only username (and the id MongoDB returns by default) is loaded, so the other fields of
		// these Account objects stay unset.
		query.fields().include("username");
		List<String> usernames = new ArrayList<String>();
		for (Account account : mongoTemplate.find(query, Account.class)) {
			usernames.add(account.getUsername());
		}
		return usernames;
	}

	@Override
	public List<Account> findAllAccount() {
		return mongoTemplate.findAll(Account.class);
	}

	/**
	 * Failures return false and are never thrown.
	 */
	@Override
	public boolean insert(Account account) {
		try {
			mongoTemplate.insert(account);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean update(Account account) {
		try {
			// save replaces the stored document with the same id, or inserts a new one when the id
			// is unset.
			mongoTemplate.save(account);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean update(String username, String field, Object value) {
		try {
			// A null username is looked up as "", surrounding spaces are dropped, and updateFirst
			// changes at most one matching document.
			Query query = new Query(Criteria.where("username").is(StringUtils.trimToEmpty(username)));
			mongoTemplate.updateFirst(query, Update.update(field, value), Account.class);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
