/*
 * Stores merchant charging rates in MongoDB through a MongoTemplate. Saves convert the created and
 * modified times to the MongoDB form, and reads convert them back to display form, so callers see
 * display times on both sides. Count and list both build their filter through getQuery, which
 * folds the account's roles, the merchants it may see, a case-insensitive merchant search and the
 * wanted charging services into one query; a null query means nothing is visible, so count gives 0
 * and list gives an empty list. The bulk cleanup strips service-level DEFAULT entries from
 * merchant-specific rates.
 */
package vn.bravotra.merchant.dao.mongodb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.dao.MerchantChargingRateDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.utils.Utils;

public class MerchantChargingRateDAOMongo implements MerchantChargingRateDAO {
	/**
	 * Injected through the setter; every method here uses it, so it must be set before any call.
	 */
	MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public boolean save(Account account, MerchantChargingRate merchantChargingRate) {
		if (account == null) {
			return false;
		}
		// Staff accounts with one of the listed manager roles may save any merchant's rate; other
		// accounts only a rate whose merchant equals their username, ignoring case.
		boolean isStaff = account.checkRole("staff")
				&& account.checkRoles(new String[] { "operation_manager", "merchant_manager", "biz_supporter" });
		if (isStaff || account.getUsername().equalsIgnoreCase(merchantChargingRate.getMerchant())) {
			try {
				// Converts the times on the passed object itself, so after a successful save the
				// caller's instance holds MongoDB-form times; a failing save prints the stack
				// trace and gives false.
				if (merchantChargingRate.getCreated_time() != null) {
					merchantChargingRate.setCreated_time(Utils.convertToMongoDBTime(merchantChargingRate.getCreated_time()));
				}
				if (merchantChargingRate.getModified_time() != null) {
					merchantChargingRate.setModified_time(Utils.convertToMongoDBTime(merchantChargingRate.getModified_time()));
				}
				mongoTemplate.save(merchantChargingRate);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void fixAllInvalidChargingRate(Account account) {
		// Only operator accounts may run the cleanup; others return with nothing changed.
		if (!account.isOperator()) {
			return;
		}
		Query query = new Query();
		// Targets only merchant-specific documents: those not flagged as default and not belonging
		// to the merchant named "default".
		query.addCriteria(Criteria.where("is_default").is(false));
		query.addCriteria(Criteria.where("merchant").ne("default"));

		// drop the DEFAULT rate of every non-bank charging service from merchant specific rates
		Update update = new Update();
		for (String chargingService : SharedConstants.ALL_ACTIVED_CHARGING_SERVICES) {
			// BANK is skipped, matched ignoring case, so its DEFAULT rate stays in place.
			if ("BANK".equalsIgnoreCase(chargingService)) {
				continue;
			}
			// For a service named X this builds the path chargingRates.X.DEFAULT, and unset
			// removes that nested key where it exists.
			String key = new StringBuilder("chargingRates").append(".").append(chargingService)
					.append(".").append("DEFAULT").toString();
			update.unset(key);
		}

		// All unsets go in one update applied to every matching document at once.
		mongoTemplate.updateMulti(query, update, MerchantChargingRate.class);
	}

	@Override
	public int findTotalMerchantChargingRates(Account account, List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> chargingServices) {
		Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, chargingServices);
		// A null query means the account may see no rates, so the total is 0 without touching the
		// database.
		if (query == null) {
			return 0;
		}
		// The long count is cast to int.
		return (int) mongoTemplate.count(query, MerchantChargingRate.class);
	}

	@Override
	public List<MerchantChargingRate> findMerchantChargingRates(Account account, List<String> restrictedMerchants,
			String searchMerchant, List<String> merchants, List<String> chargingServices, int offset, int limit) {
		Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, chargingServices);
		if (query == null) {
			return new ArrayList<>();
		}
		// Newest modified first, then newest created, then merchant name ascending as the final
		// tie-breaker.
		Sort orderBy = new Sort(Sort.Direction.DESC, "modified_time");
		orderBy = orderBy.and(new Sort(Sort.Direction.DESC, "created_time"));
		orderBy = orderBy.and(new Sort(Sort.Direction.ASC, "merchant"));
		query.with(orderBy);
		// Zero or negative offset and limit are left off, so limit 0 returns every match.
		if (offset > 0) {
			query.skip(offset);
		}
		if (limit > 0) {
			query.limit(limit);
		}

		List<MerchantChargingRate> merchantChargingRates = mongoTemplate.find(query, MerchantChargingRate.class);

		if (merchantChargingRates != null) {
			for (MerchantChargingRate merchantChargingRate : merchantChargingRates) {
				// Turns the stored MongoDB times back into display form on each returned rate.
				if (merchantChargingRate.getCreated_time() != null) {
					merchantChargingRate.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantChargingRate.getCreated_time()));
				}
				if (merchantChargingRate.getModified_time() != null) {
					merchantChargingRate.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantChargingRate.getModified_time()));
				}
			}
		}

		return merchantChargingRates;
	}

	/**
	 * Builds the shared filter for count and list, or returns null when the account can see no
	 * rates at all.
	 */
	private Query getQuery(Account account, List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> chargingServices) {
		if (account == null) {
			return null;
		}
		// Staff with any of these roles count as admin here and may filter on any merchants; other
		// accounts are held to restrictedMerchants.
		boolean isAdmin = account.checkRole("staff")
				&& account.checkRoles(new String[] { "admin", "operation_manager", "book_keeper",
						"billing", "biz_supporter" });

		Query query = new Query();

		Criteria searchMerchantCriteria = null;

		if (StringUtils.isNotEmpty(searchMerchant)) {
			// Pattern.quote makes the search text match literally, and the "i" flag makes it a
			// case-insensitive substring match on merchant.
			searchMerchantCriteria = Criteria.where("merchant").regex(Pattern.quote(searchMerchant), "i");
		}

		if (isAdmin) {
			// A single merchant uses an equality test, several use an in-list; either is ANDed
			// with the search text when one is given.
			if (merchants != null && merchants.size() > 0) {
				if (merchants.size() > 1) {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria.andOperator(Criteria.where("merchant").in(merchants));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").in(merchants);
					}
				} else {
					if (searchMerchantCriteria != null) {
						searchMerchantCriteria = searchMerchantCriteria
								.andOperator(Criteria.where("merchant").is(merchants.get(0)));
					} else {
						searchMerchantCriteria = Criteria.where("merchant").is(merchants.get(0));
					}
				}
			}
		} else {
			// A non-admin with no restricted merchants sees nothing.
			if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
				return null;
			} else {
				List<String> filterMerchants = new ArrayList<>();
				// Keeps only requested merchants the account may see; for restricted [a, b] and
				// requested [b, c], filterMerchants is [b] and the query tests merchant equal to
				// "b".
				if (merchants != null && merchants.size() > 0) {
					for (String merchant : merchants) {
						if (restrictedMerchants.contains(merchant)) {
							filterMerchants.add(merchant);
						}
					}
					// Requested merchants were given but none is allowed, so the result is empty
					// rather than widened to all restricted merchants.
					if (filterMerchants.size() == 0) {
						return null;
					}
				}

				if (filterMerchants.size() > 0) {
					if (filterMerchants.size() > 1) {
						if (searchMerchantCriteria != null) {
							searchMerchantCriteria = searchMerchantCriteria
									.andOperator(Criteria.where("merchant").in(filterMerchants));
						} else {
							searchMerchantCriteria = Criteria.where("merchant").in(filterMerchants);
						}
					} else {
						if (searchMerchantCriteria != null) {
							searchMerchantCriteria = searchMerchantCriteria
									.andOperator(Criteria.where("merchant").is(filterMerchants.get(0)));
						} else {
							searchMerchantCriteria = Criteria.where("merchant").is(filterMerchants.get(0));
						}
					}
				} else {
					// No merchants were requested, so the account sees all of its restricted
					// merchants.
					if (restrictedMerchants.size() > 1) {
						if (searchMerchantCriteria != null) {
							searchMerchantCriteria = searchMerchantCriteria
									.andOperator(Criteria.where("merchant").in(restrictedMerchants));
						} else {
							searchMerchantCriteria = Criteria.where("merchant").in(restrictedMerchants);
						}
					} else {
						if (searchMerchantCriteria != null) {
							searchMerchantCriteria = searchMerchantCriteria
									.andOperator(Criteria.where("merchant").is(restrictedMerchants.get(0)));
						} else {
							searchMerchantCriteria = Criteria.where("merchant").is(restrictedMerchants.get(0));
						}
					}
				}
			}
		}

		if (searchMerchantCriteria != null) {
			query.addCriteria(searchMerchantCriteria);
		}

		// The service filter is skipped when the list is empty or already covers every active
		// charging service, since it would then not narrow the result.
		if (chargingServices != null && chargingServices.size() > 0
				&& !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES))) {
			Criteria searchChargingCriteria = null;
			// ORs an existence test per service on its upper-cased name, so for services x and y a
			// rate matches if chargingRates.X or chargingRates.Y exists.
			for (String charging : chargingServices) {
				if (searchChargingCriteria != null) {
					searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria,
							Criteria.where(new StringBuilder("chargingRates").append(".").append(charging.toUpperCase()).toString()).exists(true));
				} else {
					searchChargingCriteria = Criteria.where(new StringBuilder("chargingRates").append(".").append(charging.toUpperCase()).toString()).exists(true);
				}
			}
			if (searchChargingCriteria != null) {
				query.addCriteria(searchChargingCriteria);
			}
		}

		System.out.println(query.toString());

		return query;
	}
}
