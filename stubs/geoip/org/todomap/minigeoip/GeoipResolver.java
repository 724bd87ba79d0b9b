// Stand-in for the minigeoip library's GeoipResolver, which no package registry serves: only
// getCountryCode, which HttpServiceImpl calls to pick the layout (Vietnamese for VN or an unknown
// address, English otherwise). It reads IPv4 ranges from the ranges.txt resource beside this class,
// one range a line: "first-address last-address country-code", with '#' starting a comment.
package org.todomap.minigeoip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GeoipResolver {

	private final List<long[]> ranges = new ArrayList<long[]>();
	private final List<String> countries = new ArrayList<String>();

	public GeoipResolver() throws IOException {
		InputStream in = GeoipResolver.class.getResourceAsStream("ranges.txt");
		if (in == null) {
			throw new IOException("ranges.txt not found beside " + GeoipResolver.class.getName());
		}
		load(in);
	}

	private void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash != -1) {
					line = line.substring(0, hash);
				}
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 3) {
					ranges.add(new long[] { toNumber(parts[0]), toNumber(parts[1]) });
					countries.add(parts[2].toUpperCase());
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * The country code of the first range holding the address, or null for an address outside
	 * every range or not an IPv4 address.
	 */
	public String getCountryCode(String address) {
		long number = toNumber(address);
		if (number < 0) {
			return null;
		}
		for (int i = 0; i < ranges.size(); i++) {
			if (ranges.get(i)[0] <= number && number <= ranges.get(i)[1]) {
				return countries.get(i);
			}
		}
		return null;
	}

	/**
	 * A dotted IPv4 address as a number, or -1.
	 */
	private static long toNumber(String address) {
		if (address == null) {
			return -1;
		}
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long number = 0;
		try {
			for (String part : parts) {
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255) {
					return -1;
				}
				number = number * 256 + value;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return number;
	}
}
