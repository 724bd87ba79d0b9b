package vn.bravotra.web.models;

/**
 * One telco's rate of a merchant profile, as MerchantProfileConvert lists them; the rate is null
 * when the telco has no amount range.
 */
public class MerchantTelcoRateCommand {
	private String telco;
	private Double rate;

	public MerchantTelcoRateCommand(String telco, Double rate) {
		this.telco = telco;
		this.rate = rate;
	}

	public String getTelco() {
		return telco;
	}

	public Double getRate() {
		return rate;
	}
}
