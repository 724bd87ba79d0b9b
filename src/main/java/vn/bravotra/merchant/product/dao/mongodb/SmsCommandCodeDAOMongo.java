/*
 * Stores and queries SMS command codes and the SMS or IAC charging sections of merchant products
 * in MongoDB, and builds per-service-number maps of the command codes a merchant may pick. Each
 * list method and its count method share one private query builder, so a page and its total apply
 * the same filter; pages sort newest first and use skip and limit. Accepted service numbers come
 * from two comma-separated properties injected into smsServiceNumbers and iacServiceNumbers, which
 * the accept and service-number methods read. getAllSMSServiceMap chains getAllSMSServiceContent,
 * which reads groups and approved codes through getLabel and getCmds, with filterServiceMap, which
 * drops codes other products already hold. Fee methods sum per-short-code charges over approved
 * codes registered to a merchant.
 */
package vn.bravotra.merchant.product.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsChargingConfig;
import vn.bravotra.merchant.product.model.SmsCommandCode;
import vn.bravotra.utils.Utils;

public class SmsCommandCodeDAOMongo implements SmsCommandCodeDAO {
	private MongoTemplate mongoTemplate;
	/**
	 * Collection names have defaults and can be replaced through the setters; every query below
	 * reads the current value, so a setter must be called before the first lookup.
	 */
	private String smsCommandCodesMongoCollection = "SmsCommandCodes";
	private String merchantProductsMongoCollection = "MerchantProducts";

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setSmsCommandCodesMongoCollection(
			String smsCommandCodesMongoCollection) {
		this.smsCommandCodesMongoCollection = smsCommandCodesMongoCollection;
	}

	public void setMerchantProductsMongoCollection(
			String merchantProductsMongoCollection) {
		this.merchantProductsMongoCollection = merchantProductsMongoCollection;
	}

	/**
	 * Passes the four time fields through Utils.convertToMongoDBTime before the save, so the
	 * stored values are always the converted ones. Any exception is printed and swallowed, so the
	 * caller cannot tell whether the document was written.
	 */
	@Override
	public void save(SmsCommandCode smsCommandCode) {
		try {
			smsCommandCode.setCreated_time(Utils
					.convertToMongoDBTime(smsCommandCode.getCreated_time()));
			smsCommandCode.setUpdated_time(Utils
					.convertToMongoDBTime(smsCommandCode.getUpdated_time()));
			smsCommandCode
					.setProvider_actived_time(Utils
							.convertToMongoDBTime(smsCommandCode
									.getProvider_actived_time()));
			smsCommandCode
					.setStaff_actived_time(Utils
							.convertToMongoDBTime(smsCommandCode
									.getStaff_actived_time()));

			mongoTemplate.save(smsCommandCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the shared merchant-product query, sorts by updated_time and then created_time (both
	 * descending), skips offset and caps at limit only when limit is positive, so a limit of 0
	 * returns everything after the offset. It returns null on any failure, which callers can tell
	 * apart from an empty page.
	 */
	@Override
	public List<MerchantProduct> findMerchantProductSmsCommandCodes(
			Date fromTime, Date toTime, List<String> provider,
			List<String> commandCode, List<String> searchMerchant,
			List<String> restrictedMerchants, List<String> status, int limit,
			int offset) {
		try {
			List<MerchantProduct> results = new ArrayList<MerchantProduct>();

			DBCollection collection = mongoTemplate
					.getCollection(merchantProductsMongoCollection);
			BasicDBObject query = getMerchantProductQueryObject(fromTime,
					toTime, provider, commandCode, searchMerchant,
					restrictedMerchants, status);
			BasicDBObject orderBy = getSortQuery(new String[] {
					"updated_time", "created_time" }, new int[] { -1, -1 });

			DBCursor cursor = collection.find(query);
			if (orderBy != null) {
				cursor.sort(orderBy);
			}

			cursor.skip(offset);
			if (limit > 0) {
				cursor.limit(limit);
			}

			// The cursor is closed in finally, so it is released even if converting a document
			// throws; documents that dbObjectToPojo turns into null are left out of the page.
			try {
				while (cursor.hasNext()) {
					DBObject obj = cursor.next();
					MerchantProduct merchantProduct = MerchantProduct
							.dbObjectToPojo(obj);
					if (merchantProduct != null) {
						results.add(merchantProduct);
					}
				}
			} finally {
				cursor.close();
			}

			return results;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Counts with exactly the filter used by findMerchantProductSmsCommandCodes, so the total
	 * matches the pages. The long count is cast to int, and any failure yields 0.
	 */
	@Override
	public int findTotalMerchantProductSmsCommandCodes(Date fromTime,
			Date toTime, List<String> provider, List<String> commandCode,
			List<String> searchMerchant, List<String> restrictedMerchants,
			List<String> status) {
		try {
			DBCollection collection = mongoTemplate
					.getCollection(merchantProductsMongoCollection);
			BasicDBObject query = getMerchantProductQueryObject(fromTime,
					toTime, provider, commandCode, searchMerchant,
					restrictedMerchants, status);

			int total = (int) collection.count(query);

			return total;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Builds the filter for merchant products that have an sms_charging section. Each filter is
	 * added only when its argument is non-null and non-empty, so passing all nulls returns every
	 * product with SMS charging.
	 */
	private BasicDBObject getMerchantProductQueryObject(Date fromTime,
			Date toTime, List<String> provider, List<String> commandCode,
			List<String> searchMerchant, List<String> restrictedMerchants,
			List<String> status) {
		BasicDBObject query = new BasicDBObject();

		query.put("sms_charging", new BasicDBObject("$exists", true));

		// An open-ended window is closed here: a missing fromTime becomes the epoch and a missing
		// toTime becomes now, so only fromTime given means "from then until now". If the window is
		// inverted, no time filter is added at all.
		if (fromTime != null || toTime != null) {
			if (fromTime == null) {
				fromTime = new Date(0);
			}

			if (toTime == null) {
				toTime = new Date();
			}

			if (fromTime.getTime() <= toTime.getTime()) {
				query.put(
						"sms_charging.created_time",
						BasicDBObjectBuilder
								.start("$gte", Utils
										.convertToMongoDBTime(fromTime))
								.add("$lte",
										Utils.convertToMongoDBTime(toTime))
								.get());
			}
		}

		if (searchMerchant != null && searchMerchant.size() > 0) {
			query.put("merchant", new BasicDBObject("$in", searchMerchant));
		}

		// Both lists write the same "merchant" key, so a non-empty restrictedMerchants replaces
		// the searchMerchant filter rather than narrowing it.
		if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
			query.put("merchant",
					new BasicDBObject("$in", restrictedMerchants));
		}

		if (provider != null && provider.size() > 0) {
			query.put("sms_charging.provider", new BasicDBObject("$in",
					provider));
		}

		// Each non-blank code becomes an unanchored, case-insensitive regular expression joined by
		// $or, so "app" matches "APP1" and "xAPP". Regex metacharacters in a code are not escaped,
		// and a code that fails to compile throws, which the callers turn into null or 0. If all
		// codes are blank, no command filter is added.
		if (commandCode != null && commandCode.size() > 0) {
			List<BasicDBObject> chargingCriteria = new ArrayList<BasicDBObject>();
			for (String cmdCode : commandCode) {
				if (StringUtils.isBlank(cmdCode)) {
					continue;
				}
				chargingCriteria.add(new BasicDBObject("sms_charging.command",
						Pattern.compile(cmdCode, Pattern.CASE_INSENSITIVE)));
			}
			if (chargingCriteria.size() > 0) {
				query.put("$or", chargingCriteria);
			}
		}

		if (status != null && status.size() > 0) {
			query.put("sms_charging.status", new BasicDBObject("$in", status));
		}

		System.out.println(query.toString());

		return query;
	}

	/**
	 * Builds the filter for the SmsCommandCodes collection. The first searchMerchant entry may
	 * hold a marker instead of a name: "${isNotNull_byStaffActive}" filters time on
	 * staff_actived_time and requires a merchant, "${isNotNull}" requires a merchant, "${isNull}"
	 * requires none, and any other value is matched by $in against the whole list.
	 */
	private BasicDBObject getSmsCommandCodeQueryObject(Date fromTime,
			Date toTime, List<String> provider, List<String> providerStatus,
			List<String> commandCode, List<String> searchMerchant,
			List<String> restrictedMerchants, List<String> status, double amount) {
		BasicDBObject query = new BasicDBObject();

		if (fromTime != null || toTime != null) {
			if (fromTime == null) {
				fromTime = new Date(0);
			}

			if (toTime == null) {
				toTime = new Date();
			}

			// With the staff marker, the window applies to staff_actived_time; otherwise it
			// applies to updated_time. The same epoch and now defaults and the rule that an
			// inverted window is dropped hold as in the merchant-product builder.
			if (fromTime.getTime() <= toTime.getTime()) {
				if (searchMerchant != null
						&& searchMerchant.size() > 0
						&& searchMerchant.get(0).contains(
								"${isNotNull_byStaffActive}")) {
					query.put(
							"staff_actived_time",
							BasicDBObjectBuilder
									.start("$gte", Utils
											.convertToMongoDBTime(fromTime))
									.add("$lte",
											Utils.convertToMongoDBTime(toTime))
									.get());
				} else {
					query.put(
							"updated_time",
							BasicDBObjectBuilder
									.start("$gte", Utils
											.convertToMongoDBTime(fromTime))
									.add("$lte",
											Utils.convertToMongoDBTime(toTime))
									.get());
				}
			}
		}

		if (searchMerchant != null && searchMerchant.size() > 0) {
			if (searchMerchant.get(0).contains(
					"${isNotNull}")
					|| searchMerchant
							.get(0)
							.contains(
									"${isNotNull_byStaffActive}")) {
				query.put("merchant", new BasicDBObject("$exists", true));
			} else if (searchMerchant.get(0).contains(
					"${isNull}")) {
				query.put("merchant", new BasicDBObject("$exists", false));
			} else {
				query.put("merchant",
						new BasicDBObject("$in", searchMerchant));
			}
		}

		// Like the merchant-product builder, a non-empty restrictedMerchants overwrites whatever
		// merchant condition the markers or searchMerchant set above, including the $exists tests.
		if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
			query.put("merchant",
					new BasicDBObject("$in", restrictedMerchants));
		}

		if (provider != null && provider.size() > 0) {
			query.put("provider", new BasicDBObject("$in", provider));
		}

		if (commandCode != null && commandCode.size() > 0) {
			List<BasicDBObject> chargingCriteria = new ArrayList<BasicDBObject>();
			for (String cmdCode : commandCode) {
				if (StringUtils.isBlank(cmdCode)) {
					continue;
				}
				chargingCriteria.add(new BasicDBObject("command_code", Pattern
						.compile(cmdCode, Pattern.CASE_INSENSITIVE)));
			}
			if (chargingCriteria.size() > 0) {
				query.put("$or", chargingCriteria);
			}
		}

		if (providerStatus != null && providerStatus.size() > 0) {
			query.put("provider_action",
					new BasicDBObject("$in", providerStatus));
		}

		if (status != null && status.size() > 0) {
			query.put("status", new BasicDBObject("$in", status));
		}

		// The amount argument selects one of three modes: a positive value keeps codes with amount
		// greater than zero (not greater than the argument), exactly zero keeps codes whose amount
		// is 0, and a negative value such as -1 adds no amount filter.
		if (amount > 0) {
			query.put("amount", new BasicDBObject("$gt", 0));
		} else if (amount == 0) {
			query.put("amount", 0);
		}

		System.out.println(query.toString());

		return query;
	}

	/**
	 * Starts from codes with no merchant field and adds provider and status filters. A non-empty
	 * restrictedMerchants writes the merchant key again, replacing the $exists false condition
	 * with an $in list.
	 */
	private BasicDBObject getUnUsedSmsCommandCodeQueryObject(
			List<String> provider, List<String> restrictedMerchants,
			List<String> status) {
		BasicDBObject query = new BasicDBObject();

		query.put("merchant", new BasicDBObject("$exists", false));

		if (provider != null && provider.size() > 0) {
			query.put("provider", new BasicDBObject("$in", provider));
		}

		if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
			query.put("merchant",
					new BasicDBObject("$in", restrictedMerchants));
		}

		if (status != null && status.size() > 0) {
			query.put("status", new BasicDBObject("$in", status));
		}

		System.out.println(query.toString());

		return query;
	}

	/**
	 * Returns null unless both arrays are non-empty and the same length, so callers check for null
	 * before sorting. BasicDBObject keeps insertion order, so the first column is the primary sort
	 * key; for example {"updated_time","created_time"} with {-1,-1} sorts newest update first and
	 * breaks ties by newest creation.
	 */
	private BasicDBObject getSortQuery(String[] colNames, int[] sortDirect) {
		if (colNames != null && colNames.length != 0 && sortDirect != null
				&& sortDirect.length != 0
				&& colNames.length == sortDirect.length) {
			BasicDBObject sort = new BasicDBObject();
			for (int i = 0; i < colNames.length; i++) {
				sort.append(colNames[i], sortDirect[i]);
			}
			return sort;
		}

		return null;
	}

	/**
	 * Looks up one code by its ObjectId string after trimming. A blank id returns null at once; an
	 * id that is not a valid ObjectId makes the constructor throw, which is caught and also gives
	 * null.
	 */
	@Override
	public SmsCommandCode findSmsCommandCode(String id) {
		try {
			if (StringUtils.isBlank(id)) {
				return null;
			}

			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);

			BasicDBObject query = new BasicDBObject();
			query.put("_id", new ObjectId(StringUtils.trimToEmpty(id)));

			DBObject obj = collection.findOne(query);

			if (obj == null) {
				return null;
			} else {
				SmsCommandCode smsCommandCode = SmsCommandCode
						.dbObjectToPojo(obj);
				return smsCommandCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Matches provider exactly and command_code as a whole string, ignoring case: the trimmed code
	 * is quoted and anchored, so "app1" finds "APP1" but not "APP10", and metacharacters in the
	 * code are taken literally. A blank argument returns null.
	 */
	@Override
	public SmsCommandCode findSmsCommandCode(String serviceNumber,
			String commandCode) {
		try {
			if (StringUtils.isBlank(serviceNumber)
					|| StringUtils.isBlank(commandCode)) {
				return null;
			}

			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);

			BasicDBObject query = new BasicDBObject();
			query.put("provider", StringUtils.trimToEmpty(serviceNumber));
			query.put(
					"command_code",
					Pattern.compile(
							('^' + Pattern.quote(StringUtils.trimToEmpty(commandCode)) + '$'),
							Pattern.CASE_INSENSITIVE));

			System.out.println(query.toString());

			DBObject obj = collection.findOne(query);

			if (obj == null) {
				return null;
			} else {
				SmsCommandCode smsCommandCode = SmsCommandCode
						.dbObjectToPojo(obj);
				return smsCommandCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Counts with the same builder and arguments as findSmsCommandCodes, so totals and pages
	 * agree; any failure yields 0.
	 */
	@Override
	public int findTotalSmsCommandCodes(Date fromTime, Date toTime,
			List<String> provider, List<String> providerStatus,
			List<String> commandCode, List<String> searchMerchant,
			List<String> restrictedMerchants, List<String> status, double amount) {
		try {
			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);
			BasicDBObject query = getSmsCommandCodeQueryObject(fromTime, toTime,
					provider, providerStatus, commandCode, searchMerchant,
					restrictedMerchants, status, amount);

			int total = (int) collection.count(query);

			return total;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Sorting follows the filters: with the staff marker the time keys become staff_actived_time
	 * then updated_time, and a positive amount puts amount descending ahead of them. For example
	 * amount 5 with no marker sorts by amount, updated_time, created_time, all descending.
	 */
	@Override
	public List<SmsCommandCode> findSmsCommandCodes(Date fromTime, Date toTime,
			List<String> provider, List<String> providerStatus,
			List<String> commandCode, List<String> searchMerchant,
			List<String> restrictedMerchants, List<String> status,
			double amount, int limit, int offset) {
		try {
			List<SmsCommandCode> results = new ArrayList<SmsCommandCode>();

			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);
			BasicDBObject query = getSmsCommandCodeQueryObject(fromTime, toTime,
					provider, providerStatus, commandCode, searchMerchant,
					restrictedMerchants, status, amount);
			BasicDBObject orderBy = null;

			String orderTime1 = "updated_time";
			String orderTime2 = "created_time";
			if (searchMerchant != null
					&& searchMerchant.size() > 0
					&& searchMerchant.get(0).contains(
							"${isNotNull_byStaffActive}")) {
				orderTime1 = "staff_actived_time";
				orderTime2 = "updated_time";
			}

			if (amount > 0) {
				orderBy = getSortQuery(new String[] { "amount", orderTime1,
						orderTime2 }, new int[] { -1, -1, -1 });
			} else {
				orderBy = getSortQuery(new String[] { orderTime1, orderTime2 },
						new int[] { -1, -1 });
			}

			DBCursor cursor = collection.find(query);
			if (orderBy != null) {
				cursor.sort(orderBy);
			}

			// skip is always applied and limit only when positive, so getCreatedFees passing limit
			// -1 and offset 0 reads every matching code.
			cursor.skip(offset);
			if (limit > 0) {
				cursor.limit(limit);
			}

			try {
				while (cursor.hasNext()) {
					DBObject obj = cursor.next();
					SmsCommandCode smsCommandCode = SmsCommandCode
							.dbObjectToPojo(obj);
					if (smsCommandCode != null) {
						results.add(smsCommandCode);
					}
				}
			} finally {
				cursor.close();
			}

			return results;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Counts with the same unused-code filter as findUnUsedSmsCommandCodes; failures give 0.
	 */
	@Override
	public int findTotalUnUsedSmsCommandCodes(List<String> provider,
			List<String> restrictedMerchants, List<String> status) {
		try {
			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);
			BasicDBObject query = getUnUsedSmsCommandCodeQueryObject(provider,
					restrictedMerchants, status);

			int total = (int) collection.count(query);

			return total;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Pages unused codes newest first by updated_time then created_time, with the same skip and
	 * limit rules as the other list methods, and returns null on failure.
	 */
	@Override
	public List<SmsCommandCode> findUnUsedSmsCommandCodes(
			List<String> provider, List<String> restrictedMerchants,
			List<String> status, int limit, int offset) {
		try {
			List<SmsCommandCode> results = new ArrayList<SmsCommandCode>();

			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);
			BasicDBObject query = getUnUsedSmsCommandCodeQueryObject(provider,
					restrictedMerchants, status);
			BasicDBObject orderBy = getSortQuery(new String[] {
					"updated_time", "created_time" }, new int[] { -1, -1 });

			DBCursor cursor = collection.find(query);
			if (orderBy != null) {
				cursor.sort(orderBy);
			}

			cursor.skip(offset);
			if (limit > 0) {
				cursor.limit(limit);
			}

			try {
				while (cursor.hasNext()) {
					DBObject obj = cursor.next();
					SmsCommandCode smsCommandCode = SmsCommandCode
							.dbObjectToPojo(obj);
					if (smsCommandCode != null) {
						results.add(smsCommandCode);
					}
				}
			} finally {
				cursor.close();
			}

			return results;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	List<String> smsServiceNumbers = null;

	/**
	 * Spring injects the comma-separated property through this method. Entries are split but not
	 * trimmed, so "8x38, 6x86" yields " 6x86" with its leading space. A blank property leaves the
	 * list null.
	 */
	@Value("${sms.serviceNumbers}")
	public void getSmsServiceNumbers(String value) {
		if (!StringUtils.isBlank(value)) {
			smsServiceNumbers = Arrays.asList(value.split(","));
		}
	}

	/**
	 * Accepts a service number only when it equals an entry of the configured SMS list exactly,
	 * case-sensitively; the account is not consulted.
	 */
	@Override
	public boolean acceptSMS(Account account, String serviceNumber) {
		// default
		return smsServiceNumbers.contains(serviceNumber);
	}

	List<String> iacServiceNumbers = null;

	/**
	 * Same parsing as the SMS property: split on commas, no trimming, and a blank value leaves the
	 * list null.
	 */
	@Value("${iac.serviceNumbers}")
	public void getIacServiceNumbers(String value) {
		if (!StringUtils.isBlank(value)) {
			iacServiceNumbers = Arrays.asList(value.split(","));
		}
	}

	/**
	 * Accepts a service number only when it equals an entry of the configured IAC list exactly;
	 * the account is not consulted.
	 */
	@Override
	public boolean acceptIAC(Account account, String serviceNumber) {
		// default
		return iacServiceNumbers.contains(serviceNumber);
	}

	// merchant
	@Autowired
	MerchantProductDAO merchantProductDAO;

	/**
	 * Returns null if either account is null. With no service numbers given it uses every
	 * SMS-accepted number for the merchant, then builds the full content map and filters it per
	 * number.
	 */
	@Override
	public Map<String, Map<String, Object>> getAllSMSServiceMap(
			Account account, String productId, Account merchantAccount,
			List<String> serviceNumbers) {
		if (account == null || merchantAccount == null) {
			return null;
		}

		if (serviceNumbers == null || serviceNumbers.size() == 0) {
			serviceNumbers = this.getAllSMSServiceNumbers(merchantAccount);
		}

		Map<String, Map<String, Object>> allServiceMap = getAllSMSServiceContent(merchantAccount);
		allServiceMap = filterServiceMap(account, allServiceMap, productId,
				merchantAccount, serviceNumbers);

		return allServiceMap;
	}

	/**
	 * Runs in two passes over the same map. The first removes any code that another merchant's
	 * product holds with status approved_pending or approved. When productId is set, the second
	 * removes codes used by the merchant's own other approved products and records the product's
	 * current command. Each pass replaces a number's entry with a map of label lists only, so
	 * moUrl, mtUrl and the mo_ and mt_ entries are not carried over.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> filterServiceMap(Account account,
			Map<String, Map<String, Object>> allServiceMap, String productId,
			Account merchantAccount, List<String> serviceNumbers) {
		if (account == null || merchantAccount == null) {
			return allServiceMap;
		}

		for (final String serviceNumber : serviceNumbers) {
			if (!this.acceptSMS(merchantAccount, serviceNumber)) {
				continue;
			}
			// An exception here, for example a service number missing from the map, is swallowed
			// and leaves that number's previous entry in place.
			try {
				int offset = 0;
				int limit = 0;
				List<MerchantProduct> merchantProducts = merchantProductDAO
						.findMerchantProductsBySMSConfig(serviceNumber, null,
								null, limit, offset);
				Map<String, Object> serviceMap = new HashMap<String, Object>();
				for (String lb : this.getLabel(serviceNumber)) {
					List<String> commandCodes = new ArrayList<String>();
					for (String cmdCode : (List<String>) allServiceMap.get(serviceNumber).get(
							lb)) {
						if (StringUtils.isEmpty(cmdCode)) {
							continue;
						}

						if ("8xx8".equalsIgnoreCase(serviceNumber)
								&& "app".equalsIgnoreCase(cmdCode)) {
							System.out.println("FUCK");
						}

						// A code stays selectable unless a product on this service number uses the
						// same command, ignoring case, with status approved_pending or approved
						// and belongs to a merchant other than this one; the current merchant's
						// own products never block it.
						boolean temp = true;
						for (MerchantProduct prod : merchantProducts) {
							SmsChargingConfig config = prod.getSms_charging();
							String merchantTmp = StringUtils.trimToEmpty(prod
									.getMerchant());
							if (config != null
									&& StringUtils.isNotEmpty(config.getCommand())
									&& cmdCode.equalsIgnoreCase(config
											.getCommand())
									&& ("approved_pending".equalsIgnoreCase(
											config.getStatus()) || "approved"
											.equalsIgnoreCase(config
													.getStatus()))
									&& !merchantTmp.equalsIgnoreCase(merchantAccount.getUsername())) {
								temp = false;
								break;
							}
						}
						if (temp) {
							commandCodes.add(cmdCode);
						}
					}
					serviceMap.put(lb, commandCodes);
				}
				allServiceMap.put(serviceNumber, serviceMap);
			} catch (Exception e) {
			}
		}
		if (!StringUtils.isBlank(productId)) {
			List<String> restrictedMerchants = Arrays.asList(new String[] { merchantAccount
					.getUsername() });
			List<MerchantProduct> products = this.merchantProductDAO
					.findMerchantProducts(merchantAccount,
							restrictedMerchants, null, restrictedMerchants,
							Arrays.asList(new String[] { "SMS" }), null, null,
							null, null, null, null, null, 0, 0);
			if (products != null && products.size() > 0) {
				// Keys are built as provider, underscore and upper-cased command, for example
				// "8x38_APP1"; comparison below ignores case, so code "app1" on "8x38" is
				// excluded.
				List<String> approvedSms = new ArrayList<String>();
				String selectedCmd = null;
				String selectedServiceNumber = null;
				for (MerchantProduct prod : products) {
					if (!prod.getId().equalsIgnoreCase(productId)
							&& "approved".equalsIgnoreCase(prod.getSms_charging().getStatus())) {
						approvedSms.add(prod.getSms_charging().getProvider()
								+ "_"
								+ prod.getSms_charging().getCommand()
										.toUpperCase());
					} else if (prod.getId().equalsIgnoreCase(productId)) {
						selectedCmd = prod.getSms_charging().getCommand();
						selectedServiceNumber = prod.getSms_charging()
								.getProvider();
					}
				}

				// selected product not found in the list: load it directly
				if (StringUtils.isBlank(selectedServiceNumber)
						|| StringUtils.isBlank(selectedCmd)) {
					MerchantProduct mp = merchantProductDAO
							.findMerchantProductById(productId);
					if (mp != null && mp.getSms_charging() != null) {
						selectedCmd = mp.getSms_charging().getCommand();
						selectedServiceNumber = mp.getSms_charging()
								.getProvider();
					}
				}

				// This pass reads the lists already narrowed by the first pass, so both exclusions
				// apply together.
				for (final String serviceNumber : serviceNumbers) {
					if (!this.acceptSMS(merchantAccount, serviceNumber)) {
						continue;
					}
					try {
						Map<String, Object> serviceMap = new HashMap<String, Object>();
						for (String lb : this.getLabel(serviceNumber)) {
							List<String> commandCodes = new ArrayList<String>();
							for (String cmdCode : (List<String>) allServiceMap.get(
									serviceNumber).get(lb)) {
								if (StringUtils.isEmpty(cmdCode)) {
									continue;
								}

								if ("8xx8".equalsIgnoreCase(serviceNumber)
										&& "app".equalsIgnoreCase(cmdCode)) {
									System.out.println("FUCK");
								}

								boolean temp = true;
								for (String smsCode : approvedSms) {
									if (StringUtils.isNotEmpty(smsCode)
											&& smsCode
													.equalsIgnoreCase(serviceNumber
															+ "_" + cmdCode)) {
										temp = false;
										break;
									}
								}
								if (temp) {
									commandCodes.add(cmdCode);
								}
							}
							serviceMap.put(lb, commandCodes);
						}
						// Adds the "<serviceNumber>_selected_cmd" entry only on the number whose
						// name matches the product's provider, ignoring case, holding the command
						// as stored on the product.
						if (serviceNumber
								.equalsIgnoreCase(selectedServiceNumber)) {
							serviceMap.put(serviceNumber + "_selected_cmd",
									selectedCmd);
						}
						allServiceMap.put(serviceNumber, serviceMap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return allServiceMap;
			}
		}
		return allServiceMap;
	}

	/**
	 * Returns a new list of the SMS numbers followed by the IAC numbers, sorted lexically; a
	 * number configured in both lists appears twice. The account is only checked for null.
	 */
	@Override
	public List<String> getAllServiceNumbers(Account account) {
		if (account == null) {
			return null;
		}
		List<String> svNumbers = new ArrayList<String>();
		for (String svNumber : smsServiceNumbers) {
			svNumbers.add(svNumber);
		}
		for (String svNumber : iacServiceNumbers) {
			svNumbers.add(svNumber);
		}

		if (svNumbers != null && svNumbers.size() > 0) {
			Collections.sort(svNumbers);
		}
		return svNumbers;
	}

	@Override
	public List<String> getAllSMSServiceNumbers(Account account) {
		if (account == null) {
			return null;
		}

		// Removing from the end keeps the remaining indexes valid; because getAllServiceNumbers
		// returns a fresh list, removal does not touch the configured lists.
		List<String> svNumbers = getAllServiceNumbers(account);
		if (svNumbers != null && svNumbers.size() > 0) {
			for (int i = svNumbers.size() - 1; i >= 0; --i) {
				if (!this.acceptSMS(account, svNumbers.get(i))) {
					svNumbers.remove(i);
				}
			}
			return svNumbers;
		}

		return svNumbers;
	}

	@Override
	public List<String> getAllIACServiceNumbers(Account account) {
		if (account == null) {
			return null;
		}

		// Same backward removal as the SMS variant, keeping only numbers in the IAC list.
		List<String> svNumbers = getAllServiceNumbers(account);
		if (svNumbers != null && svNumbers.size() > 0) {
			for (int i = svNumbers.size() - 1; i >= 0; --i) {
				if (!this.acceptIAC(account, svNumbers.get(i))) {
					svNumbers.remove(i);
				}
			}
			return svNumbers;
		}

		return svNumbers;
	}

	/**
	 * For each SMS-accepted number builds a map with empty moUrl and mtUrl, one entry per group
	 * label holding its approved codes, and mo_ and mt_ template texts per code. For example
	 * "8x38" with label "g" and code "APP1" gives keys "g", "mo_APP1" and "mt_APP1".
	 */
	@Override
	public Map<String, Map<String, Object>> getAllSMSServiceContent(
			Account account) {
		// default
		Map<String, Map<String, Object>> allServiceContent = new HashMap<String, Map<String, Object>>();
		List<String> svNumbers = getAllServiceNumbers(account);
		for (String serviceNumber : svNumbers) {
			if (!this.acceptSMS(account, serviceNumber)) {
				continue;
			}

			Map<String, Object> serviceMap = new HashMap<String, Object>();
			serviceMap.put("moUrl", getMoUrl(serviceNumber));
			serviceMap.put("mtUrl", getMtUrl(serviceNumber));
			for (String lb : this.getLabel(serviceNumber)) {
				String[] cmdCodes = this.getCmds(serviceNumber, lb);
				serviceMap.put(lb, Arrays.asList(cmdCodes));
				for (String cmdCode : cmdCodes) {
					serviceMap.put("mo_" + cmdCode,
							getMo(serviceNumber, cmdCode));
					serviceMap.put("mt_" + cmdCode,
							getMt(serviceNumber, cmdCode));
				}
			}
			allServiceContent.put(serviceNumber, serviceMap);
		}
		return allServiceContent;
	}

	// default
	public static String[] serviceNumbers = new String[] {
			"8x38", "6x86", "8x77", "8xx8", "7x69" };

	/**
	 * Returned by getCmds when reading the codes fails.
	 */
	public static String[] appCmds = new String[] { "APP1", "APP2" };

	/**
	 * Labels are the distinct "group" values stored for this provider, sorted ascending; a failure
	 * prints the error and returns an empty array.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String[] getLabel(String serviceNumber) {
		// default
		List<String> labels = new ArrayList<String>();
		try {
			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);

			BasicDBObject query = new BasicDBObject();
			query.put("provider", serviceNumber);

			labels = (List<String>) collection.distinct("group", query);
			Collections.sort(labels);
			return labels.toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return labels.toArray(new String[0]);
	}

	private static String getMoUrl(String serviceNumber) {
		// default
		return "";
	}

	private static String getMtUrl(String serviceNumber) {
		// default
		return "";
	}

	/**
	 * For example getMo("8x38", "APP1") gives "APP1 ABC gui 8x38".
	 */
	private static String getMo(String serviceNumber, String cmdCode) {
		// default
		return cmdCode + " ABC gui " + serviceNumber;
	}

	private static String getMt(String serviceNumber, String cmdCode) {
		// default
		return "Gui " + cmdCode + " thanh cong den dau so DV " + serviceNumber;
	}

	/**
	 * A label starting with "cmd" has that prefix removed and is trimmed, so "cmd A" queries group
	 * "A". Only codes approved in both provider_action and status are returned, ordered by
	 * command_code ascending, upper-cased, with blanks skipped.
	 */
	@Override
	public String[] getCmds(String serviceNumber, String label) {
		// default
		if (label.startsWith("cmd")) {
			label = StringUtils.trimToEmpty(label.substring(3));
		}

		try {
			DBCollection collection = mongoTemplate
					.getCollection(smsCommandCodesMongoCollection);

			BasicDBObject query = new BasicDBObject();
			query.put("provider", serviceNumber);
			query.put("group", label);
			query.put("provider_action", "approved");
			query.put("status", "approved");

			BasicDBObject orderBy = getSortQuery(
					new String[] { "command_code" }, new int[] { 1 });
			DBCursor cursor = collection.find(query);
			if (orderBy != null) {
				cursor.sort(orderBy);
			}

			List<String> results = new ArrayList<String>();
			try {
				while (cursor.hasNext()) {
					DBObject obj = cursor.next();

					String commandCode = (String) obj.get("command_code");
					if (!StringUtils.isBlank(commandCode)) {
						results.add(commandCode.toUpperCase());
					}
				}
			} finally {
				cursor.close();
			}

			return results.toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return appCmds;
	}

	/**
	 * Reads every code with provider_action approved registered to the merchant, with no amount
	 * filter (amount -1) and no limit, and adds one creation fee per short code for each code
	 * registered in [startDate, endDate). A blank merchant or any failure, such as a null date,
	 * gives 0.
	 */
	@Override
	public double getCreatedFees(String merchant, String provider,
			String commandCode, Date startDate, Date endDate) {
		try {
			if (StringUtils.isBlank(merchant)) {
				return 0;
			}

			List<SmsCommandCode> smsCommandCodes = this
					.findSmsCommandCodes(
							null,
							null,
							StringUtils.isBlank(provider) ? null : Arrays
									.asList(new String[] { provider }), Arrays
									.asList(new String[] { "approved" }),
							StringUtils.isBlank(commandCode) ? null : Arrays
									.asList(new String[] { commandCode }),
							Arrays.asList(new String[] { merchant }), Arrays
									.asList(new String[] { merchant }), null,
							-1, -1, 0);
			double fees = 0;
			if (smsCommandCodes != null) {
				for (SmsCommandCode smsCommandCode : smsCommandCodes) {
					Date createdDate = smsCommandCode
							.getMerchant_registered_time();
					if (createdDate.getTime() < endDate.getTime()
							&& createdDate.getTime() >= startDate.getTime()) {
						if (smsCommandCode.getShort_codes() != null) {
							fees += SharedConstants.SMS_CMD_CODE_CREATE_FEES
									* smsCommandCode.getShort_codes().length;
						}
					}
				}
				return fees;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Charges the monthly maintenance fee per short code for each code registered before endDate.
	 * Months are counted from the later of registration and startDate to endDate by calendar month
	 * index: from month index 10 to month index 1 of the next year gives 12 + (1 - 10) = 3. A code
	 * registered before startDate gets one extra month, 4 here.
	 */
	@Override
	public double getMaintenanceFees(String merchant, String provider,
			String commandCode, Date startDate, Date endDate) {
		try {
			if (StringUtils.isBlank(merchant)) {
				return 0;
			}

			List<SmsCommandCode> smsCommandCodes = this
					.findSmsCommandCodes(
							null,
							null,
							StringUtils.isBlank(provider) ? null : Arrays
									.asList(new String[] { provider }), Arrays
									.asList(new String[] { "approved" }),
							StringUtils.isBlank(commandCode) ? null : Arrays
									.asList(new String[] { commandCode }),
							Arrays.asList(new String[] { merchant }), Arrays
									.asList(new String[] { merchant }), null,
							-1, -1, 0);
			double fees = 0;
			if (smsCommandCodes != null) {
				for (SmsCommandCode smsCommandCode : smsCommandCodes) {
					Date createdDate = smsCommandCode
							.getMerchant_registered_time();
					if (createdDate.getTime() < endDate.getTime()) {
						if (smsCommandCode.getShort_codes() != null) {
							Date maxDate = createdDate.getTime() > startDate
									.getTime() ? createdDate : startDate;
							Calendar cal1 = Calendar.getInstance();
							Calendar cal2 = Calendar.getInstance();
							cal1.setTime(maxDate);
							cal2.setTime(endDate);
							int deltaMonth = cal2.get(Calendar.MONTH)
									- cal1.get(Calendar.MONTH);
							int deltaYear = cal2.get(Calendar.YEAR)
									- cal1.get(Calendar.YEAR);
							deltaMonth = deltaYear * 12 + deltaMonth;
							if (createdDate.getTime() < startDate.getTime()) {
								++deltaMonth;
							}
							if (deltaMonth > 0) {
								fees += deltaMonth
										* SharedConstants.SMS_CMD_CODE_MAINTENANCE_FEES
										* smsCommandCode.getShort_codes().length;
							}
						}
					}
				}
				return fees;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// iac

	@Override
	public List<MerchantProduct> findMerchantProductIacCommandCodes(
			Date fromTime, Date toTime, List<String> gameCode,
			List<String> searchMerchant, List<String> restrictedMerchants,
			List<String> status, int limit, int offset) {
		try {
			List<MerchantProduct> results = new ArrayList<MerchantProduct>();

			DBCollection collection = mongoTemplate
					.getCollection(merchantProductsMongoCollection);
			BasicDBObject query = getMerchantProductByIacQueryObject(fromTime,
					toTime, gameCode, searchMerchant, restrictedMerchants,
					status);
			BasicDBObject orderBy = getSortQuery(new String[] {
					"updated_time", "created_time" }, new int[] { -1, -1 });

			DBCursor cursor = collection.find(query);
			if (orderBy != null) {
				cursor.sort(orderBy);
			}
			cursor.skip(offset);
			if (limit > 0) {
				cursor.limit(limit);
			}

			try {
				while (cursor.hasNext()) {
					DBObject obj = cursor.next();
					MerchantProduct merchantProduct = MerchantProduct
							.dbObjectToPojo(obj);
					if (merchantProduct != null) {
						results.add(merchantProduct);
					}
				}
			} finally {
				cursor.close();
			}

			return results;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Mirrors the SMS builder on the iac_charging section: the same open-ended window defaults,
	 * restrictedMerchants replacing searchMerchant, and game codes matched as unanchored
	 * case-insensitive regular expressions joined by $or.
	 */
	private BasicDBObject getMerchantProductByIacQueryObject(Date fromTime,
			Date toTime, List<String> gameCodes, List<String> searchMerchant,
			List<String> restrictedMerchants, List<String> status) {
		BasicDBObject query = new BasicDBObject();

		query.put("iac_charging", new BasicDBObject("$exists", true));

		if (fromTime != null || toTime != null) {
			if (fromTime == null) {
				fromTime = new Date(0);
			}

			if (toTime == null) {
				toTime = new Date();
			}

			if (fromTime.getTime() <= toTime.getTime()) {
				query.put(
						"iac_charging.created_time",
						BasicDBObjectBuilder
								.start("$gte", Utils
										.convertToMongoDBTime(fromTime))
								.add("$lte",
										Utils.convertToMongoDBTime(toTime))
								.get());
			}
		}

		if (searchMerchant != null && searchMerchant.size() > 0) {
			query.put("merchant", new BasicDBObject("$in", searchMerchant));
		}

		if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
			query.put("merchant",
					new BasicDBObject("$in", restrictedMerchants));
		}

		if (gameCodes != null && gameCodes.size() > 0) {
			List<BasicDBObject> chargingCriteria = new ArrayList<BasicDBObject>();
			for (String gameCode : gameCodes) {
				if (StringUtils.isBlank(gameCode)) {
					continue;
				}
				chargingCriteria.add(new BasicDBObject("iac_charging.game_code",
						Pattern.compile(gameCode, Pattern.CASE_INSENSITIVE)));
			}
			if (chargingCriteria.size() > 0) {
				query.put("$or", chargingCriteria);
			}
		}

		if (status != null && status.size() > 0) {
			query.put("iac_charging.status", new BasicDBObject("$in", status));
		}

		System.out.println(query.toString());

		return query;
	}
}
