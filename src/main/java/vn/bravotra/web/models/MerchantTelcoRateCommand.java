package vn.bravotra.web.models;

/**
 * One telco's rate in a merchant or provider rate list: the telco-and-rate form of
 * {@link TelcoRateRangeCommand}, whose range and view fields stay null here.
 */
public class MerchantTelcoRateCommand extends TelcoRateRangeCommand {

	public MerchantTelcoRateCommand(String telco, double rate) {
		super(telco, rate);
	}
}
