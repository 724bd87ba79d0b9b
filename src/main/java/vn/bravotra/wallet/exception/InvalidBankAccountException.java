/*
 * Checked WalletException subclass whose message is built around the given account string.
 */
package vn.bravotra.wallet.exception;

public class InvalidBankAccountException extends WalletException {

	public InvalidBankAccountException(final String account) {
		super("A user with the email " + account + " already exists"); 
	}
}
