/*
 * Looks up the country of an IP address over HTTP through the ipinfodb country endpoint. A static
 * block builds one pooled connection manager and client that every instance shares. getIpInfo
 * sends a GET and returns the parsed JSON body, or null on failure; getCountryCode builds on it
 * and returns only the countryCode field.
 */
package vn.bravotra.utils;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class IPInfoUtil {
	
	private static final Logger logger = Logger.getLogger(IPInfoUtil.class);
	
	private String apiUrl = "http://api.ipinfodb.com/v3/ip-country/";
	private String apiKey = "YOUR_IPINFODB_API_KEY";
	
	private static MultiThreadedHttpConnectionManager connectionManager = null;

	private static HttpClient client = null;
	
	static {
		// Both checks pass because the fields start null and the static block runs once per class;
		// the pool allows 100 connections per host, 5000 in total, and 10-second socket and
		// connect timeouts.
		if(connectionManager == null) {
			connectionManager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			params.setDefaultMaxConnectionsPerHost(100); // defaultMaxConnectionsPerHost
			params.setMaxTotalConnections(5000); // maxTotalConnections
			params.setParameter("http.socket.timeout", Integer.valueOf(10000)); // socketTimeout
			params.setParameter("http.connection.timeout", Integer.valueOf(10000)); // connectionTimeout
			connectionManager.setParams(params);
		}
		if (client == null) {
			client = new org.apache.commons.httpclient.HttpClient(connectionManager);
		}
	}
	
	public JSONObject getIpInfo(String ip) {
		// This charset is set on the shared client, so it applies to every request made through
		// it.
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		GetMethod method = new GetMethod(apiUrl);
		JSONObject json = null;
		try {
			method.setQueryString(new NameValuePair[]{new NameValuePair("key", apiKey),new NameValuePair("ip", StringUtils.trimToEmpty(ip)),new NameValuePair("format", "json")});
			// the query string carries the API key, so only the looked-up ip is printed
			System.out.println("ip=" + StringUtils.trimToEmpty(ip));
			int rs = client.executeMethod(method);
			// A non-200 status gives null without reading the body; the finally block still
			// releases the connection back to the pool.
			if (rs != 200) return null;
			
			String resp = method.getResponseBodyAsString();
			logger.info(resp);
			json = new JSONObject(resp);
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			method.releaseConnection();
		}
		
		return json;
	}
	
	
	public String getCountryCode(String ip) {
		try {
			JSONObject json = this.getIpInfo(ip);
			// Either key missing, or a statusCode other than OK, gives null; for example
			// {"statusCode":"ok","countryCode":"VN"} returns VN.
			if (json == null || !json.has("statusCode") || !json.has("countryCode")) return null;
			if (!"OK".equalsIgnoreCase(json.getString("statusCode"))) return null;
			return json.getString("countryCode"); 
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	
}
