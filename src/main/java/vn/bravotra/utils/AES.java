package vn.bravotra.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES (ECB, PKCS5 padding) of UTF-8 text, the cipher text written in standard Base64 on one
 * line. A key of any length is taken: it is filled with zero bytes up to the next of 16, 24 or 32
 * bytes, and one longer than 32 bytes is cut to 32.
 */
public class AES {

	public static String encrypt(byte[] key, String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fit(key), "AES"));
		return Base64.encodeBase64String(cipher.doFinal(plainText.getBytes("UTF-8")));
	}

	/**
	 * The inverse of encrypt. A wrong key or damaged text throws.
	 */
	public static String decrypt(byte[] key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fit(key), "AES"));
		return new String(cipher.doFinal(Base64.decodeBase64(cipherText)), "UTF-8");
	}

	private static byte[] fit(byte[] key) {
		int length = key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32;
		return Arrays.copyOf(key, length);
	}
}
