/*
 * Lets a logged-in merchant simulate an incoming SMS (MO) against their own endpoint.
 * formBackingObject prefills the form with the account's keys, a fresh request id, a UTC timestamp
 * and a default short code. On submit, onSubmit builds the parameter string, signs it with
 * HMAC-SHA256 and appends it with the signature to the endpoint URL. It then sends a GET and
 * checks the JSON reply, storing each intermediate value back on the form for the success view.
 * All requests share one static HttpClient backed by a connection pool and one date format guarded
 * by synchronization.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.HmacSHA256;
import vn.bravotra.common.MapUtil;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.SmsSandBoxForm;

public class SMSSandBoxController extends AbstractProtectedFormController{

	private static MultiThreadedHttpConnectionManager connectionManager = null;
	private static HttpClient client;
	private static DateFormat isoDateTimeFormat;

	static {
		if (connectionManager == null) {

			connectionManager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			// Up to 100 connections per host and 5000 in total, with 20-second socket and connect
			// timeouts.
			params.setDefaultMaxConnectionsPerHost(100);
			params.setMaxTotalConnections(5000);
			params.setParameter("http.socket.timeout", 20000);
			params.setParameter("http.connection.timeout", 20000);
			connectionManager.setParams(params);
		}

		if (client == null) {
			client = new HttpClient(connectionManager);
		}

		// The 'Z' is a literal, so the UTC time zone must be set for the suffix to be true.
		isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}


	/**
	 * Gives a 32-character hex id built from a random UUID with its dashes removed.
	 */
	private String generateRequestId(){
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replace("-", "");
	}

	/**
	 * SimpleDateFormat keeps mutable state, so every format and parse on the shared instance locks
	 * it.
	 */
	private static String formatIsoDate(Date date){
		synchronized (isoDateTimeFormat) {
			return isoDateTimeFormat.format(date);
		}
	}

	private static Date parseIsoDate(String source) throws ParseException{
		synchronized (isoDateTimeFormat) {
			return isoDateTimeFormat.parse(source);
		}
	}

	/**
	 * Takes the text before the first space and lowercases it: "INP 1707" gives "inp", and an
	 * empty message gives "".
	 */
	private String getCommandCode(String mo){
		String firstWord = null;

		if(mo.contains(" ")){
			firstWord = mo.substring(0, mo.indexOf(" "));
		}else{
			firstWord = mo;
		}

		return firstWord.trim().toLowerCase();
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// Relies on the protected-controller base to ensure a logged-in account is in the session.
		Account account = (Account) request.getSession().getAttribute("account_logined");

		SmsSandBoxForm smsSandBoxForm = new SmsSandBoxForm();
		smsSandBoxForm.setAccessKey(account.getAccess_key());
		smsSandBoxForm.setSecretKey(account.getSecret());
		smsSandBoxForm.setRequestId(generateRequestId());
		smsSandBoxForm.setRequestTime(formatIsoDate(new Date()));
		smsSandBoxForm.setShortCode("8738");

		return smsSandBoxForm;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		SmsSandBoxForm sandBoxForm = null;

		try {
			sandBoxForm = (SmsSandBoxForm) command;

			String commandCode = getCommandCode(StringUtils.trimToEmpty(sandBoxForm.getMoMessage()));

			String msisdn = Utils.getFormatedMsisdn(StringUtils.trimToEmpty(sandBoxForm.getMsisdn()));
			sandBoxForm.setMsisdn(msisdn);

			String urlEndpoint = sandBoxForm.getMoUrl();
			String access_key = sandBoxForm.getAccessKey();
			String mo_message = sandBoxForm.getMoMessage();
			String request_id = sandBoxForm.getRequestId();
			String request_time = sandBoxForm.getRequestTime();
			String short_code = sandBoxForm.getShortCode();
			String secret = sandBoxForm.getSecretKey();

			// The request time is parsed back from the submitted text; if it is not in the ISO
			// pattern, the ParseException sends the user back to the form.
			String data = generateParameters(access_key, commandCode, mo_message, msisdn, request_id,  parseIsoDate(request_time), short_code);
			sandBoxForm.setData(data);

			String signature = generateSignature(access_key, commandCode, mo_message, msisdn, request_id,  parseIsoDate(request_time), short_code, secret);
			sandBoxForm.setSignature(signature);

			// The signature is computed again inside, from the same values, so it matches the one
			// shown on the form.
			String apiRequest = generateRequestApiURL(urlEndpoint, access_key, commandCode, mo_message, msisdn, request_id, parseIsoDate(request_time), short_code, secret);
			sandBoxForm.setApiRequest(apiRequest);

			String apiResponse = getApiResponse(apiRequest);
			sandBoxForm.setApiResponse(apiResponse);

			boolean isSuccess = validateApiResponse(apiResponse);
			sandBoxForm.setIsSuccess(isSuccess);

		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the form is redisplayed and no sandbox result is put on the request.
			return showForm(request, errors, getFormView());
		}
		request.setAttribute("smsSandBox", sandBoxForm);
		return new ModelAndView(getSuccessView());
	}

	/**
	 * Returns the body on HTTP 200, null for any other status, and the exception message on an I/O
	 * error; the validator then rejects both null and such a message.
	 */
	private String getApiResponse(String url) {
		logger.info(url);
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		GetMethod method = new GetMethod(url);
		try {
			method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			int response = client.executeMethod(method);
			if (response == 200) {
				String result = new String(method.getResponseBody(), "UTF-8");
				return result;
			}
			return null;
		} catch (IOException e) {
			logger.info(e);
			return e.getMessage();
		} finally {
			// Returns the pooled connection whatever the outcome.
			method.releaseConnection();
		}
	}

	/**
	 * The parameters go in the same order as the signed string, with the signature added last.
	 */
	private String generateRequestApiURL(String urlEndpoint, String access_key, String command, String mo_message, String msisdn, String request_id, Date request_time, String short_code, String secret){
		String signature = generateSignature(access_key, command, mo_message, msisdn, request_id, request_time, short_code, secret);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_key", access_key);
		params.put("command", command);
		params.put("mo_message",mo_message);
		params.put("msisdn", msisdn);
		params.put("request_id",request_id);
		params.put("request_time", formatIsoDate(request_time));
		params.put("short_code",short_code);
		params.put("signature",signature);

		String apiRequest = urlEndpoint;
		// Uses "&" when the endpoint already carries a query string and "?" otherwise.
		apiRequest += apiRequest.indexOf("?") != -1 ? "&" : "?";
		apiRequest += MapUtil.mapToHttpQueryString(params);

		return apiRequest;
	}

	/**
	 * The reply counts as success only with status 0 or 1, an "sms" key, and a type of text or
	 * wap_push in any case. getInt also accepts numeric strings, so
	 * {"status":"1","sms":"hi","type":"TEXT"} passes. Unparseable input returns false.
	 */
	private boolean validateApiResponse(String apiResponse){
		if(StringUtils.isEmpty(apiResponse)){
			return false;
		}

		try {
			JSONObject jsonResp = new JSONObject(apiResponse);

			if(!jsonResp.has("status")){
				return false;
			}

			int status = jsonResp.getInt("status");
			if(status == 0 || status == 1){
				//OK
			}else{
				return false;
			}

			if(!jsonResp.has("sms")){
				return false;
			}

			String sms = jsonResp.getString("sms");

			if(!jsonResp.has("type")){
				return false;
			}

			String type = jsonResp.getString("type");
			if("text".equalsIgnoreCase(type)
					|| "wap_push".equalsIgnoreCase(type)){
				return true;
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private String generateParameters(final String access_key, 
			final String command, 
			final String mo_message,
			final String msisdn,
			final String request_id,
			final Date request_time,
			final String short_code){
		// Insertion order fixes the order of the signed string, so the receiver must rebuild it in
		// the same key order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_key", access_key);
		params.put("command", command);
		params.put("command", command);
		params.put("mo_message", mo_message);
		params.put("msisdn", msisdn);
		params.put("request_id", request_id);
		params.put("request_time", formatIsoDate(request_time));
		params.put("short_code", short_code);

		String urlParameters = MapUtil.mapToQueryString(params);
		return urlParameters;
	}

	private String generateSignature(final String access_key, 
			final String command, 
			final String mo_message,
			final String msisdn,
			final String request_id,
			final Date request_time,
			final String short_code,
			final String secretKey){

		String urlParameters =  generateParameters(access_key, command, mo_message, msisdn, request_id, request_time, short_code);

		// The secret key signs the unsigned parameter string.
		HmacSHA256 hmacSHA256 = new HmacSHA256(secretKey);
		return hmacSHA256.sign(urlParameters);
	}

	/**
	 * Content type 0 maps to "text"; every other value maps to "wap_push".
	 */
	private String getMTMessageType(int contentType){
		return contentType == 0 ? "text" : "wap_push";
	}

	/**
	 * Sends one fixed URL through the shared client and prints the reply.
	 */
	public static void main(String[] args) {
		String url = "http://sms-gateway.example/gateway?access_key=YOUR_ACCESS_KEY&command=inp&mo_message=inp+1707&msisdn=84900000000&request_id=fc13119355014cc182c0023f9a0b02e2&request_time=2014-04-21T17%3A42%3A56Z&short_code=8738&signature=YOUR_SIGNATURE";
		SMSSandBoxController temp = new SMSSandBoxController();
		String result = temp.getApiResponse(url);
		System.out.println(result);
	}


}
