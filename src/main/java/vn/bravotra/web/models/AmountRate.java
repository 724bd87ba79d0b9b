package vn.bravotra.web.models;

/**
 * One step of a telco's rate table as the comparison screens use it: the same amount threshold
 * and rate as {@link AmountTelcoRate}.
 */
public class AmountRate extends AmountTelcoRate {

	public AmountRate(Long amount, Double rate) {
		super(amount, rate);
	}
}
