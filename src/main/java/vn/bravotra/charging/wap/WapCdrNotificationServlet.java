/*
 * Receives a WAP charging notification as a POST, stores it once as a WapCdr and answers with a
 * short plain-text code. The caller's IP must appear in the allow-address init parameter; a record
 * whose app_code and transid already exist is answered with 2 and not stored again, a new one is
 * filled from the request parameters, saved through the WapCdrDAO bean and answered with 1, and
 * any exception while finding, filling or saving the record gives -1.
 */
package vn.bravotra.charging.wap;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.charging.wap.dao.WapCdrDAO;
import vn.bravotra.charging.wap.model.WapCdr;
import vn.bravotra.service.ServiceFinder;

public class WapCdrNotificationServlet extends HttpServlet {
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/plain; charset=UTF-8");
		if (getInitParameter("allow-address").indexOf("|" + req.getRemoteAddr() + "|") == -1) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		final WapCdrDAO wapCdrDAO = ServiceFinder.getContext(req).getBean(WapCdrDAO.BEAN_NAME, WapCdrDAO.class);
		try {
			WapCdr wapCdr = wapCdrDAO.findCdrByTrans(req.getParameter("app_code"), req.getParameter("transid"));
			if (wapCdr != null) {
				resp.getOutputStream().write("2".getBytes());
			} else {
				wapCdr = new WapCdr();
				wapCdr.setMerchant(req.getParameter("merchant"));
				wapCdr.setPaymentProvider(StringUtils.isNotEmpty(req.getParameter("provider")) ? StringUtils.trimToEmpty(req.getParameter("provider")) : "1pay_wap_charging");
				wapCdr.setApp_code(req.getParameter("app_code"));
				wapCdr.setCid(req.getParameter("cid"));
				wapCdr.setCinfo(req.getParameter("cinfo"));
				// price and request_time must be numeric: a missing or non-numeric value throws
				// before save and the caller gets -1; request_time is read as milliseconds since
				// the epoch.
				wapCdr.setAmount(Integer.parseInt(req.getParameter("price")));
				wapCdr.setTransid(req.getParameter("transid"));
				wapCdr.setMsisdn(req.getParameter("msisdn"));
				wapCdr.setTelco(req.getParameter("telco"));
				wapCdr.setStatus(req.getParameter("debit_status"));
				wapCdr.setMessage(req.getParameter("error_message"));
				
				final long time = Long.parseLong(req.getParameter("request_time")); 
				wapCdr.setTimestamp(new Date(time));
				wapCdrDAO.save(wapCdr);
				resp.getOutputStream().write("1".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp.getOutputStream().write("-1".getBytes());
		}
	}
}
