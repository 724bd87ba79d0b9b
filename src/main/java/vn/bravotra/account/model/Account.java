package vn.bravotra.account.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A user of the site, merchant or staff, stored in Accounts. The underscored field names are the
 * stored keys, and AccountDAO.update(username, field, value) names them directly (status,
 * verify_email, password, raw_password, email, full_name, phone, language, tags), so a rename
 * must change those callers too.
 * 
 * Roles are plain strings: merchant, merchant_manager, staff, staff_manager, admin,
 * operation_manager, biz_supporter, customer_care, book_keeper, billing, reporter, share_holder,
 * marketing_manager. A staff member holds "staff" plus the role of its department, and a
 * department head adds "staff_manager"; the is...() helpers below read these combinations.
 * owner is the username of the account that manages this one, and tags hold its department
 * (e.g. "SU0").
 */
@Document(collection = "Accounts")
@TypeAlias("account")
public class Account implements Serializable {

	@Id
	private String id;

	@Indexed
	private String username;
	private String password;
	private String raw_password;
	private String salt;
	private String access_key;
	private String secret;

	@Indexed
	private String email;
	@Indexed
	private String phone;
	private String full_name;
	private String language;

	// e.g. "unactived" on registration, "verified" once the email link is followed
	private String status;

	@Indexed
	private String[] roles;
	@Indexed
	private String owner;
	@Indexed
	private String[] tags;
	private String referer;

	private boolean verify_email;
	private boolean verify_phone;

	@DBRef
	private Identity identity;

	@DBRef
	private BillingInformation billingInformation;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time;

	/**
	 * True when the account holds any one of the given roles. Same as checkRoles.
	 */
	public boolean checkRole(String... roles) {
		return checkRoles(roles);
	}

	/**
	 * True when the account holds any one of the given roles; roles are compared exactly. An
	 * account without roles, or a call without roles, gives false.
	 */
	public boolean checkRoles(String... roles) {
		if (this.roles == null || roles == null) {
			return false;
		}
		for (String role : roles) {
			for (String myRole : this.roles) {
				if (myRole != null && myRole.equals(role)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isStaff() {
		return checkRole("staff");
	}

	public boolean isAdmin() {
		return isStaff() && checkRole("admin");
	}

	/**
	 * An admin who is also an operation manager: the only one that may activate merchant profiles
	 * or cancel a running one.
	 */
	public boolean isSysAdmin() {
		return isAdmin() && checkRole("operation_manager");
	}

	public boolean isOperator() {
		return isStaff() && checkRole("operation_manager");
	}

	public boolean isBizSupporter() {
		return isStaff() && checkRole("biz_supporter");
	}

	public boolean isBizSupportManager() {
		return isBizSupporter() && checkRole("staff_manager");
	}

	/**
	 * Business staff: a staff member managing merchants.
	 */
	public boolean isBizStaff() {
		return isStaff() && checkRole("merchant_manager");
	}

	/**
	 * Head of a business department: business staff that also manages staff.
	 */
	public boolean isBizManager() {
		return isBizStaff() && checkRole("staff_manager");
	}

	/**
	 * Any account managing merchants, staff or not.
	 */
	public boolean isMerchantManager() {
		return checkRole("merchant_manager");
	}

	public boolean isMerchant() {
		return checkRole("merchant");
	}

	public boolean isBookKeeper() {
		return isStaff() && checkRole("book_keeper");
	}

	public boolean isBilling() {
		return isStaff() && checkRole("billing");
	}

	public boolean isCustomerCare() {
		return isStaff() && checkRole("customer_care");
	}

	public boolean isCustomerCareManager() {
		return isCustomerCare() && checkRole("staff_manager");
	}

	public boolean isReporter() {
		return isStaff() && checkRole("reporter");
	}

	public boolean isShareHolder() {
		return isStaff() && checkRole("share_holder");
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRaw_password() {
		return raw_password;
	}

	public void setRaw_password(String raw_password) {
		this.raw_password = raw_password;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getAccess_key() {
		return access_key;
	}

	public void setAccess_key(String access_key) {
		this.access_key = access_key;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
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

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String[] getRoles() {
		return roles;
	}

	public void setRoles(String[] roles) {
		this.roles = roles;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public boolean getVerify_email() {
		return verify_email;
	}

	public void setVerify_email(boolean verify_email) {
		this.verify_email = verify_email;
	}

	public boolean getVerify_phone() {
		return verify_phone;
	}

	public void setVerify_phone(boolean verify_phone) {
		this.verify_phone = verify_phone;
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
}
