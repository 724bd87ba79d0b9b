package vn.bravotra.admin.model;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The single MBiz switch document (key "mbiz_config_key"), kept by MBizServlet: whether MBiz mode
 * is on, its rate, the merchants it covers and a log of the SMS commands that changed it.
 */
@Document(collection = "MBizConfig")
public class MBizConfig {
	@Id
	private String id;
	private String key;
	private boolean mbiz;
	private double mbiz_rate;
	private String[] mbiz_merchants;
	private String logs;
	private Date created_time;
	private Date updated_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean getMbiz() {
		return mbiz;
	}

	public void setMbiz(boolean mbiz) {
		this.mbiz = mbiz;
	}

	public double getMbiz_rate() {
		return mbiz_rate;
	}

	public void setMbiz_rate(double mbiz_rate) {
		this.mbiz_rate = mbiz_rate;
	}

	public String[] getMbiz_merchants() {
		return mbiz_merchants;
	}

	public void setMbiz_merchants(String[] mbiz_merchants) {
		this.mbiz_merchants = mbiz_merchants;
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
