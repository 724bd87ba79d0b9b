package vn.bravotra.merchant.refund.dao.mongodb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.refund.dao.MerchantRefundDAO;
import vn.bravotra.merchant.refund.model.MerchantRefund;
import vn.bravotra.utils.Utils;

/**
 * Times are converted to Mongo time on save and back to display time on read, so objects returned
 * by this DAO hold display time.
 */
public class MerchantRefundDAOImpl implements MerchantRefundDAO {

	private MongoTemplate mongoTemplate;
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void save(MerchantRefund merchantRefund) {
		Date createdTime = merchantRefund.getCreated_time();
		Date updatedTime = merchantRefund.getUpdated_time();
		try {
			// This converts the caller's object in place for the save and restores its display
			// times afterwards.
			if (merchantRefund.getCreated_time() != null) {
				merchantRefund.setCreated_time(Utils.convertToMongoDBTime(merchantRefund.getCreated_time()));
			}
			if (merchantRefund.getUpdated_time() != null) {
				merchantRefund.setUpdated_time(Utils.convertToMongoDBTime(merchantRefund.getUpdated_time()));
			}
			mongoTemplate.save(merchantRefund);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			merchantRefund.setCreated_time(createdTime);
			merchantRefund.setUpdated_time(updatedTime);
		}
		
	}

	public void remove(MerchantRefund chargingRefund) {
		// Only status 0 can be removed. Any other status leaves the document in place and raises
		// no error.
		if (chargingRefund.getStatus() == 0) {
			// cho phep xoa neu o trang thai created
			mongoTemplate.remove(chargingRefund);
		}
	}

	public MerchantRefund getMerchantRefund(String id) {
		Query query = new Query();
		// The id is trimmed, so surrounding whitespace does not stop a match.
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
		MerchantRefund merchantRefund = mongoTemplate.findOne(query, MerchantRefund.class);
		if (merchantRefund != null) {
			if (merchantRefund.getCreated_time() != null) {
				// chuyen thoi gian cho dung mui gio Viet Nam
				merchantRefund.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantRefund.getCreated_time()));
			}
			if (merchantRefund.getUpdated_time() != null) {
				// chuyen thoi gian cho dung mui gio Viet Nam
				merchantRefund.setUpdated_time(Utils.mongoDbTimeToDisplayTime(merchantRefund.getUpdated_time()));
			}
		}
		return merchantRefund;
	}


	public List<MerchantRefund> findMerchantRefunds(
			Account account,
			List<String> restrictedMerchants,
			String searchMerchant, 
			List<String> merchants, 
			List<String> chargingServices, 
			List<String> telcos,
			List<Integer> status,
			List<Integer> types,
			Date fromDate,
			Date endDate,
			int offset,
			int limit) {
		
		// tao query
		Query query = getQuery(account,
				restrictedMerchants, 
				searchMerchant, 
				merchants, 
				chargingServices, 
				telcos, 
				status,
				types,
				fromDate,
				endDate);
		
		// A null query means a null account or no permitted merchant. Callers then get null, not
		// an empty list, and must check for it.
		if (query == null) {
			return null;
		}
		
		// An offset or limit of 0 or less is not applied, so a limit of 0 returns every match.
		if (offset > 0) {
			query.skip(offset);
		}
		
		if (limit > 0) {
			query.limit(limit);
		}
		
		System.out.println(query);
		List<MerchantRefund> merchantRefunds = mongoTemplate.find(query, MerchantRefund.class);
		
		if (merchantRefunds != null) {
			for (MerchantRefund merchantRefund : merchantRefunds) {
				if (merchantRefund.getCreated_time() != null) {
					// chuyen thoi gian cho dung mui gio Viet Nam
					merchantRefund.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantRefund.getCreated_time()));
				}
				if (merchantRefund.getUpdated_time() != null) {
					// chuyen thoi gian cho dung mui gio Viet Nam
					merchantRefund.setUpdated_time(Utils.mongoDbTimeToDisplayTime(merchantRefund.getUpdated_time()));
				}
			}
			return merchantRefunds;
		}
		
		return merchantRefunds;
			
	}

	public int findTotalMerchantRefunds(
			Account account,
			List<String> restrictedMerchants,
			String searchMerchant, 
			List<String> merchants, 
			List<String> chargingServices, 
			List<String> telcos,
			List<Integer> status,
			List<Integer> types,
			Date fromDate,
			Date endDate) {
		
		// tao query
		Query query = getQuery(account,
				restrictedMerchants, 
				searchMerchant, 
				merchants, 
				chargingServices, 
				telcos, 
				status,
				types,
				fromDate,
				endDate);
		
		if (query == null) {
			return 0;
		}
		
		// The long count is cast to int.
		return (int) mongoTemplate.count(query, MerchantRefund.class);
		
	}
	
	/**
	 * This returns null when the account is null or a non-admin has no permitted merchant in
	 * scope. Otherwise every filter given is ANDed into one query.
	 */
	private Query getQuery(Account account,
			List<String> restrictedMerchants,
			String searchMerchant, 
			List<String> merchants, 
			List<String> chargingServices, 
			List<String> telcos,
			List<Integer> status,
			List<Integer> types,
			Date fromDate,
			Date endDate) {
		
		if (account == null) {
			return null;
		}
		
		// Holding any one of these roles lets the account see all merchants.
		boolean isAdmin = account.checkRoles(new String[] { "admin", 
				"operation_manager", 
				"book_keeper", 
				"billing", 
				"biz_supporter", 
				"customer_care" });
		
		Query query = new Query();
		
		List<Criteria> searchCriteria = new ArrayList<Criteria>();
		
		if (StringUtils.isNotEmpty(searchMerchant)) {
			// searchMerchant is used as a case-insensitive regex, so metacharacters take effect;
			// "a.c" matches "ABC". For a non-admin it is ANDed with the merchant restriction and
			// cannot widen it.
			searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
		}
		
		if (!isAdmin) {
			// kiem tra quyen cua merchant
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				// A non-admin with no permitted merchants sees nothing.
				return null;
			}
			
			// lay ra cac merchant hop le trong merchants va phu hop voi user dang nhap
			List<String> filterMerchants = new ArrayList<String>();
			// The requested merchants are cut down to the permitted ones. If some were requested
			// but none are permitted, the result is null rather than falling back to all permitted
			// merchants.
			if (merchants != null && merchants.size() > 0) {
				for (String merchant : merchants) {
					if (restrictedMerchants.contains(merchant)) {
						filterMerchants.add(merchant);
					}
				}
				
				if (filterMerchants.size() == 0) {
					// khong co merchant nao hop voi quyen user
					return null;
				}
				
			}
			
			// If no merchants were requested, the query covers every permitted merchant.
			if (filterMerchants.size() > 0) {
				// add filter merchants vao query
				if (filterMerchants.size() > 1) {
					// is for one value and in for several match the same documents. The same
					// choice is made for each filter below.
					searchCriteria.add(Criteria.where("merchant").in(filterMerchants));
				} else {
					searchCriteria.add(Criteria.where("merchant").is(filterMerchants.get(0)));
				}
			} else {
				// add restrictedMerchants vao query
				if (restrictedMerchants.size() > 1) {
					// lay tat ca cac merchant duoc phep
					searchCriteria.add(Criteria.where("merchant").in(restrictedMerchants));
				} else {
					searchCriteria.add(Criteria.where("merchant").is(restrictedMerchants.get(0)));
				}
			}
		} else {
			// la admin co quyen xem tat ca merchants
			// add filter merchants vao query
			if (merchants != null && merchants.size() > 0) {	
				// An admin who passes no merchant list gets no merchant filter.
				if (merchants.size() > 1) {
					searchCriteria.add(Criteria.where("merchant").in(merchants));
				} else {
					searchCriteria.add(Criteria.where("merchant").is(merchants.get(0)));
				}
			}
		}
		
		// kiem tra xem co filter dich vu
		if (chargingServices != null && chargingServices.size() > 0) {
			if (chargingServices.size() > 1) {
				searchCriteria.add(Criteria.where("chargingService").in(chargingServices));
			} else {
				searchCriteria.add(Criteria.where("chargingService").is(chargingServices.get(0)));
			}
		}
		
		// kiem tra xem co filter nha mang 
		if (telcos != null && telcos.size() > 0) {
			if (telcos.size() > 1) {
				searchCriteria.add(Criteria.where("telco").in(telcos));
			} else {
				searchCriteria.add(Criteria.where("telco").is(telcos.get(0)));
			}
		}
		
		// kiem tra xem co filter trang thai
		if (status != null && status.size() > 0) {
			if (status.size() > 1) {
				searchCriteria.add(Criteria.where("status").in(status));
			} else {
				searchCriteria.add(Criteria.where("status").is(status.get(0)));
			}
		}
		
		// kiem tra xem co filter loai
		if (types != null && types.size() > 0) {
			if (types.size() > 1) {
				searchCriteria.add(Criteria.where("type").in(types));
			} else {
				searchCriteria.add(Criteria.where("type").is(types.get(0)));
			}
		}
		
		// kiem tra xem co filter thoi gian
		if (fromDate != null || endDate != null) {
			// A missing start becomes the epoch and a missing end becomes now. A reversed range
			// adds no time filter at all.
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
				// Both bounds are inclusive and are converted the same way save converts
				// created_time.
				searchCriteria.add(Criteria.where("created_time").lte(Utils.convertToMongoDBTime(endDate)));
			}
		}
		
		
		if (searchCriteria != null && searchCriteria.size() > 0) {
			if (searchCriteria.size() > 1) {
				// $and lets the two created_time bounds coexist; Query.addCriteria rejects a
				// second criterion on the same key.
				query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
			} else {
				query.addCriteria(searchCriteria.get(0));
			}
		}
		
		System.out.println(query.toString());
		return query;
	}
	
}
