/*
 * Shows staff a paged, filtered list of email marketing entries, plus per-status counts for its
 * tabs. handleRequest checks roles on the session account. It then turns request parameters into a
 * status code, a row offset, subject and body text and a day range, and asks emailMarketingDAO for
 * a matching count and one page of rows. Email managers pass a null owner and other staff pass
 * their own username; the same rule scopes the five tab counts.
 */
package vn.bravotra.web.secure.controllers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.email.marketing.dao.EmailMarketingDAO;
import vn.bravotra.email.marketing.model.EmailMarketing;
import vn.bravotra.utils.Utils;

public class EmailMarketingManagerController extends AbstractProtectedController {
	
	private EmailMarketingDAO emailMarketingDAO;
	private int limit;
	
	public void setEmailMarketingDAO(EmailMarketingDAO emailMarketingDAO) {
		this.emailMarketingDAO = emailMarketingDAO;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		try {
			
			Account account = (Account) request.getSession().getAttribute("account_logined");		
			// isEmailManager only widens the owner scope in the queries below, using null instead
			// of the username; isStaff decides access.
			boolean isEmailManager = account.checkRole("staff") && account.checkRoles(new String[] {"admin", "operation_manager"});
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] {"admin", "operation_manager", "share_holder", "customer_care", "marketing_manager", "merchant_manager"});
			
			if (!isStaff)
				return new ModelAndView("redirect:/");

			model.put("isEmailManager", isEmailManager);
			model.put("isStaff", isStaff);
			
			// -1 stays when status is missing or not an integer; the unfiltered totalAll count
			// below passes the same -1.
			int status = -1;
			try {
				status = Integer.parseInt(request.getParameter("status"));
			} catch (Exception e) {
			}
			 
			// A tab name overrides the numeric status, using the codes of the per-status counts
			// below: active 2, inactive 0, reject 1, sent 3.
			if ( "active".equalsIgnoreCase(request.getParameter("tab"))) {
				status = 2;
			} else if ( "inactive".equalsIgnoreCase(request.getParameter("tab"))) {
				status = 0;
			} else if ( "reject".equalsIgnoreCase(request.getParameter("tab"))) {
				status = 1;
			} else if ( "sent".equalsIgnoreCase(request.getParameter("tab"))) {
				status = 3;
			}
			
			int offset = 0;
			// The paging parameter is a 1-based page number, and isNumeric allows digits only, so
			// the offset is never negative. Page 3 with limit 20 gives (3 - 1) * 20 = 40, and
			// pages 0 and 1 both give 0.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request
						.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}
			
			String subject = StringUtils.trimToEmpty(request.getParameter("subject"));
			String body = StringUtils.trimToEmpty(request.getParameter("body"));
			Date reportFromDay = getDate(request, "startDate");
			Date reportToDay = getDate(request, "endDate");
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date fromTime = null, toTime = null;
			try {
				// reservation holds two dd/MM/yyyy dates joined by a dash, and the range runs from
				// the start of the first day to the end of the second. A missing parameter, a
				// single date or unparseable text lands in the fallback.
				String[] dates = request.getParameter("reservation").split("-");
				reportFromDay = sdf.parse(dates[0].trim());
				reportToDay = sdf.parse(dates[1].trim());
				fromTime = Utils.getStartOfDay(reportFromDay);
				toTime = Utils.getEndOfDay(reportToDay);
			} catch (Exception e) {
				// Fallback range: the first day of the current month through today. Only this
				// branch sets the today label for the view.
				Date fromDay = Utils.getStartOfMonth(new Date());
				Date toDay = new Date();
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
				reportFromDay = sdf2.parse(sdf.format(fromDay) + " 00:00:00");
				reportToDay = sdf2.parse(sdf.format(toDay) + " 00:00:00");
				fromTime = Utils.getStartOfDay(reportFromDay);
				toTime = Utils.getEndOfDay(reportToDay);
				model.put("today", sdf.format(fromDay) + " - " + sdf.format(toDay));
			}
			
			int total = emailMarketingDAO.findTotalEmailMarketing(isEmailManager ? null : account.getUsername(), null, subject, body, status, fromTime, toTime);
			List<EmailMarketing> list = emailMarketingDAO.findEmailMarketing(isEmailManager ? null : account.getUsername(), null, subject, body, status, fromTime, toTime, offset, limit);
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("list", list);
			model.put("total", total);
			
			// Tab counts drop subject, body and dates and vary only the status code.
			int totalAll = emailMarketingDAO.findTotalEmailMarketing(isEmailManager ? null : account.getUsername(), null, null, null, -1, null, null);
			int totalInit = emailMarketingDAO.findTotalEmailMarketing(isEmailManager ? null : account.getUsername(), null, null, null, 0, null, null);
			int totalApproved = emailMarketingDAO.findTotalEmailMarketing(isEmailManager ? null : account.getUsername(), null, null, null, 2, null, null);
			int totalRejected = emailMarketingDAO.findTotalEmailMarketing(isEmailManager ? null : account.getUsername(), null, null, null, 1, null, null);
			int totalSent = emailMarketingDAO.findTotalEmailMarketing(isEmailManager ? null : account.getUsername(), null, null, null, 3, null, null);

			model.put("totalAll", totalAll);
			model.put("totalInit", totalInit);
			model.put("totalApproved", totalApproved);
			model.put("totalRejected", totalRejected);
			model.put("totalSent", totalSent);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return new ModelAndView(getWebView(), "model", model);
	}
	
	
	/**
	 * This instance is static and shared across requests, and SimpleDateFormat is not thread-safe,
	 * hence the lock in getDate.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Returns midnight of a dd/MM/yyyy parameter. When the parameter is missing the text becomes
	 * 'null 00:00:00' and parsing fails, so, as for any bad input, the current time is returned.
	 */
	private Date getDate(HttpServletRequest request, String name) {
		try {
			synchronized (dtFormat) {
				return dtFormat.parse(request.getParameter(name) + " 00:00:00");
			}
		} catch (Exception e) {
			return new Date();
		}
	}

	
}
