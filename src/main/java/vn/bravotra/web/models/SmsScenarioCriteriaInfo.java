/*
 * Serializable value pairing criteria text with a response message and an stt number, built
 * through one of three constructors.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

public class SmsScenarioCriteriaInfo implements  Serializable{
	
	private int stt;			// So thu tu
	private String criteria;    // Noi dung kich ban
	private String respMessage; // Noi dung tin nhan phan hoi
	
	/**
	 * Starts both strings as empty rather than null, and stt at its default 0.
	 */
	public SmsScenarioCriteriaInfo() {
		this.criteria = new String();
		this.respMessage = new String();
	}
	
	/**
	 * Leaves stt at 0; set it through the three-argument constructor or setStt.
	 */
	public SmsScenarioCriteriaInfo(String criteria, String respMessage) {
		super();
		this.criteria = criteria;
		this.respMessage = respMessage;
	}
	
	/**
	 * Fills all three fields; super() only runs Object's constructor.
	 */
	public SmsScenarioCriteriaInfo(int stt,String criteria, String respMessage) {
		super();
		this.stt = stt;
		this.criteria = criteria;
		this.respMessage = respMessage;
	}

	public int getStt() {
		return stt;
	}

	public void setStt(int stt) {
		this.stt = stt;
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
