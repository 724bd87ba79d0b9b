/*
 * Console report of approved merchant products carrying SMS charging, read directly from the
 * MongoDB MerchantProducts collection. It admits staff accounts by role, loads SMS provider codes
 * for the filter, and builds a query from a date range on updated_time plus optional merchant,
 * provider, command and status filters. It counts all matches, then reads one page sorted newest
 * first. Page size comes from limit, and rows and paging values are rendered through the
 * configured web view.
 */
package vn.bravotra.merchant.product.controllers;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class SmsCommandCodeReportController extends AbstractConsoleManagerController {
	
	/**
	 * Page size, set through setLimit; also reported to the view as pagesize.
	 */
	private int limit;
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		// get logined account
		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		// Requires the staff role plus a check against the listed roles through checkRoles;
		// otherwise it redirects to the console index.
		boolean isStaff = account.checkRole("staff") && 
				account.checkRoles(new String[] { "admin",
					"operation_manager", "biz_supporter", "merchant_manager" });
		if (!isStaff)
			return new ModelAndView("redirect:/console/index.wss");
				
		String chargingService = "SMS";
		
		// get all accept service provider
		ProviderProfileManager providerProfileManager = ServiceFinder.getContext(request).
				getBean("providerProfileManager", ProviderProfileManager.class);
		
		List<ProviderProfile> providerProfiles = providerProfileManager.findProviderProfiles(chargingService);
		// The providers attribute is only set when at least one SMS provider profile exists.
		if(providerProfiles != null && providerProfiles.size() > 0){
			List<String> providers = new ArrayList<String>();
			for(ProviderProfile profile : providerProfiles){
				providers.add(profile.getProviderCode());
			}
			Collections.sort(providers);
			model.put("providers", providers);
		}
		
		List<MerchantProduct> results = new ArrayList<MerchantProduct>();
		String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
		String status = StringUtils.trimToEmpty(request.getParameter("status"));
		String provider = StringUtils.trimToEmpty(request.getParameter("provider"));
		String commandCode = StringUtils.trimToEmpty(request.getParameter("commandCode"));

		Date reportFromDay = getDate(request, "startDate");
		Date reportToDay = getDate(request, "endDate");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			String[] dates = request.getParameter("reservation").split("-");
			reportFromDay = sdf.parse(dates[0].trim());
			reportToDay = sdf.parse(dates[1].trim());
		} catch (Exception e) { 
			// Without a parseable reservation range, the report covers the start of the current
			// month through today, and that range text is returned as "today" for the form.
			Date today = new Date();
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			reportFromDay = sdf2.parse(sdf.format(Utils.getStartOfMonth(today)) + " 00:00:00");
			reportToDay = sdf2.parse(sdf.format(today) + " 00:00:00");
			model.put("today", sdf.format(Utils.getStartOfMonth(today)) +" - "+ sdf.format(today));
		}
		
		Date fromTime = Utils.getStartOfDay(reportFromDay);
		Date toTime = Utils.getEndOfDay(reportToDay);

		int offset = 0;
		int total = 0;
		
		// Same 1-based paging rule as elsewhere: page 3 with limit 20 gives offset 60 minus 20,
		// i.e. 40.
		if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
			offset = Integer.parseInt(request.getParameter("d-49520-p"));
			if (offset > 0) {
				offset = (offset - 1) * limit;
			}
		}
		
		try {
			
			// find approved merchant products with sms charging
			String mongoCollection = "MerchantProducts";
			MongoTemplate mongoTemplate = ServiceFinder.getContext(request).
					getBean("mongoTemplate", MongoTemplate.class);
			
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			
			BasicDBObject query = new BasicDBObject();
			query.put("status", "approved");
			query.put("sms_charging", new BasicDBObject("$exists", true));
			query.put("updated_time", BasicDBObjectBuilder.start("$gte", Utils.convertToMongoDBTime(fromTime)).add("$lte", Utils.convertToMongoDBTime(toTime)).get());

			if (StringUtils.isNotEmpty(searchMerchant)) {
				// Merchant and command filters are unanchored regular expressions, so they match
				// anywhere in the field and regex characters keep their meaning; provider and
				// status must match exactly.
				query.put("merchant", Pattern.compile(searchMerchant));
			}
			
			if (StringUtils.isNotEmpty(provider)) {
				query.put("sms_charging.provider", StringUtils.trimToEmpty(provider));
			}
			
			if (StringUtils.isNotEmpty(commandCode)) {
				query.put("sms_charging.command", Pattern.compile(commandCode));
			}
			
			if (StringUtils.isNotEmpty(status)) {
				query.put("sms_charging.status", StringUtils.trimToEmpty(status));
			}
			System.out.println(query.toString());
			
			// Counted before skip and limit, so total spans all pages.
			total = (int) collection.count(query);
			
			BasicDBObject orderBy = new BasicDBObject().append("updated_time", -1).append("created_time", -1);
			
			DBCursor cursor = collection.find(query);
			cursor.sort(orderBy);
			cursor.skip(offset);
			cursor.limit(limit);
			try {
				
				while (cursor.hasNext()) {
					
					DBObject obj = cursor.next();
					MerchantProduct merchantProduct = MerchantProduct.dbObjectToPojo(obj);
					if (merchantProduct != null) {
						results.add(merchantProduct);
					}
				}
				
			} finally {
				cursor.close();
			}
		
		} catch (Exception e) {
			// On any failure the page still renders with the rows and total gathered so far.
			e.printStackTrace();
		}

		model.put("offset", offset);
		model.put("pagesize", limit);
		model.put("list", results);
		model.put("total", total);
		// Options for the status filter; this replaces nothing else in the model.
		model.put("status", Arrays.asList(new String[]{"approved", "pending", "reject"}));

		return new ModelAndView(getWebView(), "model", model);
	}

	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Parses a dd/MM/yyyy parameter as midnight; a missing or malformed value yields the current
	 * time rather than null.
	 */
	private Date getDate(HttpServletRequest request, String name) {
		try {
			synchronized (dtFormat) {
				return dtFormat.parse(request.getParameter(name) + " 00:00:00");
			}
		} catch (Exception e) {
		}

		return new Date();
	}
}
