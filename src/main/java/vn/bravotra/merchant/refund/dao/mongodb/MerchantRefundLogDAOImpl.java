/*
 * Stores and reads refund log entries in MongoDB through an injected MongoTemplate. created_time
 * is converted to MongoDB time on save and back to display time on every read. One private builder
 * makes the listing query, which sorts newest first and ANDs in each supplied filter. Removal by
 * refund key reuses that listing and deletes the entries one at a time.
 */
package vn.bravotra.merchant.refund.dao.mongodb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.merchant.refund.dao.MerchantRefundLogDAO;
import vn.bravotra.merchant.refund.model.MerchantRefundLog;
import vn.bravotra.utils.Utils;

public class MerchantRefundLogDAOImpl implements MerchantRefundLogDAO {

	/**
	 * Set through the setter before any method is called, because all data access goes through it.
	 */
	MongoTemplate mongoTemplate;
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void save(MerchantRefundLog merchantRefundLog) {
		try {
			// The passed object keeps the converted time after the call, so saving the same object
			// again converts the already converted value.
			if (merchantRefundLog.getCreated_time() != null) {
				merchantRefundLog.setCreated_time(Utils.convertToMongoDBTime(merchantRefundLog.getCreated_time()));
			}
			mongoTemplate.save(merchantRefundLog);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure is printed and then rethrown unchecked, so callers need no checked
			// exception handling.
			throw new RuntimeException(ex);
		}
	}

	public void remove(MerchantRefundLog merchantRefundLog) {
		mongoTemplate.remove(merchantRefundLog);
	}

	public void remove(String merchantRefund) {
		// Only the refund key filters here: the empty account and the null actions and dates add
		// nothing, so a null key matches and removes every log entry.
		List<MerchantRefundLog> logs = getMerchantRefundLogs(merchantRefund, "", null,null,null);
		if (logs != null && logs.size() > 0) {
			for(MerchantRefundLog log:logs){
				mongoTemplate.remove(log);
			}
		}
	}

	public MerchantRefundLog getMerchantRefundLog(String id) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
		MerchantRefundLog merchantRefundLog = mongoTemplate.findOne(query, MerchantRefundLog.class);
		if (merchantRefundLog != null && merchantRefundLog.getCreated_time() != null) {
			merchantRefundLog.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantRefundLog.getCreated_time()));
		}
		return merchantRefundLog;
	}

	public List<MerchantRefundLog> getMerchantRefundLogs(
			String merchantRefund,
			String account,
			List<String> actions,
			Date fromDate,
			Date endDate) {
		
		Query query = getQuery(merchantRefund, account, actions, fromDate, endDate);
		if (query == null) {
			return null;
		}
		System.out.println(query);
		List<MerchantRefundLog> merchantRefundLogs = mongoTemplate.find(query, MerchantRefundLog.class);
		if (merchantRefundLogs != null) {
			for (MerchantRefundLog merchantRefundLog : merchantRefundLogs) {
				// The conversion is made in place on each returned entry.
				if(merchantRefundLog.getCreated_time() != null){
					merchantRefundLog.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantRefundLog.getCreated_time()));
				}
			}
			return merchantRefundLogs;
		}
		
		return merchantRefundLogs;
	}
	
	private Query getQuery(
			String merchantRefund,
			String account,
			List<String> actions,
			Date fromDate,
			Date endDate) {
		
		Query query = new Query();
		query.with(new Sort(Sort.Direction.DESC, "created_time"));
		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		
		// Only null skips this filter; an empty key is still matched literally, unlike account,
		// where an empty value also skips.
		if (merchantRefund != null) {
			searchCriteria.add(Criteria.where("merchantRefund").is(merchantRefund));
		}
		
		if (StringUtils.isNotEmpty(account)) {
			searchCriteria.add(Criteria.where("account").is(account));
		}
		
		if (actions != null && actions.size() > 0) {
			// action is stored as a number
			List<Integer> actionCodes = new ArrayList<Integer>();
			for (String action : actions) {
				// Each action string is trimmed and parsed, so [" 2", "5"] becomes in [2, 5]; a
				// non-numeric entry throws NumberFormatException.
				actionCodes.add(Integer.valueOf(action.trim()));
			}
			searchCriteria.add(Criteria.where("action").in(actionCodes));
		}
		
		// kiem tra xem co filter thoi gian
		if (fromDate != null || endDate != null) {
			// An open range is closed with the epoch or the current time; if from is later than
			// end, no date filter is added at all.
			if (fromDate == null) {
				fromDate = new Date(0);
			}
			
			if (endDate == null) {
				endDate = new Date();
			}
			
			// fromDate <= endDate
			if (fromDate.getTime() <= endDate.getTime()) {			
				// tao 2 tieu chi tim kiem cho thoi gian
				searchCriteria.add(Criteria.where("created_time").gte(Utils.convertToMongoDBTime(fromDate)));
				searchCriteria.add(Criteria.where("created_time").lte(Utils.convertToMongoDBTime(endDate)));
			}
		}
		
		if (searchCriteria != null && searchCriteria.size() > 0) {
			// Several criteria, including the two on created_time, go into one andOperator,
			// because Spring Data rejects two criteria added separately for the same key.
			if (searchCriteria.size() > 1) {
				query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
			} else {
				query.addCriteria(searchCriteria.get(0));
			}
		}
		
		System.out.println(query.toString());
		return query;
	}
	
}
