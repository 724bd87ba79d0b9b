/*
 * Servlet that answers every GET with 403 and holds a pooled HTTP client with two helpers: one
 * fetches a URL and the other checks the shape of a reply. The static initializer builds the
 * multi-threaded connection manager and the one HttpClient over it when the class loads, so all
 * threads share them. call() sends a GET through that client and returns the body only on success.
 * validateResponse() accepts a reply if it fits either of two pipe-separated layouts, and main()
 * runs both patterns against a sample reply.
 */
package vn.bravotra.charging.api.sms;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SMS6x86Proxy extends HttpServlet {
  private static final Logger logger = Logger.getLogger("6x86");

  private static MultiThreadedHttpConnectionManager connectionManager = null;
  private static HttpClient client = null;

  /**
   * Logs the URL and sends a GET through the shared client. It returns the body only on HTTP 200;
   * any other status, or any exception, gives null. The finally block hands the connection back to
   * the pool, which holds at most 100 per host.
   */
  private String call(String url) {
    logger.info(url);
    String result = null;
    GetMethod method = new GetMethod(url);
    try {

      //Execute the method.
      int rs = client.executeMethod(method);
      if (rs == HttpServletResponse.SC_OK) {
        result = method.getResponseBodyAsString();
      }

    } catch (Exception e) {
      logger.error(url + "|" + e.getMessage());
      e.printStackTrace();

    } finally {
      //Release the connection.
      method.releaseConnection();
    }
    logger.info("RESPONE: " + result);
    return result;
  }

  /**
   * Null or empty input gives false. find() is used, so a match may start anywhere in the text,
   * and DOTALL lets the tail run across line breaks. The first pattern wants 0, a pipe, two double
   * quotes, a pipe, 0 or 1, a pipe, then anything, as in 0|""|1|hello. The second wants 1, a pipe,
   * some non-empty text, a pipe, 0 or 1, a pipe, then anything.
   */
  private boolean validateResponse(String resp) {
    if (StringUtils.isEmpty(resp)) {
      return false;
    }

    Pattern pRespTextValidator = Pattern.compile("0\\|\"\"\\|(0|1)\\|(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    Matcher matcher = pRespTextValidator.matcher(resp);
    if (matcher.find()) {
      return true;
    }

    Pattern pRespWapPushValidator = Pattern.compile("1\\|.+?\\|(0|1)\\|(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    matcher = pRespWapPushValidator.matcher(resp);
    if (matcher.find()) {
      return true;
    }

    return false;
  }

  final int arrSmsPrice[] = {500, 1000, 2000, 3000, 4000, 5000, 10000, 15000};
  private static Map<String, String> moMap;

  static {
    if (connectionManager == null) {
      connectionManager = new MultiThreadedHttpConnectionManager();

      // Caps the pool at 100 connections per host and 5000 in total, and sets both the connect and
      // the socket-read timeouts to 20000 ms.
      HttpConnectionManagerParams params = new HttpConnectionManagerParams();
      params.setDefaultMaxConnectionsPerHost(100);
      params.setMaxTotalConnections(5000);
      params.setParameter("http.socket.timeout", 20000);
      params.setParameter("http.connection.timeout", 20000);
      connectionManager.setParams(params);
    }

    if (client == null) {
      client = new HttpClient(connectionManager);
    }

    moMap = new HashMap<String, String>();
  }

  /**
   * The request is never read; every GET is answered with 403 Forbidden.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(403);
  }

  /**
   * With this sample the first pattern prints NOT OK, because there is no 0|""| prefix. The second
   * prints OK|1| followed by the trailing link: the lazy .+? stops at the first |1| after the
   * text.
   */
  public static void main(String args[]) {
    String responseMessage = "1|Doc truyen, choi game, ket ban, xem phim, chat...|1|http://wapsite.example";
    Pattern pRespTextValidator = Pattern.compile("0\\|\"\"\\|(0|1)\\|(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    Matcher matcher = pRespTextValidator.matcher(responseMessage);
    if (matcher.find()) {
      System.out.println("OK|" + matcher.group(1) + "|" + matcher.group(2));
    } else {
      System.out.println("NOT OK");
    }

    Pattern pRespWapPushValidator = Pattern.compile("1\\|.+?\\|(0|1)\\|(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    matcher = pRespWapPushValidator.matcher(responseMessage);
    if (matcher.find()) {
      System.out.println("OK|" + matcher.group(1) + "|" + matcher.group(2));
    } else {
      System.out.println("NOT OK");
    }
  }

}
