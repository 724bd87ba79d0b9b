package vn.bravotra.merchant.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Stored in MerchantContracts, and linked from MerchantProfile.contractInfo. Queries name the
 * stored fields merchant, status, version, is_default, paymentPolicy, contractType,
 * chargingServices and hasHardCopy, so these fields keep those names.
 */
@Document(collection = "MerchantContracts")
@TypeAlias("merchantContract")
public class MerchantContract implements Serializable {

	/**
	 * Contract status: 0 new, 1 rejected, 2 waiting for review, 4 approved.
	 */
	public static final List<Integer> ALL_MERCHANT_CONTRACT_STATUS = Arrays.asList(0, 1, 2, 4);

	public static final List<String> ALL_MERCHANT_PROFILE_CONTRACT_TYPE = Arrays.asList("A_B2B", "A_B2C", "B1_B2B",
			"B1_B2C", "B2_CN", "C_CN");

	/**
	 * Payment policy "<cycle days>_<transfer day>": 15_1 pays each half month, 30_1 and 30_15
	 * pay each month, on the 1st or the 15th of the next month.
	 */
	public static final List<String> ALL_MERCHANT_PROFILE_PAYMENT_POLICY = Arrays.asList("15_1", "30_1", "30_15");

	@Id
	private String id;

	@Indexed
	private String merchant;

	//Thong tin merchant
	private String merchantName;
	private String merchantDesc;
	private String email;
	private String phone;
	private String address;
	//CMND/DKKD va anh chup
	private String identity;
	private String identityImage;

	//Thong tin hop dong
	private String contractNo;
	@Indexed
	private String contractType;
	@Indexed
	private String paymentPolicy;
	private String paymentInfo;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date contractDate;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date expiredDate;

	private boolean autoExtendedContract = false;

	//Dich vu da ky hop dong: <CARD|SMS|IAC|WAP|BANK, chuyen muc bai viet hop dong>
	private Map<String, String> chargingServices;

	//Ban cung hop dong
	@Indexed
	private boolean hasHardCopy = false;
	private boolean hasHardCardCopy = false;
	private boolean hasHardSmsCopy = false;
	private boolean hasHardWapCopy = false;
	private boolean hasHardIacCopy = false;
	private boolean hasHardBankCopy = false;

	private String hardContractFile;
	private String hardCardContractFile;
	private String hardSmsContractFile;
	private String hardWapContractFile;
	private String hardIacContractFile;
	private String hardBankContractFile;

	@Indexed
	private int status = 0;

	@Indexed
	private int version = 1;

	@Indexed
	boolean is_default = false;

	// Khai bao thoi gian
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date modified_time = new Date();

	public MerchantContract() {
	}

	public MerchantContract(String merchant) {
		this.merchant = merchant;
	}

	// Getters / Setters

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

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantDesc() {
		return merchantDesc;
	}

	public void setMerchantDesc(String merchantDesc) {
		this.merchantDesc = merchantDesc;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getIdentityImage() {
		return identityImage;
	}

	public void setIdentityImage(String identityImage) {
		this.identityImage = identityImage;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getContractType() {
		return contractType;
	}

	public void setContractType(String contractType) {
		this.contractType = contractType;
	}

	public String getPaymentPolicy() {
		return paymentPolicy;
	}

	public void setPaymentPolicy(String paymentPolicy) {
		this.paymentPolicy = paymentPolicy;
	}

	public String getPaymentInfo() {
		return paymentInfo;
	}

	public void setPaymentInfo(String paymentInfo) {
		this.paymentInfo = paymentInfo;
	}

	public Date getContractDate() {
		return contractDate;
	}

	public void setContractDate(Date contractDate) {
		this.contractDate = contractDate;
	}

	/**
	 * The contract date as dd/MM/yyyy, the form the contract forms post back; null when there is
	 * no contract date.
	 */
	public String getContract_date_fmt() {
		if (contractDate == null) {
			return null;
		}
		return new SimpleDateFormat("dd/MM/yyyy").format(contractDate);
	}

	public Date getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(Date expiredDate) {
		this.expiredDate = expiredDate;
	}

	public boolean isAutoExtendedContract() {
		return autoExtendedContract;
	}

	public void setAutoExtendedContract(boolean autoExtendedContract) {
		this.autoExtendedContract = autoExtendedContract;
	}

	public Map<String, String> getChargingServices() {
		return chargingServices;
	}

	public void setChargingServices(Map<String, String> chargingServices) {
		this.chargingServices = chargingServices;
	}

	public boolean getHasHardCopy() {
		return hasHardCopy;
	}

	public void setHasHardCopy(boolean hasHardCopy) {
		this.hasHardCopy = hasHardCopy;
	}

	public boolean getHasHardCardCopy() {
		return hasHardCardCopy;
	}

	public void setHasHardCardCopy(boolean hasHardCardCopy) {
		this.hasHardCardCopy = hasHardCardCopy;
	}

	public boolean getHasHardSmsCopy() {
		return hasHardSmsCopy;
	}

	public void setHasHardSmsCopy(boolean hasHardSmsCopy) {
		this.hasHardSmsCopy = hasHardSmsCopy;
	}

	public boolean getHasHardWapCopy() {
		return hasHardWapCopy;
	}

	public void setHasHardWapCopy(boolean hasHardWapCopy) {
		this.hasHardWapCopy = hasHardWapCopy;
	}

	public boolean getHasHardIacCopy() {
		return hasHardIacCopy;
	}

	public void setHasHardIacCopy(boolean hasHardIacCopy) {
		this.hasHardIacCopy = hasHardIacCopy;
	}

	public boolean getHasHardBankCopy() {
		return hasHardBankCopy;
	}

	public void setHasHardBankCopy(boolean hasHardBankCopy) {
		this.hasHardBankCopy = hasHardBankCopy;
	}

	public String getHardContractFile() {
		return hardContractFile;
	}

	public void setHardContractFile(String hardContractFile) {
		this.hardContractFile = hardContractFile;
	}

	public String getHardCardContractFile() {
		return hardCardContractFile;
	}

	public void setHardCardContractFile(String hardCardContractFile) {
		this.hardCardContractFile = hardCardContractFile;
	}

	public String getHardSmsContractFile() {
		return hardSmsContractFile;
	}

	public void setHardSmsContractFile(String hardSmsContractFile) {
		this.hardSmsContractFile = hardSmsContractFile;
	}

	public String getHardWapContractFile() {
		return hardWapContractFile;
	}

	public void setHardWapContractFile(String hardWapContractFile) {
		this.hardWapContractFile = hardWapContractFile;
	}

	public String getHardIacContractFile() {
		return hardIacContractFile;
	}

	public void setHardIacContractFile(String hardIacContractFile) {
		this.hardIacContractFile = hardIacContractFile;
	}

	public String getHardBankContractFile() {
		return hardBankContractFile;
	}

	public void setHardBankContractFile(String hardBankContractFile) {
		this.hardBankContractFile = hardBankContractFile;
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

	public boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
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

	// Utilities

	/**
	 * Whether the signed paper copies cover the given charging service: the main contract's copy
	 * and, for CARD, SMS, WAP, IAC or BANK (any case), that service's own copy.
	 */
	public boolean checkHardCopy(String chargingService) {
		if (!hasHardCopy) {
			return false;
		}
		if ("CARD".equalsIgnoreCase(chargingService)) {
			return hasHardCardCopy;
		} else if ("SMS".equalsIgnoreCase(chargingService)) {
			return hasHardSmsCopy;
		} else if ("WAP".equalsIgnoreCase(chargingService)) {
			return hasHardWapCopy;
		} else if ("IAC".equalsIgnoreCase(chargingService)) {
			return hasHardIacCopy;
		} else if ("BANK".equalsIgnoreCase(chargingService)) {
			return hasHardBankCopy;
		}
		return true;
	}

	/**
	 * The day the money of a transaction made at the given time is transferred, by the payment
	 * policy "<cycle days>_<transfer day>": the cycle ends on the 15th or on the last day of the
	 * month (a 15-day cycle ends on the 15th for the first half of the month), and the transfer
	 * comes that many days after the cycle's end. For example 30_15 gives the 15th of the next
	 * month and 15_1 on the 10th gives the 16th. A policy that cannot be read gives the time
	 * itself. "15+1" is read as 15_1.
	 */
	public Date getTranferDate(Date time) {
		try {
			String[] policy = StringUtils.trimToEmpty(paymentPolicy).split("[_+]");
			int cycleDays = Integer.parseInt(policy[0]);
			int transferDay = Integer.parseInt(policy[1]);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(time);
			if (cycleDays <= 15 && calendar.get(Calendar.DAY_OF_MONTH) <= 15) {
				calendar.set(Calendar.DAY_OF_MONTH, 15);
			} else {
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			calendar.add(Calendar.DAY_OF_MONTH, transferDay);
			return calendar.getTime();
		} catch (Exception e) {
			return time;
		}
	}
}
