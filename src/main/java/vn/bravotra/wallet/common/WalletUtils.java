package vn.bravotra.wallet.common;

import java.util.UUID;

/**
 * Identifiers of the wallet ledger: one reference for a money movement, shared by the rows of the accounts it
 * touches, and one id for each of those rows.
 */
public class WalletUtils {

	public static String generateTransactionRef() {
		return "W" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8);
	}

	public static String generateTransactionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
