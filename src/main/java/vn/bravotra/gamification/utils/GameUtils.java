/*
 * Static helpers: one makes short random codes from a hexadecimal alphabet, and a main routine
 * reads a tab-separated resource of labels and command codes into a static map, printing each line
 * that has more than one column to standard output.
 */
package vn.bravotra.gamification.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

import vn.bravotra.email.service.EmailService;

public class GameUtils {

    private static String CHARACTERS = "0123456789abcdef";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateGifCode() {
        // Each of the 6 characters is drawn by SecureRandom from indices 0 to 15 of CHARACTERS,
        // giving 16^6 = 16,777,216 possible codes. Both flags are false, so every drawn character
        // is accepted.
        return RandomStringUtils.random(6, 0, CHARACTERS.length(), false, false, CHARACTERS.toCharArray(), RANDOM);
    }
    
    /**
     * Only main fills this map. Labels keep the order in which the file lists them, and a repeated
     * label replaces its earlier list.
     */
    private static Map<String, List<String>> cmdCodeMap = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/web/apps/secure/sms_command_code.txt"), "UTF-8"))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Column 0 is the label and the remaining columns are codes. A line with no tab
				// gives a single column and is skipped.
				String[] arr = line.split("\t");
				if (arr.length > 1) {
					System.out.println(line);
					String label = arr[0];
					List<String> lsCommandCode = new ArrayList<>();
					for (int i = 1; i < arr.length; i++) {
						String cmdCode = arr[i];
						// Empty columns, such as those from doubled tabs, are dropped, and a label
						// whose codes are all empty is not stored.
						if (StringUtils.isNotEmpty(cmdCode)) {
							lsCommandCode.add(cmdCode);
						}
					}
					if (lsCommandCode != null && lsCommandCode.size() > 0) {
						cmdCodeMap.put(label, lsCommandCode);
					}
				}
			}
		}
	}
}
