/*
 * Plain mutable form bean that Spring fills by matching each request parameter to a setter with
 * the same property name. The page must therefore use the underscored names, such as expiry_date,
 * payment_info or hard_card_contract_file, exactly as they stand. Unlike the serializable form
 * beans, it does not implement Serializable. Its MultipartFile fields refer to uploads that last
 * only for the request that carried them. Rates and flags are primitives, so a parameter that is
 * not sent leaves 0.0 or false, never null.
 */
package vn.bravotra.web.models;

import org.springframework.web.multipart.MultipartFile;

/**
 * The form of a merchant profile, as created by CreateMerchantProfileController and edited by
 * EditMerchantProfileController: contract, rates (telco ranges come as request parameters),
 * hard-copy scans, identity and billing information. Dates are dd/MM/yyyy text.
 */
public class CreateMerchantProfileCommand {
	private String merchant;
	private String merchantName;
	private String merchantDesc;
	private String email;
	private String phone;
	private String contractNo;
	/**
	 * contractDate and expiry_date stay as text. A value that does not match the expected date
	 * pattern is only found by the code that parses it later.
	 */
	private String contractDate;
	private String expiry_date;
	private String contractType;
	private String paymentPolicy;
	private String payment_info;
	/**
	 * billingCycle is an int, so a form that omits it binds 0, which reads the same as a cycle of
	 * 0 that was actually sent.
	 */
	private int billingCycle;
	/**
	 * Read through isAutoExtendedContract, so its property name is autoExtendedContract. An
	 * unticked checkbox sends no parameter and leaves it false.
	 */
	private boolean autoExtendedContract;
	/**
	 * The six hard-copy flags pair with the six upload fields below: one for the whole contract,
	 * then one each for card, sms, wap, iac and bank. Their getters use the get prefix, which
	 * JavaBeans accepts for boolean, so the properties stay hasHardCopy, hasHardCardCopy and so
	 * on.
	 */
	private boolean hasHardCopy;
	private boolean hasHardCardCopy;
	private boolean hasHardSmsCopy;
	private boolean hasHardWapCopy;
	private boolean hasHardIacCopy;
	private boolean hasHardBankCopy;
	/**
	 * Each upload belongs to the flag of the same channel. A field with no file part stays null,
	 * while an empty file input in a multipart form can still bind a file with no content, so a
	 * reader needs to check both before storing anything.
	 */
	private MultipartFile hard_contract_file;
	private MultipartFile hard_card_contract_file;
	private MultipartFile hard_sms_contract_file;
	private MultipartFile hard_wap_contract_file;
	private MultipartFile hard_iac_contract_file;
	private MultipartFile hard_bank_contract_file;
	/**
	 * The default-rate choices are strings rather than booleans, again one general and one per
	 * channel. An unticked checkbox sends nothing and leaves its field null, so the meaning
	 * depends on the value the page sends when the field is set.
	 */
	private String usingDefaultRate;
	private String usingDefaultRateCard;
	private String usingDefaultRateSms;
	private String usingDefaultRateWap;
	private String usingDefaultRateIac;
	private String usingDefaultRateBank;
	/**
	 * The five rates follow the same channel split. A rate that is not sent reads 0.0, which
	 * cannot be told apart from a typed 0 without the matching usingDefaultRate field.
	 */
	private double card_rate;
	private double sms_rate;
	private double wap_rate;
	private double iac_rate;
	private double bank_rate;
	/**
	 * identity holds the document number. identityImage and identityImage2 are plain strings
	 * rather than uploads, so they carry whatever text the page sends back, while a new image
	 * arrives through identity_file.
	 */
	private String identity;
	private String identityImage;
	private String identityImage2;
	/**
	 * dateOfIssue and placeOfIssue describe the identity document. Like the contract dates they
	 * are text, and they are not parsed here.
	 */
	private String dateOfIssue;
	private String placeOfIssue;
	private MultipartFile identity_file;
	/**
	 * Defaults to false, so a form that omits the parameter reads as not verified. It is read
	 * through getIdentityVerified, so its property name is identityVerified.
	 */
	private boolean identityVerified;
	/**
	 * billing_type and the five bank fields are free text with no format or presence check here. A
	 * missing one stays null rather than empty.
	 */
	private String billing_type;
	private String bank_account_holder;
	private String bank_account_number;
	private String bank_name;
	private String bank_city;
	private String bank_branch;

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

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getContractDate() {
		return contractDate;
	}

	public void setContractDate(String contractDate) {
		this.contractDate = contractDate;
	}

	public String getExpiry_date() {
		return expiry_date;
	}

	public void setExpiry_date(String expiry_date) {
		this.expiry_date = expiry_date;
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

	public String getPayment_info() {
		return payment_info;
	}

	public void setPayment_info(String payment_info) {
		this.payment_info = payment_info;
	}

	public int getBillingCycle() {
		return billingCycle;
	}

	public void setBillingCycle(int billingCycle) {
		this.billingCycle = billingCycle;
	}

	public boolean isAutoExtendedContract() {
		return autoExtendedContract;
	}

	public void setAutoExtendedContract(boolean autoExtendedContract) {
		this.autoExtendedContract = autoExtendedContract;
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

	public MultipartFile getHard_contract_file() {
		return hard_contract_file;
	}

	public void setHard_contract_file(MultipartFile hard_contract_file) {
		this.hard_contract_file = hard_contract_file;
	}

	public MultipartFile getHard_card_contract_file() {
		return hard_card_contract_file;
	}

	public void setHard_card_contract_file(MultipartFile hard_card_contract_file) {
		this.hard_card_contract_file = hard_card_contract_file;
	}

	public MultipartFile getHard_sms_contract_file() {
		return hard_sms_contract_file;
	}

	public void setHard_sms_contract_file(MultipartFile hard_sms_contract_file) {
		this.hard_sms_contract_file = hard_sms_contract_file;
	}

	public MultipartFile getHard_wap_contract_file() {
		return hard_wap_contract_file;
	}

	public void setHard_wap_contract_file(MultipartFile hard_wap_contract_file) {
		this.hard_wap_contract_file = hard_wap_contract_file;
	}

	public MultipartFile getHard_iac_contract_file() {
		return hard_iac_contract_file;
	}

	public void setHard_iac_contract_file(MultipartFile hard_iac_contract_file) {
		this.hard_iac_contract_file = hard_iac_contract_file;
	}

	public MultipartFile getHard_bank_contract_file() {
		return hard_bank_contract_file;
	}

	public void setHard_bank_contract_file(MultipartFile hard_bank_contract_file) {
		this.hard_bank_contract_file = hard_bank_contract_file;
	}

	public String getUsingDefaultRate() {
		return usingDefaultRate;
	}

	public void setUsingDefaultRate(String usingDefaultRate) {
		this.usingDefaultRate = usingDefaultRate;
	}

	public String getUsingDefaultRateCard() {
		return usingDefaultRateCard;
	}

	public void setUsingDefaultRateCard(String usingDefaultRateCard) {
		this.usingDefaultRateCard = usingDefaultRateCard;
	}

	public String getUsingDefaultRateSms() {
		return usingDefaultRateSms;
	}

	public void setUsingDefaultRateSms(String usingDefaultRateSms) {
		this.usingDefaultRateSms = usingDefaultRateSms;
	}

	public String getUsingDefaultRateWap() {
		return usingDefaultRateWap;
	}

	public void setUsingDefaultRateWap(String usingDefaultRateWap) {
		this.usingDefaultRateWap = usingDefaultRateWap;
	}

	public String getUsingDefaultRateIac() {
		return usingDefaultRateIac;
	}

	public void setUsingDefaultRateIac(String usingDefaultRateIac) {
		this.usingDefaultRateIac = usingDefaultRateIac;
	}

	public String getUsingDefaultRateBank() {
		return usingDefaultRateBank;
	}

	public void setUsingDefaultRateBank(String usingDefaultRateBank) {
		this.usingDefaultRateBank = usingDefaultRateBank;
	}

	public double getCard_rate() {
		return card_rate;
	}

	public void setCard_rate(double card_rate) {
		this.card_rate = card_rate;
	}

	public double getSms_rate() {
		return sms_rate;
	}

	public void setSms_rate(double sms_rate) {
		this.sms_rate = sms_rate;
	}

	public double getWap_rate() {
		return wap_rate;
	}

	public void setWap_rate(double wap_rate) {
		this.wap_rate = wap_rate;
	}

	public double getIac_rate() {
		return iac_rate;
	}

	public void setIac_rate(double iac_rate) {
		this.iac_rate = iac_rate;
	}

	public double getBank_rate() {
		return bank_rate;
	}

	public void setBank_rate(double bank_rate) {
		this.bank_rate = bank_rate;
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

	public String getIdentityImage2() {
		return identityImage2;
	}

	public void setIdentityImage2(String identityImage2) {
		this.identityImage2 = identityImage2;
	}

	public String getDateOfIssue() {
		return dateOfIssue;
	}

	public void setDateOfIssue(String dateOfIssue) {
		this.dateOfIssue = dateOfIssue;
	}

	public String getPlaceOfIssue() {
		return placeOfIssue;
	}

	public void setPlaceOfIssue(String placeOfIssue) {
		this.placeOfIssue = placeOfIssue;
	}

	public MultipartFile getIdentity_file() {
		return identity_file;
	}

	public void setIdentity_file(MultipartFile identity_file) {
		this.identity_file = identity_file;
	}

	public boolean getIdentityVerified() {
		return identityVerified;
	}

	public void setIdentityVerified(boolean identityVerified) {
		this.identityVerified = identityVerified;
	}

	public String getBilling_type() {
		return billing_type;
	}

	public void setBilling_type(String billing_type) {
		this.billing_type = billing_type;
	}

	public String getBank_account_holder() {
		return bank_account_holder;
	}

	public void setBank_account_holder(String bank_account_holder) {
		this.bank_account_holder = bank_account_holder;
	}

	public String getBank_account_number() {
		return bank_account_number;
	}

	public void setBank_account_number(String bank_account_number) {
		this.bank_account_number = bank_account_number;
	}

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	public String getBank_city() {
		return bank_city;
	}

	public void setBank_city(String bank_city) {
		this.bank_city = bank_city;
	}

	public String getBank_branch() {
		return bank_branch;
	}

	public void setBank_branch(String bank_branch) {
		this.bank_branch = bank_branch;
	}
}
