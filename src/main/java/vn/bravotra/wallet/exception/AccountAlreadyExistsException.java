/*
 * Checked WalletException subclass whose message states that a user with the given account as
 * email already exists.
 */
package vn.bravotra.wallet.exception;

public class AccountAlreadyExistsException extends WalletException {

	public AccountAlreadyExistsException(final String account) {
		super("A user with the email " + account + " already exists"); 
	}
}
