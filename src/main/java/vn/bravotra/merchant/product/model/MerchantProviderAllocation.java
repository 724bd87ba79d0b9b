package vn.bravotra.merchant.product.model;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A service number (SMS provider) allocated to a merchant, in the MerchantProviderAllocations
 * collection; one per merchant and provider. The type and status are the values that the
 * allocation screen posts (its tabs filter on type "accept" and "reject").
 */
@Document(collection = "MerchantProviderAllocations")
@TypeAlias("merchantProviderAllocation")
public class MerchantProviderAllocation {
	@Id
	private String id;
	private String merchant;
	private String provider;
	private String type;
	private String status;
	/**
	 * The staff member who last edited the allocation.
	 */
	private String account;
	private String logs;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time;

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

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getLogs() {
		return logs;
	}

	public void setLogs(String logs) {
		this.logs = logs;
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
