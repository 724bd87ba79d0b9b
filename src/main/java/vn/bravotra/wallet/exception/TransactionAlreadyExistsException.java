/*
 * Checked WalletException subclass that passes the caller's message through unchanged.
 */
package vn.bravotra.wallet.exception;

public class TransactionAlreadyExistsException extends WalletException {

	public TransactionAlreadyExistsException(final String message) {
		super(message); 
	}
}
