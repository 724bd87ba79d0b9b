/*
 * Holds a provider statement's header, contract terms and list of charging groups, and keeps only
 * the inputs: every settlement figure is recomputed from them on each call. The chain runs from
 * the group sums, to the tax or discount chosen by contract type, to fees, and finally to the
 * advance payment subtracted at the end. valide applies the amount rules to rows, groups and that
 * final figure. dbObjectToPojo rebuilds an instance from a raw driver document through two helpers
 * that put up with missing or mistyped keys. The status constants are grouped into lists of all,
 * rejected and active statuses.
 */
package vn.bravotra.provider.comparison.model;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

import vn.bravotra.comparison.model.ChargingComparisonDiscount;

/**
 * Mongo document for one comparison sheet between the platform and a payment provider, the provider-side
 * counterpart of comparison.model.ComparisonInfo: the same workflow statuses and the same figures,
 * computed from the provider's groups of charging rows each time their getter is called.
 */
@Document(collection = "ProviderComparisons")
@TypeAlias("providerComparison")
public class ProviderComparison implements Serializable {

	/**
	 * Each stage has a reject code just before its submit code, so odd codes reject and even codes
	 * above 0 submit; for example, 5 is provider reject and 6 is provider submit.
	 */
	public static final int BOOKING_DRAFT_STATUS = 0;
	public static final int BOOKING_REJECT_STATUS = 1;
	public static final int BOOKING_SUBMIT_STATUS = 2;
	public static final int OPERATOR_REJECT_STATUS = 3;
	public static final int OPERATOR_SUBMIT_STATUS = 4;
	public static final int PROVIDER_REJECT_STATUS = 5;
	public static final int PROVIDER_SUBMIT_STATUS = 6;
	public static final int PROVIDER_PAYMENT_REJECT_STATUS = 7;
	public static final int PROVIDER_PAYMENT_SUBMIT_STATUS = 8;
	public static final int BILLING_REJECT_STATUS = 9;
	public static final int BILLING_SUBMIT_STATUS = 10;

	/** Every workflow status, in workflow order. */
	public static final List<Integer> COMPARISON_STATUS = Arrays.asList(BOOKING_DRAFT_STATUS, BOOKING_REJECT_STATUS,
			BOOKING_SUBMIT_STATUS, OPERATOR_REJECT_STATUS, OPERATOR_SUBMIT_STATUS, PROVIDER_REJECT_STATUS,
			PROVIDER_SUBMIT_STATUS, PROVIDER_PAYMENT_REJECT_STATUS, PROVIDER_PAYMENT_SUBMIT_STATUS, BILLING_REJECT_STATUS,
			BILLING_SUBMIT_STATUS);

	/**
	 * This is the same list object as COMPARISON_STATUS, not a copy. Arrays.asList gives a
	 * fixed-size list, so add or remove on either name throws.
	 */
	public static final List<Integer> ALL_COMPARISON_STATUS = COMPARISON_STATUS;

	/**
	 * Holds exactly the five odd status codes.
	 */
	public static final List<Integer> ALL_COMPARISON_REJECT_STATUS = Arrays.asList(BOOKING_REJECT_STATUS,
			OPERATOR_REJECT_STATUS, PROVIDER_REJECT_STATUS, PROVIDER_PAYMENT_REJECT_STATUS, BILLING_REJECT_STATUS);

	/** Draft plus every submit status. */
	public static final List<Integer> ALL_COMPARISON_ACTIVE_STATUS = Arrays.asList(BOOKING_DRAFT_STATUS,
			BOOKING_SUBMIT_STATUS, OPERATOR_SUBMIT_STATUS, PROVIDER_SUBMIT_STATUS, PROVIDER_PAYMENT_SUBMIT_STATUS,
			BILLING_SUBMIT_STATUS);

	/**
	 * The money getters compare these codes to contract_type ignoring case: A_B2B adds VAT, A_B2C
	 * takes income tax, and B2_CN and C_CN add the service discount. The two B1 types and any
	 * other or null type get none of these.
	 */
	public static final String A_B2B_CONSTRACT_TYPE = "A_B2B";
	public static final String A_B2C_CONSTRACT_TYPE = "A_B2C";
	public static final String B1_B2B_CONSTRACT_TYPE = "B1_B2B";
	public static final String B1_B2C_CONSTRACT_TYPE = "B1_B2C";
	public static final String B2_CN_CONSTRACT_TYPE = "B2_CN";
	public static final String C_CN_CONSTRACT_TYPE = "C_CN";

	/**
	 * dbObjectToPojo turns a stored ObjectId into its hex string form.
	 */
	@Id
	private String id;
	private String comparisonCode;
	@Indexed
	private int month;
	@Indexed
	private int year;
	private int c_month;
	private int c_year;
	@Indexed
	private String provider;
	private String provider_name;
	private String title;
	private String description;
	private String contract_no;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date contract_date;
	private String contract_type;
	private String payment_policy;
	/**
	 * A cycle of 1 is also what dbObjectToPojo uses when the key is missing or is not a number.
	 */
	private int billing_cycle = 1;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date comparison_start;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date comparison_end;
	/**
	 * These construction-time defaults survive dbObjectToPojo whenever the document lacks the key.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time = new Date();
	/**
	 * This starts as an empty list, but the setter accepts null. The sum getters guard against
	 * null; valide does not.
	 */
	private List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
	private double fee_other = 0.0;
	/**
	 * This is subtracted last, in getAmount_merchant_final_received.
	 */
	private double advance_payment;
	/** New statements, generated from the traffic or made by hand, start as drafts. */
	private int status = BOOKING_DRAFT_STATUS;
	/**
	 * dbObjectToPojo never fills this, so it stays null on objects rebuilt that way.
	 */
	private List<ProviderComparisonLog> comparisonLogs;
	private String rejectLog;
	/** Set on the original, through the DAO's field update, when a clone of it is saved. */
	private String copyId;
	private String reference;
	private String refRejectLog;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getComparisonCode() {
		return comparisonCode;
	}

	public void setComparisonCode(String comparisonCode) {
		this.comparisonCode = comparisonCode;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getC_month() {
		return c_month;
	}

	public void setC_month(int c_month) {
		this.c_month = c_month;
	}

	public int getC_year() {
		return c_year;
	}

	public void setC_year(int c_year) {
		this.c_year = c_year;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProvider_name() {
		return provider_name;
	}

	public void setProvider_name(String provider_name) {
		this.provider_name = provider_name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContract_no() {
		return contract_no;
	}

	public void setContract_no(String contract_no) {
		this.contract_no = contract_no;
	}

	public Date getContract_date() {
		return contract_date;
	}

	public void setContract_date(Date contract_date) {
		this.contract_date = contract_date;
	}

	public String getContract_type() {
		return contract_type;
	}

	public void setContract_type(String contract_type) {
		this.contract_type = contract_type;
	}

	public String getPayment_policy() {
		return payment_policy;
	}

	public void setPayment_policy(String payment_policy) {
		this.payment_policy = payment_policy;
	}

	public int getBilling_cycle() {
		return billing_cycle;
	}

	public void setBilling_cycle(int billing_cycle) {
		this.billing_cycle = billing_cycle;
	}

	public Date getComparison_start() {
		return comparison_start;
	}

	public void setComparison_start(Date comparison_start) {
		this.comparison_start = comparison_start;
	}

	public Date getComparison_end() {
		return comparison_end;
	}

	public void setComparison_end(Date comparison_end) {
		this.comparison_end = comparison_end;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public Date getUpdated_time() {
		return updated_time;
	}

	public void setUpdated_time(Date updated_time) {
		this.updated_time = updated_time;
	}

	public List<ChargingComparisonGroup> getChargingComparisonGroups() {
		return chargingComparisonGroups;
	}

	public void setChargingComparisonGroups(List<ChargingComparisonGroup> chargingComparisonGroups) {
		this.chargingComparisonGroups = chargingComparisonGroups;
	}

	public double getFee_other() {
		return fee_other;
	}

	public void setFee_other(double fee_other) {
		this.fee_other = fee_other;
	}

	public double getAdvance_payment() {
		return advance_payment;
	}

	public void setAdvance_payment(double advance_payment) {
		this.advance_payment = advance_payment;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<ProviderComparisonLog> getComparisonLogs() {
		return comparisonLogs;
	}

	public void setComparisonLogs(List<ProviderComparisonLog> comparisonLogs) {
		this.comparisonLogs = comparisonLogs;
	}

	public String getRejectLog() {
		return rejectLog;
	}

	public void setRejectLog(String rejectLog) {
		this.rejectLog = rejectLog;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getRefRejectLog() {
		return refRejectLog;
	}

	public void setRefRejectLog(String refRejectLog) {
		this.refRejectLog = refRejectLog;
	}

	/** Sum of the amounts of the groups whose amount is above 0. */
	public double getSum_total() {
		// A null group list gives 0. Only groups with an amount above 0 count: amounts of 500, 0
		// and -20 sum to 500.
		double sum = 0.0;
		if (chargingComparisonGroups != null) {
			for (ChargingComparisonGroup group : chargingComparisonGroups) {
				if (group.getAmount() > 0.0)
					sum += group.getAmount();
			}
		}
		return sum;
	}

	/** Sum of the revenues of the groups whose amount is above 0. */
	public double getSum_total_received() {
		// Groups are filtered by amount, not by revenue, so a group with amount 0 and revenue 100
		// adds nothing here.
		double sum = 0.0;
		if (chargingComparisonGroups != null) {
			for (ChargingComparisonGroup group : chargingComparisonGroups) {
				if (group.getAmount() > 0.0)
					sum += group.getRevenue();
			}
		}
		return sum;
	}

	/** VAT of 10% of the received revenue, on A_B2B contracts only. */
	public double getVat_tax() {
		// The comparison ignores case, so "a_b2b" with 3,000,000 received gives 300,000. A null
		// contract_type gives 0.
		return A_B2B_CONSTRACT_TYPE.equalsIgnoreCase(contract_type) ? 0.1 * getSum_total_received() : 0.0;
	}

	/** Income tax of 10% on A_B2C contracts, when the received revenue is above 2,000,000. */
	public double getIncome_tax() {
		// The test is strictly above, so exactly 2,000,000 is untaxed. Above that, the whole sum
		// is taxed, not just the excess: 2,500,000 gives 250,000.
		if (A_B2C_CONSTRACT_TYPE.equalsIgnoreCase(contract_type) && getSum_total_received() > 2000000) {
			return 0.1 * getSum_total_received();
		}
		return 0.0;
	}

	/** Other fees plus the income tax. */
	public double getSum_fee() {
		// Unlike VAT, which getAmount_merchant_received adds, income tax counts as a fee and is
		// subtracted later.
		return fee_other + getIncome_tax();
	}

	/** Service discount of B2_CN and C_CN contracts, one per group. */
	public double getSum_discount() {
		// Unlike the sums, every group counts here whatever its amount. Each discount comes from
		// ChargingComparisonDiscount, built from the group's service and revenue.
		double sum = 0.0;
		if ((B2_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type) || C_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type))
				&& chargingComparisonGroups != null) {
			for (ChargingComparisonGroup group : chargingComparisonGroups) {
				sum += new ChargingComparisonDiscount(group.getChargingService(), group.getRevenue()).getDiscount();
			}
		}
		return sum;
	}

	/** Received revenue, plus VAT on A_B2B or the discount on B2_CN and C_CN. */
	public double getAmount_merchant_received() {
		// Example for A_B2B: 1,000,000 received plus 100,000 VAT gives 1,100,000. A_B2C adds
		// nothing at this step, since its tax comes off through getSum_fee.
		double amount = getSum_total_received();
		if (A_B2B_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
			amount += getVat_tax();
		} else if (B2_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type) || C_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
			amount += getSum_discount();
		}
		return amount;
	}

	public double getAmount_merchant_received_after_free() {
		// Received amount minus other fees and income tax: 3,000,000 received with a 50,000 fee
		// and 300,000 tax gives 2,650,000.
		return getAmount_merchant_received() - getSum_fee();
	}

	public double getAmount_merchant_final_received() {
		// Continuing the A_B2C example, an advance of 1,000,000 leaves 1,650,000 final. valide
		// rejects a result of 0 or less.
		return getAmount_merchant_received_after_free() - advance_payment;
	}

	/**
	 * Throws on the first row, then group, whose revenue is not below its amount, and when the final
	 * amount is not above 0.
	 */
	public void valide() throws Exception {
		// Each group's rows are checked before the group itself, and the first failure stops the
		// check. Equal revenue and amount already fails. A null group list or null element list
		// throws NullPointerException instead of the message.
		for (ChargingComparisonGroup group : getChargingComparisonGroups()) {
			for (ChargingComparisonElement element : group.getChargingComparisonElements()) {
				if (element.getRevenue() >= element.getAmount()) {
					// The message names the row's telco and charging service.
					throw new Exception("Doanh thu chia sẻ của " + element.getTelco() + " - " + element.getChargingService()
							+ " Charging phải lớn hơn doanh thu phân chia cho provider!");
				}
			}
			if (group.getRevenue() >= group.getAmount()) {
				throw new Exception("Doanh thu chia sẻ của " + group.getChargingService()
						+ " Charging phải lớn hơn doanh thu phân chia cho provider!");
			}
		}
		// A final amount of exactly 0 also throws.
		if (getAmount_merchant_final_received() <= 0) {
			throw new Exception("Doanh thu thanh toán với provider phải lớn hơn 0 đồng!");
		}
	}

	/**
	 * Rebuilds a comparison from a raw driver document, as listed by the DAO. Missing keys keep
	 * their defaults; null when the document can't be read.
	 */
	public static ProviderComparison dbObjectToPojo(DBObject obj) {
		// Any exception below, such as a group entry that is not a DBObject or a date key holding
		// text, is caught, so the caller receives null.
		try {
			ProviderComparison c = new ProviderComparison();
			Object id = obj.get("_id");
			// Any other id type is turned to text with String.valueOf, so a missing _id becomes
			// the text "null".
			c.setId(id instanceof ObjectId ? ((ObjectId) id).toString() : String.valueOf(id));
			c.setComparisonCode(str(obj, "comparisonCode"));
			// num falls back to the default when the key is missing or holds a non-number. A Long
			// or Double is cut down by intValue, so 3.9 becomes 3.
			c.setMonth(num(obj, "month", 0).intValue());
			c.setYear(num(obj, "year", 0).intValue());
			c.setC_month(num(obj, "c_month", 0).intValue());
			c.setC_year(num(obj, "c_year", 0).intValue());
			c.setProvider(str(obj, "provider"));
			c.setProvider_name(str(obj, "provider_name"));
			c.setTitle(str(obj, "title"));
			c.setDescription(str(obj, "description"));
			c.setContract_no(str(obj, "contract_no"));
			// Date keys are cast directly: a missing key gives null, and a non-Date value throws,
			// which makes the whole method return null.
			c.setContract_date((Date) obj.get("contract_date"));
			c.setContract_type(str(obj, "contract_type"));
			c.setPayment_policy(str(obj, "payment_policy"));
			c.setBilling_cycle(num(obj, "billing_cycle", 1).intValue());
			c.setComparison_start((Date) obj.get("comparison_start"));
			c.setComparison_end((Date) obj.get("comparison_end"));
			// These two are written only when present, so an absent key keeps the
			// construction-time default instead of becoming null.
			if (obj.get("created_time") != null)
				c.setCreated_time((Date) obj.get("created_time"));
			if (obj.get("updated_time") != null)
				c.setUpdated_time((Date) obj.get("updated_time"));
			c.setFee_other(num(obj, "fee_other", 0).doubleValue());
			c.setAdvance_payment(num(obj, "advance_payment", 0).doubleValue());
			// A missing or non-numeric status reads as a draft.
			c.setStatus(num(obj, "status", BOOKING_DRAFT_STATUS).intValue());
			c.setRejectLog(str(obj, "rejectLog"));
			// copyId has no setter, so the field is written directly.
			c.copyId = str(obj, "copyId");
			c.setReference(str(obj, "reference"));
			c.setRefRejectLog(str(obj, "refRejectLog"));
			// The result always has a list, empty when the key is missing or is not a BasicDBList.
			List<ChargingComparisonGroup> groups = new ArrayList<ChargingComparisonGroup>();
			if (obj.get("chargingComparisonGroups") instanceof BasicDBList) {
				for (Object g : (BasicDBList) obj.get("chargingComparisonGroups")) {
					DBObject dbGroup = (DBObject) g;
					ChargingComparisonGroup group = new ChargingComparisonGroup();
					// A group only gets its provider, service and rows from the document; no other
					// stored group key is read back.
					group.setProvider(str(dbGroup, "provider"));
					group.setChargingService(str(dbGroup, "chargingService"));
					List<ChargingComparisonElement> elements = new ArrayList<ChargingComparisonElement>();
					if (dbGroup.get("chargingComparisonElements") instanceof BasicDBList) {
						for (Object e : (BasicDBList) dbGroup.get("chargingComparisonElements")) {
							DBObject dbElement = (DBObject) e;
							ChargingComparisonElement element = new ChargingComparisonElement();
							element.setProvider(str(dbElement, "provider"));
							element.setChargingService(str(dbElement, "chargingService"));
							element.setTelco(str(dbElement, "telco"));
							// Each missing or non-numeric figure of a row reads as 0.
							element.setAmount(num(dbElement, "amount", 0).doubleValue());
							element.setRate(num(dbElement, "rate", 0).doubleValue());
							element.setRevenue(num(dbElement, "revenue", 0).doubleValue());
							element.setProvider_revenue(num(dbElement, "provider_revenue", 0).doubleValue());
							elements.add(element);
						}
					}
					group.setChargingComparisonElements(elements);
					groups.add(group);
				}
			}
			c.setChargingComparisonGroups(groups);
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Any non-null value comes back as its toString text, so a stored number 5 becomes "5".
	 */
	private static String str(DBObject obj, String key) {
		Object value = obj.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Only Number values pass through; the text "5", for instance, gives the default.
	 */
	private static Number num(DBObject obj, String key, Number defaultValue) {
		Object value = obj.get(key);
		return value instanceof Number ? (Number) value : defaultValue;
	}
}
