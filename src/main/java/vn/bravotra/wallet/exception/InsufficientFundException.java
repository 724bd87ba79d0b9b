/*
 * Checked WalletException subclass that passes the caller's message through unchanged.
 */
package vn.bravotra.wallet.exception;

public class InsufficientFundException extends WalletException {

	public InsufficientFundException(final String message) {
		super(message); 
	}
}
