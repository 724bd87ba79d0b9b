/*
 * Builds a paged, filtered report of SMS charging records for the logged-in account. handleRequest
 * first works out which merchants the account may see: its own, narrowed to MBIZ_MERCHANTS for
 * MBIZ admins, or its owner's for customer-care users. It then fills the filter options and reads
 * the chosen filters from request parameters. These go with a day range and a page offset to
 * SmsCdrDAO twice, once for the page of records and once for the totals. smsCdrDAO and limit come
 * through setters and must be set before requests are served.
 */
package vn.bravotra.web.secure.controllers;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.charging.sms.dao.SmsCdrDAO;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.util.URLUtil;

public class SMSCdrReportController extends AbstractProtectedController {

	/**
	 * Parameters dropped from the query string handed to the view for the export link.
	 */
	public static List<String> removeParameter = Arrays.asList("submit", "rand");

	private SmsCdrDAO smsCdrDAO;
	
	/**
	 * Page size, used both as the DAO row limit and to turn a page number into an offset.
	 */
	private int limit;

	public void setSmsCdrDAO(SmsCdrDAO smsCdrDAO) {
		this.smsCdrDAO = smsCdrDAO;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/** telco list */
	private static Map<String, String> mapTelcos = new LinkedHashMap<String, String>();

	/** format date time */
	private static DateFormat dtFormat;

	static {
		// init map

		String[] mobileOperators = { "VNP", "VMS", "VTM", "SFE", "VNM", "BEL", "UNKNOWN" };
		String[] mobileOperatorNames = { "Vinaphone", "Mobifone", "Viettel", "SFone", "Vietnamobile", "Beeline", "Khác" };

		// The two arrays pair up by index, so they must keep the same length and order; the
		// LinkedHashMap keeps that order for the telco selector.
		for (int i = 0; i < mobileOperators.length; i++) {
			String code = mobileOperators[i];
			String name = mobileOperatorNames[i];
			mapTelcos.put(code, name);
		}

		// SimpleDateFormat is not thread-safe, so getDate synchronizes on this single shared
		// instance.
		dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		
		try {
			
			String chargingService = "SMS";
										
			Account account = (Account) (request.getSession().getAttribute("account_logined"));
			
			// This role-based isStaff governs the provider filter and whether merchants may be
			// chosen from parameters.
			boolean isStaff = account.checkRole("staff") &&
								account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "share_holder", "merchant_manager", "biz_supporter", "customer_care"});
								
			// Starting point for the visible merchants; the branches below may narrow or replace
			// it.
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			
			if (account.isAdmin() && SharedConstants.MBIZ && 
				SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0) {//ADMIN && MBIZ
				
				// MBIZ admins keep only names matching MBIZ_MERCHANTS ignoring case, in the
				// account's own spelling; e.g. own [a, B, c] and MBIZ [b] leaves [B].
				if (myOwnMerchants != null) {
					List<String> myMerchants = new ArrayList<String>();	
					
					for (String mc : myOwnMerchants) {
						for (String activedMerchant : SharedConstants.MBIZ_MERCHANTS) {
							if (activedMerchant.equalsIgnoreCase(mc)) {
								myMerchants.add(mc);
								break;
							}
						}
					}
					
					myOwnMerchants = myMerchants;
				}
	
			} else if (!isStaff && account.checkRole("customer_care")) {//CUSTOMER_CARE
				// A non-staff customer-care account reports on its owner's merchants; a blank or
				// unknown owner leaves its own list in place.
				if (!StringUtils.isBlank(account.getOwner())) {
					Account owner = accountDAO.find(account.getOwner());
					if (owner != null) {
						myOwnMerchants = findMyOwnMerchants(owner);									
					}
				}
			}	
			
			// The merchant selector is offered only when there is more than one merchant to choose
			// from.
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				model.put("merchants", myOwnMerchants);
			}
			
			// Provider codes come from the SMS provider profiles and are sorted for the selector;
			// this gate is account.isStaff(), not the role-based isStaff above.
			if (account.isStaff()) {
				//account is staff
				ProviderProfileManager providerProfileManager = ServiceFinder.getContext(request).getBean("providerProfileManager", ProviderProfileManager.class);
				List<ProviderProfile> providerProfiles = providerProfileManager.findProviderProfiles(chargingService);
				if (providerProfiles != null && providerProfiles.size() > 0) {
					List<String> providers = new ArrayList<String>();
					for (ProviderProfile profile : providerProfiles) {
						providers.add(profile.getProviderCode());
					}
					Collections.sort(providers);
					model.put("providers", providers);
				}
			}
			
			//format filter
			model.put("isStaff", isStaff);
			model.put("types", mapTelcos);
			model.put("amounts", getAmounts());

			// get params from request
			String commandCode = StringUtils.trimToEmpty(request.getParameter("commandCode"));
			String moMessage = StringUtils.trimToEmpty(request.getParameter("moMessage"));
			String mtMessage = StringUtils.trimToEmpty(request.getParameter("mtMessage"));
			String msisdn = StringUtils.trimToEmpty(request.getParameter("msisdn"));
			String status = StringUtils.trimToEmpty(request.getParameter("status"));
			String billingStatus = StringUtils.trimToEmpty(request.getParameter("billingStatus"));
			
			String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
						
			List<Integer> amounts = null;
			List<String> arrAmounts = getValues(request, "amount");
			// Values that fail to parse are skipped, so amount=abc&amount=500 gives [500]; with no
			// amount parameter, amounts stays null and no amount filter applies.
			if (arrAmounts != null && arrAmounts.size() > 0) {
				amounts = new ArrayList<Integer>();
				for (String strAmount : arrAmounts) {
					try {
						amounts.add(Integer.parseInt(strAmount));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			List<String> merchants = null;
			// Staff, merchant managers and customer-care users pick merchants through the merchant
			// parameter; any other account is limited to its own username.
			if (isStaff || (!isStaff && (isStaff || account.isMerchantManager() || account.checkRole("customer_care")))) {
				merchants = getValues(request, "merchant");
				// Without a merchant parameter, merchant managers default to their own list; for
				// everyone else merchants stays null.
				if (merchants == null) {
					if (account.isMerchantManager()) merchants = myOwnMerchants;
				} else {
					// Requested merchants survive only if they are in myOwnMerchants; e.g. asking
					// for [m1, m9] with own [m1, m2] gives [m1]. A null or empty own list passes
					// the request through unfiltered.
					if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
						List<String> filterMerchants = new ArrayList<String>();
						for (String mc : merchants) {
							if (myOwnMerchants.contains(mc)) {
								filterMerchants.add(mc);
							}
						}
						merchants = filterMerchants;
					}	
				}
			} else {//merchant
				merchants = Arrays.asList(new String[]{account.getUsername()});
			}
						
			// Only role-based staff may filter by provider; for others providers is always null.
			List<String> providers = isStaff ? getValues(request, "provider") : null;
			
			List<String> telcos = getValues(request, "type");
						
			Date reportFromDay = getDate(request, "startDate");
			Date reportToDay = getDate(request, "endDate");
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// The reservation parameter, two dd/MM/yyyy dates joined by "-", overrides startDate
			// and endDate. If it is missing or malformed, both ends become today and "today" is
			// put in the model for the picker.
			try {
				String[] dates =  request.getParameter("reservation").split("-");
				reportFromDay = sdf.parse(dates[0].trim());
				reportToDay = sdf.parse(dates[1].trim());
			} catch (Exception e) {
				Date today = new Date();
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
				reportFromDay = sdf2.parse(sdf.format(today) + " 00:00:00");
				reportToDay = sdf2.parse(sdf.format(today) + " 00:00:00");
				String todaySt = sdf.format(today);
				model.put("today", todaySt + " - " + todaySt);
			}
			
			//format date time
			//start at 00:00:00
			Date fromTime = Utils.getStartOfDay(reportFromDay);
			//end at 23:59:59
			Date toTime = Utils.getEndOfDay(reportToDay);

			// get offset
			int offset = 0;
			// The paging parameter is read as a 1-based page number: page 3 with limit 20 gives
			// offset 40, and page 0 or 1 both give 0.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) offset = (offset - 1) * limit;
			}

			//get result from DB
			List<SmsCdr> cdrs = null;
			
			try {
				// A failing query is printed and leaves cdrs null instead of aborting the page.
				cdrs = smsCdrDAO.findSmsCdr(account, myOwnMerchants, commandCode, moMessage, mtMessage, 
						msisdn, status, billingStatus, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime, offset, limit);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Starts at zeros so the model still gets totals if the count query fails.
			Double[] summary = new Double[] {0.0D, 0.0D};
			try {
				summary = smsCdrDAO.countAndAmountCdr(account, myOwnMerchants, commandCode, moMessage, mtMessage, 
					msisdn, status, billingStatus, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
			} catch (Exception e) {
				e.printStackTrace();
				summary = new Double[] {0.0D, 0.0D};
			}
			
			model.put("sumary", summary);
			// The first summary value, cut to an int, becomes the record total the view pages over
			// with pagesize and offset.
			model.put("total", new Integer(summary[0].intValue()));
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("list", cdrs);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		//add param into model to export report
		model.put("export_parameter", URLUtil.getQueryString(request, null, removeParameter));
		System.out.println("+-------------------------------------------------------------------------------+");
		System.out.println(URLEncoder.encode(URLUtil.getQueryString(request, null, removeParameter),"UTF-8"));
		System.out.println("+-------------------------------------------------------------------------------+");

		return new ModelAndView(getWebView(), "model", model);
	}

	/**
	 * Fixed amount options for the filter, as strings; the values sent back are parsed to integers
	 * above.
	 */
	private List<String> getAmounts() {
		String[] arrAmounts = new String[] { "500", "1000", "2000", "3000", "4000", "5000", "10000", "15000" };
		return Arrays.asList(arrAmounts);
	}

	/**
	 * Returns null, not an empty list, when the parameter is absent, and callers test for null to
	 * mean no filter.
	 */
	private List<String> getValues(HttpServletRequest request, String name) {
		try {
			String[] arr = request.getParameterValues(name);
			if (arr == null || arr.length <= 0) return null;
			return Arrays.asList(arr);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Appends midnight so the value fits dtFormat; a missing or unparsable parameter gives the
	 * current time instead of an error.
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
