package vn.bravotra.account.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A merchant's identity papers, stored in Identities, one per username. Accounts and merchant
 * profiles link to it by DBRef, so it must be saved (and so have an id) before it is linked.
 */
@Document(collection = "Identities")
@TypeAlias("identity")
public class Identity implements Serializable {

	@Id
	private String id;

	@Indexed
	private String username;

	// identity card number
	private String identity;
	// file names of the uploaded scans
	private String identityImage;
	private String identityImage2;
	private String placeOfIssue;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date dateOfIssue;

	// set by staff once the papers are checked; a verified identity is no longer edited
	private boolean verify;
	private String verify_by;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date verify_time;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getPlaceOfIssue() {
		return placeOfIssue;
	}

	public void setPlaceOfIssue(String placeOfIssue) {
		this.placeOfIssue = placeOfIssue;
	}

	public Date getDateOfIssue() {
		return dateOfIssue;
	}

	public void setDateOfIssue(Date dateOfIssue) {
		this.dateOfIssue = dateOfIssue;
	}

	public boolean getVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public String getVerify_by() {
		return verify_by;
	}

	public void setVerify_by(String verify_by) {
		this.verify_by = verify_by;
	}

	public Date getVerify_time() {
		return verify_time;
	}

	public void setVerify_time(Date verify_time) {
		this.verify_time = verify_time;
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
