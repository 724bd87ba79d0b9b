/*
 * Spring MVC controller for the SMS command code console page. It checks that the session account
 * is staff, reads filter and paging parameters, and asks SmsCommandCodeDAO for counts and pages of
 * command codes. A request without tab=sms_store gets a dashboard of totals per status and per
 * provider, plus short preview lists. With that tab it gets one filtered page, together with a map
 * from provider/command keys to linked merchant products. With export=true the same filtered rows
 * are recoded and streamed as an .xls attachment instead of a view.
 */
package vn.bravotra.merchant.product.controllers;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsCommandCode;
import vn.bravotra.service.HttpService;
import vn.bravotra.service.MerchantService;
import vn.bravotra.utils.Utils;

@Controller
public class SmsCommandCodeManagerController {

	/**
	 * Page size for the sms_store listing; the dashboard branch shadows it with a local limit of
	 * 10.
	 */
	private int limit = 20;

	@Autowired
	SmsCommandCodeDAO smsCommandCodeDAO;
	@Autowired
	MerchantService merchantService;
	@Autowired
	HttpService httpService;
	
	private static final String CURR_URL_SESSION = "CURR_URL";
	private static final String CURR_POST_URL_SESSION = "CURR_POST_URL";

	/**
	 * Spring calls this before each handler of the controller, so every view gets CURR_URL from
	 * HttpService.
	 */
	@ModelAttribute(CURR_URL_SESSION)
	public String getCurrUrl(HttpServletRequest request, HttpServletResponse response) {
		return httpService.getCurrentUrl(request);
	}
	
	@ModelAttribute(CURR_POST_URL_SESSION)
	public String getCurrPostUrl(HttpServletRequest request, HttpServletResponse response) {
		return httpService.getCurrentPostUrl(request);
	}

	@SuppressWarnings({ "unchecked" })
	@RequestMapping("/console/sms-command-code-manager.wss")
	public String handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap modelMap) throws Exception {

		// The view reads everything under the single attribute "model", so the handler fills this
		// nested map rather than modelMap itself.
		ModelMap model = new ModelMap();
		modelMap.put("model", model);
		
		String layout = "sms_command_code_manager";

		// get logined account
		Account account = (Account) request.getSession().getAttribute("account_logined");
		if(account == null){
			return "redirect:/console/index.wss";
		}
		// Only staff who are operators, biz supporters or biz managers get past this gate.
		boolean  isStaff = account.isStaff() && 
				(account.isOperator() || account.isBizSupporter() || account.isBizManager());
		if (!isStaff)
			return "redirect:/console/index.wss";

		// For operators and biz supporters restrictedMerchants stays null; for everyone else it is
		// a copy of the account's own merchants, and it is passed to every DAO query below.
		boolean isSmsCmdManager = (account.isStaff() && (account.isOperator() || account.isBizSupporter()));
		
		// get all accept service provider
		List<String> providers = smsCommandCodeDAO.getAllServiceNumbers(account);
		// Sorted in place, so the DAO list must be modifiable.
		Collections.sort(providers);
		model.put("providers", providers);
		
		// find own merchants
		List<String> myOwnMerchants = merchantService.findMyOwnMerchants(account);
		model.put("merchants", myOwnMerchants);
		List<String> restrictedMerchants = null;
		if(!isSmsCmdManager){
			restrictedMerchants = new ArrayList(myOwnMerchants);
		}
		
		List<String> allStatus = Arrays.asList(new String[]{"approved", "pending"});
		model.put("status", allStatus);
		
		List<String> searchMerchant = null;
		// Comma-separated searchMerchant text takes precedence over the multi-valued merchant
		// parameter, with spaces removed first, so "a, b" becomes [a, b]. mcStatus and date_style
		// further down can replace it.
		if (!StringUtils.isBlank(request.getParameter("searchMerchant"))) {
			searchMerchant = Arrays.asList(request.getParameter("searchMerchant").replace(" ", "").split(","));
		} else if (request.getParameterValues("merchant") != null && 
				request.getParameterValues("merchant").length > 0) {
			searchMerchant = Arrays.asList(request.getParameterValues("merchant"));
		}

		List<String> status = null;
		String status_ = request.getParameter("status");
		// Example: pending widens to [pending, reject, init], approved stays [approved], and an
		// absent or unknown value gives null.
		if (!StringUtils.isBlank(status_) && 
				allStatus.contains(status_)  && 
				!"approved".equalsIgnoreCase(status_)) {
			status = Arrays.asList(new String[]{"pending", "reject", "init"});
		}else {
			status = (allStatus.contains(request.getParameter("status")) ? Arrays.asList(new String[]{status_}) : null);
		}
		
		List<String> prvStatus = null;
		// prvStatus follows the same widening rule as status.
		String prvStatus_ = request.getParameter("prvStatus");
		if (!StringUtils.isBlank(prvStatus_) && 
				allStatus.contains(prvStatus_)  && 
				!"approved".equalsIgnoreCase(prvStatus_)) {
			prvStatus = Arrays.asList(new String[]{"pending", "reject", "init"});
		}else {
			prvStatus = (allStatus.contains(prvStatus_) ? Arrays.asList(new String[]{prvStatus_}) : null);
		}
		
		String mcStatus = request.getParameter("mcStatus");
		String revenue = request.getParameter("revenue");
		
		List<String> provider = request.getParameterValues("provider") != null ? Arrays.asList(request.getParameterValues("provider")) : null;
		List<String> commandCode = request.getParameterValues("commandCode") != null ? Arrays.asList(request.getParameterValues("commandCode")) : null;

		// startDate/endDate are read first, and a reservation value "dd/MM/yyyy - dd/MM/yyyy"
		// overrides them. Parse errors are swallowed, so if only the first half parses, only the
		// start date is replaced.
		Date reportFromDay = getDate(request, "startDate");
		Date reportToDay = getDate(request, "endDate");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			String[] dates = request.getParameter("reservation").split("-");
			reportFromDay = sdf.parse(dates[0].trim());
			reportToDay = sdf.parse(dates[1].trim());
		} catch (Exception e) { }
		
		// Widened to whole days; a null date stays null and is passed as an open bound.
		Date fromTime =  (reportFromDay != null ? Utils.getStartOfDay(reportFromDay) : null);
		Date toTime = (reportToDay != null ? Utils.getEndOfDay(reportToDay) : null);
	
		String tab = StringUtils.trimToEmpty(request.getParameter("tab"));
		// statistic tab
		if(!"sms_store".equalsIgnoreCase(tab)){
			
			int offset = 0;
			int limit = 10;
			
			// status statistic
			Map<String, Object> statistic = new HashMap<String, Object>();
			// The pending total counts pending, reject and init together. The preview list fetches
			// only rows with the literal status, at most 10 from offset 0.
			for (String _status : allStatus) {
				int total = 0;
				if("approved".equalsIgnoreCase(_status)){
					total = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, null, null, null, null, 
							restrictedMerchants, Arrays.asList(new String[]{_status}), -1);
				}else{
					total = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, null, null, null, null, 
							restrictedMerchants, Arrays.asList(new String[]{"pending", "reject", "init"}), -1);
				}
				
				// Keys take the form status_approved / list_status_pending, which the view looks
				// up by name.
				statistic.put("status_" + _status, Integer.valueOf(total));
				statistic.put("list_status_" + _status, 
						smsCommandCodeDAO.findSmsCommandCodes(null, null, null, null, null, null, 
								restrictedMerchants, Arrays.asList(new String[]{_status}), 
								-1, limit, offset));
			}

			// provider statistic
			for (String _provider : (List<String>) model.get("providers")) {
				// Per-provider total with no other filter, stored under provider_<code>.
				int total = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, Arrays.asList(new String[]{_provider}), null, null, null, 
						restrictedMerchants, null, -1);
				statistic.put("provider_" + _provider, Integer.valueOf(total));
			}
			model.put("statistic", statistic);
			
			// total sms command codes
			int totalSms = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, null, null, null, null, 
					restrictedMerchants, null, -1);
			model.put("totalSms", Integer.valueOf(totalSms));
			
			// total unused command codes
			int totalUnUsed = smsCommandCodeDAO.findTotalUnUsedSmsCommandCodes(null, restrictedMerchants, null);
			model.put("totalUnUsed", Integer.valueOf(totalUnUsed));
			// Preview of the first 10 unused codes, alongside their total.
			model.put("unUsedList", smsCommandCodeDAO.findUnUsedSmsCommandCodes(null, restrictedMerchants, null, 10, 0));
			
			// total revenue arising 
			int totalRevenueArising = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, null, null, null, null, 
					restrictedMerchants, null, 1);
			// Revenue-arising figures reuse the total query with revenue flag 1, the same value
			// the listing sends for revenue=approved; -1 leaves revenue unfiltered.
			model.put("totalRevenueArising", Integer.valueOf(totalRevenueArising));
			model.put("revenueArisingList", 
					smsCommandCodeDAO.findSmsCommandCodes(null, null, null, null, null, null, 
							restrictedMerchants, null, 1, 10, 0));
			
			// data maps each provider code to its own map of approved, unused and revenue-arising
			// counts, each fetched by a separate DAO call.
			ModelMap data = new ModelMap();
			for (String _provider : (List<String>) model.get("providers")) {
				ModelMap prvData = new ModelMap();
				List<String> prvs = Arrays.asList(new String[]{_provider});
				
				// total approved by provider
				int prvTotalApproved = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, prvs, null, null, null,
						restrictedMerchants, Arrays.asList(new String[]{"approved"}), -1);
				prvData.put("totalApproved", prvTotalApproved);
				
				// total unused by provider
				int prvTotalUnUsed = smsCommandCodeDAO.findTotalUnUsedSmsCommandCodes(prvs, restrictedMerchants, null);
				prvData.put("totalUnUsed", prvTotalUnUsed);
				
				// total revenue arising by provider
				int prvTotalRevenueArising = smsCommandCodeDAO.findTotalSmsCommandCodes(null, null, 
						prvs , null, null, null, restrictedMerchants, null, 1);
				prvData.put("totalRevenueArising", prvTotalRevenueArising);
				
				data.put(_provider, prvData);
			}
			model.put("data", data);
			
			return layout;
		}
		
		// d-49520-p is treated as a 1-based page number. Page 3 with pagesize 20 gives offset 40;
		// page 0 or 1 gives offset 0, and a non-numeric value keeps 0.
		int offset = 0;
		int pagesize = this.limit;
		if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
			offset = Integer.parseInt(request.getParameter("d-49520-p"));
			if (offset > 0) {
				offset = (offset - 1) * pagesize;
			}
		}

		// init counter
		int total = 0;

		// init search merchant
		if (!StringUtils.isBlank(mcStatus))  {
			// A non-blank mcStatus replaces any merchant search with one marker string in the
			// merchant-search slot: the not-null marker for approved, the null marker for any
			// other value.
			String mcExists = "${isNull}";
			if ("approved".equals(mcStatus)) {
				mcExists = "${isNotNull}";
			}
			searchMerchant = Arrays.asList(new String[] { mcExists });
		}
		
		// check date time style
		if ("staff_active".equalsIgnoreCase(request.getParameter("date_style"))) {
			// date_style=staff_active overrides both the merchant search and the mcStatus marker.
			String mcExists = "${isNotNull_byStaffActive}";
			searchMerchant = Arrays.asList(new String[] { mcExists });
		}
		
		// revenue arising flag
		int revenueInt = -1;
		// Revenue flag: -1 when blank, 1 for approved, 0 for any other value.
		if(!StringUtils.isBlank(revenue)){
			if("approved".equalsIgnoreCase(revenue)){
				revenueInt = 1;
			}else{
				revenueInt = 0;
			}
		}
		// count total
		total = this.smsCommandCodeDAO.findTotalSmsCommandCodes(
			fromTime, toTime, provider, prvStatus, commandCode, searchMerchant, restrictedMerchants, status, revenueInt);

		// check is showing all 
		if ("all".equalsIgnoreCase(request.getParameter("list"))) {
			// list=all and export=true both set the page size to the total count, so one query
			// returns every matching row; export also restarts from offset 0.
			pagesize = total;
		}
		// export file
		if ("true".equalsIgnoreCase(request.getParameter("export"))) {
			pagesize = total;
			offset = 0;
		}

		// scan data
		List<SmsCommandCode> results = null;
		results = this.smsCommandCodeDAO.findSmsCommandCodes(
				fromTime, toTime, provider, prvStatus, commandCode, searchMerchant, restrictedMerchants, 
				status, revenueInt, pagesize, offset);

		// find the products linked to the found command codes
		if (results != null && results.size() > 0) {
			// Collects distinct merchants and sorts each row's command code into the IAC or SMS
			// list, depending on whether acceptIAC allows that row's provider for this account.
			// Rows without a merchant are skipped.
			List<String> merchants = new ArrayList<String>();
			List<String> smsCommandCodes = new ArrayList<String>();
			List<String> iacCommandCodes = new ArrayList<String>();
			for (SmsCommandCode scmd : results) {
				if (!StringUtils.isBlank(scmd.getMerchant())) {
					if (!merchants.contains(scmd.getMerchant())) {
						merchants.add(scmd.getMerchant());
					}

					if (smsCommandCodeDAO.acceptIAC(account, scmd.getProvider())) {
						iacCommandCodes.add(scmd.getCommand_code());
					} else {
						smsCommandCodes.add(scmd.getCommand_code());
					}
				}
			}

			// Keys are provider_command for SMS products and iac_gamecode for IAC products,
			// lower-cased, so a row can find its product. When two products share a key, the later
			// one wins.
			ModelMap mcpMap = new ModelMap();
			// scan sms data
			List<MerchantProduct> smsProducts = smsCommandCodeDAO.findMerchantProductSmsCommandCodes(null, null, providers, smsCommandCodes, merchants,
					restrictedMerchants, null, -1, 0);
			// The SMS product lookup passes all of the account's providers, not just those of the
			// found rows, together with the collected codes and merchants.
			if (smsProducts != null && smsProducts.size() > 0) {
				for (MerchantProduct product : smsProducts) {
					if (product.getSms_charging() != null &&
							!StringUtils.isBlank(product.getSms_charging().getProvider()) &&
								!StringUtils.isBlank(product.getSms_charging().getCommand())) {
						mcpMap.put(product.getSms_charging().getProvider() + "_"
								+ product.getSms_charging().getCommand().toLowerCase(),
								product);
					}
				}
			}
			
			List<MerchantProduct> iacProducts = smsCommandCodeDAO.findMerchantProductIacCommandCodes(null, null, iacCommandCodes, merchants,
					restrictedMerchants, null, -1, 0);
			if (iacProducts != null && iacProducts.size() > 0) {
				for (MerchantProduct product : iacProducts) {
					if (product.getIac_charging() != null &&
							!StringUtils.isBlank(product.getIac_charging().getGame_code())) {
						mcpMap.put("iac_" + product.getIac_charging().getGame_code().toLowerCase(),product);
					}
				}
			}
			
			// mcpMap is only set when the page has rows.
			model.put("mcpMap", mcpMap);
		}	
		
		model.put("offset", offset);
		model.put("pagesize", pagesize);
		model.put("list", results);
		model.put("total", total);
	
		// Export recodes rows in place for the spreadsheet, after they have already been placed in
		// the model.
		if ("true".equalsIgnoreCase(request.getParameter("export"))) {
			if(results != null){
				Date now = new Date();
				for(SmsCommandCode smsCmd : results){
					smsCmd.setCommand_code(smsCmd.getCommand_code().toUpperCase());
										
					// A merchant registration time later than ten minutes (10 * 60 * 1000 ms)
					// before now is replaced by the creation time.
					if(smsCmd.getMerchant_registered_time().getTime() + (10 * 60 * 1000)> now.getTime()){
						smsCmd.setMerchant_registered_time(smsCmd.getCreated_time());
					}
					
					// Staff activation time is cleared for non-approved rows and clamped to the
					// update time when it is later than that.
					if(!"approved".equalsIgnoreCase(smsCmd.getStatus())){
						smsCmd.setStaff_actived_time(null);
					}else if(smsCmd.getStaff_actived_time().getTime() > smsCmd.getUpdated_time().getTime()){
						smsCmd.setStaff_actived_time(smsCmd.getUpdated_time());
					}
					
					// Status codes for the sheet: approved gives 1, reject gives 2, anything else
					// gives 0.
					if("approved".equalsIgnoreCase(smsCmd.getStatus())){
						smsCmd.setStatus("1");
					}else if("reject".equalsIgnoreCase(smsCmd.getStatus())){
						smsCmd.setStatus("2");
					}else {
						smsCmd.setStatus("0");
					}
				}
			}
			// The template refers to the rows by the bean name smsCommandCode.
			Map<String, List<SmsCommandCode>> beans = new HashMap<String, List<SmsCommandCode>>();
			beans.put("smsCommandCode", results);
			XLSTransformer transformer = new XLSTransformer();
			String inputTemplate = "/vn/bravotra/web/apps/jxls/template/sms_command_code_1pay_template.xls";
			Workbook workbook;
			// The template is a classpath resource, closed by try-with-resources once transformed.
			try (InputStream templateStream = SmsCommandCodeManagerController.class.getResourceAsStream(inputTemplate)) {
				workbook = transformer.transformXLS(templateStream, beans);
			}
			// The file is named with today's date as yyyyMMdd, and the first sheet takes the same
			// name without ".xls".
			DateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
			String fileName = "command_1pay_";
			fileName = fileName + dtFormat.format(new Date()) + ".xls";
			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			OutputStream outputStream = response.getOutputStream();

			workbook.setSheetName(0, fileName.substring(0, fileName.lastIndexOf(".")));
			workbook.write(outputStream);
			outputStream.flush();
			outputStream.close();

			// The spreadsheet has already been written and the stream closed at this point.
			return null;
		}

		return layout;
	}

	/**
	 * Shared by all requests; SimpleDateFormat holds parse state, hence the synchronized block in
	 * getDate.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Parses a dd/MM/yyyy parameter as midnight of that day. A missing value becomes "null
	 * 00:00:00", fails to parse, and, like any malformed value, yields null.
	 */
	private Date getDate(HttpServletRequest request, String name) {
		try {
			synchronized (dtFormat) {
				return dtFormat.parse(request.getParameter(name) + " 00:00:00");
			}
		} catch (Exception e) {
		}
		return null;
	}
}
