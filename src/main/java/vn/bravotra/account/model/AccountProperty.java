/*
 * Holds one named value of an account as a plain bean mapped to AccountProperties; the mapping
 * reads and writes the fields directly, and the accessors expose every field except id.
 */
package vn.bravotra.account.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A named flag of an account, stored in AccountProperties: param is the name (e.g.
 * "card_charging_has_econtract") and value its value (e.g. "yes").
 */
@Document(collection = "AccountProperties")
@TypeAlias("accountProperty")
public class AccountProperty implements Serializable {

	@Id
	private String id;

	/**
	 * username and param are indexed separately, which speeds lookups by either but does not make
	 * a username and param pair unique.
	 */
	@Indexed
	private String username;
	@Indexed
	private String param;
	private String value;

	/**
	 * The annotation only sets how Spring formats the date when binding request values, not how
	 * MongoDB stores it.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
}
