/*
 * Pairs a criteria string with a reply message; the no-argument constructor starts both as empty
 * strings, while the two-argument one keeps what it is given, including the nulls dbObjectToPojo
 * may pass.
 */
package vn.bravotra.charging.sms.pojo;

import java.io.Serializable;

public class SmsScenarioCriteria implements Serializable {
	private String criteria;
	private String respMessage;

	public SmsScenarioCriteria() {
		this.criteria = new String();
		this.respMessage = new String();
	}
	
	public SmsScenarioCriteria(String criteria, String respMessage) {
		this.criteria = criteria;
		this.respMessage = respMessage;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public String getRespMessage() {
		return respMessage;
	}

	public void setRespMessage(String respMessage) {
		this.respMessage = respMessage;
	}
}
