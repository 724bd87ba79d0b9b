/*
 * Manages merchant-to-service-number allocations for operators and business-support managers, all
 * within the merchants the account owns. One request does one thing, in this order:
 * "action=insert" adds pairs, "action=edit" changes one record, a non-blank "delete_id" removes
 * one record, and anything else lists records. Insert, edit and delete reply with a short
 * Vietnamese text message written to the response, not with a view. The listing fills a paginated
 * model with filter results and accept/reject totals.
 */
package vn.bravotra.merchant.product.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.product.model.MerchantProviderAllocation;

public class MerchantProviderAllocationManagerController extends MerchantProviderAllocationAbstractController {

	/**
	 * Page size for the listing; it also sets the offset step.
	 */
	private int limit;

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		if (account == null) {
			// redirect to the home page
			return new ModelAndView("redirect:/");
		}		
		 
		boolean requiredPermission = account.isOperator()||account.isBizSupportManager();

		if (!requiredPermission) {
			// PRINT OUT error if this user has not the appropriated permission
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		
		// Every insert, edit and delete is checked against this list of the account's own
		// merchants.
		List<String> merchants = findMyOwnMerchants(account);
		System.out.println(merchants);
		model.put("merchants",merchants);
		
		// All service numbers visible to the account; the listing totals below use it as the
		// provider filter.
		List<String> allsv_number = smsCommandCodeDAO.getAllServiceNumbers(account);
		model.put("allsv_number", allsv_number);
		
		/*****************
		 * Add some MPA
		 *****************/
		String action = request.getParameter("action");
		if ("insert".equalsIgnoreCase(action)) {
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			
			String typemc = request.getParameter("typemc");
			String statussv_number = request.getParameter("statussv_number");
			
			List<String> listmerchants = null;
			// A non-blank searchMerchant takes priority over the multi-value "merchant" parameter;
			// the merchant values are used only when it is blank.
			if(StringUtils.isNotBlank(request.getParameter("searchMerchant"))) {
				listmerchants = Arrays.asList(request.getParameter("searchMerchant").trim());
			}
			
			if((listmerchants == null) && (request.getParameterValues("merchant") != null)) {
				listmerchants = Arrays.asList(request.getParameterValues("merchant"));
			}
			
			List<String> sv_numbers = null;
			if(request.getParameterValues("sv_numbers") != null) {
				sv_numbers = Arrays.asList(request.getParameterValues("sv_numbers"));
			}
			
			int flag = 0;
			List<String> mcexist = new ArrayList<String>();
			List<String> nbexist = new ArrayList<String>();
			
			if(listmerchants == null){
				String mes = "Tên không được để trống.";
				response.getOutputStream().write(mes.getBytes("UTF-8"));
				return null;
			}
			
			if(sv_numbers == null) {
				String mes = "Chưa chọn đầu số.";
				response.getOutputStream().write(mes.getBytes("UTF-8"));
				return null;
			}
			
			// Each merchant is paired with each number: two merchants and three numbers give six
			// attempts. Pairs where either side is blank are skipped without a message.
			if((listmerchants != null) && (sv_numbers != null) && (listmerchants.size() > 0) && (sv_numbers.size() > 0)) {
				for(String name:listmerchants) {
					for(String sv_number:sv_numbers) {
						if(!StringUtils.isBlank(name) && !StringUtils.isBlank(sv_number)) {
							// 1. check for an existing allocation
							if(merchantProviderAllocationDAO.findMerchantProviderAllocation(name, sv_number) != null) {
								mcexist.add(name);
								nbexist.add(sv_number);
								continue;
							}
							
							// The first merchant not owned by the account ends the whole request.
							// Pairs saved before it stay saved, and the message reports how many
							// were added.
							if(!merchants.contains(name)) {
								String mes = (flag > 0 ? "Có "+flag+" cặp Merchant-Provider được thêm thành công. " : "") + "Tên không có trong danh sách merchant.";
								response.getOutputStream().write(mes.getBytes("UTF-8"));
								return null;
							}
							
							// 2. add allocation
							flag++;
							MerchantProviderAllocation smc = new MerchantProviderAllocation();
							smc.setMerchant(name);
							smc.setProvider(sv_number);
							smc.setType(typemc);
							smc.setStatus(statussv_number);
							smc.setCreated_time(new Date());
							// The log text includes smc.getId(), so it is built after this first
							// save and stored with a second save.
							merchantProviderAllocationDAO.save(smc);
							
							// 3. logs
							String logs = "Thông tin cập nhật : "+ smc.getId()
											+" -  "+name+" - "+sv_number+" - "+typemc+" - "+statussv_number
											+" -(ngày tạo) " + smc.getCreated_time() + " -(ngày cập nhật) " + smc.getUpdated_time();
							smc.setLogs(logs);
							merchantProviderAllocationDAO.save(smc);
						}
					}
				}
			}
			
			String mss = "";
			if(flag > 0){
				mss+= "Có "+flag+" cặp Merchant-Provider được thêm thành công. ";
			}
			// mcexist and nbexist grow together, so index i in both lists names the same pair.
			// Values are HTML-escaped because the reply is sent as text/html.
			if(mcexist != null && mcexist.size()>0){
				for(int i=0;i<mcexist.size();i++){
					mss+= " Merchant "+StringEscapeUtils.escapeHtml(mcexist.get(i))+" và đầu số "+StringEscapeUtils.escapeHtml(nbexist.get(i))+" đã tồn tại. ";
				}
			}
			
			// write into response
			response.getOutputStream().write(mss.getBytes("UTF-8"));
			
			return null;
		} 
		
		/*****************
		 * Edit some MPA
		 *****************/
		else if ("edit".equalsIgnoreCase(action)) {
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			
			// 1. get update data from request
			String e_id 						= request.getParameter("e_id");
			MerchantProviderAllocation sm 		= merchantProviderAllocationDAO.findMerchantProviderAllocationById(e_id);							
			String ename 						= request.getParameter("ename");
			String esv_number 					= request.getParameter("esv_number");
			String etypemc 						= request.getParameter("etypemc");
			String estatussv_number 			= request.getParameter("estatussv_number");
			
			int flag = 0;
			if(StringUtils.isBlank(ename)){
				String mes = "Tên Merchant không được để trống.";
				response.getOutputStream().write(mes.getBytes("UTF-8"));
				return null;
			}
			
			// The record must already belong to an owned merchant, and the new name must also be
			// owned; this stops records moving to or from other merchants.
			if(sm == null || !merchants.contains(sm.getMerchant())) {
				String mes = "Dữ liệu không hợp lệ.";
				response.getOutputStream().write(mes.getBytes("UTF-8"));
				return null;
			}
			
			if(!merchants.contains(ename)) {
				String mes = "Tên Merchant không hợp lệ.";
				response.getOutputStream().write(mes.getBytes("UTF-8"));
				return null;
			}
			
			MerchantProviderAllocation existsMpa = merchantProviderAllocationDAO.findMerchantProviderAllocation(ename,esv_number);
			// A record with the same merchant and number is a conflict only if it is a different
			// record; keeping the record's own pair is allowed.
			if (existsMpa != null  && !existsMpa.getId().equals(e_id)){
				String mss = " Merchant "+StringEscapeUtils.escapeHtml(ename)+" và đầu số "+StringEscapeUtils.escapeHtml(esv_number)+" đã tồn tại. ";
				response.getOutputStream().write(mss.getBytes("UTF-8"));
				return null;
			}
			
			// 2. apply to data selected
			if(StringUtils.isNotBlank(ename) && merchants.contains(ename)) {
				flag++;
				
				sm.setMerchant(ename);
				sm.setProvider(esv_number);
				sm.setType(etypemc);
				sm.setStatus(estatussv_number);
				// The editing account's username is stored on the record.
				sm.setAccount(account.getUsername());
				sm.setUpdated_time(new Date());
				
				// 3. logs
				String logs = "Thông tin cập nhật : "+ sm.getId()
								+" - "+ename+" - "+esv_number+" - "+etypemc+" - "+estatussv_number
								+" -(ngày tạo) " + sm.getCreated_time() + " -(ngày cập nhật) " + sm.getUpdated_time();
				sm.setLogs(logs);
				merchantProviderAllocationDAO.save(sm);
			}
			
			String mss = "";
			if(flag > 0)
				mss= "Cập nhật thành công. ";
			else
				mss= "Cập nhật không thành công. ";
			
			// write into response
			response.getOutputStream().write(mss.getBytes("UTF-8"));
			
			return null;
		} 
		
		/*****************
		 * Delete some MPA
		 *****************/
		String d_id = StringUtils.trimToEmpty(request.getParameter("delete_id"));
		if(!StringUtils.isBlank(d_id)){
			MerchantProviderAllocation smsMerchant = merchantProviderAllocationDAO.findMerchantProviderAllocationById(d_id);
			// An existing record for a merchant the account does not own gets a 403 and is not
			// deleted.
			if(smsMerchant != null && !merchants.contains(smsMerchant.getMerchant())){
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return null;
			}
			if(smsMerchant != null){
				merchantProviderAllocationDAO.delete(smsMerchant);
			}
			
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			
			String mss= "Xóa thành công.";
			response.getOutputStream().write(mss.getBytes("UTF-8"));
			return null;
		} 
		/****************************
		 * Retrieve all MPA passed
		 ****************************/
		String fstatus 		 				= StringUtils.trimToEmpty(request.getParameter("fstatus"));
		String ftype 		 				= StringUtils.trimToEmpty(request.getParameter("ftype"));
		String tab 		 					= StringUtils.trimToEmpty(request.getParameter("tab"));
		List<MerchantProviderAllocation> smcs = new ArrayList<MerchantProviderAllocation>();
		
		List<String> fsv_number = null;
		// Only the first "provider" value is checked for blankness; if it is non-blank, all
		// submitted values are used.
		if(StringUtils.isNotBlank(request.getParameter("provider"))) {
			fsv_number = Arrays.asList(request.getParameterValues("provider"));
		}
		
		List<String> listmcs = null;
		if(StringUtils.isNotBlank(request.getParameter("searchMerchant"))) {
			listmcs = Arrays.asList(request.getParameter("searchMerchant").trim());
		}
		
		if((listmcs == null) && (request.getParameterValues("merchant") != null)) {
			listmcs = Arrays.asList(request.getParameterValues("merchant"));
		}
		
		/* configuration for pagination */
		int page = paramToInt(request.getParameter("d-49520-p"));
		if (page <= 0) {
			page = 1;
		}
		int offset = limit * (page - 1);
		model.put("offset", offset);
		int total = 0;
		// The tab "accept" or "reject" replaces ftype as the type filter; any other tab uses
		// ftype.
		if (tab.equalsIgnoreCase("accept") || tab.equalsIgnoreCase("reject")) {
			smcs = merchantProviderAllocationDAO.findMerchantProviderAllocations(listmcs,fsv_number,fstatus, tab, offset, limit);
			total = merchantProviderAllocationDAO.findTotalMerchantProviderAllocations(listmcs,fsv_number,fstatus, tab);
		} else {
			smcs = merchantProviderAllocationDAO.findMerchantProviderAllocations(listmcs,fsv_number,fstatus, ftype, offset, limit);
			total = merchantProviderAllocationDAO.findTotalMerchantProviderAllocations(listmcs,fsv_number,fstatus, ftype);
		}
	
		/* data to view */
		model.put("smcs", smcs);
		model.put("pageSize", limit);
		model.put("size", total);
		
		// The tab counters ignore the merchant and status filters and count across all of the
		// account's service numbers.
		int totalAccept = merchantProviderAllocationDAO.findTotalMerchantProviderAllocations(null, allsv_number, null, "accept");
		int totalReject = merchantProviderAllocationDAO.findTotalMerchantProviderAllocations(null, allsv_number, null, "reject");
		int totalAll =  totalAccept + totalReject;
		
		model.put("totalAccept", totalAccept);
		model.put("totalReject", totalReject);
		model.put("totalAll", totalAll);

		
		
		return new ModelAndView(getWebView(), "model", model);
	}
	
	/**
	 * Returns 0 for blank or non-digit text, including negative numbers, because isNumeric rejects
	 * "-". Digit strings too large for an int make parseInt throw, and the catch also returns 0.
	 */
	private int paramToInt(String str) {
		int number = 0;
		try {
			if (!StringUtils.isBlank(str) && StringUtils.isNumeric(str)) {
				number = Integer.parseInt(str);
			}
			return number;
		} catch (Exception e) {
			return 0;
		}
	}
}
