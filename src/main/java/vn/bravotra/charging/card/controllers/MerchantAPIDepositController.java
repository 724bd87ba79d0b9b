/*
 * Handles a posted card top-up by signing the card data with the merchant product's secret and
 * forwarding it to a configured top-up URL. handleRequest validates the four parameters and looks
 * up the product by access key. It then calls generateSignature, which relies on
 * generateParametor, and sendRequest, parses the JSON reply with Gson, turns its status into a
 * Vietnamese message with createResponseMerchant, and writes the message with displayNotice. A
 * single static HttpClient and its pooled connection manager are shared by every instance and
 * request thread.
 */
package vn.bravotra.charging.card.controllers;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import vn.bravotra.common.HmacSHA256;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;

public class MerchantAPIDepositController implements Controller {
	
	public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}

	//cấu hình connection
	private static int MAX_TOTAL_CONNECTIONS = 5000;
	/**
	 * The pool allows 100 connections per host and 5000 in total, and both the read and connect
	 * timeouts are 10 000 ms.
	 */
	private static int MAX_ROUTE_CONNECTIONS = 100;
	private static int SOCKET_TIMEOUT_MS = 10 * 1000;


	/**
	 * These are created once in the static initializer and shared by all requests, so changes to
	 * their parameters affect every caller.
	 */
	private static MultiThreadedHttpConnectionManager connectionManager;
	private static HttpClient client;
	private MerchantProductDAO merchantProductDAO;
	/** The card top-up API that the signed card is posted to (a setting). */
	private String topupUrl;

	public void setTopupUrl(String topupUrl) {
		this.topupUrl = topupUrl;
	}

	static {
		// http transport params
		// httpClient connection manager
		if (connectionManager == null) {
			connectionManager = new MultiThreadedHttpConnectionManager();

			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			params.setDefaultMaxConnectionsPerHost(MAX_ROUTE_CONNECTIONS);
			params.setMaxTotalConnections(MAX_TOTAL_CONNECTIONS);
			params.setParameter("http.socket.timeout", SOCKET_TIMEOUT_MS); //thoi gian doc
			params.setParameter("http.connection.timeout", SOCKET_TIMEOUT_MS);
			connectionManager.setParams(params);
		}
		if (client == null) {
			client = new HttpClient(connectionManager);
		}
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		response.setContentType("text/html; charset=UTF-8");

		String access_key = request.getParameter("access_key");
		String serial = request.getParameter("serial");
		String pin = request.getParameter("pin");
		String type = request.getParameter("type");
		
		// If any of the four parameters is null or empty, one notice is written and the method
		// stops before any database or HTTP work.
		if(vavidatorString(access_key) 
				|| vavidatorString(serial) 
				|| vavidatorString(pin) 
				|| vavidatorString(type)) {
			 this.displayNotice(response, "Tham số không hợp lệ");
			 return null;
		}
		
		//tim accessKey trong db
		MerchantProduct product =  merchantProductDAO.findMerchantProductByAccessKey(access_key);
		if(product == null) {
			displayNotice(response, "Tham số accessKey không hợp lệ hoặc chưa được kích hoạt");
			return null;
		}
		
		// A product with a null or empty secret writes nothing and returns null, so the client
		// gets an empty body.
		if(!vavidatorString(product.getSecret())) {
			// signature
			String signature = generateSignature(access_key, product.getSecret(), serial, pin, type);
			String apiResponse = sendRequest(access_key, serial, pin, type, signature);
			Gson gson = new Gson();
			// sendRequest returns null on a 501. Gson then yields null, and the
			// notice printed is an empty line.
			ResultAPI obj = gson.fromJson(apiResponse, ResultAPI.class);
			// The message names the product by its app code, not by the access key that was
			// posted.
			String notice = createResponseMerchant(obj, type, product.getApp_code());
			displayNotice(response, notice);
		}
		
		// Returning null from a Spring Controller tells the dispatcher the response was already
		// written, so no view is rendered.
		return null;
	}

	/**
	 * Maps the API status to a message. A null object or null status gives "". For example, status
	 * "00", amount 50000 and type T give "…thẻ T mệnh giá 50000 VNĐ cho mã sản phẩm <app code>".
	 * Statuses "403", "400" and "10" may come from JSON that sendRequest builds itself.
	 */
	String createResponseMerchant(ResultAPI obj, String type, String productCode) {
		String result = "";
		if(obj == null || obj.getStatus() == null) {
			return result;
		}
		
		if("00".equalsIgnoreCase(obj.getStatus())) {
			result = "Bạn vừa nạp thanh công thẻ " + type + " mệnh giá " + obj.getAmount() + " VNĐ"
					+ " cho mã sản phẩm " + productCode;
		}else if("01".equalsIgnoreCase(obj.getStatus())) {
			result = "Loại thẻ không được hỗ trợ hoặc gửi sai giá trị của Loại thẻ (type)";
		}else if("02".equalsIgnoreCase(obj.getStatus())) {
			result = "Thẻ không hợp lệ hoặc đã được sử dụng";
		}else if("10".equalsIgnoreCase(obj.getStatus())) {
			result = "Lỗi không xác định";
		}else if("13".equalsIgnoreCase(obj.getStatus())){
			result = "Lỗi hệ thống nhà mạng";
		}else if("403".equalsIgnoreCase(obj.getStatus())){
			result = "Chữ ký không hợp lệ";
		}else if("400".equalsIgnoreCase(obj.getStatus())){
			result = "Tham số không hợp lệ";
		}else{
			result = "Lỗi không xác định";
		}
		return result;
	}
	public String sendRequest(String access_key, String serial, String pin, String type, String signature) {
		// mac dinh la UTF-8
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		PostMethod post = new PostMethod(topupUrl);
		post.setRequestHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		BufferedReader br = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new NameValuePair("access_key", access_key));
			nameValuePairs.add(new NameValuePair("serial", serial));
			nameValuePairs.add(new NameValuePair("pin", pin));
			nameValuePairs.add(new NameValuePair("type", type));
			nameValuePairs.add(new NameValuePair("signature", signature));
			post.setRequestBody(nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
			
			// A 403 and a 400 are turned into local JSON, a 501 falls through to return null, and
			// every other code returns the raw body unchanged for Gson to parse.
			int returnCode = client.executeMethod(post);
			System.out.println("**** returnCode: " + returnCode);
			if(returnCode == org.apache.commons.httpclient.HttpStatus.SC_FORBIDDEN) {
				return "{\n" + 
						" \"status\": \"403\",\n" + 
						" \"amount\": 0,\n" + 
						" \"description\": \"Chữ ký không hợp lệ\"" +  "}";
			}else if(returnCode == org.apache.commons.httpclient.HttpStatus.SC_BAD_REQUEST) {
				return "{\n" + 
						" \"status\": \"400\",\n" + 
						" \"amount\": 0,\n" + 
						" \"description\": \"Tham số không hợp lệ\"" + "}";
			}else if (returnCode == org.apache.commons.httpclient.HttpStatus.SC_NOT_IMPLEMENTED) {
				System.err.println("The Post method is not implemented by this URI");
				post.getResponseBodyAsString();
			} else {
				// Non-200 codes other than 400, 403 and 501 also reach this branch, so an error
				// page body is handed to Gson as is.
				String str = post.getResponseBodyAsString();
				return str;
			}

		} catch (IOException e) {
			e.printStackTrace();
			// The card's outcome is not known, so report it as an unknown error.
			return "{\n" + 
					" \"status\": \"10\",\n" + 
					" \"amount\": 0,\n" + 
					" \"description\": \"Lỗi không xác định\"" + "}";
		} finally {
			// The finally block runs before any of the returns above, so the pooled connection is
			// always released.
			post.releaseConnection();

			if (br != null)
				try {
					br.close();
				} catch (Exception fe) {
				}
		}
		post.releaseConnection();
		// Only the 501 branch reaches this point.
		return null;
	}

	/**
	 * Produces an HMAC-SHA256 of the exact string from generateParametor, keyed with the product
	 * secret. Any change in key order or value encoding changes the signature.
	 */
	public String generateSignature(String accessKey, String secretKey, String serial, String pin, String type) {
		String urlParameters = generateParametor(accessKey, serial, pin, type);
		HmacSHA256 hmacSHA256 = new HmacSHA256(secretKey);
		return hmacSHA256.sign(urlParameters);
	}

	public String generateParametor(String accessKey, String serial, String pin, String type) {
		// Keys are in alphabetical order and values are inserted raw, without URL encoding. For
		// example, key K, serial S1, pin P1 and type T give
		// "access_key=K&pin=P1&serial=S1&type=T".
		String urlParameters = "access_key=${access_key}&pin=${pin}&serial=${serial}&type=${type}";
		try {
			urlParameters = urlParameters.replace("${access_key}", accessKey);
			urlParameters = urlParameters.replace("${type}", type);
			urlParameters = urlParameters.replace("${pin}", pin);
			urlParameters = urlParameters.replace("${serial}", serial);
		} catch (Exception e) {
			// A null value makes String.replace throw NullPointerException. It is printed here,
			// and the string is returned with its remaining placeholders still in it.
			e.printStackTrace();
		}
		return urlParameters;
	}

	/**
	 * Prints the notice with a trailing newline and closes the writer, which commits the response,
	 * so only one notice can be written per request.
	 */
	public void displayNotice(HttpServletResponse response, String notice) {
		// This replaces the text/html content type set in handleRequest; the charset is named again, as a content
		// type without one drops it (Jetty then writes ISO-8859-1).
		response.setContentType("text/plain; charset=UTF-8");
		try {
			PrintWriter out = response.getWriter();
			out.println(notice);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the input is missing, meaning null or "". A whitespace-only string counts
	 * as present.
	 */
	boolean vavidatorString(String input) {
		if(input == null || "".equalsIgnoreCase(input) || input.length() == 0 ) {
			return true;
		}
		return false;
	}
}
