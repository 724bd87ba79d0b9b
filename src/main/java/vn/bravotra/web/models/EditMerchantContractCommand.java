/*
 * Mutable form bean for one merchant contract, bound by property name from request parameters. The
 * page must use contract_date_fmt and file_icon with their underscores as written. It is not
 * Serializable, and file_icon refers to an upload that lasts only for the request.
 */
package vn.bravotra.web.models;

import org.springframework.web.multipart.MultipartFile;

/**
 * The form of a merchant contract, for CreateMerchantContractController and
 * EditMerchantContractController; file_icon is the uploaded scan, contract_date_fmt a dd/MM/yyyy date.
 */
public class EditMerchantContractCommand {
	private String merchant;
	private String merchantName;
	private String merchantDesc;
	private String email;
	private String phone;
	private String identity;
	private String contractNo;
	/**
	 * The contract date stays as text here, so an unparseable value is only found by whoever
	 * parses it.
	 */
	private String contract_date_fmt;
	private String contractType;
	private String paymentPolicy;
	private String paymentInfo;
	/**
	 * Read through isAutoExtendedContract, which gives the property name autoExtendedContract. A
	 * missing parameter, as from an unticked checkbox, leaves it false.
	 */
	private boolean autoExtendedContract;
	/**
	 * status is an int, so a form that omits it binds 0, which cannot be told apart from a 0 that
	 * was sent.
	 */
	private int status;
	/**
	 * file_icon stays null when no file part is bound. An empty file input can still bind a file
	 * with no content, so a reader needs to check for content as well as null.
	 */
	private MultipartFile file_icon;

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

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getContract_date_fmt() {
		return contract_date_fmt;
	}

	public void setContract_date_fmt(String contract_date_fmt) {
		this.contract_date_fmt = contract_date_fmt;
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

	public boolean isAutoExtendedContract() {
		return autoExtendedContract;
	}

	public void setAutoExtendedContract(boolean autoExtendedContract) {
		this.autoExtendedContract = autoExtendedContract;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public MultipartFile getFile_icon() {
		return file_icon;
	}

	public void setFile_icon(MultipartFile file_icon) {
		this.file_icon = file_icon;
	}
}
