/*
 * Records and reads merchant profile change logs in MongoDB through the MongoTemplate set by
 * setMongoTemplate. created_time and update_time are converted to the Mongo form on the caller's
 * object before saving, and back to display form on every returned log. Both reads sort newest
 * created_time first: one returns the logs for one profile id, the other returns the logs whose
 * is_alert is false.
 */
package vn.bravotra.merchant.dao.mongodb;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.merchant.dao.MerchantProfileLogDAO;
import vn.bravotra.merchant.model.MerchantProfileLog;
import vn.bravotra.utils.Utils;

public class MerchantProfileLogDAOMongo implements MerchantProfileLogDAO {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public boolean insert(MerchantProfileLog merchantProfileLog) {
		try {

			if (merchantProfileLog.getCreated_time() != null) {
				merchantProfileLog.setCreated_time(Utils
						.convertToMongoDBTime(merchantProfileLog.getCreated_time()));
			}

			if (merchantProfileLog.getUpdate_time() != null) {
				merchantProfileLog.setUpdate_time(Utils
						.convertToMongoDBTime(merchantProfileLog.getUpdate_time()));
			}

			mongoTemplate.save(merchantProfileLog);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public List<MerchantProfileLog> findLogOfMerchantProfile(String merchantProfileId) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("comparison_id").is(StringUtils.trimToEmpty(merchantProfileId)));
			query.with(new Sort(Sort.Direction.DESC, "created_time"));

			List<MerchantProfileLog> merchantProfileLogs = mongoTemplate.find(query, MerchantProfileLog.class);
			if (merchantProfileLogs != null) {
				for (MerchantProfileLog merchantProfileLog : merchantProfileLogs) {
					if (merchantProfileLog.getCreated_time() != null) {
						merchantProfileLog.setCreated_time(Utils
								.mongoDbTimeToDisplayTime(merchantProfileLog.getCreated_time()));
					}
					if (merchantProfileLog.getUpdate_time() != null) {
						merchantProfileLog.setUpdate_time(Utils
								.mongoDbTimeToDisplayTime(merchantProfileLog.getUpdate_time()));
					}
				}
				return merchantProfileLogs;
			}
			return merchantProfileLogs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<MerchantProfileLog> findMerchantProfileLog4Alert() {
		try {
			Query query = new Query();
			// Equality with false does not match documents that lack the is_alert field, so such
			// logs are never returned here.
			query.addCriteria(Criteria.where("is_alert").is(false));
			query.with(new Sort(Sort.Direction.DESC, "created_time"));

			List<MerchantProfileLog> merchantProfileLogs = mongoTemplate.find(query, MerchantProfileLog.class);
			if (merchantProfileLogs != null) {
				for (MerchantProfileLog merchantProfileLog : merchantProfileLogs) {
					if (merchantProfileLog.getCreated_time() != null) {
						merchantProfileLog.setCreated_time(Utils
								.mongoDbTimeToDisplayTime(merchantProfileLog.getCreated_time()));
					}
					if (merchantProfileLog.getUpdate_time() != null) {
						merchantProfileLog.setUpdate_time(Utils
								.mongoDbTimeToDisplayTime(merchantProfileLog.getUpdate_time()));
					}
				}
				return merchantProfileLogs;
			}
			return merchantProfileLogs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
