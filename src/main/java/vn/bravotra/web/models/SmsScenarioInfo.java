package vn.bravotra.web.models;

import vn.bravotra.charging.sms.pojo.SmsScenario;

/**
 * An SMS scenario as the edit screen shows it: its row number, its criteria joined into one string and their count.
 */
public class SmsScenarioInfo extends SmsScenario {
	private int stt;
	private String data;
	private int total;

	public int getStt() {
		return stt;
	}

	public void setStt(int stt) {
		this.stt = stt;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
