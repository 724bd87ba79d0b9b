/*
 * Streams an Excel file of approved merchant products that carry SMS charging data, for staff with
 * one of the listed roles only. It reads a date range and text filters from the request and builds
 * a MongoDB query on the MerchantProducts collection. It reads every match, newest update first,
 * into MerchantProduct objects and fills a jXLS template with them under the key
 * "merchantProduct". The workbook is written straight to the response, so the method returns no
 * view.
 */
package vn.bravotra.merchant.product.controllers;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class ExportSmsCommandCodeController extends AbstractConsoleManagerController {
	

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin","operation_manager","biz_supporter", "merchant_manager"});
		// Non-staff accounts get an HTTP 403, and no query runs.
		if(!isStaff) {
			response.sendError(403);
			return null;
		}
		List<MerchantProduct> results 						= new ArrayList<MerchantProduct>();
		
		/* filter parameters from view */
		String searchMerchant 		= StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
		String status				= StringUtils.trimToEmpty(request.getParameter("status"));
		String provider 			= StringUtils.trimToEmpty(request.getParameter("provider"));
		String commandCode		 	= StringUtils.trimToEmpty(request.getParameter("commandCode"));
		
		
		// These values only survive if the "reservation" parse below succeeds in full; any failure
		// there resets both ends to the default range.
		Date reportFromDay = getDate(request, "startDate");
		Date reportToDay = getDate(request, "endDate");
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try{
			// "reservation" is expected as "dd/MM/yyyy - dd/MM/yyyy". Splitting on "-" gives the
			// two ends. A missing parameter, a missing second part or a bad date throws and falls
			// into the catch.
			String[] dates = request.getParameter("reservation").split("-");
			reportFromDay = sdf.parse(dates[0].trim());
			reportToDay = sdf.parse(dates[1].trim());
			
		}catch(Exception e){
			Date today = new Date();
			
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			// The default range runs from the first day of the current month to today, and "today"
			// holds the same range as text for the view.
			reportFromDay = sdf2.parse(sdf.format(Utils.getStartOfMonth(today))+" 00:00:00");
			reportToDay = sdf2.parse(sdf.format(today)+" 00:00:00");
			
			model.put("today", sdf.format(Utils.getStartOfMonth(today)) + " - " + sdf.format(today));
		}
		
		// Both ends are widened to whole days, so a single-day range still covers that entire day.
		Date fromTime = Utils.getStartOfDay(reportFromDay);
		Date toTime = Utils.getEndOfDay(reportToDay);
		
		
		int offset = 0;
		int total = 0;
		
		try {
			/* provider for filters */
			String chargingService = "SMS";
			// The sorted list of SMS provider codes goes into the model for the filter list; an
			// empty or null result adds nothing.
			ProviderProfileManager providerProfileManager = ServiceFinder.getContext(request).getBean(
					"providerProfileManager", ProviderProfileManager.class);
			List<ProviderProfile> providerProfiles = providerProfileManager.findProviderProfiles(chargingService);
			if(providerProfiles != null && providerProfiles.size() > 0) {
				List<String> providers = new ArrayList<String>();
				for(ProviderProfile profile : providerProfiles) {
					providers.add(profile.getProviderCode());
				}
				Collections.sort(providers);
				model.put("providers", providers);
			}
			
			/* products to export */
			
			String mongoCollection = "MerchantProducts";
			MongoTemplate mongoTemplate = ServiceFinder.getContext(request).getBean("mongoTemplate", MongoTemplate.class);
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			BasicDBObject query = new BasicDBObject();
			
			// Base filters are: status approved, the sms_charging subdocument present, and
			// updated_time inside the day range, converted to Mongo's time form.
			query.put("status", "approved"); // Just only list approved products
			
			query.put("sms_charging", new BasicDBObject("$exists", true));
			query.put("updated_time", BasicDBObjectBuilder.start(
					"$gte", Utils.convertToMongoDBTime(fromTime)).add(
							"$lte", Utils.convertToMongoDBTime(toTime)).get());
			if(StringUtils.isNotEmpty(searchMerchant)) {
				// The merchant and command filters are compiled as regular expressions, so they
				// match any part of the stored value, not just the whole value.
				query.put("merchant", Pattern.compile(searchMerchant));
			}
			
			if(StringUtils.isNotEmpty(provider)) {
				query.put("sms_charging.provider", StringUtils.trimToEmpty(provider));
			}
			
			if(StringUtils.isNotEmpty(commandCode)){
				query.put("sms_charging.command", Pattern.compile(commandCode));
			}
			
			if(StringUtils.isNotEmpty(status)){
				query.put("sms_charging.status", StringUtils.trimToEmpty(status));
			}
		
			System.out.println(query.toString());
			// The count is used as the cursor limit with offset 0, so the export reads every
			// matching document rather than one page.
			total = (int) collection.count(query);
			model.put("total", total);
			
			BasicDBObject orderBy = new BasicDBObject();
			// Sorts newest updated_time first; ties are ordered by created_time, newest first.
			orderBy.append("updated_time", -1).append("created_time", -1);
			
			DBCursor cursor = collection.find(query);
			cursor.sort(orderBy);
			cursor.skip(offset);
			cursor.limit(total);
			
			try {
				while(cursor.hasNext()) {				
					DBObject obj = cursor.next();
					// Documents that dbObjectToPojo cannot turn into a product come back as null
					// and are left out of the file.
					MerchantProduct merchantProduct = MerchantProduct.dbObjectToPojo(obj);
					if(merchantProduct != null) {
						results.add(merchantProduct);	
					}
				}
			} finally {
				// Closing in finally frees the cursor even if a conversion throws partway.
				cursor.close();
			}
			
			
			Map<String, List<MerchantProduct>> beans = new HashMap<String, List<MerchantProduct>>();
			// The template refers to the product list by this key.
			beans.put("merchantProduct", results);
			
			XLSTransformer transformer = new XLSTransformer();
			String inputTemplate = "/vn/bravotra/web/apps/jxls/template/sms_command_1pay_template.xls";
			
			Workbook workbook = transformer.transformXLS(ExportSmsCommandCodeController.class
					.getResourceAsStream(inputTemplate), beans);
			
			DateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
			
			String fileName = "command_1pay_";
			
			// The prefix already ends in "_", so with provider "VT" the name is "command_1pay__VT"
			// followed by yyyyMMdd and ".xls".
			if(StringUtils.isNotEmpty(provider))fileName += "_" + provider;
			
			fileName += dtFormat.format(new Date()) + ".xls";
			
			// setting response
			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			
			// streaming the output file to HttpServletResponse
			 OutputStream outputStream = response.getOutputStream();
			    workbook.write(outputStream);
			    outputStream.flush();
			    outputStream.close();
			
		} catch(Exception e){
			// The stack trace is printed and the same exception is rethrown, so the caller still
			// sees the failure.
			e.printStackTrace();
			throw e;
		}
		
		// The workbook has already been written to the response, so no view is rendered.
		return null;
	}
	
	/**
	 * SimpleDateFormat keeps mutable state, and this one instance is shared by all requests;
	 * getDate therefore locks on it.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Parses the parameter as a dd/MM/yyyy date at midnight. A missing parameter turns into "null
	 * 00:00:00", which fails to parse. Any parse failure returns the current time.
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
