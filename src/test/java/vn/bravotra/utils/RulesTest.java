/*
 * Pins the fixed results of the Utils date, hash and phone-number helpers and of AES and
 * HmacSHA256, with each test calling the static helpers directly and sharing no state.
 */
package vn.bravotra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import vn.bravotra.common.HmacSHA256;

/**
 * The rules of Utils, AES and HmacSHA256 that sign-in, registration links, reports and SMS rest on.
 */
public class RulesTest {

	@Test
	public void shiftsTimesToVietNamWallClockForMongoAndBack() {
		Date utcNoon = new Date(1373544000000L); // 2013-07-11 12:00 UTC
		// Going to Mongo time adds 7 × 3,600,000 = 25,200,000 ms and the display conversion
		// subtracts it again, so the round trip returns the same instant.
		assertEquals(1373544000000L + 7 * 3600000L, Utils.convertToMongoDBTime(utcNoon).getTime());
		assertEquals(utcNoon, Utils.mongoDbTimeToDisplayTime(Utils.convertToMongoDBTime(utcNoon)));
		assertNull(Utils.convertToMongoDBTime(null));
	}

	@Test
	public void boundsTheDayOfADate() throws Exception {
		// Both bounds are formatted in the same default zone the date was parsed in, and 29
		// February checks a leap day.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date date = format.parse("2016-02-29 15:42:10.123");
		assertEquals("2016-02-29 00:00:00.000", format.format(Utils.getStartOfDay(date)));
		assertEquals("2016-02-29 23:59:59.999", format.format(Utils.getEndOfDay(date)));
	}

	@Test
	public void hashesPasswordsWithMd5OfPasswordAndSalt() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.encryptMD5("abc"));
		assertEquals("5f933566e6a228758725650790720349", Utils.getAccountHashedPassword("pass", "word"));
	}

	@Test
	public void findsMobileOperatorOfANumberInAnyForm() {
		assertEquals("VNP", Utils.findMobileOperatorCode("0912345678"));
		assertEquals("VTM", Utils.findMobileOperatorCode("84983456789"));
		assertEquals("VMS", Utils.findMobileOperatorCode("+84 90 123 4567"));
		assertEquals("VNP", Utils.findMobileOperatorCode("01231234567"));
		// A nine-digit number and one starting 024 both give null instead of an operator code.
		assertNull(Utils.findMobileOperatorCode("091234567"));
		assertNull(Utils.findMobileOperatorCode("0241234567"));
		assertNull(Utils.findMobileOperatorCode(null));
		// Formatting drops the spaces and turns the leading 0 into the 84 prefix.
		assertEquals("84912345678", Utils.getFormatedMsisdn("0912 345 678"));
	}

	@Test
	public void encryptsWithAesSoOnlyTheSameKeyReadsItBack() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		String cipher = AES.encrypt(key, "u=nguyễn&t=1374000000000");
		assertEquals("u=nguyễn&t=1374000000000", AES.decrypt(key, cipher));
		// A wrong key may either throw or return other text; both count as not reading the
		// plaintext back.
		String read;
		try {
			read = AES.decrypt("fedcba9876543210".getBytes("UTF-8"), cipher);
		} catch (Exception wrongKey) {
			read = null;
		}
		assertNotEquals("u=nguyễn&t=1374000000000", read);
	}

	@Test
	public void signsWithHmacSha256AsRfc4231() {
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				new HmacSHA256("Jefe").sign("what do ya want for nothing?"));
	}
}
