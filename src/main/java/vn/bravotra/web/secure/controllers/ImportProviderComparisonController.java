/*
 * Generates provider comparison reports for one month and year, following the same request flow as
 * the merchant import. It reads the session account, computes a default period and asks the
 * providerBookingDAO bean for the providers that can be compared. When the action is "import", it
 * calls the providerComparisonExportScheduler bean once per selected provider with a date range
 * set by the payment policy, then redirects to the provider comparison page for that period. On
 * any failure it falls back to the form view with an error in the model.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.provider.comparison.crontab.ProviderComparisonExportScheduler;
import vn.bravotra.provider.comparison.dao.ProviderBookingDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class ImportProviderComparisonController extends AbstractProtectedController {
	
	/**
	 * Set through the setter below; the provider list in handleRequest comes from a
	 * providerBookingDAO bean looked up at request time, not from this field.
	 */
	private ProviderComparisonDAO providerComparisonDAO;
	
	public void setProviderComparisonDAO(
			ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}


	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		try {
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = account.checkRole("staff") && account.checkRoles("book_keeper","operation_manager","billing");
			model.put("isStaff", isStaff);
			
			// Staff may name several providers in the merchant parameter; any other user is fixed
			// to their own username.
			String[] merchants = isStaff ? request.getParameterValues("merchant") : new String[]{account.getUsername()};
			List<Integer> status = null;
			try {
				if(request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))){
					status = Arrays.asList(new Integer[]{Integer.parseInt(request.getParameter("status"))});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String paymentPolicy = request.getParameter("paymentPolicy");
			
			
			Calendar calendar = Calendar.getInstance();
			int d = calendar.get(Calendar.DAY_OF_MONTH);
			// The zero-based Calendar.MONTH doubles as the previous 1-based month before the 15th;
			// on 5 July MONTH is 6, so m is 6 (June), and from 15 July m is 7.
			int m = (d < 15) ? (calendar.get(Calendar.MONTH)) : (calendar.get(Calendar.MONTH) + 1);
			int y = calendar.get(Calendar.YEAR);
			// Before the 15th of January the default rolls back to December of the previous year.
			if(m == 0){
				m = 12;
				y = y - 1;
			}
			
			
			try {
				if(request.getParameter("month") != null){
					m = Integer.parseInt(request.getParameter("month"));
				}
			} catch (Exception e) {
				// An unparsable month or year parameter is replaced by 0, not by the default.
				m = 0;
			}
			
			try {
				if(request.getParameter("year") != null){
					y = Integer.parseInt(request.getParameter("year"));
				}
			} catch (Exception e) {
				y = 0;
			}
			
			model.put("month", m);
			model.put("year", y);
			
			// This threshold goes to the provider query for the period; the loop below passes the
			// same 500000 to each generate call.
			double lm = 500000d;
			
			ProviderBookingDAO providerBookingDAO = ServiceFinder.getContext(request).getBean("providerBookingDAO", ProviderBookingDAO.class);
			List<String> listM = providerBookingDAO.findProvider4Comparison(lm, m, y);
			// Providers are offered only to staff and only when the query returns more than one; a
			// single provider leaves the merchants key out of the model.
			if(isStaff && listM != null && listM.size() > 1){
				model.put("merchants", listM);
			}
			
			String act = request.getParameter("action");
			if("import".equalsIgnoreCase(act)){
				// Without a selected provider the import stops with an error message and the form
				// view.
				if(merchants == null || merchants.length == 0){
					model.put("exception", "Phải chọn merchant từ danh sách sinh đối soát");
					return new ModelAndView(getWebView(), "model", model);
				}
				
				ProviderComparisonExportScheduler comparisonExporter = ServiceFinder.getContext(request).getBean("providerComparisonExportScheduler", ProviderComparisonExportScheduler.class);
				
				for(String profileId : merchants){
					
					
					double limited_amount = 500000d;
					int typeBookingExported = 0;
					Date startDate = null;
					Date endDate = null;
					Calendar cal = Calendar.getInstance();
					// Setting day 1 first keeps a current day such as the 31st from spilling into
					// the next month after the month changes.
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, m-1);
					cal.set(Calendar.YEAR, y);
					// each provider starts from the requested policy
					String merchantPolicy = paymentPolicy;
					
					// 15_1_1 covers day 1 to the end of day 15 (type 1), 15_1_2 covers day 16 to
					// the month's end (type 2), and both are sent as policy 15_1; any other policy
					// covers the whole month with type 0.
					if("15_1_1".equalsIgnoreCase(merchantPolicy) || "15_1_2".equalsIgnoreCase(merchantPolicy)){
						if("15_1_1".equalsIgnoreCase(merchantPolicy)){//ngay 1 ve 15
							
							startDate = Utils.getStartOfMonth(cal.getTime());
							cal.set(Calendar.DAY_OF_MONTH, 15);
							endDate = Utils.getEndOfDay(cal.getTime());
							typeBookingExported = 1;
						}else if("15_1_2".equalsIgnoreCase(merchantPolicy)){//ngay 16 toi cuoi thang.
							cal.set(Calendar.DAY_OF_MONTH, 16);
							startDate = Utils.getStartOfDay(cal.getTime());
							endDate = Utils.getEndOfMonth(cal.getTime());
							typeBookingExported = 2;
						}
						merchantPolicy = "15_1";
					}else{
						startDate = Utils.getStartOfMonth(cal.getTime());
						endDate = Utils.getEndOfMonth(cal.getTime());
					}
					comparisonExporter.generate(profileId, merchantPolicy, limited_amount, m, y, startDate, endDate, typeBookingExported);
					
				}
				
				// The context path is added by hand because the RedirectView is built without
				// context-relative handling.
				return new ModelAndView(new RedirectView(new StringBuilder().append(request.getContextPath()).append("/protected/biz_support_provider_comparison.html?month=").append(m).append("&year=").append(y).toString()));
			}
		} catch (Exception lastMCRerror) {
			lastMCRerror.printStackTrace();
			model.put("exception", "Sinh đối soát thất bại: " + lastMCRerror.getMessage());
		}
		
		return new ModelAndView(getWebView(), "model", model);
	}

}
