/*
 * Lets an operator or business supporter send a card's serial, pin, type and vendor to the
 * connector URL and see the raw reply. showForm gates access by role, and referenceData fills the
 * type and vendor choices. onSubmit builds two display strings from the fields, then POSTs the
 * same fields through sendRequest and stores the results on the form for the success view. Every
 * instance shares one static pooled HttpClient. apiConnector must be injected through its setter
 * before any submit, because both the display URL and the POST target use it.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.MapUtil;
import vn.bravotra.web.models.TestCardConnectorForm;

public class TestCardConnectorController extends AbstractProtectedFormController {

    private String apiConnector;
    /**
     * Fixed card types offered in the form and put back on the request after submit.
     */
    private static final List<String> cardTypes = Arrays.asList("VIETTEL", "MOBIFONE", "VINAPHONE", "GATE", "VCOIN", "ZING");
    private List<String> cardVendors = Arrays.asList("nganluong_a_15_1", "homedirect_a_15_1", "homedirect_a_30_1", "homedirect_a_30_15");
    /**
     * Static, so the connection pool and client are built once per class load and shared by all
     * instances and threads.
     */
    private static MultiThreadedHttpConnectionManager connectionManager = null;
    private static HttpClient client = null;
    static {
        // The null checks only guard the single static initialisation; the block runs once.
        if (connectionManager == null) {
            connectionManager = new MultiThreadedHttpConnectionManager();
            HttpConnectionManagerParams params = new HttpConnectionManagerParams();
            // At most 100 pooled connections to one host and 5000 in total.
            params.setDefaultMaxConnectionsPerHost(100);
            params.setMaxTotalConnections(5000);
            // Read timeout; the next line sets the connect timeout, so a stalled connector fails
            // the request after at most about 10s per phase.
            params.setParameter(HttpMethodParams.SO_TIMEOUT, 10000); // 10s
            params.setParameter("http.connection.timeout", 10000); // 10s
            connectionManager.setParams(params);
        }
        if (client == null) {
            client = new HttpClient(connectionManager);
        }
    }

    public void setApiConnector(String apiConnector) {
        this.apiConnector = apiConnector;
    }

    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
            throws Exception {
        // Expects a logged-in Account under "account_logined"; accounts with neither role are
        // redirected to the context root instead of seeing the form.
        Account account = (Account)request.getSession().getAttribute("account_logined");
        if (account.isOperator() || account.isBizSupporter()) return super.showForm(request, response, errors);
        return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
    }

    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        TestCardConnectorForm testCardConnectorForm = new TestCardConnectorForm();
        return testCardConnectorForm;
    }

    @Override
    protected Map referenceData(HttpServletRequest request) throws Exception {
        Map referenceData = new HashMap();
        referenceData.put("types", cardTypes);
        referenceData.put("vendors", cardVendors);
        return referenceData;
    }

    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
            BindException errors) throws Exception {
        TestCardConnectorForm testCardConnectorForm = null;
        try {
            testCardConnectorForm = (TestCardConnectorForm) command;
            // data is plain template substitution with no URL encoding: serial "123", pin "456",
            // type "VIETTEL", vendor "v1" gives "pin=456&serial=123&type=VIETTEL&vendor=v1". A
            // null field makes replace throw, which the catch below turns into a redisplayed form.
            String data = generateParametor(testCardConnectorForm.getSerial(), testCardConnectorForm.getPin(), testCardConnectorForm.getType(),testCardConnectorForm.getVendor());
            testCardConnectorForm.setData(data);

            // LinkedHashMap keeps insertion order, so the query string lists pin, serial, type,
            // vendor in that order.
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("pin", testCardConnectorForm.getPin());
            params.put("serial", testCardConnectorForm.getSerial());
            params.put("type", testCardConnectorForm.getType());
            params.put("vendor", testCardConnectorForm.getVendor());
            // apiRequest is only shown to the user; the real call is the POST in sendRequest.
            String apiRequest = apiConnector + '?' + MapUtil.mapToHttpQueryString(params);
            testCardConnectorForm.setApiRequest(apiRequest);

            //send Request
            String apiResponse = sendRequest(testCardConnectorForm.getSerial(), testCardConnectorForm.getPin(), testCardConnectorForm.getType(),testCardConnectorForm.getVendor());
            testCardConnectorForm.setApiResponse(apiResponse);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure redisplays the form view instead of the success view.
            return showForm(request, errors, getFormView());
        }
        // The success view is built here without referenceData, so the lists and the filled form
        // are placed on the request directly.
        request.setAttribute("types", cardTypes);
        request.setAttribute("vendors", cardVendors);
        request.setAttribute("testCardConnector", testCardConnectorForm);
        return new ModelAndView(getSuccessView());
    }

    public String generateParametor(String serial, String pin, String type, String vendor) {
        String urlParameters = "pin=${pin}&serial=${serial}&type=${type}&vendor=${vendor}";
        urlParameters = urlParameters.replace("${pin}", pin);
        urlParameters = urlParameters.replace("${serial}", serial);
        urlParameters = urlParameters.replace("${type}", type);
        urlParameters = urlParameters.replace("${vendor}", vendor);
        return urlParameters;
    }

    public String sendRequest (String serial, String pin, String type, String vendor) {
        // Sets the charset on the shared client's params, so it applies to every request made
        // through the static client.
        client.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
        PostMethod post = new PostMethod(apiConnector);
        BufferedReader br = null;
        try {
            post.setRequestHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Fields go as an x-www-form-urlencoded body in the order serial, pin, type, vendor.
            nameValuePairs.add(new NameValuePair("serial", serial));
            nameValuePairs.add(new NameValuePair("pin", pin));
            nameValuePairs.add(new NameValuePair("type", type));
            nameValuePairs.add(new NameValuePair("vendor", vendor));
            // the card pin is left out of the log
            System.out.println("serial=" + serial + ", type=" + type + ", vendor=" + vendor);
            post.setRequestBody(nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));

            int returnCode = client.executeMethod(post);
            // Status 501 yields null; any other status, error codes included, returns the body as
            // text.
            if(returnCode == 501) {
                System.err.println("The Post method is not implemented by this URI");
                // still consume the response body
                post.getResponseBodyAsString();
                return null;
            } else {
                return post.getResponseBodyAsString();
            }
        } catch(IOException e){
            e.printStackTrace();
            // On an I/O failure the exception text becomes the displayed response instead of
            // propagating.
            return e.toString();
        } finally {
            // Returns the connection to the shared pool; without it pooled connections would stay
            // taken and later requests would wait.
            post.releaseConnection();
            if (br != null)
                try { br.close(); } catch (Exception fe) {}
        }
    }
}
