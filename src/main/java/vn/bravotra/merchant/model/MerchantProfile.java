/*
 * Persists one merchant profile version in the MerchantProfiles collection. It ties a merchant
 * code to its contract, identity, billing details and charging rate through database references,
 * alongside status, version, action label and lifecycle dates. Most members are plain accessors.
 * The three *Fmt getters build display strings from their Date fields on each call and cache the
 * result in a matching field. The FIELD_* constants equal the key names Spring Data stores for the
 * matching fields.
 */
package vn.bravotra.merchant.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Identity;

@Document(collection = "MerchantProfiles")
@TypeAlias("merchantProfile")
public class MerchantProfile implements Serializable {
    public static final String DEFAULT_MERCHANT = "default";

    /**
     * Each constant must stay equal to its field's name, since Spring Data stores fields under
     * their Java names. Renaming status, for instance, would leave FIELD_STATUS pointing at a key
     * no longer written.
     */
    public static final String FIELD_MERCHANT = "merchant";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_ACTIVATE = "activate";
    public static final String FIELD_EFFECTIVE_DATE = "effectiveDate";
    public static final String FIELD_EXPRIRED_DATE = "expiredDate";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_MODIFIED_TIME = "modified_time";

    @Id
    private String id;

    @Indexed
    private String profileCode;

    /**
     * Holds the merchant code that FIELD_MERCHANT names. The contract, identity, billing and rate
     * fields below are stored as DBRefs, so the referenced documents are saved separately and must
     * already have ids.
     */
    @Indexed
    private String merchant;

    //Quan ly hop dong
    @DBRef
    @Indexed
    MerchantContract contractInfo;

    //Quan ly thong tin merchant
    @DBRef
    @Indexed
    Identity identity;

    //Quan ly thong tin cong ty tai khoan
    @DBRef
    @Indexed
    BillingInformation billingInformation;

    //Quan ly trang thai profile
    @Indexed
    private int status = 0;

    //Quan ly version
    @Indexed
    private int version = 1;

    //Ky hieu hanh dong
    @Indexed
    private String activate = "ready";

    // Khai bao thoi gian - Element MerchantProfile
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date created_time = new Date();

    /**
     * Both timestamps default to construction time. modified_time changes only through its setter,
     * never automatically.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date modified_time = new Date();

    //Thoi gian bat dau hop dong nhap vao
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date startDate = null;
    /**
     * Cache filled by getStartDateFmt, with no setter. As a plain field it is also written to the
     * stored document, holding a value only if the getter ran before the save.
     */
    private String startDateFmt;

    //Thoi gian de xuat hop dong nhap vao
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date proposedDate = null;
    /**
     * Same caching scheme as startDateFmt, filled by getProposedDateFmt.
     */
    private String proposedDateFmt;

    //Thoi gian hieu luc
    @Indexed
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private  Date effectiveDate;
    /**
     * effectiveDate has no default, so it and this cache stay null until set. expiredDate below
     * instead defaults to construction time.
     */
    private String effectiveDateFmt;

    //Thoi gian ket thuc hop dong
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private  Date expiredDate = new Date();

    //Chon profile charging
    // Tinh cuoc charging
    @DBRef
    @Indexed
    MerchantChargingRate merchantChargingRate;

    /**
     * Indexed alongside status, version and activate, which start at fixed defaults (0, 1 and
     * "ready") rather than null.
     */
    @Indexed
    boolean is_default = false;

    /**
     * This field and the three strings below start null and change only through their setters.
     */
    private String rejectLog = null;

    private String reference = null;

    private String childReference = null;

    private String tags;


    // Getters / Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProfileCode() {
        return profileCode;
    }

    public void setProfileCode(String profileCode) {
        this.profileCode = profileCode;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public MerchantContract getContractInfo() {
        return contractInfo;
    }

    public void setContractInfo(MerchantContract contractInfo) {
        this.contractInfo = contractInfo;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public BillingInformation getBillingInformation() {
        return billingInformation;
    }

    public void setBillingInformation(BillingInformation billingInformation) {
        this.billingInformation = billingInformation;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public Date getModified_time() {
        return modified_time;
    }

    public void setModified_time(Date modified_time) {
        this.modified_time = modified_time;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getStartDateFmt(){
        // Formats with a new SimpleDateFormat per call, in the JVM default time zone at minute
        // precision, dropping seconds. When startDate is null, the cached string is returned
        // unchanged; it is null unless an earlier call or a loaded document filled it.
        if (startDate != null) {
            DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            startDateFmt = dtFormat.format(startDate);
        }
        return startDateFmt;
    }

    public Date getProposedDate() {
        return proposedDate;
    }

    public void setProposedDate(Date proposedDate) {
        this.proposedDate = proposedDate;
    }

    public String getProposedDateFmt() {
        // Same formatting and null handling as getStartDateFmt.
        if (proposedDate != null) {
            DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            proposedDateFmt = dtFormat.format(proposedDate);
        }
        return proposedDateFmt;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }
    public String getEffectiveDateFmt() {
        // Same formatting and null handling as getStartDateFmt; expiredDate has no formatted
        // getter of this kind.
        if (effectiveDate != null) {
            DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            effectiveDateFmt = dtFormat.format(effectiveDate);
        }
        return effectiveDateFmt;
    }

    public MerchantChargingRate getMerchantChargingRate() {
        return merchantChargingRate;
    }

    public void setMerchantChargingRate(MerchantChargingRate merchantChargingRate) {
        this.merchantChargingRate = merchantChargingRate;
    }

    public String getActivate() {
        return activate;
    }

    public void setActivate(String activate) {
        this.activate = activate;
    }

    public boolean getIs_default() {
        return is_default;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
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

    public String getChildReference() {
        return childReference;
    }

    public void setChildReference(String childReference) {
        this.childReference = childReference;
    }

    public String getTags() { return tags; }

    public void setTags(String tags) { this.tags = tags; }

}
