/*
 * Stores and reads merchant contracts in MongoDB through the MongoTemplate given to
 * setMongoTemplate, which must be set before any other call. On the way in, both save methods
 * rewrite the four date fields (contract, expiry, created, modified) with
 * Utils.convertToMongoDBTime on the caller's own object. On the way out, every finder rewrites the
 * same fields with Utils.mongoDbTimeToDisplayTime on the objects it returns. The count and list
 * methods both build their filter through getQuery, so a total and the page it describes always
 * apply the same role checks and filters.
 */
package vn.bravotra.merchant.dao.mongodb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.dao.MerchantContractDAO;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.utils.Utils;

public class MerchantContractDAOMongo implements MerchantContractDAO {

	/**
	 * Null until setMongoTemplate runs; the finders would then throw, while the save methods catch
	 * the error and return false.
	 */
	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public boolean save(MerchantContract merchantContract) {
		try {
			if (merchantContract.getContractDate() != null) {
				merchantContract.setContractDate(Utils
						.convertToMongoDBTime(merchantContract.getContractDate()));
			}
			if (merchantContract.getExpiredDate() != null) {
				merchantContract.setExpiredDate(Utils
						.convertToMongoDBTime(merchantContract.getExpiredDate()));
			}

			if (merchantContract.getCreated_time() != null) {
				merchantContract.setCreated_time(Utils
						.convertToMongoDBTime(merchantContract.getCreated_time()));
			}

			if (merchantContract.getModified_time() != null) {
				merchantContract.setModified_time(Utils
						.convertToMongoDBTime(merchantContract.getModified_time()));
			}
			mongoTemplate.save(merchantContract);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean save(Account account, MerchantContract merchantContract) {
		if (account == null) {
			return false;
		}

		// Needs both the "staff" role and a pass from checkRoles over the three listed roles.
		boolean isStaff = (account.checkRole("staff") && account
				.checkRoles(new String[] { "operation_manager",
						"merchant_manager", "biz_supporter" }));

		if (isStaff
				|| account.getUsername()
						.equalsIgnoreCase(merchantContract.getMerchant())) {// staff or merchant owner
			try {

				// The date conversion runs only after the permission check, so a refused call
				// leaves the caller's object unchanged.
				if (merchantContract.getContractDate() != null) {
					merchantContract.setContractDate(Utils
							.convertToMongoDBTime(merchantContract
									.getContractDate()));
				}
				if (merchantContract.getExpiredDate() != null) {
					merchantContract.setExpiredDate(Utils
							.convertToMongoDBTime(merchantContract
									.getExpiredDate()));
				}
				if (merchantContract.getCreated_time() != null) {
					merchantContract.setCreated_time(Utils
							.convertToMongoDBTime(merchantContract
									.getCreated_time()));
				}
				if (merchantContract.getModified_time() != null) {
					merchantContract.setModified_time(Utils
							.convertToMongoDBTime(merchantContract
									.getModified_time()));
				}
				mongoTemplate.save(merchantContract);
				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public MerchantContract findById(String id) {
		Query query = new Query();
		// trimToEmpty strips surrounding spaces, so " abc " looks up "abc", and it turns a null id
		// into an empty string instead of throwing.
		query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
		MerchantContract merchantContract = mongoTemplate.findOne(query,
				MerchantContract.class);

		// Returns null when nothing matches; otherwise the dates are converted to display form on
		// the found object only.
		if (merchantContract != null) {

			if (merchantContract.getContractDate() != null) {
				merchantContract.setContractDate(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getContractDate()));
			}

			if (merchantContract.getExpiredDate() != null) {
				merchantContract.setExpiredDate(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getExpiredDate()));
			}

			if (merchantContract.getCreated_time() != null) {
				merchantContract.setCreated_time(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getCreated_time()));
			}

			if (merchantContract.getModified_time() != null) {
				merchantContract.setModified_time(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getModified_time()));
			}

		}
		return merchantContract;
	}

	@Override
	public MerchantContract findByMerchant(String merchant, List<Integer> status) {
		Query query = new Query();
		query.addCriteria(Criteria
				.where("merchant").is(StringUtils.trimToEmpty(merchant)));
		
		// A status list that covers every value in ALL_MERCHANT_CONTRACT_STATUS filters nothing,
		// so it is treated like a null or empty list and no status criterion is added. One value
		// is matched by equality, several by $in.
		if (status != null && status.size() > 0 && !status.containsAll(MerchantContract.ALL_MERCHANT_CONTRACT_STATUS)) {

			if (status.size() > 1) {
				query.addCriteria(Criteria.where("status").in(status));
			} else {
				query.addCriteria(Criteria.where("status").is(status.get(0)));
			}

		}

		Sort orderBy = new Sort(Sort.Direction.DESC, "version")
				.and(new Sort(Sort.Direction.DESC, "status"));

		query.with(orderBy);
		System.out.println(query.toString());
		MerchantContract merchantContract = mongoTemplate.findOne(query,
				MerchantContract.class);

		if (merchantContract != null) {

			if (merchantContract.getContractDate() != null) {
				merchantContract.setContractDate(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getContractDate()));
			}

			if (merchantContract.getExpiredDate() != null) {
				merchantContract.setExpiredDate(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getExpiredDate()));
			}

			if (merchantContract.getCreated_time() != null) {
				merchantContract.setCreated_time(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getCreated_time()));
			}

			if (merchantContract.getModified_time() != null) {
				merchantContract.setModified_time(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getModified_time()));
			}

		}

		return merchantContract;
	}

	@Override
	public MerchantContract findDefaultMerchantContract() {
		Query query = new Query();
		// Only documents with merchant "default" and is_default true qualify.
		query.addCriteria(Criteria.where("merchant").is("default"));
		query.addCriteria(Criteria.where("is_default").is(true));

		// The order differs from findByMerchant: the highest status wins first, and among equal
		// statuses the lowest version is returned.
		Sort orderBy = new Sort(Sort.Direction.DESC, "status")
				.and(new Sort(Sort.Direction.ASC, "version"));

		query.with(orderBy);

		MerchantContract merchantContract = mongoTemplate.findOne(query,
				MerchantContract.class);

		if (merchantContract != null) {

			if (merchantContract.getContractDate() != null) {
				merchantContract.setContractDate(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getContractDate()));
			}

			if (merchantContract.getExpiredDate() != null) {
				merchantContract.setExpiredDate(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getExpiredDate()));
			}

			if (merchantContract.getCreated_time() != null) {
				merchantContract.setCreated_time(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getCreated_time()));
			}

			if (merchantContract.getModified_time() != null) {
				merchantContract.setModified_time(Utils
						.mongoDbTimeToDisplayTime(merchantContract
								.getModified_time()));
			}

		}

		return merchantContract;
	}

	@Override
	public List<MerchantContract> findAllMerchantContracts(int offset, int limit) {
		Query query = new Query();

		if (offset > 0) {
			query.skip(offset);
		}
		if (limit > 0) {
			query.limit(limit);
		}

		List<MerchantContract> merchantContracts = mongoTemplate.find(query,
				MerchantContract.class);

		// Dates are converted in place on each element, and the same list is returned on both
		// paths.
		if (merchantContracts != null) {
			for (MerchantContract merchantContract : merchantContracts) {

				if (merchantContract.getContractDate() != null) {
					merchantContract.setContractDate(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getContractDate()));
				}

				if (merchantContract.getExpiredDate() != null) {
					merchantContract.setExpiredDate(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getExpiredDate()));
				}

				if (merchantContract.getCreated_time() != null) {
					merchantContract.setCreated_time(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getCreated_time()));
				}

				if (merchantContract.getModified_time() != null) {
					merchantContract.setModified_time(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getModified_time()));
				}

			}
			return merchantContracts;
		}
		return merchantContracts;
	}

	@Override
	public int findTotalMerchantContracts(Account account,
			List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> paymentPolicies,
			List<String> contractTypes, List<String> chargingServices,
			List<Integer> contractStatus, List<Boolean> hardCopyStatus) {
		// getQuery returns null for a null account or a non-admin with no visible merchants; the
		// count is then 0 without querying. The long count from MongoDB is cast to int.
		Query query = getQuery(account, restrictedMerchants, searchMerchant,
				merchants, paymentPolicies, contractTypes, chargingServices,
				contractStatus, hardCopyStatus);
		if (query != null) {
			return (int) mongoTemplate.count(query, MerchantContract.class);
		}
		return 0;
	}

	@Override
	public List<MerchantContract> findMerchantContracts(Account account,
			List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> paymentPolicies,
			List<String> contractTypes, List<String> chargingServices,
			List<Integer> contractStatus, List<Boolean> hardCopyStatus,
			int offset, int limit) {

		// Unlike the count, a refused filter yields null rather than an empty list, so callers
		// must check for null.
		Query query = getQuery(account, restrictedMerchants, searchMerchant,
				merchants, paymentPolicies, contractTypes, chargingServices,
				contractStatus, hardCopyStatus);
		if (query == null) {
			return null;
		}

		// A fixed order of newest created_time first, then merchant and status ascending, is set
		// before skip and limit, so each page is cut from the same sequence.
		Sort orderBy = new Sort(Sort.Direction.DESC, "created_time")
		.and(new Sort(Sort.Direction.ASC, "merchant"))
		.and(new Sort(Sort.Direction.ASC, "status"));
		
		if (orderBy != null) {
			query.with(orderBy);
		}

		// Same positive-only rule as findAllMerchantContracts: 0 means no skip and no limit.
		if (offset > 0) {
			query.skip(offset);
		}
		if (limit > 0) {
			query.limit(limit);
		}
		System.out.println(query);
		List<MerchantContract> merchantContracts = mongoTemplate.find(query,
				MerchantContract.class);

		if (merchantContracts != null) {
			for (MerchantContract merchantContract : merchantContracts) {

				if (merchantContract.getContractDate() != null) {
					merchantContract.setContractDate(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getContractDate()));
				}

				if (merchantContract.getExpiredDate() != null) {
					merchantContract.setExpiredDate(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getExpiredDate()));
				}

				if (merchantContract.getCreated_time() != null) {
					merchantContract.setCreated_time(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getCreated_time()));
				}

				if (merchantContract.getModified_time() != null) {
					merchantContract.setModified_time(Utils
							.mongoDbTimeToDisplayTime(merchantContract
									.getModified_time()));
				}

			}
			return merchantContracts;
		}
		return merchantContracts;
	}

	/**
	 * Builds the shared filter, or returns null to signal no access: for a null account, for a
	 * non-admin with no restricted merchants, or when none of a non-admin's requested merchants
	 * are among their restricted ones. Any checkRoles pass over the five listed roles counts as
	 * admin, and only admins see merchants outside restrictedMerchants.
	 */
	private Query getQuery(Account account,
			List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> paymentPolicies,
			List<String> contractTypes, List<String> chargingServices,
			List<Integer> status, List<Boolean> hardCopyStatus) {

		if (account == null) {
			return null;
		}

		boolean isAdmin = account.checkRoles(new String[] { "admin",
				"operation_manager", "book_keeper", "billing", "biz_supporter" });

		Query query = new Query();
		Criteria searchMerchantCriteria = null;

		// The search text is used as an unescaped, case-insensitive regex anywhere in the merchant
		// name, so "shop" matches "MyShop" and a "." matches any character.
		if (StringUtils.isNotEmpty(searchMerchant)) {
			searchMerchantCriteria = Criteria.where("merchant").regex(
					searchMerchant, "i");
		}

		if (!isAdmin) {
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				return null;
			}

			// Requested merchants are intersected with the allowed ones. For example, merchants
			// [a, b] with restricted [b, c] leaves [b], and merchants [a] with restricted [b, c]
			// leaves nothing, so null is returned.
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

			// When the caller named no merchants, the non-admin is limited to all of their
			// restricted merchants instead.
			if (filterMerchants.size() > 0) {
				if (filterMerchants.size() > 1) {
					if (searchMerchantCriteria != null) {
						// andOperator puts the regex and the membership test under one $and,
						// because two separate criteria on the same "merchant" key cannot both be
						// added to the query. A result must then satisfy both.
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").in(
										filterMerchants));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").in(
								filterMerchants);
					}

				} else {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").is(
										filterMerchants.get(0)));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").is(
								filterMerchants.get(0));
					}
				}
			} else {
				if (restrictedMerchants.size() > 1) {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").in(
										restrictedMerchants));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").in(
								restrictedMerchants);
					}
				} else {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").is(
										restrictedMerchants.get(0)));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").is(
								restrictedMerchants.get(0));
					}
				}
			}
		} else {
			// Admins are limited only by the merchants they name, if any, plus the search regex.
			if (merchants != null && merchants.size() > 0) {
				if (merchants.size() > 1) {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").in(
										merchants));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").in(
								merchants);
					}

				} else {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").is(
										merchants.get(0)));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").is(
								merchants.get(0));
					}
				}
			}
		}

		if (searchMerchantCriteria != null) {
			query.addCriteria(searchMerchantCriteria);
		}

		// Like the status filter in findByMerchant, a payment policy or contract type list
		// covering every known value adds no criterion.
		if (paymentPolicies != null
				&& paymentPolicies.size() > 0
				&& !paymentPolicies
						.containsAll(MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY)) {
			if (paymentPolicies.size() > 1) {
				query.addCriteria(Criteria.where("paymentPolicy").in(
						paymentPolicies));
			} else {
				query.addCriteria(Criteria.where("paymentPolicy").is(
						paymentPolicies.get(0)));
			}
		}

		if (contractTypes != null
				&& contractTypes.size() > 0
				&& !contractTypes
						.containsAll(MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE)) {
			if (contractTypes.size() > 1) {
				query.addCriteria(Criteria.where("contractType").in(
						contractTypes));
			} else {
				query.addCriteria(Criteria.where("contractType").is(
						contractTypes.get(0)));
			}
		}
		
		// Each selected service name is uppercased into a field path, and the exists checks are
		// chained with OR, so a contract matches if it has any selected service. For example,
		// ["sms", "card"] gives chargingServices.SMS exists OR chargingServices.CARD exists. A
		// list covering every value in ALL_ACTIVED_CHARGING_SERVICES adds nothing.
		if (chargingServices != null && chargingServices.size() > 0 && !chargingServices
				.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES))) {
			Criteria searchChargingCriteria = null;
			for (String charging : chargingServices) {
				if (searchChargingCriteria != null) {
					searchChargingCriteria = new Criteria().orOperator(
							searchChargingCriteria, Criteria.where("chargingServices." +
									charging.toUpperCase()).exists(true));
				} else {
					searchChargingCriteria = Criteria.where("chargingServices." + 
							charging.toUpperCase()).exists(true);
				}
			}

			if (searchChargingCriteria != null) {
				query.addCriteria(searchChargingCriteria);
			}
		}

		// Unlike the filters above, status and hard-copy lists are applied even when they name
		// every value, e.g. [true, false] still adds an $in on hasHardCopy.
		if (status != null && status.size() > 0) {
			if (status.size() > 1) {
				query.addCriteria(Criteria.where("status").in(status));
			} else {
				query.addCriteria(Criteria.where("status").is(status.get(0)));
			}
		}

		if (hardCopyStatus != null && hardCopyStatus.size() > 0) {
			if (hardCopyStatus.size() > 1) {
				query.addCriteria(Criteria.where("hasHardCopy").in(
						hardCopyStatus));
			} else {
				query.addCriteria(Criteria.where("hasHardCopy").is(
						hardCopyStatus.get(0)));
			}
		}

		System.out.println(query.toString());
		return query;
	}
}
