/*
 * A plain bean with five text properties, each held as given and exposed through its own getter
 * and setter pair, with no checks on any value.
 */
package vn.bravotra.charging.card.models;

import java.io.Serializable;

/**
 * The embeddable card top-up form of a merchant: keys, the product whose access key it posts, and its HTML.
 */
public class CardToupForm implements Serializable {
	private String merchantApiDeposit;
	private String accessKey;
	private String secretKey;
	private String product;
	/**
	 * The bean property name is ma_nhung, underscore included, so any form binding or template
	 * must use that exact name.
	 */
	private String ma_nhung;

	public String getMerchantApiDeposit() {
		return merchantApiDeposit;
	}

	public void setMerchantApiDeposit(String merchantApiDeposit) {
		this.merchantApiDeposit = merchantApiDeposit;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getMa_nhung() {
		return ma_nhung;
	}

	public void setMa_nhung(String ma_nhung) {
		this.ma_nhung = ma_nhung;
	}
}
