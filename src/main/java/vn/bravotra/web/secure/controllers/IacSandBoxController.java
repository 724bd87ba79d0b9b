/*
 * Lets a logged-in merchant simulate a signed incoming message request against their own endpoint
 * and inspect each stage. The form starts with the account's access and secret keys. On submit,
 * the command code and phone number are normalised and a request id and UTC time are generated.
 * The parameters are built in a fixed order, signed with HMAC-SHA256 using the secret, appended to
 * the endpoint URL, sent as a GET and the response checked. Every intermediate value is stored on
 * the form, which is exposed to the success view as request attribute "iacSandBox". One static
 * HttpClient and one static date format are shared by all requests.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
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
import vn.bravotra.web.models.IacSandBoxForm;

public class IacSandBoxController extends AbstractProtectedFormController {
	/**
	 * The connection pool and client are static, so all requests on all threads share them. The
	 * pool allows 100 connections per host and 5000 in total, with 20-second socket and connect
	 * timeouts.
	 */
	private static MultiThreadedHttpConnectionManager connectionManager = null;
	private static HttpClient client = null;
	
	private static DateFormat isoDateTimeFormat = null;
	static{
		if(connectionManager==null){
			connectionManager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			params.setDefaultMaxConnectionsPerHost(100);
			params.setMaxTotalConnections(5000);
			params.setParameter("http.socket.timeout", 20000);
			params.setParameter("http.connection.timeout", 20000);
			connectionManager.setParams(params);
		}
		if(client==null){
			client = new HttpClient(connectionManager);
		}
		
		 // 'Z' is a literal suffix, which is correct only because the zone is set to UTC. For
		 // example, midnight UTC on the first of a month formats as "yyyy-MM-01T00:00:00Z".
		 isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		 isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		 
	}
	
	private static String formatIsoTime(Date date){
		// SimpleDateFormat keeps mutable state, so access to the shared instance is serialised
		// with its own lock.
		synchronized(isoDateTimeFormat){
			return isoDateTimeFormat.format(date);
		}
	}
	
	private String generateRequestId(String msisdn){
		UUID uuid = UUID.randomUUID();
    	// The UUID is reduced to 32 hex characters without dashes and placed between pipes,
    	// followed by the phone number.
    	return "mw_9029|"+ uuid.toString().replace("-", "")+ "|"+msisdn;
	}
	
	/**
	 * Returns the lower-cased first space-delimited word. "Nap 10000" becomes "nap". An input
	 * starting with a space gives "", because the first space is at index 0. A null input throws,
	 * and onSubmit turns that into a redisplayed form.
	 */
	private String getCommandCode(String mo){
		String firstWord = null;
		if(mo.contains(" ")){
			firstWord = mo.substring(0, mo.indexOf(" "));
		}else {
			firstWord = mo;
		}
		return firstWord.trim().toLowerCase();
	}
	
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// A missing session account makes the next line throw.
		Account account = (Account) request.getSession().getAttribute("account_logined");
    	IacSandBoxForm iacSandBoxForm = new IacSandBoxForm();
    	iacSandBoxForm.setAccessKey(account.getAccess_key());
    	iacSandBoxForm.setSecretKey(account.getSecret());
		return iacSandBoxForm;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
			Object command, BindException errors) throws Exception {
		
		IacSandBoxForm iacSandBoxForm = null;
		try{
			iacSandBoxForm = (IacSandBoxForm) command;
    		// The command code is reduced to its first word and written back, so the page shows
    		// the value that was actually signed.
    		String command_code = StringUtils.trimToEmpty(getCommandCode(iacSandBoxForm.getCommand_code()));
    		iacSandBoxForm.setCommand_code(command_code);
    		String msisdn = Utils.getFormatedMsisdn(StringUtils.trimToEmpty(iacSandBoxForm.getMsisdn()));
    		iacSandBoxForm.setMsisdn(msisdn);
    		String amount = StringUtils.trimToEmpty(iacSandBoxForm.getAmount());
    		// The endpoint is used exactly as entered, without trimming.
    		String urlEndpoint = iacSandBoxForm.getMoUrl();
    		
    		String access_key = iacSandBoxForm.getAccessKey();
    		String mo_message = iacSandBoxForm.getMo_message();
    		String request_id = generateRequestId(msisdn);
    		iacSandBoxForm.setRequestId(request_id);
    		Date request_time = new Date();
    		// The same Date instance is formatted here and in every later step, so the displayed
    		// time, the signed time and the sent time match.
    		iacSandBoxForm.setRequestTime(formatIsoTime(request_time));
    		String secret = iacSandBoxForm.getSecretKey();
    		
    		//1. generate url parameters
    		String data = generateParameters(access_key, amount, command_code, mo_message, msisdn, request_id, request_time);
    		iacSandBoxForm.setData(data);
    		//2. generagte signature
    		String signature = generateSignature(access_key, amount, command_code, mo_message, msisdn, request_id, request_time, secret);
    		iacSandBoxForm.setSignature(signature);
    		
    		//3. generate request api url sent to the MO endpoint
    		String apiRequest = generateRequestApiURL(urlEndpoint, access_key, amount, command_code, mo_message, msisdn, request_id, request_time, secret);
    		iacSandBoxForm.setApiRequest(apiRequest);
    		
    		//4. perform request
    		String apiResponse = getApiResponse(apiRequest);
    		iacSandBoxForm.setApiResponse(apiResponse);
    		
    		//5. validate response
    		boolean isSuccess = validateApiResponse(apiResponse);
    		iacSandBoxForm.setIsSuccess(isSuccess);
		}catch(Exception ex){
			ex.printStackTrace();
			// Any failure shows the input form again instead of the result view.
			return showForm(request, errors, getFormView());
		}
		request.setAttribute("iacSandBox", iacSandBoxForm);
		return  new ModelAndView(getSuccessView());
	}
	
	private String getApiResponse(String url){
		logger.info(url);
        // The charset is set on the shared client's parameters on every call.
        client.getParams().setParameter("http.protocol.content-charset", "UTF-8"); 
        GetMethod method = new GetMethod(url);
        try{
            method.setRequestHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            int response = client.executeMethod(method);
            // A non-200 status returns null and the body is ignored, so validation then fails.
            if (response != HttpStatus.SC_OK) {
            	return null;
            }
            String result = new String(method.getResponseBody(), "UTF-8");
            return result;
        }catch(IOException e){
        	logger.info(e);
        	// The I/O error message is returned as if it were the response body and is then
        	// checked like any body.
        	return e.getMessage();
        }finally {
            // Releasing in finally returns the connection to the shared pool on every path.
            method.releaseConnection();
        }
	}
	
	private String generateRequestApiURL(String urlEndpoint, String access_key,String amount, String command_code,String mo_message, 
			String msisdn, String request_id,Date request_time,String secret) {
		// The parameters match generateParameters in order and values, with the signature added
		// last.
		String signature = generateSignature(access_key, amount, command_code, mo_message, msisdn, request_id, request_time, secret);
		//sample response => {"status": 1,"sms": "WCG_SMS","type": "text","user_info": "{\"type\": \"CONTRACT\",\"session\": \"${session}$\"}"}
		
		Map<String, String> params = new LinkedHashMap<String, String>();
    	params.put("access_key", access_key);
    	params.put("amount", amount);
    	params.put("command_code", command_code);
    	params.put("error_code", "WCG-0000");
    	params.put("error_message", "Giao dich thuc hien thanh cong");
    	params.put("mo_message", mo_message);
    	params.put("msisdn", msisdn);
    	params.put("request_id", request_id);
    	params.put("request_time", formatIsoTime(request_time));
    	params.put("signature", signature);
    	
		String apiRequest = urlEndpoint;
		// An endpoint without a '?' gets '?' before the query, and one that already has a query
		// gets '&'.
		apiRequest+=(apiRequest.indexOf("?")!=-1?"&":"?");
		apiRequest+=MapUtil.mapToHttpQueryString(params);
		return apiRequest;
	}


	/**
	 * Success requires a JSON object with status 0 or 1, an "sms" key and type "text" or
	 * "wap_push" (case-insensitive). Empty input, parse errors and wrong types all give false.
	 */
	private boolean validateApiResponse(String apiResponse) {
		if(StringUtils.isEmpty(apiResponse))
			return false;
		
		try{
			JSONObject jsonResp = new JSONObject(apiResponse);
			if(!jsonResp.has("status"))
				return false;
			int status = jsonResp.getInt("status");
			if(status==0 || status==1){
				//do nothing
			}else{
				return false;
			}
			
			if(!jsonResp.has("sms"))
				return false;
			// Only the value's readability as a string matters here; an exception from this read
			// makes the check false.
			jsonResp.getString("sms");
			
			if(!jsonResp.has("type"))
				return false;
			String type = jsonResp.getString("type");
			if("text".equalsIgnoreCase(type) || "wap_push".equalsIgnoreCase(type)){
				return true;
			}else{
				return false;
			}
		}catch(Exception ex){
			return false;
		}
	}

	private String generateParameters(String access_key,String amount, String command_code,String mo_message,String msisdn, String request_id,Date request_time) {
    	// LinkedHashMap keeps insertion order, so the string, and therefore the signature, always
    	// lists the fields in this fixed sequence.
    	Map<String, String> params = new LinkedHashMap<String, String>();
    	params.put("access_key", access_key);
    	params.put("amount", amount);
    	params.put("command_code", command_code);
    	params.put("error_code", "WCG-0000");
    	params.put("error_message", "Giao dich thuc hien thanh cong");
    	params.put("mo_message", mo_message);
    	params.put("msisdn", msisdn);
    	params.put("request_id", request_id);
    	params.put("request_time", formatIsoTime(request_time));
    	return MapUtil.mapToQueryString(params);
    	
	}
	
	private String generateSignature(String access_key, String amount, String command_code, String mo_message,
			String msisdn, String request_id, Date request_time, String secret) {
		// The signature is an HMAC-SHA256 over the unsigned parameter string, keyed with the
		// account's secret.
		String urlParameters = generateParameters(access_key, amount, command_code, mo_message, msisdn, request_id, request_time);
    	HmacSHA256 hmacSHA256 = new HmacSHA256(secret);
    	return hmacSHA256.sign(urlParameters);
	}
	
	public static void main(String[] args){
	}

}
