/*
 * Stores and loads identity records in MongoDB through a MongoTemplate injected by setter. save
 * writes an identity only for a staff user passing the role check or for the user whose username
 * matches the identity, converting each set time field to stored form first. Both finders trim the
 * key, fetch one document and turn its time fields back into display form through toDisplayTimes.
 */
package vn.bravotra.account.dao.mongodb;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.dao.IdentityDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.Identity;
import vn.bravotra.utils.Utils;

public class IdentityDAOMongo implements IdentityDAO {

	/**
	 * Must be set before any DAO method runs, since every query and save uses it directly.
	 */
	private MongoTemplate mongoTemplate;
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public boolean save(Account currentLoggedInUser, Identity identity) {
		// With no logged-in user, save reports false and writes nothing.
		if (currentLoggedInUser == null) {
			return false;
		}
		
		// staff accounts holding one of the management roles may save any identity
		boolean checkRole = currentLoggedInUser.checkRole("staff")
				&& currentLoggedInUser.checkRoles(new String[] { 
					"operation_manager",
					"merchant_manager",
					"biz_supporter"
				});
		
		// The username match ignores case, so "Alice" may save an identity owned by "alice".
		if (checkRole || currentLoggedInUser.getUsername().equalsIgnoreCase(identity.getUsername())) {
			try {
				// The conversions rewrite the passed object itself, so after a save the caller's
				// identity holds stored-form times, not display form.
				if (identity.getCreated_time() != null) {
					identity.setCreated_time(Utils.convertToMongoDBTime(identity.getCreated_time()));
				}
				if (identity.getUpdated_time() != null) {
					identity.setUpdated_time(Utils.convertToMongoDBTime(identity.getUpdated_time()));
				}
				if (identity.getVerify_time() != null) {
					identity.setVerify_time(Utils.convertToMongoDBTime(identity.getVerify_time()));
				}
				if (identity.getDateOfIssue() != null) {
					identity.setDateOfIssue(Utils.convertToMongoDBTime(identity.getDateOfIssue()));
				}
				
				mongoTemplate.save(identity);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return false;
	}

	@Override
	public Identity findById(String id) {
		Query query = new Query();
		// trimToEmpty turns a null id into an empty string, so the query still runs instead of
		// failing.
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));

		// findOne yields null when nothing matches, and toDisplayTimes hands that null straight
		// back.
		return toDisplayTimes(mongoTemplate.findOne(query, Identity.class));
	}

	@Override
	public Identity findByMerchant(String username) {
		Query query = new Query();
		query.addCriteria(Criteria.where("username").is(StringUtils.trimToEmpty(username)));

		return toDisplayTimes(mongoTemplate.findOne(query, Identity.class));
	}

	/**
	 * The stored times of a loaded identity back in display form. Each field is converted only
	 * when set, matching the null checks in save.
	 */
	private static Identity toDisplayTimes(Identity identity) {
		if (identity != null) {
			if (identity.getCreated_time() != null)
				identity.setCreated_time(Utils.mongoDbTimeToDisplayTime(identity.getCreated_time()));
			if (identity.getUpdated_time() != null)
				identity.setUpdated_time(Utils.mongoDbTimeToDisplayTime(identity.getUpdated_time()));
			if (identity.getVerify_time() != null)
				identity.setVerify_time(Utils.mongoDbTimeToDisplayTime(identity.getVerify_time()));
			if (identity.getDateOfIssue() != null)
				identity.setDateOfIssue(Utils.mongoDbTimeToDisplayTime(identity.getDateOfIssue()));
		}
		
		return identity;
	}

}
