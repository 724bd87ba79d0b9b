/*
 * Implements a sandbox form that lets a logged-in user try the card top-up API with their own
 * access and secret keys. formBackingObject fills the form with the account's keys, and
 * referenceData supplies the card types. onSubmit builds the parameter string and its HMAC-SHA256
 * signature, plus a display URL for the request. It then posts the fields to the configured top-up
 * URL through one static, pooled HTTP client shared by every instance. The signed string,
 * signature, display URL and raw response are stored on the form and shown in the success view.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.card.dao.CardCdrDAO;
import vn.bravotra.common.HmacSHA256;
import vn.bravotra.common.MapUtil;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.CardSandBoxForm;

public class CardSandBoxController extends AbstractProtectedFormController {

	/** The card top-up API that the request is posted to, and the address shown with the request (settings). */
	private String topupUrl;
	private String topupDisplayUrl;

	public void setTopupUrl(String topupUrl) {
		this.topupUrl = topupUrl;
	}

	public void setTopupDisplayUrl(String topupDisplayUrl) {
		this.topupDisplayUrl = topupDisplayUrl;
	}

	/**
	 * The static block runs once per class load, so both fields are always null there. It gives a
	 * pool of 100 connections per host and 5000 in total, with 10-second connect and read
	 * timeouts.
	 */
	private static MultiThreadedHttpConnectionManager connectionManager = null;
	private static HttpClient client = null;
	static {
		if (connectionManager == null) {
			connectionManager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			params.setDefaultMaxConnectionsPerHost(100);
			params.setMaxTotalConnections(5000);
			params.setParameter(HttpConnectionManagerParams.SO_TIMEOUT, 10000);
			params.setParameter(HttpConnectionManagerParams.CONNECTION_TIMEOUT, 10000);
			connectionManager.setParams(params);
		}
		if (client == null) {
			client = new HttpClient(connectionManager);
		}
	}

	/**
	 * Produces the exact string that gets signed, with fields in the fixed order access_key, pin,
	 * serial, type and values inserted as given. For example ("k", "s", "p", "t") gives
	 * "access_key=k&pin=p&serial=s&type=t".
	 */
	public String generateParametor(String accessKey, String serial, String pin, String type) {
		String urlParameters = "access_key=${access_key}&pin=${pin}&serial=${serial}&type=${type}";
		urlParameters = urlParameters.replace("${access_key}", accessKey);
		urlParameters = urlParameters.replace("${type}", type);
		urlParameters = urlParameters.replace("${pin}", pin);
		urlParameters = urlParameters.replace("${serial}", serial);
		return urlParameters;
	}

	/**
	 * The signature covers only the string from generateParametor, keyed by secretKey. Changing
	 * the field order or names there changes every signature.
	 */
	public String generateSignature(String accessKey, String secretKey, String serial, String pin, String type) {
		String urlParameters = generateParametor(accessKey, serial, pin, type);
		HmacSHA256 hmacSHA256 = new HmacSHA256(secretKey);
		return hmacSHA256.sign(urlParameters);
	}

	/**
	 * Returns the response body for any status except 501 Not Implemented; for that status and for
	 * an IOException it returns null. The connection is always released in finally, so the shared
	 * pool is not exhausted.
	 */
	public String sendRequest(String access_key, String serial, String pin, String type, String signature) {
		String charset = "UTF-8";
		// This sets the charset on the shared client's parameters, so it applies to every request
		// made through that client.
		client.getParams().setParameter("http.protocol.content-charset", charset);
		PostMethod post = new PostMethod(topupUrl);
		BufferedReader br = null;
		try {
			// add request header
			post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new NameValuePair("access_key", access_key));
			nameValuePairs.add(new NameValuePair("serial", serial));
			nameValuePairs.add(new NameValuePair("pin", pin));
			nameValuePairs.add(new NameValuePair("type", type));
			nameValuePairs.add(new NameValuePair("signature", signature));

			NameValuePair[] test = new NameValuePair[nameValuePairs.size()];
			// The posted fields follow the order access_key, serial, pin, type, signature; this
			// order differs from the signed string's.
			post.setRequestBody(nameValuePairs.toArray(test));
			String responseBodyAsString = null;

			// Execute The Method
			int returnCode = client.executeMethod(post);
			if (returnCode == HttpStatus.SC_NOT_IMPLEMENTED) {
				System.err.println("The Post method is not implemented by this URI");
				// still consume the response body
				responseBodyAsString = post.getResponseBodyAsString();
			} else {
				responseBodyAsString = post.getResponseBodyAsString();
				return responseBodyAsString;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the connection back to the connection manager
			post.releaseConnection();
			if (br != null) {
				try {
					br.close();
				} catch (Exception fe) {
				}
			}
		}
		return null;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// Requires a logged-in account in the session; the keys are prefilled from it.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		CardSandBoxForm cardSandBoxForm = new CardSandBoxForm();
		cardSandBoxForm.setAccessKey(account.getAccess_key());
		cardSandBoxForm.setSecretKey(account.getSecret());
		return cardSandBoxForm;
	}

	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) throws Exception {

		CardCdrDAO cardCdrDAO = ServiceFinder.getContext(request).getBean("cardCdrDAO",
				CardCdrDAO.class);
		CardSandBoxForm cardSandBoxForm = null;
		try {
			cardSandBoxForm = (CardSandBoxForm) command;
			String data = generateParametor(cardSandBoxForm.getAccessKey(), cardSandBoxForm.getSerial(),
					cardSandBoxForm.getPin(), cardSandBoxForm.getType());
			cardSandBoxForm.setData(data);
			String signature = generateSignature(cardSandBoxForm.getAccessKey(), cardSandBoxForm.getSecretKey(),
					cardSandBoxForm.getSerial(), cardSandBoxForm.getPin(), cardSandBoxForm.getType());
			cardSandBoxForm.setSignature(signature);
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("access_key", cardSandBoxForm.getAccessKey());
			params.put("pin", cardSandBoxForm.getPin());
			params.put("serial", cardSandBoxForm.getSerial());
			params.put("type", cardSandBoxForm.getType());
			params.put("signature", cardSandBoxForm.getSignature());
			// The displayed URL uses topupDisplayUrl and a query string with the signature
			// appended, while the request itself is posted to topupUrl.
			String apiRequest = topupDisplayUrl + "?"+MapUtil.mapToHttpQueryString(params);
			cardSandBoxForm.setApiRequest(apiRequest);
			String apiResponse = sendRequest(cardSandBoxForm.getAccessKey(), cardSandBoxForm.getSerial(),
					cardSandBoxForm.getPin(), cardSandBoxForm.getType(), signature);
			cardSandBoxForm.setApiResponse(apiResponse);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building or sending the request sends the user back to the form
			// view.
			return showForm(request, errors, getFormView());
		}
		// The card types are set again because the success view does not get referenceData.
		request.setAttribute("types", cardCdrDAO.findAllCardTypes());
		request.setAttribute("cardSandBox", cardSandBoxForm);

		return new ModelAndView(getSuccessView());
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		CardCdrDAO cardCdrDAO = ServiceFinder.getContext(request).getBean("cardCdrDAO",
				CardCdrDAO.class);
		Map referenceData = new HashMap();
		referenceData.put("types", cardCdrDAO.findAllCardTypes());
		return referenceData;
	}
}
