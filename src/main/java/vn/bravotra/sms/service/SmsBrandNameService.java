package vn.bravotra.sms.service;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Sends a text under a brand name through the SMS brand-name gateway at gatewayUrl (setting
 * sms.gateway.url). The request is a UTF-8 form POST of brandname, msisdn (as 84xxxxxxxxx) and
 * message; the gateway answers JSON {"status":0,...} when it accepts the text, any other status
 * with a "description" when not. Every failure is thrown, so callers can tell a text that was not
 * sent. Every text goes out under brandName (setting sms.brandname).
 */
public class SmsBrandNameService {
	private static final Logger logger = Logger.getLogger(SmsBrandNameService.class);

	private String gatewayUrl;
	private String brandName;

	private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	public SmsBrandNameService() {
		client.getParams().setParameter("http.socket.timeout", 20000);
		client.getParams().setParameter("http.connection.timeout", 20000);
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
	}

	public void setGatewayUrl(String gatewayUrl) {
		this.gatewayUrl = gatewayUrl;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public void sendSMSMessage(String msisdn, String content) throws Exception {
		send(msisdn, content);
	}

	public void sendSMSMessageToStaff(String msisdn, String content) throws Exception {
		send(msisdn, content);
	}

	public void sendSMSMessageToMerchant(String msisdn, String content) throws Exception {
		send(msisdn, content);
	}

	private void send(String msisdn, String content) throws Exception {
		PostMethod post = new PostMethod(gatewayUrl);
		post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		post.setRequestBody(new NameValuePair[] { new NameValuePair("brandname", StringUtils.trimToEmpty(brandName)),
				new NameValuePair("msisdn", StringUtils.trimToEmpty(msisdn)),
				new NameValuePair("message", StringUtils.trimToEmpty(content)) });
		try {
			int httpStatus = client.executeMethod(post);
			String body = post.getResponseBodyAsString();
			logger.info(new StringBuilder(brandName).append("|").append(msisdn).append("|").append(httpStatus).append("|").append(body).toString());
			if (httpStatus != HttpStatus.SC_OK) {
				throw new Exception("SMS gateway answered HTTP " + httpStatus);
			}
			JSONObject json = new JSONObject(body);
			if (json.optInt("status", -1) != 0) {
				throw new Exception("SMS not sent to " + msisdn + ": " + json.optString("description"));
			}
		} finally {
			post.releaseConnection();
		}
	}
}
