/*
 * Models one revenue-comparison record stored in the ComparisonInfos MongoDB collection: merchant
 * and contract details, a billing period, charge groups, fees and a workflow status. The money
 * getters do not return stored values. Each one resets its backing field and rebuilds it from the
 * charge groups, contract type, fees and advance payment. They chain getSum_total_received into
 * VAT, income tax and discounts, then into amount received, amount after fees and the final
 * amount. valide runs that chain and throws when a record's revenue or final amount breaks the
 * rules, and dbObjectToPojo builds an instance from a raw driver document one field at a time,
 * skipping any field it cannot read.
 */
package vn.bravotra.comparison.model;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

@Document(collection = "ComparisonInfos")
@TypeAlias("comparisonInfo")
public class ComparisonInfo implements Serializable {
  /**
   * Workflow status codes. -1 marks a record not yet saved as a draft and is the default of
   * status. From 1 upward the odd codes are rejections and the even codes are submissions, one
   * pair per approval stage.
   */
  public static final int BOOKING_DRAFT_INIT = -1;
  public static final int BOOKING_DRAFT_STATUS = 0;
  public static final int BOOKING_REJECT_STATUS = 1;
  public static final int BOOKING_SUBMIT_STATUS = 2;
  public static final int OPERATOR_REJECT_STATUS = 3;
  public static final int OPERATOR_SUBMIT_STATUS = 4;
  public static final int MERCHANT_REJECT_STATUS = 5;
  public static final int MERCHANT_SUBMIT_STATUS = 6;
  public static final int OPERATOR_OFFICIAL_REJECT_STATUS = 7;
  public static final int OPERATOR_OFFICIAL_SUBMIT_STATUS = 8;
  public static final int BILLING_REJECT_STATUS = 9;
  public static final int BILLING_SUBMIT_STATUS = 10;
  public static final int MERCHANT_REJECT_BILL_STATUS = 11;
  public static final int MERCHANT_SUBMIT_BILL_STATUS = 12;

  /**
   * The draft-stage codes: the init marker and the saved draft. Arrays.asList lists like this one
   * have a fixed size, so add or remove throws UnsupportedOperationException while set still
   * works.
   */
  public static final List<Integer> COMPARISON_BIZ_SUPPORT_STATUS = Arrays.asList(
      BOOKING_DRAFT_INIT,
      BOOKING_DRAFT_STATUS);

  /**
   * Every real stage code from 0 to 12, without the -1 init marker. ALL_COMPARISON_STATUS below is
   * the same list with -1 in front, 14 entries in all.
   */
  public static final List<Integer> COMPARISON_STATUS = Arrays.asList(
      BOOKING_DRAFT_STATUS, // “Booking-Draft”: Chuyên viên booking mới tạo mới phiếu chốt, chưa chuyển Ban
      // vận hành.
      BOOKING_REJECT_STATUS, // “Booking-Reject”: Chuyên viên booking không xác nhận/Trả về mục này
      BOOKING_SUBMIT_STATUS, // Booking-Submit: Chuyên viên booking xác nhận và Chuyển qua Vận hành Operator
      OPERATOR_REJECT_STATUS, // Operator-Reject: XNKD không xác nhận/Trả về cho chuyên viên booking

      // mục này
      OPERATOR_SUBMIT_STATUS, // Operator-Submit: XNKD xác nhận và Chuyển qua Thương mại Merchant
      MERCHANT_REJECT_STATUS, // Merchant-Reject: Thương mại không xác nhận/Trả về cho XNKD mục này
      MERCHANT_SUBMIT_STATUS, // Merchant-Submit: Thương mại xác nhận và Chuyển qua Vận hành Operator
      OPERATOR_OFFICIAL_REJECT_STATUS, // Operator-Reject: Ban vận hành không xác nhận và trả về cho thương mại
      OPERATOR_OFFICIAL_SUBMIT_STATUS, // Operator-Submit: Ban vận hành xác nhận và chuyển qua Kế toán Billing
      BILLING_REJECT_STATUS, // Billing-Reject: kế toán Billing không xác nhận
      BILLING_SUBMIT_STATUS, // Billing-Submit: kế toán Billing xác nhận và xuất hoá đơn
      MERCHANT_REJECT_BILL_STATUS, // Merchant-Reject: Thương mại không xác nhận hoá đơn
      MERCHANT_SUBMIT_BILL_STATUS // Merchant-Submit: Thương mại xác nhận hoá đơn
      );

  public static final List<Integer> ALL_COMPARISON_STATUS = Arrays.asList(
      BOOKING_DRAFT_INIT,
      BOOKING_DRAFT_STATUS, // “Booking-Draft”: Chuyên viên booking mới tạo mới phiếu chốt, chưa chuyển Ban
      // vận hành.
      BOOKING_REJECT_STATUS, // “Booking-Reject”: Chuyên viên booking không xác nhận/Trả về mục này
      BOOKING_SUBMIT_STATUS, // Booking-Submit: Chuyên viên booking xác nhận và Chuyển qua Vận hành Operator
      OPERATOR_REJECT_STATUS, // Operator-Reject: XNKD không xác nhận/Trả về cho chuyên viên booking

      // mục này
      OPERATOR_SUBMIT_STATUS, // Operator-Submit: XNKD xác nhận và Chuyển qua Thương mại Merchant
      MERCHANT_REJECT_STATUS, // Merchant-Reject: Thương mại không xác nhận/Trả về cho XNKD mục này
      MERCHANT_SUBMIT_STATUS, // Merchant-Submit: Thương mại xác nhận và Chuyển qua Vận hành Operator
      OPERATOR_OFFICIAL_REJECT_STATUS, // Operator-Reject: Ban vận hành không xác nhận và trả về cho thương mại
      OPERATOR_OFFICIAL_SUBMIT_STATUS, // Operator-Submit: Ban vận hành xác nhận và chuyển qua Kế toán Billing
      BILLING_REJECT_STATUS, // Billing-Reject: kế toán Billing không xác nhận
      BILLING_SUBMIT_STATUS, // Billing-Submit: kế toán Billing xác nhận và xuất hoá đơn
      MERCHANT_REJECT_BILL_STATUS, // Merchant-Reject: Thương mại không xác nhận hoá đơn
      MERCHANT_SUBMIT_BILL_STATUS // Merchant-Submit: Thương mại xác nhận hoá đơn
      );

  /**
   * The six odd codes from 1 to 11, one rejection per stage.
   */
  public static final List<Integer> ALL_COMPARISON_REJECT_STATUS = Arrays.asList(
      BOOKING_REJECT_STATUS,
      OPERATOR_REJECT_STATUS,
      MERCHANT_REJECT_STATUS,
      OPERATOR_OFFICIAL_REJECT_STATUS,
      BILLING_REJECT_STATUS,
      MERCHANT_REJECT_BILL_STATUS

  );

  /**
   * The draft code 0 plus the six even submission codes from 2 to 12. A record is therefore
   * outside this list only when it is at -1 or at a rejection.
   */
  public static final List<Integer> ALL_COMPARISON_ACTIVE_STATUS = Arrays.asList(
      BOOKING_DRAFT_STATUS,
      BOOKING_SUBMIT_STATUS,
      OPERATOR_SUBMIT_STATUS,
      MERCHANT_SUBMIT_STATUS,
      OPERATOR_OFFICIAL_SUBMIT_STATUS,
      BILLING_SUBMIT_STATUS,
      MERCHANT_SUBMIT_BILL_STATUS);

  // Export excel
  public static final List<Integer> COMPARISON_STATUS_EXPORT = Arrays.asList(
      OPERATOR_SUBMIT_STATUS, // Operator-Submit: XNKD xác nhận và Chuyển qua Thương mại Merchant
      MERCHANT_SUBMIT_STATUS, // Merchant-Submit: Thương mại xác nhận và Chuyển qua Vận hành Operator
      OPERATOR_OFFICIAL_SUBMIT_STATUS, // Operator-Submit: Ban vận hành xác nhận và chuyển qua Kế toán Billing
      BILLING_SUBMIT_STATUS, // Billing-Submit: kế toán Billing xác nhận và xuất hoá đơn
      MERCHANT_SUBMIT_BILL_STATUS // Merchant-Submit: Thương mại xác nhận hoá đơn
      );

  /**
   * Strings equal to the names of the id, merchant, status and comparisonCode fields.
   */
  public static final String FIELD_ID = "id";
  public static final String FIELD_MERCHANT = "merchant";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_CODE = "comparisonCode";

  /**
   * Payment policy values; the comment on payment_policy describes the first two.
   */
  public static final String MERCHANT_MWORK_15_1_BA = "mwork_15_1_ba";
  public static final String MERCHANT_MWORK_30_1_BA = "mwork_30_1_ba";
  public static final String MERCHANT_MWORK_30_15_BA = "mwork_30_15_ba";

  /**
   * Contract types. All getters compare them against contract_type ignoring case.
   */
  public static final String A_B2B_CONSTRACT_TYPE = "A_B2B";
  /**
   * A_B2C is the only type that gets income tax in getIncome_tax.
   */
  public static final String A_B2C_CONSTRACT_TYPE = "A_B2C";
  public static final String B1_B2B_CONSTRACT_TYPE = "B1_B2B";
  public static final String B1_B2C_CONSTRACT_TYPE = "B1_B2C";
  /**
   * B2_CN and C_CN are the only types that get per-service discounts, through getSum_discount and
   * getChargingComparisonDiscounts.
   */
  public static final String B2_CN_CONSTRACT_TYPE = "B2_CN";
  public static final String C_CN_CONSTRACT_TYPE = "C_CN";

  /**
   * MongoDB document key; dbObjectToPojo reads it from the $oid entry of the _id object.
   */
  @Id
  private String id;

  private String comparisonCode;

  /**
   * month and year are indexed for lookups by period. dbObjectToPojo leaves them at 0 when the
   * document lacks them.
   */
  @Indexed
  private int month;

  @Indexed
  private int year;

  private int c_month;

  private int c_year;

  @Indexed
  private String merchant;

  private String merchant_profile_code;

  private String title;

  private String description;

  private String merchant_name;

  private String contract_no;

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date contract_date;

  /**
   * Holds the formatted contract date; only getContract_date_fmt writes it.
   */
  private String contract_date_fmt;

  private String contract_type;

  private String payment_policy; // mwork_15_1_ba: 15 ngày 1 lần, mwork_30_1_ba: 30 ngày 1 lần

  /**
   * Defaults to 1 when the stored document has no billing_cycle.
   */
  private int billing_cycle = 1;

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date comparison_start;

  private String comparison_start_fmt;

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date comparison_end;

  private String comparison_end_fmt;

  /**
   * Both timestamps default to the moment of construction. A record loaded by dbObjectToPojo keeps
   * that value whenever the stored date is absent or unreadable.
   */
  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date created_time = new Date();

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date updated_time = new Date();

  /**
   * Starts empty rather than null; dbObjectToPojo replaces it only when it read at least one
   * group.
   */
  private List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<>();

  /**
   * Flat fees summed by getSum_fee; they default to 0, so an absent fee adds nothing.
   */
  private double fee_open = 0.0;
  private double fee_maintain = 0.0;
  private double fee_chargeback = 0.0;
  private double fee_other = 0.0;

  /**
   * vat_tax and income_tax are overwritten by their getters on every call, so a value placed here
   * by other means does not survive a read.
   */
  private double vat_tax = 0.0;
  private double income_tax = 0.0; // thue thu nhap

  /**
   * getChargingComparisonDiscounts rebuilds this list on each call for CN contract types.
   */
  private List<ChargingComparisonDiscount> chargingComparisonDiscounts = new ArrayList<>();

  /**
   * Subtracted last, in getAmount_merchant_final_received.
   */
  private double advance_payment; // tam ung
  /**
   * New records start at BOOKING_DRAFT_INIT (-1).
   */
  private int status = BOOKING_DRAFT_INIT;

  /**
   * Has no initializer, so it is null until set; dbObjectToPojo does not read it.
   */
  private List<ComparisonLog> comparisonLogs;
  /**
   * Each derived field holds the result of the last call to its getter. The getters reset or
   * assign the field before using it, so the old value never carries over.
   */
  private double sum_total = 0.0; // tu dong sinh ra
  private double sum_total_received = 0.0; // tu dong sinh ra
  private double sum_fee = 0.0; // tu dong sinh ra // bang tong cac phi va thue thu nhap
  private double sum_discount = 0.0; // tu dong sinh ra // so tien giam doi voi hop dong B2_CN, C_CN
  private double amount_merchant_received = 0.0; // tu dong sinh ra
  private double amount_merchant_received_after_free = 0.0; // tu dong sinh ra
  private double amount_merchant_final_received = 0.0; // tu dong sinh ra

  private String rejectLog = null;
  private String copyId = null;

  private String reference = null;
  private String refRejectLog = null;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getMerchant() {
    return merchant;
  }

  public void setMerchant(String merchant) {
    this.merchant = merchant;
  }

  public String getMerchant_profile_code() {
    return merchant_profile_code;
  }

  public void setMerchant_profile_code(String merchant_profile_code) {
    this.merchant_profile_code = merchant_profile_code;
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

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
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

  public List<ComparisonLog> getComparisonLogs() {
    return comparisonLogs;
  }

  public void setComparisonLogs(List<ComparisonLog> comparisonLogs) {
    this.comparisonLogs = comparisonLogs;
  }

  public String getMerchant_name() {
    return merchant_name;
  }

  public void setMerchant_name(String merchant_name) {
    this.merchant_name = merchant_name;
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

  /**
   * Builds a new SimpleDateFormat on each call and stores the day/month/four-digit-year text in
   * contract_date_fmt. When contract_date is null it returns whatever that field already holds.
   */
  public String getContract_date_fmt() {
    if (contract_date != null) {
      DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
      contract_date_fmt = dtFormat.format(contract_date);
    }
    return contract_date_fmt;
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

  /**
   * Renders the date with Vietnamese words: 24-hour hour, minute and second, then two-digit day
   * and month, a two-digit year, and a trailing line separator from %n. Each of the six specifiers
   * takes its own argument, which is why the date is passed six times. A null start returns the
   * stored field unchanged.
   */
  public String getComparison_start_fmt() {
    if (comparison_start != null) {
      comparison_start_fmt = String.format(
          "%tH giờ %tM phút %tS giây ngày %td/%tm/%ty %n",
          comparison_start,
          comparison_start,
          comparison_start,
          comparison_start,
          comparison_start,
          comparison_start);
    }
    return comparison_start_fmt;
  }

  public Date getComparison_end() {
    return comparison_end;
  }

  public void setComparison_end(Date comparison_end) {
    this.comparison_end = comparison_end;
  }

  /**
   * Same format as getComparison_start_fmt, applied to comparison_end.
   */
  public String getComparison_end_fmt() {
    if (comparison_end != null) {
      comparison_end_fmt = String.format(
          "%tH giờ %tM phút %tS giây ngày %td/%tm/%ty %n",
          comparison_end,
          comparison_end,
          comparison_end,
          comparison_end,
          comparison_end,
          comparison_end);
    }
    return comparison_end_fmt;
  }

  public List<ChargingComparisonGroup> getChargingComparisonGroups() {
    return chargingComparisonGroups;
  }

  public void setChargingComparisonGroups(List<ChargingComparisonGroup> chargingComparisonGroups) {
    this.chargingComparisonGroups = chargingComparisonGroups;
  }

  public double getAdvance_payment() {
    return advance_payment;
  }

  public void setAdvance_payment(double advance_payment) {
    this.advance_payment = advance_payment;
  }

  /**
   * Adds the amount of every group whose amount is positive and skips zero or negative amounts.
   * For example, amounts 100, 0 and -5 give 100. A null or empty group list gives 0.
   */
  public double getSum_total() {
    sum_total = 0.0;
    if (chargingComparisonGroups != null && chargingComparisonGroups.size() > 0) {
      for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
        if (chargingComparisonGroup.getAmount() > 0.0)
          sum_total += chargingComparisonGroup.getAmount();
      }
    }

    return sum_total;
  }

  /**
   * Khi tính doanh thu thực nhận (doanh thu dc hưởng) thì chỉ lấy những Group nào
   * có cột Amount >0 .
   * Bỏ qua những dòng có cột Amount =0.
   *
   * @return sum_total_received
   */
  public double getSum_total_received() {
    // Filters on each group's amount but adds that group's revenue. For example, groups (amount
    // 100, revenue 80) and (amount 0, revenue 5) give 80, because the second group's zero amount
    // drops it. VAT, income tax and the amount received all call this again rather than reuse the
    // field.
    sum_total_received = 0.0;
    if (chargingComparisonGroups != null && chargingComparisonGroups.size() > 0) {
      for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
        if (chargingComparisonGroup.getAmount() > 0.0) {
          sum_total_received += chargingComparisonGroup.getRevenue();
        }
      }
    }
    return sum_total_received;
  }

  /**
   * Tổng các Phí mở, Phí duy trì, Phí hoàn trả, Phí khác.
   * Đã bao gồm Thuế TNCN.
   *
   * @return sum_fee
   */
  public double getSum_fee() {
    // Example: fees of 10,000 + 20,000 + 0 + 5,000 make 35,000. An A_B2C contract with 3,000,000
    // received adds 300,000 of income tax, giving 335,000; other types add 0.
    sum_fee = fee_open + fee_maintain + fee_chargeback + fee_other;

    // getIncome_tax runs twice here, and each run recomputes the revenue sum.
    if (getIncome_tax() >= 0.0) {
      sum_fee = sum_fee + getIncome_tax();
    }
    return sum_fee;
  }

  /**
   * Phần khuyến mại dịch vụ.
   * Với hợp đồng B2_CN, C_CN
   *
   * @return sum_discount
   */
  public double getSum_discount() {
    sum_discount = 0.0;
    // Only B2_CN and C_CN contracts get a discount; a null or any other contract type returns 0.
    if (B2_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)
        || C_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      if (chargingComparisonGroups != null) {
        for (ChargingComparisonGroup chargingGroup : chargingComparisonGroups) {
          // Unlike getSum_total_received, every group counts here whatever its amount. Each group
          // becomes a ChargingComparisonDiscount built from its service and revenue, and that
          // object's discount is added.
          ChargingComparisonDiscount chargingComparisonDiscount = new ChargingComparisonDiscount(
              chargingGroup.getChargingService(),
              chargingGroup.getRevenue());
          sum_discount += chargingComparisonDiscount.getDiscount();
        }
      }
    }
    return sum_discount;
  }

  /**
   * Doanh thu 1Pay phải trả cho Merchant
   *
   * @return amount_merchant_received
   */
  public double getAmount_merchant_received() {
    // Starts from the revenue actually received, then adds an amount that depends on the contract
    // type.
    amount_merchant_received = getSum_total_received();

    // A_B2B adds 10% VAT, so 1,000,000 received gives 1,100,000. B1 types keep the received sum as
    // it is, and B2_CN and C_CN add their discount. A_B2C, a null type and any other type fall
    // through unchanged.
    if (A_B2B_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      amount_merchant_received = amount_merchant_received + getVat_tax();
    } else if (B1_B2B_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)
        || B1_B2C_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      amount_merchant_received = amount_merchant_received;
    } else if (B2_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      amount_merchant_received = amount_merchant_received + getSum_discount();
    } else if (C_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      amount_merchant_received = amount_merchant_received + getSum_discount();
    }

    return amount_merchant_received;
  }

  public double getAmount_merchant_received_after_free() {
    // Subtracts fees and income tax. Example: 1,100,000 received minus 50,000 of fees gives
    // 1,050,000.
    amount_merchant_received_after_free = getAmount_merchant_received() - getSum_fee();
    return amount_merchant_received_after_free;
  }

  /**
   * Số tiền thực tế Merchant được nhận
   *
   * @return amount_merchant_final_received
   */
  public double getAmount_merchant_final_received() {
    // Continuing the example, an advance of 200,000 leaves 850,000. The result can reach zero or
    // below, which valide rejects.
    amount_merchant_final_received = getAmount_merchant_received_after_free() - advance_payment;
    return amount_merchant_final_received;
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

  public double getFee_open() {
    return fee_open;
  }

  public void setFee_open(double fee_open) {
    this.fee_open = fee_open;
  }

  public double getFee_maintain() {
    return fee_maintain;
  }

  public void setFee_maintain(double fee_maintain) {
    this.fee_maintain = fee_maintain;
  }

  public double getFee_chargeback() {
    return fee_chargeback;
  }

  public void setFee_chargeback(double fee_chargeback) {
    this.fee_chargeback = fee_chargeback;
  }

  public double getFee_other() {
    return fee_other;
  }

  public void setFee_other(double fee_other) {
    this.fee_other = fee_other;
  }

  public double getVat_tax() {
    // Example: an A_B2B contract with 1,000,000 received gets 100,000 of VAT.
    vat_tax = 0.0;
    // Compares ignoring case, like the checks used elsewhere. Every other contract type gets VAT
    // 0.
    if (A_B2B_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      // Nếu hợp đồng A_B2B. Tính VAT cho các dòng có tiền >0
      vat_tax = 0.1 * getSum_total_received(); // 10%
    }

    return vat_tax;
  }

  /**
   * Thuế TNCN với hợp đồng A_B2C: 10% doanh thu thực nhận, không tính nếu doanh
   * thu thực nhận không vượt quá 2 triệu đồng. Mặc định = 0.
   *
   * @return income_tax
   */
  public double getIncome_tax() {
    // trường hợp A_B2C
    income_tax = 0.0;
    if (A_B2C_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      // The 2,000,000 limit is inclusive: exactly 2,000,000 received gives 0 tax, while 3,000,000
      // gives 300,000.
      if (getSum_total_received() <= 2000000) {// 2 trieu
        return income_tax;
      }
      // The revenue sum is computed again here rather than reused from the check above.
      income_tax = 0.1 * getSum_total_received(); // 10%
    }
    return income_tax;
  }

  public String getRejectLog() {
    return rejectLog;
  }

  public void setRejectLog(String rejectLog) {
    this.rejectLog = rejectLog;
  }

  public String getCopyId() {
    return copyId;
  }

  public void setCopyId(String copyId) {
    this.copyId = copyId;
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

  public List<ChargingComparisonDiscount> getChargingComparisonDiscounts() {
    // Non-CN contract types, including a null contract_type, get null rather than an empty list,
    // so callers must check for null.
    if (!B2_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)
        && !C_CN_CONSTRACT_TYPE.equalsIgnoreCase(contract_type)) {
      return null;
    }

    // A fresh list replaces the field on every call. Each entry is built from the same service and
    // revenue inputs as in getSum_discount, and a null group list yields an empty list.
    chargingComparisonDiscounts = new ArrayList<>();
    if (chargingComparisonGroups != null) {
      for (ChargingComparisonGroup chargingGroup : chargingComparisonGroups) {
        ChargingComparisonDiscount chargingComparisonDiscount = new ChargingComparisonDiscount(
            chargingGroup.getChargingService(),
            chargingGroup.getRevenue());
        chargingComparisonDiscounts.add(chargingComparisonDiscount);
      }
    }

    return chargingComparisonDiscounts;
  }

  /**
   * For each group, checks every element and then the group itself, requiring revenue to be
   * strictly below amount; at the end it requires a positive final amount. The first failure
   * throws a plain Exception whose message names the telco and service, and no later group is
   * checked. For example, an element with amount 100 and revenue 100 fails, because equal values
   * are rejected.
   */
  public void valide() throws Exception {
    for (ChargingComparisonGroup chargingComparisonGroup : getChargingComparisonGroups()) {
      for (ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()) {
        if (chargingComparisonElement.getRevenue() >= chargingComparisonElement.getAmount()) {
          throw new Exception("Doanh thu chia sẻ của " + chargingComparisonElement.getTelco() + " - "
              + chargingComparisonElement.getChargingService()
              + " Charging phải lớn hơn doanh thu phân chia cho merchant!");
        }
      }

      if (chargingComparisonGroup.getRevenue() >= chargingComparisonGroup.getAmount()) {
        throw new Exception("Doanh thu chia sẻ của " + chargingComparisonGroup.getChargingService()
            + " Charging phải lớn hơn doanh thu phân chia cho merchant!");
      }
    }

    // Runs the whole money chain, so the contract type, fees and advance payment all decide
    // whether an otherwise valid record passes. A final amount of exactly 0 also fails.
    if (getAmount_merchant_final_received() <= 0) {
      throw new Exception("Doanh thu 1Pay phải trả cho merchant phải lớn hơn 0 đồng!");
    }
  }

  /**
   * Template formatter. Each call parses with its own copy. 'Z' is matched as a literal character,
   * so the text is read in the JVM default time zone.
   */
  private static DateFormat isoDateTimeFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * Each field is read inside its own try block with an empty catch, so a missing or mistyped
   * value leaves that property at its default and parsing moves on. Only a failure before the
   * first field is read reaches the outer catch.
   */
  public static ComparisonInfo dbObjectToPojo(DBObject obj) {
    ComparisonInfo scenario = null;
    // SimpleDateFormat keeps mutable state while parsing, so one instance shared by several
    // threads could mix up results.
    DateFormat isoDateTimeFormat = (DateFormat) ComparisonInfo.isoDateTimeFormat.clone();
    try {
      // The driver serializes to MongoDB extended JSON, which is why ids and dates are read from
      // nested $oid and $date objects. If this line fails, scenario is still null, so the method
      // returns null.
      JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
      // The instance exists before the id is read. A document whose _id is not an $oid object
      // therefore yields, after a printed stack trace, an instance with no id and no other fields
      // set.
      scenario = new ComparisonInfo();
      scenario.setId(((JSONObject) jsonObject.get("_id")).get("$oid").toString());

      try {
        if (jsonObject.has("merchant")) {
          scenario.setMerchant(jsonObject.getString("merchant"));
        }
      } catch (Exception e) {
      }
      try {
        if (jsonObject.has("merchant_profile_code")) {
          scenario.setMerchant_profile_code(jsonObject.getString("merchant_profile_code"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("title")) {
          scenario.setTitle(jsonObject.getString("title"));
        }
      } catch (Exception e) {
      }
      try {
        if (jsonObject.has("description")) {
          scenario.setDescription(jsonObject.getString("description"));
        }
      } catch (Exception e) {
      }
      try {
        // A missing status keeps BOOKING_DRAFT_INIT (-1).
        if (jsonObject.has("status")) {
          scenario.setStatus(jsonObject.getInt("status"));
        }
      } catch (Exception e) {
      }

      // Dates must arrive as a $date string that parses with the yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
      // pattern. Any other shape fails inside the try, and the constructor default stays.
      try {
        if (jsonObject.has("created_time")) {
          Date createdTime = isoDateTimeFormat
              .parse(((JSONObject) jsonObject.get("created_time")).getString("$date"));
          scenario.setCreated_time(createdTime);
        }
      } catch (Exception e) {
      }
      try {
        if (jsonObject.has("updated_time")) {
          Date updatedTime = isoDateTimeFormat
              .parse(((JSONObject) jsonObject.get("updated_time")).getString("$date"));
          scenario.setUpdated_time(updatedTime);
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("merchant_name")) {
          scenario.setMerchant_name(jsonObject.getString("merchant_name"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("contract_no")) {
          scenario.setContract_no(jsonObject.getString("contract_no"));
        }
      } catch (Exception e) {
      }

      // contract_date has no default, so an unreadable value leaves it null; getContract_date_fmt
      // then returns null.
      try {
        if (jsonObject.has("contract_date")) {
          Date contract_date = isoDateTimeFormat
              .parse(((JSONObject) jsonObject.get("contract_date")).getString("$date"));
          scenario.setContract_date(contract_date);
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("contract_type")) {
          scenario.setContract_type(jsonObject.getString("contract_type"));
        }
      } catch (Exception e) {
      }
      try {
        if (jsonObject.has("payment_policy")) {
          scenario.setPayment_policy(jsonObject.getString("payment_policy"));
        }
      } catch (Exception e) {
      }

      // billing_cycle
      try {
        // Without this key the field keeps its default of 1.
        if (jsonObject.has("billing_cycle")) {
          scenario.setBilling_cycle(jsonObject.getInt("billing_cycle"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("comparison_start")) {
          Date comparison_start = isoDateTimeFormat
              .parse(((JSONObject) jsonObject.get("comparison_start")).getString("$date"));
          scenario.setComparison_start(comparison_start);
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("comparison_end")) {
          Date comparison_end = isoDateTimeFormat
              .parse(((JSONObject) jsonObject.get("comparison_end")).getString("$date"));
          scenario.setComparison_end(comparison_end);
        }
      } catch (Exception e) {
      }

      // advance_payment and the four fees are read with getDouble, which also accepts integer
      // numbers. The derived sums, VAT and income tax are not read, because their getters
      // recompute them.
      try {
        if (jsonObject.has("advance_payment")) {
          scenario.setAdvance_payment(jsonObject.getDouble("advance_payment"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("month")) {
          scenario.setMonth(jsonObject.getInt("month"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("year")) {
          scenario.setYear(jsonObject.getInt("year"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("c_month")) {
          scenario.setC_month(jsonObject.getInt("c_month"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("c_year")) {
          scenario.setC_year(jsonObject.getInt("c_year"));
        }
      } catch (Exception e) {
      }

      // rejectLog, copyId, reference and refRejectLog stay null when absent.
      try {
        if (jsonObject.has("rejectLog")) {
          scenario.setRejectLog(jsonObject.getString("rejectLog"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("copyId")) {
          scenario.setCopyId(jsonObject.getString("copyId"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("reference")) {
          scenario.setReference(jsonObject.getString("reference"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("refRejectLog")) {
          scenario.setRefRejectLog(jsonObject.getString("refRejectLog"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("comparisonCode")) {
          scenario.setComparisonCode(jsonObject.getString("comparisonCode"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("fee_open")) {
          scenario.setFee_open(jsonObject.getDouble("fee_open"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("fee_maintain")) {
          scenario.setFee_maintain(jsonObject.getDouble("fee_maintain"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("fee_chargeback")) {
          scenario.setFee_chargeback(jsonObject.getDouble("fee_chargeback"));
        }
      } catch (Exception e) {
      }

      try {
        if (jsonObject.has("fee_other")) {
          scenario.setFee_other(jsonObject.getDouble("fee_other"));
        }
      } catch (Exception e) {
      }

      // Any failure in this block that no per-field catch handles, such as a malformed group or
      // element entry, discards every group read so far and leaves the initial empty list.
      try {
        if (jsonObject.has("chargingComparisonGroups")) {
          List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<>();
          ChargingComparisonGroup chargingComparisonGroup = null;

          JSONArray jsonArray = jsonObject.getJSONArray("chargingComparisonGroups");
          JSONObject jsonObjectGroup = null;

          // Each array entry is turned back into text and parsed again into a separate JSONObject.
          // Groups read only merchant, service and rate; amount and revenue are read only for the
          // elements.
          for (int i = 0; i < jsonArray.length(); i++) {
            chargingComparisonGroup = new ChargingComparisonGroup();
            jsonObjectGroup = new JSONObject(jsonArray.get(i).toString());

            try {
              if (jsonObjectGroup.has("merchant")) {
                chargingComparisonGroup.setMerchant(jsonObjectGroup.getString("merchant"));
              }
            } catch (Exception e) {
            }

            try {
              if (jsonObjectGroup.has("chargingService")) {
                chargingComparisonGroup
                    .setChargingService(jsonObjectGroup.getString("chargingService"));
              }
            } catch (Exception e) {
            }

            try {
              if (jsonObjectGroup.has("rate")) {
                chargingComparisonGroup.setRate(jsonObjectGroup.getDouble("rate"));
              }
            } catch (Exception e) {
            }

            // ChargingComparisonElement chargingComparisonElements
            List<ChargingComparisonElement> chargingComparisonElements = new ArrayList<>();
            ChargingComparisonElement chargingComparisonElement = null;
            JSONArray jsonArrayElement = null;
            JSONObject jsonObjectElement = null;

            if (jsonObjectGroup.has("chargingComparisonElements")) {
              jsonArrayElement = jsonObjectGroup.getJSONArray("chargingComparisonElements");

              for (int j = 0; j < jsonArrayElement.length(); j++) {
                chargingComparisonElement = new ChargingComparisonElement();
                jsonObjectElement = new JSONObject(jsonArrayElement.get(j).toString());

                try {
                  if (jsonObjectElement.has("merchant")) {
                    chargingComparisonElement.setMerchant(jsonObjectElement.getString("merchant"));
                  }
                } catch (Exception e) {
                }

                try {
                  if (jsonObjectElement.has("chargingService")) {
                    chargingComparisonElement
                        .setChargingService(jsonObjectElement.getString("chargingService"));
                  }
                } catch (Exception e) {
                }

                try {
                  if (jsonObjectElement.has("telco")) {
                    chargingComparisonElement.setTelco(jsonObjectElement.getString("telco"));
                  }
                } catch (Exception e) {
                }

                try {
                  if (jsonObjectElement.has("amount")) {
                    chargingComparisonElement.setAmount(jsonObjectElement.getDouble("amount"));
                  }
                } catch (Exception e) {
                }

                try {
                  if (jsonObjectElement.has("rate")) {
                    chargingComparisonElement.setRate(jsonObjectElement.getDouble("rate"));
                  }
                } catch (Exception e) {
                }

                try {
                  if (jsonObjectElement.has("revenue")) {
                    chargingComparisonElement.setRevenue(jsonObjectElement.getDouble("revenue"));
                  }
                } catch (Exception e) {
                }

                chargingComparisonElements.add(chargingComparisonElement);

              }
            }

            // An empty or missing element array leaves the group's own element list as the group
            // was constructed with it.
            if (chargingComparisonElements.size() > 0) {
              chargingComparisonGroup.setChargingComparisonElements(chargingComparisonElements);
            }

            chargingComparisonGroups.add(chargingComparisonGroup);
          }

          // An empty array leaves the initial empty list in place, so this step never sets the
          // field to null.
          if (chargingComparisonGroups.size() > 0) {
            scenario.setChargingComparisonGroups(chargingComparisonGroups);
          }

        }
      } catch (Exception e) {
      }

    } catch (Exception e) {
      // Errors are only printed. The caller receives null or a partly filled instance and cannot
      // tell which fields were skipped.
      e.printStackTrace();
    }
    return scenario;
  }

}
