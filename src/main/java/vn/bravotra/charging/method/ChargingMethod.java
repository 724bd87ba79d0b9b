package vn.bravotra.charging.method;

import java.util.Map;

/**
 * A charging method (card, SMS, WAP, IAC, bank) with the share of each price that comes back as
 * revenue, set on the CDR extractors' beans. rates maps an operator code ("VMS", "VNP", ... or
 * "DEFAULT") to a map from the price as text to a percentage, e.g. {"DEFAULT": {"10000": "70"}}.
 */
public class ChargingMethod {

	private String name;
	private Map<String, Map<String, String>> rates;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Map<String, String>> getRates() {
		return rates;
	}

	public void setRates(Map<String, Map<String, String>> rates) {
		this.rates = rates;
	}
}
