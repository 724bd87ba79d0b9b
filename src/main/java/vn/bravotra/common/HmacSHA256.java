package vn.bravotra.common;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Signs request parameters with HMAC-SHA256 under a secret key.
 */
public class HmacSHA256 {

	private final String secretKey;

	public HmacSHA256(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * HMAC-SHA256 of the UTF-8 bytes of data, keyed by the UTF-8 bytes of the secret key, as 64
	 * lower-case hex characters.
	 */
	public String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(StringUtils.getBytesUtf8(secretKey), "HmacSHA256"));
			return Hex.encodeHexString(mac.doFinal(StringUtils.getBytesUtf8(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
