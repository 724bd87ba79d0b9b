package vn.bravotra.account.dao.mongodb;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.utils.Utils;

/**
 * Stores billing information in MongoDB as IdentityDAOMongo stores identities: time fields are
 * saved in MongoDB form and returned in display form.
 */
public class BillingInformationDAOMongo implements BillingInformationDAO {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Returns false instead of throwing when there is no user, the caller lacks rights, or
	 * conversion or saving fails.
	 */
	@Override
	public boolean save(Account currentLoggedInUser, BillingInformation billingInformation) {
		if (currentLoggedInUser == null) {
			return false;
		}

		// staff accounts holding one of the management roles may save any billing information
		boolean checkRole = currentLoggedInUser.checkRole("staff")
				&& currentLoggedInUser.checkRoles(new String[] {
					"operation_manager",
					"merchant_manager",
					"biz_supporter"
				});

		// Otherwise users may save only their own billing information, usernames compared
		// ignoring case.
		if (checkRole || currentLoggedInUser.getUsername().equalsIgnoreCase(billingInformation.getUsername())) {
			try {
				// Conversion rewrites the caller's object in place.
				if (billingInformation.getCreated_time() != null) {
					billingInformation.setCreated_time(Utils.convertToMongoDBTime(billingInformation.getCreated_time()));
				}
				if (billingInformation.getUpdated_time() != null) {
					billingInformation.setUpdated_time(Utils.convertToMongoDBTime(billingInformation.getUpdated_time()));
				}

				mongoTemplate.save(billingInformation);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	@Override
	public BillingInformation findByMerchant(String username) {
		Query query = new Query();
		query.addCriteria(Criteria.where("username").is(StringUtils.trimToEmpty(username)));

		// the first billing information with this username, or null when none exists
		BillingInformation billingInformation = mongoTemplate.findOne(query, BillingInformation.class);
		toDisplayTime(billingInformation);
		return billingInformation;
	}

	@Override
	public List<BillingInformation> findAll() {
		List<BillingInformation> billingInformations = mongoTemplate.findAll(BillingInformation.class);
		for (BillingInformation billingInformation : billingInformations) {
			toDisplayTime(billingInformation);
		}
		return billingInformations;
	}

	private void toDisplayTime(BillingInformation billingInformation) {
		if (billingInformation != null) {
			if (billingInformation.getCreated_time() != null)
				billingInformation.setCreated_time(Utils.mongoDbTimeToDisplayTime(billingInformation.getCreated_time()));
			if (billingInformation.getUpdated_time() != null)
				billingInformation.setUpdated_time(Utils.mongoDbTimeToDisplayTime(billingInformation.getUpdated_time()));
		}
	}

	/**
	 * Failures return false and are never thrown.
	 */
	@Override
	public boolean update(String username, String field, Object value) {
		try {
			Query query = new Query(Criteria.where("username").is(StringUtils.trimToEmpty(username)));
			mongoTemplate.updateFirst(query, Update.update(field, value), BillingInformation.class);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
