package vn.bravotra.web.models;

/**
 * One telco's rate as the comparison screens use it: the telco-and-rate form of
 * {@link TelcoRateRangeCommand}, whose range and view fields stay null here.
 */
public class TelcoRateCommand extends TelcoRateRangeCommand {

	public TelcoRateCommand(String telco, double rate) {
		super(telco, rate);
	}
}
