/*
 * Reads and writes account properties through an injected MongoTemplate, which must be set before
 * any call. The lookups match on username, and on param as well, after trimming the inputs, so a
 * null name or key searches for the empty string.
 */
package vn.bravotra.account.property.dao.mongodb;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.AccountProperty;
import vn.bravotra.account.property.dao.AccountPropertyDAO;

/**
 * Stores account properties in the collection mapped for AccountProperty.
 */
public class AccountPropertyDAOMongo implements AccountPropertyDAO {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Inserts, or replaces by id. Failures return false and are never thrown.
	 */
	@Override
	public boolean save(AccountProperty accountProperty) {
		try {
			mongoTemplate.save(accountProperty);
			return true;
		} catch (Exception e) {
			// The error is only printed, and the caller sees false.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void remove(AccountProperty accountProperty) {
		// There is no try block here, unlike save, so any failure from the template reaches the
		// caller.
		mongoTemplate.remove(accountProperty);
	}

	@Override
	public List<AccountProperty> findAllAccountProperties() {
		return mongoTemplate.findAll(AccountProperty.class);
	}

	@Override
	public List<AccountProperty> getAccountProperties(String username) {
		Query query = new Query(Criteria.where("username").is(StringUtils.trimToEmpty(username)));
		return mongoTemplate.find(query, AccountProperty.class);
	}

	/**
	 * The property named key of the account named name, or null.
	 */
	@Override
	public AccountProperty getAccountProperty(String name, String key) {
		Query query = new Query();
		query.addCriteria(Criteria.where("username").is(StringUtils.trimToEmpty(name)));
		query.addCriteria(Criteria.where("param").is(StringUtils.trimToEmpty(key)));
		// If several documents share this username and param, findOne gives just the first one
		// Mongo returns.
		return mongoTemplate.findOne(query, AccountProperty.class);
	}
}
