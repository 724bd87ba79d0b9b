package vn.bravotra.merchant.tools;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Asks each card-gateway address to flush its cache (a GET of its clear-cache page) after merchant
 * profiles or rates change. A gateway that fails or cannot be reached is logged and the next one is
 * asked.
 */
public class ApiLayerCacheCleaner {
	private static final Logger logger = Logger.getLogger(ApiLayerCacheCleaner.class);

	public void run(List<String> urls) {
		if (urls == null) {
			return;
		}
		HttpClient client = new HttpClient();
		client.getParams().setParameter("http.socket.timeout", 10000);
		client.getParams().setParameter("http.connection.timeout", 10000);
		for (String url : urls) {
			GetMethod get = new GetMethod(url);
			try {
				int status = client.executeMethod(get);
				logger.info("Clear cache " + url + "|" + status + "|" + get.getResponseBodyAsString());
			} catch (Exception e) {
				logger.error("Clear cache " + url + " failed", e);
			} finally {
				get.releaseConnection();
			}
		}
	}
}
