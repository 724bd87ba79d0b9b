/*
 * Lists merchant refund records for staff and can stream the same filtered list as an Excel
 * report. The filters are merchant, charging service, telco, status, type and date range.
 * handleRequest saves the current URL in the session, checks roles, puts lookup lists and provider
 * codes into the model, turns request parameters into filters, and loads every matching row
 * through MerchantRefundDAO. When the action parameter is export, generateReports totals the rows
 * and export fills a jxls template and writes the workbook to the response instead of rendering a
 * view. The DAO, the provider manager and the page size are set through setters, and limit
 * defaults to 20.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.exception.ParsePropertyException;
import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.refund.dao.MerchantRefundDAO;
import vn.bravotra.merchant.refund.model.MerchantRefund;
import vn.bravotra.utils.Utils;

public class MerchantRefundController extends AbstractProtectedController {
	
	private ProviderProfileManager providerProfileManager;
	private MerchantRefundDAO merchantRefundDAO;
	/**
	 * Rows per page, used when mapping the page parameter to an offset.
	 */
	private int limit = 20;
	
	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}
	
	public void setMerchantRefundDAO(MerchantRefundDAO merchantRefundDAO) {
		this.merchantRefundDAO = merchantRefundDAO;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {

		try {
			// The full URL with its query string is kept under backUrl in the session; a request
			// without a query string stores the bare URL, not one ending in "?".
			String backUrl = request.getRequestURL().toString();
			String param = StringUtils.trimToEmpty(request.getQueryString());
			if(param.equals("")) {
				request.getSession().setAttribute("backUrl", backUrl);
			} else {
				request.getSession().setAttribute("backUrl", backUrl + "?" + param );
			}
			System.out.println(backUrl + "?" + param);
			
			
			//--[S]--
			//Get Account
			Account account = (Account) request.getSession().getAttribute("account_logined");
			
			//Check valid account permission.
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager", "merchant_manager", "biz_supporter", "customer_care"});
			if(!isStaff){
				return new ModelAndView("redirect:/");
			}

			
			//--[S]-- Get merchant owner ----------------------------------------------------------
			//Get myOwnMerchants
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			
			// The merchant list is exposed only when more than one owned merchant exists.
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				model.put("merchants", myOwnMerchants);
			}
			
			//--[E]-- Get merchant owner ----------------------------------------------------------
			
			//--[S]-- Add params to model ---------------------------------------------------------
			model.put("status", MerchantRefund.ALL_MERCHANT_REFUND_STATUS);
			model.put("chargingServices", SharedConstants.ALL_ACTIVED_CHARGING_SERVICES);
			model.put("telcos", SharedConstants.MOBILE_OPERATORS);
			model.put("card_price_ranges", SharedConstants.CARD_PRICE_RANGES);
			model.put("sms_price_ranges", SharedConstants.SMS_PRICE_RANGES);
			model.put("iac_price_ranges", SharedConstants.IAC_PRICE_RANGES);
			model.put("wap_price_ranges", SharedConstants.WAP_PRICE_RANGES);
			model.put("types", MerchantRefund.ALL_MERCHANT_REFUND_TYPES);
			
			//Get Provider profile
			for(String chargingService : SharedConstants.ALL_ACTIVED_CHARGING_SERVICES){
			
				// Provider codes are collected for each active charging service. A service with no
				// profiles adds no key, and services other than CARD, SMS, IAC and WAP are read
				// but not stored.
				List<ProviderProfile> providerProfiles = this.providerProfileManager.findProviderProfiles(chargingService);
				if(providerProfiles != null && providerProfiles.size() > 0){
					List<String> providers= new ArrayList<String>();
					for(ProviderProfile profile : providerProfiles){
						providers.add(profile.getProviderCode());
					}
					
					if("CARD".equalsIgnoreCase(chargingService)){
						model.put("cardProviders", providers);
					}else if("SMS".equalsIgnoreCase(chargingService)){
						model.put("smsProviders", providers);
					}else if("IAC".equalsIgnoreCase(chargingService)){
						model.put("iacProviders", providers);
					}else if("WAP".equalsIgnoreCase(chargingService)){
						model.put("wapProviders", providers);
					} 
				}
			}
			//--[E]-- Add params to model ---------------------------------------------------------
			
			
			//--[S]-- Filter by trasactions params --------------------------------------------------------------------
			//Values search for transaction histories----------------
			String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
			// getValues returns null when a parameter is absent, so an unused filter reaches the
			// DAO as null rather than as an empty list.
			List<String> chargingServices = getValues(request, "chargingService");	
			List<String> telcos = getValues(request, "telco");
			
			List<Integer> status = null;
			List<Integer> types = null;
			
			// A non-numeric type makes parseInt throw; the outer catch then skips the rest and
			// renders the view with the model built so far.
			if(request.getParameter("type") != null && !"".equalsIgnoreCase(request.getParameter("type"))) {
				types = Arrays.asList(new Integer[]{Integer.parseInt(request.getParameter("type"))});
			}
			
			String tab = StringUtils.trimToEmpty(request.getParameter("tab"));
			Action action = null;
			try {
				// valueOf is case-sensitive and needs an exact enum name; an empty or unknown tab
				// falls back to all.
				action = Action.valueOf(tab);
			} catch (Exception e) {
				action = Action.all;
			}
			
			switch (action) {
				case all: {
					try {
						// Under the all tab, the status filter comes from the status parameter; a
						// bad number is printed and status stays null.
						if(request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
							status = Arrays.asList(new Integer[]{Integer.parseInt(request.getParameter("status"))});
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
					
				} case requesting: {
					// The other tabs fix the status code regardless of the status parameter:
					// requesting uses 2, completed uses 4 and rejected uses 1.
					status = Arrays.asList(new Integer[]{2});
					break;
					
				} case completed: {
					status = Arrays.asList(new Integer[]{4});
					break;
					
				} case rejected: {
					status = Arrays.asList(new Integer[]{1});
					break;
				}
				default:
					break;
			}
			
			
			List<String> merchants = null;
			
			if(!isStaff && !account.isMerchantManager()) {							
				merchants = Arrays.asList(new String[]{account.getUsername()});
				
			} else {
						
				// Requested merchants are narrowed to those the account owns, keeping request
				// order: asking for [a, b, c] with owned [b, c, d] gives [b, c]. With no owned
				// list, the request list is used as given. With no merchant parameter, merchant
				// managers fall back to their owned list and others to null.
				merchants = getValues(request, "merchant");	
				
				if(merchants == null) {
					if(account.isMerchantManager()) {
						merchants = myOwnMerchants;
					}
				} else {
					if(myOwnMerchants != null && myOwnMerchants.size() > 0) { 
						
						List<String> filterMerchants = new ArrayList<String>();
						for(String mc : merchants) {
							if(myOwnMerchants.contains(mc)) {
								filterMerchants.add(mc);
							}
						}
						
						merchants = filterMerchants;
					}
				}
							
			}
			
			//--[S]-- Add Pagination params --------------------------------------------------------------------
			int offset = 0;
			// The same 1-based page conversion as the listing pages: page 2 with the default limit
			// of 20 gives offset 20.
			if(StringUtils.isNotEmpty(request.getParameter("d-49489-p")) && StringUtils.isNumeric(request.getParameter("d-49489-p"))){
				offset = Integer.parseInt(request.getParameter("d-49489-p"));
				if(offset > 0) {
					offset = (offset - 1) * limit;
				}
			}
			
			
			//--[E]-- Add Pagination params --------------------------------------------------------------------
			
			//--[S]-- Checking date range -----------------
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			// reservation holds two dd/MM/yyyy dates joined by a dash; splitting on "-" works
			// because the date format uses slashes.
			String reservation = StringUtils.trimToEmpty(request.getParameter("reservation"));
			System.out.println("reservation: " + reservation);
			
			String fromDateStr = "";
			String toDateStr = "";
			
			if(!reservation.equals("")){
				try{
					// Without a dash, index 1 throws after fromDateStr is already set, so only the
					// start date is used.
					String reservationArr[] = reservation.split("-");
					fromDateStr = StringUtils.trimToEmpty(reservationArr[0]);
					toDateStr = StringUtils.trimToEmpty(reservationArr[1]);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			Date fromDate1 = null;
			Date toDate = null;
			// The two dates parse in order; if the end date fails, an already parsed start date is
			// kept.
			try {
				if(!fromDateStr.equals("")){
					fromDate1 = df.parse(fromDateStr);
				}
				
				if(!toDateStr.equals("")){
					toDate = df.parse(toDateStr);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Calendar endCalendar = Calendar.getInstance();
			
			int tmp = 0;
			try {
				if(toDate != null) {
					endCalendar.setTime(toDate);
					// One day is added so the end bound falls at the day after toDate, covering
					// that whole day; with no end date, the bound is the current moment.
					endCalendar.add(Calendar.DAY_OF_MONTH, 1);
					tmp = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			Calendar startCalendar = Calendar.getInstance();
			
			//Set from date
			startCalendar.set(Calendar.DAY_OF_MONTH, 1);
			// Without a start date, the range begins at the result of Utils.getStartOfDay for the
			// first day of the current month.
			Date fromDate = (fromDate1 == null) ? Utils.getStartOfDay(startCalendar.getTime()) : fromDate1;
			
			Date endDate = endCalendar.getTime();
			
			//--[E]-- Checking date range -----------------
			
			
			//--[S]-- Filter by trasactions ----------------------------------------------------------------
            List<MerchantRefund> merchantRefunds = merchantRefundDAO.findMerchantRefunds(account, myOwnMerchants, searchMerchant, merchants, chargingServices, telcos, status, types, fromDate, endDate, 0, 0);
            
            // With action=export, the dates are stored for export, the workbook is written
            // straight to the response, and null is returned so no view renders.
            String exportCommand = StringUtils.trimToEmpty(request.getParameter("action"));
            if(exportCommand.equals("export")) {
				
				model.put("fromDate", fromDate);
				model.put("endDate", endDate);

            	generateReports(request, response, model, merchantRefunds);

            	return null;
            }
            
			model.put("pagesize", limit);
			model.put("offset", offset);
			// Total is the full row count, and the whole list goes to the view along with pagesize
			// and offset.
			model.put("total", merchantRefunds != null ? merchantRefunds.size() : 0);
			model.put("list", merchantRefunds);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached after normal completion or a caught exception; the same view is rendered with
		// the ModelMap under the name model.
		return new ModelAndView(getWebView(), "model", model);
	}
	
	/**
	 * Numbers the rows 1 to n through setId, overwriting their ids, and builds a totals row.
	 * Amount is summed over all rows, while revenueA and revenue are added for ADD_TYPE rows and
	 * subtracted for all others. For example, an add row with revenue 100 and another row with
	 * revenue 30 give a revenue total of 70.
	 */
	private void generateReports(HttpServletRequest request, HttpServletResponse response, ModelMap model, List<MerchantRefund> merchantRefunds) throws ParsePropertyException, InvalidFormatException, IOException, ParseException {
		float amount = 0;
		float revenueA = 0;
		float revenue = 0;
		int i = 0;
		for(MerchantRefund mr : merchantRefunds) {
			mr.setId((new StringBuilder().append(++i).toString()));
			
			amount += mr.getAmount();
			if(mr.getType() == MerchantRefund.ADD_TYPE) {
				revenueA += mr.getRevenueA();
				revenue += mr.getRevenue();
			} else {
				revenueA -= mr.getRevenueA();
				revenue -= mr.getRevenue();
			}
		}
		
		MerchantRefund mcAmount = new MerchantRefund();
		mcAmount.setAmount(amount);
		mcAmount.setRevenueA(revenueA);
		mcAmount.setRevenue(revenue);
		
		// The template is loaded from the classpath and the rows are bound under the key report.
		export(merchantRefunds, "report", MerchantRefundController.class.getResourceAsStream("/vn/bravotra/merchant/refund/template/report.xls"), response, model, mcAmount);
	}
	
	/**
	 * Fills the jxls template with the rows, the totals row and both dates formatted as
	 * dd/MM/yyyy, then sends the result as an Excel attachment. It needs fromDate and endDate in
	 * the model, and handleRequest puts them there before calling generateReports.
	 */
	private void export(List<?> dataList, String dataKey, InputStream templateInputStream, HttpServletResponse response, ModelMap model, MerchantRefund mcAmount) throws IOException, ParsePropertyException, InvalidFormatException {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String fromDate = df.format((Date)model.get("fromDate"));
		String endDate = df.format((Date)model.get("endDate"));
		
		Map<String, Object> beans = new HashMap<String, Object>();
		beans.put(dataKey, dataList);
		beans.put("mcAmount", mcAmount);
		beans.put("fromDate", fromDate);
		beans.put("endDate", endDate);
		
		XLSTransformer transformer = new XLSTransformer();
		Workbook workbook = transformer.transformXLS(templateInputStream, beans);
		
		// Slashes in the dates become dashes, so a dd/MM/yyyy date appears as dd-MM-yyyy in the
		// file name.
		String fileName = new StringBuilder().append("Ho tro cham soc khach hang ").append(fromDate.replace("/", "-")).append(" ").append(endDate.replace("/", "-")).append(".xls").toString();
		response.setContentType("application/vnd.ms-excel");
		response.setHeader("Content-Disposition", new StringBuilder().append("attachment; filename=\"").append(fileName).append("\"").toString());
		
		OutputStream outputStream = response.getOutputStream();
		// The first sheet is renamed to the file name without its .xls suffix.
		workbook.setSheetName(0, fileName.substring(0, fileName.lastIndexOf(".")));
		workbook.write(outputStream);
		outputStream.flush();
		outputStream.close();
		
		System.out.println("Export is OK!");
	}
	
	/**
	 * Returns the parameter's values as a list, or null when the parameter is missing or has no
	 * values; any exception is swallowed and also yields null.
	 */
	private List<String> getValues(HttpServletRequest request, String name) {
		
		try {
			String[] arr = request.getParameterValues(name);
			if(arr != null && arr.length > 0) {
				return Arrays.asList(arr);
			}
		} catch (Exception e) { }
		
		return null;
	}
	
	/**
	 * The constant names are the accepted values of the tab parameter.
	 */
	private enum Action {
		
		all, requesting, completed, rejected
		
	}
}
