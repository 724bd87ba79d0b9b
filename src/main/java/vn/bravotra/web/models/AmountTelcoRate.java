package vn.bravotra.web.models;

/**
 * One step of a telco's rate table: the amount threshold (the key of the rate map) and the rate
 * that applies from it. Both are kept as given, boxed, so either may be null.
 */
public class AmountTelcoRate {
	private Long amount;
	private Double rate;

	public AmountTelcoRate(Long amount, Double rate) {
		this.amount = amount;
		this.rate = rate;
	}

	public Long getAmount() {
		return amount;
	}
	public void setAmount(Long amount) {
		this.amount = amount;
	}
	public Double getRate() {
		return rate;
	}
	public void setRate(Double rate) {
		this.rate = rate;
	}
}
