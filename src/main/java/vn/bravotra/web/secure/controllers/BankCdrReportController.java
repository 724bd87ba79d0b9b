/*
 * Serves the bank transaction report page and its Excel export. The session account decides the
 * visible scope: whether it counts as staff, which merchants it owns, whether bank provider codes
 * are offered, and which merchant filters are honoured. Request parameters supply the filters, the
 * date range and the page number. BankCdrDAO is queried twice with identical filters, once for
 * totals and once for the rows of the page. With export=true the rows are written as an .xls
 * download; otherwise the model is rendered in the web view.
 */
package vn.bravotra.web.secure.controllers;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.charging.bank.dao.BankCdrDAO;
import vn.bravotra.charging.bank.entities.OrderResponse;
import vn.bravotra.charging.bank.entities.OrderStatus;
import vn.bravotra.charging.bank.model.BankCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class BankCdrReportController extends AbstractProtectedController {
	
	/**
	 * Injected; limit is the page size and also scales the export row cap.
	 */
	private BankCdrDAO bankCdrDAO;
	
	private int limit;
	
	public void setBankCdrDAO(BankCdrDAO bankCdrDAO) {
		this.bankCdrDAO = bankCdrDAO;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Shared by all requests; getDate synchronizes on it because SimpleDateFormat holds mutable
	 * parsing state.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		try {
		   String chargingService = "BANK";
		   
		   //Kiem tra user login
		   Account account = (Account)request.getSession().getAttribute("account_logined");
		   boolean isStaff = account.checkRole("staff") && account.checkRoles( new String[] { "admin", "operation_manager", "reporter", "share_holder", "merchant_manager", "biz_supporter", "customer_care"});
		   
		   //Kiem tra va loc danh so merchant khong hien thi khi MBIZ_MERCHANTS != null
		   List<String> myOwnMerchants = findMyOwnMerchants(account);
		   // For admins in MBIZ mode, the owned merchant list is cut down to names in
		   // MBIZ_MERCHANTS, compared case-insensitively; the break adds each merchant at most
		   // once.
		   if(account.isAdmin() && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0 && myOwnMerchants != null){
			   List<String> myMerchants = new ArrayList<String>();
			   for(String mc : myOwnMerchants){
				   for(String activedMerchant : SharedConstants.MBIZ_MERCHANTS){
					   if(activedMerchant.equalsIgnoreCase(mc)){
						   myMerchants.add(mc);
						   break;
					   }
				   }
			   }
			   myOwnMerchants = myMerchants;
		   }
		   
		   // dua merchant ve page neu merchant_manager co nhieu hon 1 merchant
		   if(myOwnMerchants != null && myOwnMerchants.size() > 1){
			   model.put("merchants", myOwnMerchants);
		   }
		   
		   
		   // Provider codes other than "default" are offered, sorted, to the listed staff kinds,
		   // and only when at least two codes remain.
		   if(isStaff 
				   && (account.isAdmin() || account.isOperator() || account.isShareHolder() || account.isReporter() || account.isBizSupportManager())
				   ){
			   ProviderProfileManager providerProfileManager=ServiceFinder.getContext(request).getBean("providerProfileManager",ProviderProfileManager.class);
			   List<ProviderProfile> providerProfiles =providerProfileManager.findProviderProfiles("BANK");
			   if(providerProfiles != null && providerProfiles.size() > 0){
				   List<String> providers = new ArrayList<String>();
				   for(ProviderProfile profile: providerProfiles){
					   if(!"default".equalsIgnoreCase(profile.getProviderCode())){
						   providers.add(profile.getProviderCode());
					   }   
				   }
				   if(providers.size() > 1){
					   Collections.sort(providers);
				      model.put("providers", providers);
				   }
			   }
		   }
		   model.put("isStaff", isStaff);
		   model.put("cardTypes", null);
		   model.put("status", OrderStatus.ALL_BANK_ORDER_STATUS);
		   model.put("response_codes", OrderResponse.ALL_BANK_ORDER_RESPONSE_CODES);
		   
		   String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
		   String orderId = StringUtils.trimToEmpty(request.getParameter("orderId"));
		   String orderInfo = StringUtils.trimToEmpty(request.getParameter("orderInfo"));
		   List<String> merchants = null;
		   // Accounts that are neither staff nor merchant managers only see their own username.
		   // Others use the submitted merchants. With none submitted, a merchant manager falls
		   // back to all owned merchants while other staff keep null. A submitted list is
		   // intersected with a non-empty owned list; for example [a, x] with owned [a, b] becomes
		   // [a].
		   if(!isStaff && !account.isMerchantManager()){
			   merchants = Arrays.asList(new String[]{account.getUsername()});
		   }else {
				merchants = getValues(request, "merchant");
				if(merchants == null){
					if(account.isMerchantManager()){
						merchants = myOwnMerchants;
					}				
				}else if(myOwnMerchants != null && myOwnMerchants.size() > 0) {
					List<String> filterMerchants = new ArrayList<String>();
					for(String mc : merchants){
						if(myOwnMerchants.contains(mc))
							filterMerchants.add(mc);
					}
					merchants = filterMerchants;
				}
		   }
		  
		   List<String> txnStatus = getValues(request, "status");
		   // Provider filtering is accepted only from staff.
		   List<String> providers = isStaff ? getValues(request, "provider") : null;
		   List<String> cardTypes = getValues(request, "card_type");
		   List<String> responseCodes = getValues(request, "response_code");
		   
		   // These values are replaced below by the reservation range, or by today when that range
		   // is absent or unparsable.
		   Date reportFromDay = getDate(request, "startDate");
		   Date reportToDay = getDate(request, "endDate");
		   
		   SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		   try {
			    // Expects "dd/MM/yyyy - dd/MM/yyyy" and splits on "-"; a missing parameter fails
			    // in split and lands in the catch.
			    String[] dates = request.getParameter("reservation").split("-");
			    reportFromDay = sdf.parse(dates[0].trim());
			    reportToDay = sdf.parse(dates[1].trim());
			} catch (Exception e) {
				// Both ends fall back to today, and the page is given today as its displayed
				// range.
				Date today = new Date();
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
				reportFromDay = sdf2.parse(sdf.format(today)+" 00:00:00");
				reportToDay = sdf2.parse(sdf.format(today)+" 00:00:00");
				
				String todaySt = sdf.format(today);
				model.put("today", todaySt +" - "+todaySt);
			}
		   
		    Date fromTime = Utils.getStartOfDay(reportFromDay);
			Date toTime = Utils.getEndOfDay(reportToDay);
		   //Lay du lieu thong qua DAO
		   int offset = 0;
		   // The page parameter counts from 1, so page n gives offset (n-1)*limit; for example
		   // page 3 with limit 20 gives 40. Page 0 or no parameter leaves offset at 0.
		   if(StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))){
			    offset = Integer.parseInt(request.getParameter("d-49520-p"));
			    if(offset > 0)
			    	offset = (offset - 1)*limit;
		   }
			   
		   int pagesize = limit;
		   // Exports start at the first row and take up to ten pages at once, for example 200 rows
		   // when limit is 20.
		   if("true".equalsIgnoreCase(request.getParameter("export"))){
			   offset = 0;
			   pagesize = limit * 10;
		   }
		   
		   // Both calls take the same filters, so sumary describes the whole result rather than
		   // the page; sumary[0] is the row count shown as the total.
		   Double[] sumary = bankCdrDAO.countAndAmount(account, myOwnMerchants, searchMerchant, merchants, providers, orderId, orderInfo,  cardTypes, responseCodes, txnStatus, fromTime, toTime);
		   List<BankCdr> cdrs = bankCdrDAO.findBankCdrs(account, myOwnMerchants, searchMerchant, merchants, providers, orderId, orderInfo,  cardTypes, responseCodes, txnStatus, fromTime, toTime, offset, pagesize);	  
		   
		   // The view always receives limit as the page size, even when an export used a larger
		   // one.
		   model.put("pagesize", limit);
		   model.put("offset", offset);
		   model.put("list", cdrs);
		   model.put("total", new Integer(sumary[0].intValue()));
		   model.put("sumary", sumary);
		   System.out.println(sumary);
		   
		   //EXPORT TO EXCEL
		   if("true".equalsIgnoreCase(request.getParameter("export"))){
		           Map<String, List<?>> beans = new HashMap<String, List<?>>();
				   beans.put("cdrs", cdrs);
				   XLSTransformer transformer = new XLSTransformer();
				   String inputTemplate = "/vn/bravotra/web/jxls/template/bank_cdr_report_template.xls";
				   InputStream templateStream = IacCdrReportController.class.getResourceAsStream(inputTemplate);
				   Workbook workbook;
				   try {
					   workbook = transformer.transformXLS(templateStream,beans);
				   } finally {
					   if(templateStream != null)
						   templateStream.close();
				   }
				 
				   
				   String fileName = "bank_cdr_report_template.xls";
				   response.setContentType("application/vnd.ms-excel");
				   response.setHeader("Content-Disposition", "attachment; filename="+fileName);
				   OutputStream outputStream = response.getOutputStream();
				   // The first sheet is named after the file name without its extension.
				   workbook.setSheetName(0, fileName.substring(0, fileName.lastIndexOf(".")));
				   workbook.write(outputStream);
				   outputStream.flush();
				   outputStream.close();
				
				// Null tells Spring that the response was already written directly.
				return null;
		    }
		} catch (Exception e) {
			// Any failure is printed, and the page still renders with whatever the model holds so
			// far.
			e.printStackTrace();
		}
	
		return new ModelAndView(getWebView(), "model", model);
	}

	/**
	 * Collects the non-empty values of a multi-valued parameter and returns null instead of an
	 * empty list, so callers treat "nothing chosen" as no filter; for example ["", "A"] gives [A]
	 * and [""] gives null.
	 */
	private List<String> getValues(HttpServletRequest request, String name){
		try {
		   String[] arr = request.getParameterValues(name);
		   if(arr != null && arr.length > 0){
			  List<String> rs = new ArrayList<String>();
			  for(String value : arr){
				  if(StringUtils.isNotEmpty(value)){
					  rs.add(value);
				  } 
			  }
	          return rs != null && rs.size() > 0 ? rs : null;
		   }
		   return null;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Parses a dd/MM/yyyy parameter at midnight; a missing value becomes "null 00:00:00", fails to
	 * parse, and yields the current time instead.
	 */
	private Date getDate(HttpServletRequest request, String name){
		try {
		    synchronized (dtFormat) {
		        Date date = dtFormat.parse(request.getParameter(name)+" 00:00:00");
		        return date;
		    }
		} catch (Exception e) {
			return new Date();
		}
	}
}
