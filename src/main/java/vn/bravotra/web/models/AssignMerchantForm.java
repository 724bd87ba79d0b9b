/*
 * Plain holder for two strings, merchant and depertment, with accessors; each FIELD_ constant
 * spells the name of one of those properties.
 */
package vn.bravotra.web.models;

public class AssignMerchantForm {
	public static String FIELD_MERCHANT = "merchant";
	public static String FIELD_DEPERTMENT = "depertment";
	private String merchant;
	private String depertment;
	public String getMerchant() {
		return merchant;
	}
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	public String getDepertment() {
		return depertment;
	}
	public void setDepertment(String depertment) {
		this.depertment = depertment;
	}
}
