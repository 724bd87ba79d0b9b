/*
 * Maps a comparison's integer status to icon keys (invi, wait, reject, active, normal) and to
 * Vietnamese labels for a step-by-step progress display. The threshold methods treat the status as
 * a position in one sequence where each step has an even waiting value and the next odd value as
 * its cancellation: 2/3 preliminary approval, 4/5 merchant confirmation, 6/7 official approval,
 * 8/9 billing, 10/11 in getIconStatusMerchantConfirmBill. Below a step's waiting value the icon is
 * hidden, at it the icon shows wait, at the odd value reject, and above it active. Each title
 * table is keyed by those same icon strings, so a page looks up a step's icon and then its label.
 */
package vn.bravotra.comparison.utils;

import java.util.Hashtable;

/**
 * The constants below number the book keeper, operator and billing steps; getIconStatus,
 * getIconStatusOperator and getIconStatusAccouting switch on them, while the threshold methods
 * further down compare raw numbers against the same sequence.
 */
public class StatusIcon {

    // Book keeper
    public static final int BOOKING_DRAFT_STATUS = 0;
    public static final int BOOKING_REJECT_STATUS = 1;
    public static final int BOOKING_SUBMIT_STATUS = 2;

    // Operator
    public static final int OPERATOR_REJECT_STATUS = 3;
    public static final int OPERATOR_SUBMIT_STATUS = 4;

    // Billing
    public static final int BILLING_REJECT_STATUS = 5;
    public static final int BILLING_SUBMIT_STATUS = 6;


    /**
     * A mutable Hashtable shared through a public static field, so a put from any caller changes
     * it for every other caller.
     */
    public static final Hashtable<Integer, String> ALL_COMPARISON_STATUS = new Hashtable<Integer, String>();
    static {
        ALL_COMPARISON_STATUS.put(BOOKING_DRAFT_STATUS, "Chờ đề nghị");
        ALL_COMPARISON_STATUS.put(BOOKING_REJECT_STATUS, "Hủy đề nghị");
        ALL_COMPARISON_STATUS.put(BOOKING_SUBMIT_STATUS, "Đã đề nghị");

        ALL_COMPARISON_STATUS.put(OPERATOR_REJECT_STATUS, "Hủy duyệt");
        ALL_COMPARISON_STATUS.put(OPERATOR_SUBMIT_STATUS, "Đã duyệt");

        ALL_COMPARISON_STATUS.put(9, "Hủy thanh toán");
        ALL_COMPARISON_STATUS.put(10, "Đã thanh toán");

    }

    /**
     * This table and COMPARISON_STATUS hold the same eleven labels for statuses 0 to 10. Even
     * values are waiting states (2 preliminary approval, 4 merchant confirmation, 6 official
     * approval, 8 payment, 10 paid), and each odd value n is the cancellation of state n-1.
     * Insertion order has no effect because a Hashtable does not keep it.
     */
    public static final Hashtable<Integer, String> COMPARISON_STATUS_REQUIRE_PRELIMINARY = new Hashtable<Integer, String>();
    static {
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(0, "Khởi tạo");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(1, "Nhân viên đối soát hủy");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(2, "Chờ duyệt sơ bộ");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(3, "Hủy duyệt sơ bộ");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(4, "Chờ Merchant xác nhận");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(5, "Merchant hủy");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(6, "Chờ duyệt chính thức");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(8, "Chờ thanh toán");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(7, "Hủy duyệt chính thức");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(10, "Đã thanh toán");
        COMPARISON_STATUS_REQUIRE_PRELIMINARY.put(9, "Hủy thanh toán");
    }

    /**
     * Same contents as COMPARISON_STATUS_REQUIRE_PRELIMINARY but a separate table, so changing one
     * does not change the other.
     */
    public static final Hashtable<Integer, String> COMPARISON_STATUS = new Hashtable<Integer, String>();
    static {
        COMPARISON_STATUS.put(0, "Khởi tạo");
        COMPARISON_STATUS.put(1, "Nhân viên đối soát hủy");
        COMPARISON_STATUS.put(2, "Chờ duyệt sơ bộ");
        COMPARISON_STATUS.put(3, "Hủy duyệt sơ bộ");
        COMPARISON_STATUS.put(4, "Chờ Merchant xác nhận");
        COMPARISON_STATUS.put(5, "Merchant hủy");
        COMPARISON_STATUS.put(6, "Chờ duyệt chính thức");
        COMPARISON_STATUS.put(8, "Chờ thanh toán");
        COMPARISON_STATUS.put(7, "Hủy duyệt chính thức");
        COMPARISON_STATUS.put(10, "Đã thanh toán");
        COMPARISON_STATUS.put(9, "Hủy thanh toán");
    }

    public static Hashtable getIconTitleStatus() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("active", ALL_COMPARISON_STATUS.get(BOOKING_DRAFT_STATUS));
        statusTitle.put("reject", ALL_COMPARISON_STATUS.get(BOOKING_REJECT_STATUS));
        statusTitle.put("normal", ALL_COMPARISON_STATUS.get(BOOKING_SUBMIT_STATUS));

        statusTitle.put("reject", ALL_COMPARISON_STATUS.get(OPERATOR_REJECT_STATUS));
        statusTitle.put("normal", ALL_COMPARISON_STATUS.get(OPERATOR_SUBMIT_STATUS));

        statusTitle.put("reject", ALL_COMPARISON_STATUS.get(BILLING_REJECT_STATUS));
        statusTitle.put("normal", ALL_COMPARISON_STATUS.get(BILLING_SUBMIT_STATUS));

        return statusTitle;
    }


    /**
     * Falls back to invi for any status without a case, so 7 and above, or negative values, hide
     * the icon; draft shows active and every submit shows normal.
     */
    public static String getIconStatus(int status) {

        String value = "invi";
        switch (status) {
            case BOOKING_DRAFT_STATUS:
                value = "active";
                break;
            case BOOKING_REJECT_STATUS:
                value = "reject";
                break;
            case BOOKING_SUBMIT_STATUS:
                value = "normal";
                break;

            case OPERATOR_REJECT_STATUS:
                value = "reject";
                break;
            case OPERATOR_SUBMIT_STATUS:
                value = "normal";
                break;

            case BILLING_REJECT_STATUS:
                value = "reject";
                break;
            case BILLING_SUBMIT_STATUS:
                value = "normal";
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * Operator view: a book keeper submission (2) is the operator's active item, while draft and
     * book keeper rejection stay hidden.
     */
    public static String getIconStatusOperator(int status) {

        String value = "invi";
        switch (status) {

            case BOOKING_SUBMIT_STATUS:
                value = "active";
                break;

            case OPERATOR_REJECT_STATUS:
                value = "reject";
                break;
            case OPERATOR_SUBMIT_STATUS:
                value = "normal";
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * The accounting view starts where the operator view ends: operator approval (4) is active
     * here, and statuses 0 to 3 stay hidden.
     */
    public static String getIconStatusAccouting(int status) {

        String value = "invi";
        switch (status) {

            case OPERATOR_SUBMIT_STATUS:
                value = "active";
                break;

            case BILLING_REJECT_STATUS:
                value = "reject";
                break;
            case BILLING_SUBMIT_STATUS:
                value = "normal";
                break;

            default:
                break;
        }

        return value;
    }

    // BIZ SUPPORT
    public static String getIconStatusBisSupportApprove(int status){
        // Any non-negative status shows active; only a negative one shows wait.
        String value = "wait";
        if(status >= 0){
            value = "active";
        }
        return value;
    }
    // BIZ SUPPORT
    public static String getIconStatusBisSupport(int status) {

        // Same non-negative test as the approve variant, but a negative status hides the icon
        // instead of showing wait.
        String value = "invi";
        if(status >= 0){
            value = "active";
        }
        return value;

    }
    // PRELIMINARY APPPROVE
    public static String getIconStatusRequirePreliminary(int status){
        // Status 0 or 1 leaves the preliminary request waiting, from 2 on the request has been
        // made, and negative values hide the icon.
        String value = "invi";
        if(status >= 2){
            value = "active";
        }else if(status == 0 || status ==1){
            value = "wait";
        }
        return value;
    }

    // COM PRELIMINARY APPROVE
    public static String getIconStatusComPrimary(int status){
        // Example: status 6 is past the 2/3 pair, so the preliminary step shows active.
        String value = "invi";
        if(status <=1){
            value = "invi";
        }else if(status == 2){
            value = "wait";
        } else if(status == 3){
            value = "reject";
        }else{
            value = "active";
        }
        return value;
    }

    // MERCHANT CONFIRM APPROVE
    public static String getIconStatusMerchantConfirm(int status){
        // A status of 4 waits on the merchant and 5 is the merchant's cancellation; 6 or higher,
        // including later cancellations such as 7, shows this step active.
        String value = "invi";
        if(status < 4){
            value = "invi";
        }else if(status == 4){
            value = "wait";
        }else if(status == 5){
            value = "reject";
        }else{
            value = "active";
        }
        return value;
    }

    // OFFICAL CONFIRM APPROVE
    public static String getIconStatusOffical(int status){
        String value = "invi";
        if(status < 6){
            value = "invi";
        }else if(status == 6){
            value = "wait";
        }else if(status == 7){
            value = "reject";
        }else{
            value = "active";
        }
        return value;
    }

    // BILLING CONFIRM APPROVE
    public static String getIconStatusBilling(int status){
        String value = "invi";
        if(status < 8){
            value = "invi";
        }else if(status == 8){
            value = "wait";
        }else if(status == 9){
            value = "reject";
        }else{
            value = "active";
        }
        return value;
    }

    // MERCHANT CONFIRM BILLING APPROVE
    public static String getIconStatusMerchantConfirmBill(int status){
        // Uses 10 as its waiting value, so a status of 10 shows wait here while
        // getIconStatusBilling shows the same status as active.
        String value = "invi";
        if(status < 10){
            value = "invi";
        }else if(status == 10){
            value = "wait";
        }else if(status == 11){
            value = "reject";
        }else{
            value = "active";
        }
        return value;
    }

    public static Hashtable getIconTitleStatusBisSupport() {
        // Each title table builds a new Hashtable per call, so a caller may modify its copy
        // freely; the keys match the icon strings of the paired icon method. Neither BisSupport
        // icon method returns reject, so that entry is not reached through them.
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Hỗ trợ đối soát");
        statusTitle.put("wait", "Chờ hỗ trợ đối soát");
        statusTitle.put("reject", "Đã hủy hỗ trợ đối soát");

        statusTitle.put("active", "Đề nghị duyệt sơ bộ");

        return statusTitle;
    }

    public static Hashtable getIconTitleStatusRequirePrelimanary() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Đã khởi tạo đối soát");
        statusTitle.put("wait", "Đề nghị duyệt sơ bộ");
        statusTitle.put("reject", "Đã hủy đề nghị duyệt sơ bộ");

        statusTitle.put("active", "Đã đề nghị duyệt duyệt sơ bộ");

        return statusTitle;
    }

    public static Hashtable getIconTitleStatusComPrimary() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Chờ đề nghị duyệt sơ bộ");
        statusTitle.put("wait", "Duyệt sơ bộ");
        statusTitle.put("reject", "Đã hủy duyệt sơ bộ");

        statusTitle.put("active", "Đã duyệt sơ bộ");

        return statusTitle;
    }

    public static Hashtable getIconTitleStatusMerchantConfirm() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Chờ Merchant xác nhận");
        statusTitle.put("wait", "Merchant xác nhận");
        statusTitle.put("reject", "Merchant hủy xác nhận");

        statusTitle.put("active", "Merchant đã xác nhận");

        return statusTitle;
    }

    /**
     * Example: getIconStatusOffical(6) gives wait, which this table turns into the
     * official-approval action label.
     */
    public static Hashtable getIconTitleStatusOffical() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Chờ yêu cầu duyệt chính thức");
        statusTitle.put("wait", "Duyệt chính thức");
        statusTitle.put("reject", "Đã hủy duyệt chính thức");

        statusTitle.put("active", "Đã duyệt chính thức");

        return statusTitle;
    }

    public static Hashtable getIconTitleStatusBilling() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Chờ thanh toán");
        statusTitle.put("wait", "Thanh toán");
        statusTitle.put("reject", "Đã hủy thanh toán");

        statusTitle.put("active", "Đã được thanh toán");

        return statusTitle;
    }

    public static Hashtable getIconTitleStatusMerchantConfirmBill() {
        Hashtable statusTitle = new Hashtable();
        statusTitle.put("invi", "Chờ Merchant xác nhận thanh toán");
        statusTitle.put("wait", "Merchant xác nhận thanh toán");
        statusTitle.put("reject", "Merchant hủy xác nhận  thanh toán");

        statusTitle.put("active", "Merchant đã xác nhận  thanh toán");

        return statusTitle;
    }
}
