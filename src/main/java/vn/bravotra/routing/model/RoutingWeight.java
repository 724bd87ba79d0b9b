/*
 * Holds one provider's routing score for a merchant and operator as four integer components. Their
 * sum, clamped at zero, is the weight used for ordering. It also keeps the formula parameters,
 * rates and day counts the score came from, so a saved document shows how the score was formed.
 * compareTo orders by that clamped sum, which is what lets the router sort providers by weight.
 */
package vn.bravotra.routing.model;

import java.io.Serializable;

public class RoutingWeight implements Serializable,
		Comparable<RoutingWeight> {
	private String provider_contract;
	private String provider_policy;

	/**
	 * Cached total. getWeight overwrites it with the recomputed sum on every call, so a value
	 * given to setWeight lasts only until the next getWeight.
	 */
	private int Weight;

	private int W1i;

	private int W2i;
	private int W3i;
	private int W4i;

	// cac tham so
	private double a;
	private double b;
	private double r;
	
	private double merchant_rate;
	private double provider_rate;
	private int merchant_time;
	private int provider_time;

	public RoutingWeight() {
		super();
		W1i = W2i = W3i = W4i = 0;
		Weight = 0;
	}

	public RoutingWeight(int W1i, int W2i, int W3i, int W4i) {
		super();

		this.W1i = W1i;
		this.W2i = W2i;
		this.W3i = W3i;
		this.W4i = W4i;

		// Negative totals are clamped to zero: components 30, -50, 1 and 0 give a weight of 0, not
		// -19.
		this.Weight = this.W1i + this.W2i + this.W3i + this.W4i;
		this.Weight = this.Weight > 0 ? this.Weight : 0;
	}
	
	public String getProvider_contract() {
		return provider_contract;
	}

	public void setProvider_contract(String provider_contract) {
		this.provider_contract = provider_contract;
	}

	public String getProvider_policy() {
		return provider_policy;
	}

	public void setProvider_policy(String provider_policy) {
		this.provider_policy = provider_policy;
	}

	public int getWeight() {
		Weight = W1i + W2i + W3i + W4i;
		Weight = Weight > 0 ? Weight : 0;

		return Weight;
	}

	public void setWeight(int weight) {
		Weight = weight > 0 ? weight : 0;
	}

	public int getW1i() {
		return W1i;
	}

	public void setW1i(int w1i) {
		W1i = w1i;
	}

	public int getW2i() {
		return W2i;
	}

	public void setW2i(int w2i) {
		W2i = w2i;
	}

	public int getW3i() {
		return W3i;
	}

	public void setW3i(int w3i) {
		W3i = w3i;
	}

	public int getW4i() {
		return W4i;
	}

	public void setW4i(int w4i) {
		W4i = w4i;
	}

	public double getA() {
		return a;
	}

	public void setA(double a) {
		this.a = a;
	}

	public double getB() {
		return b;
	}

	public void setB(double b) {
		this.b = b;
	}

	public double getR() {
		return r;
	}

	public void setR(double r) {
		this.r = r;
	}

	public double getMerchant_rate() {
		return merchant_rate;
	}

	public void setMerchant_rate(double merchant_rate) {
		this.merchant_rate = merchant_rate;
	}

	public int getMerchant_time() {
		return merchant_time;
	}

	public void setMerchant_time(int merchant_time) {
		this.merchant_time = merchant_time;
	}

	public double getProvider_rate() {
		return provider_rate;
	}

	public void setProvider_rate(double provider_rate) {
		this.provider_rate = provider_rate;
	}

	public int getProvider_time() {
		return provider_time;
	}

	public void setProvider_time(int provider_time) {
		this.provider_time = provider_time;
	}

	/**
	 * Computes the same clamped sum as getWeight but in a local variable, so the stored Weight
	 * field is left untouched.
	 */
	public int getFinalWeight() {
		int Weight = W1i + W2i + W3i + W4i;
		Weight = Weight > 0 ? Weight : 0;

		return Weight;
	}
	
	@Override
	public String toString() {
		// Only the first two components appear in the text; W3i, W4i and the total are left out.
		return "[" + "W1i: " + W1i + ", W2i: " + W2i + "]";
	}
		
	@Override
	public int compareTo(RoutingWeight compareWeight) {
		// Subtracts the two clamped sums. Weights 12 and 5 compare as 7, so in ascending order
		// this instance sorts after the other.
		int compareQuantity = compareWeight.getWeight();
		return this.getWeight() - compareQuantity;
	}

}
