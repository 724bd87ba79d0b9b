package vn.bravotra.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MapUtil {

	/**
	 * "k1=v1&k2=v2" in the map's order, names and values URL-encoded in UTF-8. A null value gives
	 * "k=".
	 */
	public static String mapToHttpQueryString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(StringUtils.defaultString(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * "k1=v1&k2=v2" in the map's order, as is, without URL-encoding: the text that request
	 * signatures are computed over. A null value gives "k=".
	 */
	public static String mapToQueryString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(StringUtils.defaultString(entry.getValue()));
		}
		return sb.toString();
	}

	/**
	 * The inverse of mapToHttpQueryString: a modifiable map in the order of the query string. A
	 * leading "?" is skipped, a name without "=" gets "", and a repeated name keeps its last
	 * value. Null or empty text gives an empty map.
	 */
	public static Map<String, String> httpQueryStringToMap(String queryString) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String qs = StringUtils.removeStart(StringUtils.trimToEmpty(queryString), "?");
		try {
			for (String pair : qs.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int idx = pair.indexOf('=');
				String name = idx < 0 ? pair : pair.substring(0, idx);
				String value = idx < 0 ? "" : pair.substring(idx + 1);
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return map;
	}

	/**
	 * A copy of map ordered by value, highest first when desc is true, lowest first otherwise.
	 * Ties keep the order of map.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValues(Map<K, V> map, final boolean desc) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				int comparison = o1.getValue().compareTo(o2.getValue());
				return desc ? -comparison : comparison;
			}
		});
		Map<K, V> sorted = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}
}
