package vn.bravotra.common;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

import vn.bravotra.counter.dao.CounterDAO;

/**
 * Generates the keys of merchant products and accounts, and product codes from a Mongo counter.
 */
public class GeneratorUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * A new access key: 20 random lower-case hex characters.
	 */
	public static String generateAccessKey() {
		return randomHex(10);
	}

	/**
	 * A new secret: 32 random lower-case hex characters.
	 */
	public static String generateSecret() {
		return randomHex(16);
	}

	/**
	 * The next value of the counter seqName, as text. Each call advances the counter, so two
	 * calls never give the same code.
	 */
	public static String generateProductCode(CounterDAO counterDAO, String seqName) {
		return Long.toString(counterDAO.getNextSequence(seqName));
	}

	/**
	 * numBytes random bytes written as lower-case hex, so the text is twice as long.
	 */
	public static String randomHex(int numBytes) {
		byte[] bytes = new byte[numBytes];
		random.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}
}
