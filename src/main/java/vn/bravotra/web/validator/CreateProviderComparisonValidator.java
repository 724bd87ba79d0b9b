/*
 * Checks a submitted CreateProviderComparisonCommand together with raw per-row request parameters
 * before it is accepted. validate first requires providerName, then checks the optional contract
 * date, then walks up to four row groups (card, SMS, WAP, IAC), each read as parallel request
 * parameter arrays sharing one index. Every rejection is recorded against the providerName field,
 * and the method returns right after it, so this validator adds at most one error per call. It
 * must run on a thread with a servlet request bound to RequestContextHolder, because the rows are
 * not part of the command object.
 */
package vn.bravotra.web.validator;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.utils.ConvertDateUtil;
import vn.bravotra.web.models.CreateProviderComparisonCommand;

public class CreateProviderComparisonValidator implements Validator{
	ProviderComparisonDAO providerComparisonDAO;
	/**
	 * Matches the command class exactly with equals, so a subclass of
	 * CreateProviderComparisonCommand is not reported as supported.
	 */
	public boolean supports(Class<?> _class) 
	{
		return CreateProviderComparisonCommand.class.equals(_class);
	}

	public void validate(Object target, Errors errs) 
	{
		// The cast relies on the caller having checked supports first; any other target type
		// throws ClassCastException here.
		CreateProviderComparisonCommand createComCommand = (CreateProviderComparisonCommand) target;
		
		//Validate providerName
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "providerName", "", "Tên đối tác bỏ trống");
		// This also returns when binding errors were already in errs, and a blank providerName
		// hides every later problem until it is filled in.
		if(errs.hasErrors()){ 
			return;
		}
		
		//Get request parameter
		ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = sra.getRequest();  
		
		//Validate contract date
    	if(createComCommand.getContractDate()!=null && !"".equalsIgnoreCase(createComCommand.getContractDate())){
    		Date date;
			try {
				// A null result and a thrown exception from the conversion are both treated as a
				// bad date format and get the same message.
				date = ConvertDateUtil.convertStringToDate(createComCommand.getContractDate());
				if(date==null){
	    			errs.rejectValue("providerName", "", "Ngày ký hợp đồng sai đạnh dạng");
	    			// rejectValue has just added an error, so this test is always true and the
	    			// method returns at the first failure; the same pattern follows every
	    			// rejection below.
	    			if(errs.hasErrors()){ 
	    				return;
	    			}
	    		}
			} catch (Exception e) {
				e.printStackTrace();
				errs.rejectValue("providerName", "", "Ngày ký hợp đồng sai đạnh dạng");
    			if(errs.hasErrors()){ 
    				return;
    			}
			}
    	}
    	
    	// Validate I. Doanh số đối chiếu
    	String[] varArrCard = request.getParameterValues("hd_nhamang_card");
    	String[] varArrSMS = request.getParameterValues("hd_nhamang_sms");
    	String[] varArrWap = request.getParameterValues("hd_nhamang_wap");
    	String[] varArrIac = request.getParameterValues("hd_nhamang_iac");
    	
    	// At least one of the four groups must be submitted; a form with no rows of any kind is
    	// rejected.
    	if (varArrCard == null && varArrSMS == null && varArrWap==null && varArrIac == null){
    		errs.rejectValue("providerName", "", "Bạn chưa khai báo doanh số cho bất kỳ dịch vụ nào!"); 
			if(errs.hasErrors()){ 
				return;
			}
    	}
    	
    	// For card
    	if (varArrCard!=null && varArrCard.length > 0){    		
    		// Row i is built from the i-th value of each hd_*_card array, so those arrays must
    		// line up by position and hold at least as many entries as hd_nhamang_card.
    		for(int i=0; i<varArrCard.length; i++) {
    			try{
	    			String hd_nhamang_card = request.getParameterValues("hd_nhamang_card")[i];
	    			// A missing array gives a NullPointerException, a shorter array an
	    			// ArrayIndexOutOfBoundsException and non-numeric text a NumberFormatException;
	    			// all land in the outer catch and reject the row.
	    			double hd_sanluong_card = Double.valueOf(request.getParameterValues("hd_sanluong_card")[i]);
	    			double hd_tyle_card = Double.valueOf(request.getParameterValues("hd_tyle_card")[i]);
	    			double hd_revenue_card = 0;
	    			// Revenue is optional per row: if it is missing or unparsable the exception is
	    			// swallowed and the value stays 0, which passes the revenue check below
	    			// whenever hd_sanluong_card is positive.
	    			try{
	    				hd_revenue_card = Double.valueOf(request.getParameterValues("hd_revenue_card")[i]);
	    			}catch(Exception ex){
	    				ex.printStackTrace();
	    			}
	    			
	    			boolean errors = false;
	    			
	    			// The name must have at least 3 characters, so "abc" passes and "ab" fails.
	    			if (hd_nhamang_card == null || "".equalsIgnoreCase(hd_nhamang_card) || hd_nhamang_card.length() < 3) { 
	    				errors = true;
	    			}
	    			if (hd_sanluong_card <= 0) {
	    				errors = true;
	    			}
	    			
	    			// The rate must lie in (0, 100]: 0 and 100.5 fail, 100 passes.
	    			if(hd_tyle_card <= 0 || hd_tyle_card > 100) {
	    				errors = true;
	    			}
	    			
	    			// Example: hd_sanluong_card 1000 with hd_revenue_card 1200 is rejected, while
	    			// 1000 with 1000 passes, since only a strictly greater revenue fails.
	    			if(hd_revenue_card > hd_sanluong_card) {
	    				errors = true;
	    			}
	    			
	    			// The four checks feed one flag, so a bad row yields a single message naming
	    			// its group, not the offending field.
	    			if(errors) {
		    			errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Card"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Card"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// For SMS
    	if (varArrSMS!=null && varArrSMS.length > 0){    		
    		// SMS rows follow the same parallel-array rules and limits as card rows, using the
    		// hd_*_sms parameter names.
    		for(int i=0; i<varArrSMS.length; i++) {
    			try{
	    			String hd_nhamang_sms = request.getParameterValues("hd_nhamang_sms")[i];
	    			double hd_sanluong_sms = Double.valueOf(request.getParameterValues("hd_sanluong_sms")[i]);
	    			double hd_tyle_sms = Double.valueOf(request.getParameterValues("hd_tyle_sms")[i]);
	    			double hd_revenue_sms = 0;
	    			try{
	    				hd_revenue_sms = Double.valueOf(request.getParameterValues("hd_revenue_sms")[i]);
	    			}catch(Exception ex){
	    				ex.printStackTrace();
	    			}
	    			
	    			boolean errors = false;
	    			
	    			if (hd_nhamang_sms == null || "".equalsIgnoreCase(hd_nhamang_sms) || hd_nhamang_sms.length() < 3) { 
	    				errors = true;
	    			}
	    			if (hd_sanluong_sms <= 0) {
	    				errors = true;
	    			}
	    			
	    			if(hd_tyle_sms <= 0 || hd_tyle_sms > 100) {
	    				errors = true;
	    			}
	    			
	    			if(hd_revenue_sms > hd_sanluong_sms) {
	    				errors = true;
	    			}
	    			
	    			if(errors) {
		    			errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of SMS"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of SMS"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// For WAP
    	if (varArrWap!=null && varArrWap.length > 0){    		
    		// WAP rows apply the same rules to the hd_*_wap parameters.
    		for(int i=0; i<varArrWap.length; i++) {
    			try{
	    			String hd_nhamang_wap = request.getParameterValues("hd_nhamang_wap")[i];
	    			double hd_sanluong_wap = Double.valueOf(request.getParameterValues("hd_sanluong_wap")[i]);
	    			double hd_tyle_wap = Double.valueOf(request.getParameterValues("hd_tyle_wap")[i]);
	    			double hd_revenue_wap = 0;
	    			try{
	    				hd_revenue_wap = Double.valueOf(request.getParameterValues("hd_revenue_wap")[i]);
	    			}catch(Exception ex){
	    				ex.printStackTrace();
	    			}
	    			
	    			boolean errors = false;
	    			
	    			if (hd_nhamang_wap == null || "".equalsIgnoreCase(hd_nhamang_wap) || hd_nhamang_wap.length() < 3) { 
	    				errors = true;
	    			}
	    			if (hd_sanluong_wap <= 0) {
	    				errors = true;
	    			}
	    			
	    			if(hd_tyle_wap <= 0 || hd_tyle_wap > 100) {
	    				errors = true;
	    			}
	    			
	    			if(hd_revenue_wap > hd_sanluong_wap) {
	    				errors = true;
	    			}
	    			
	    			if(errors) {
		    			errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Wap"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Wap"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// For IAC
    	if (varArrIac!=null && varArrIac.length > 0){    		
    		// IAC rows apply the same rules to the hd_*_iac parameters.
    		for(int i=0; i<varArrIac.length; i++) {
    			try{
	    			String hd_nhamang_iac = request.getParameterValues("hd_nhamang_iac")[i];
	    			double hd_sanluong_iac = Double.valueOf(request.getParameterValues("hd_sanluong_iac")[i]);
	    			double hd_tyle_iac = Double.valueOf(request.getParameterValues("hd_tyle_iac")[i]);
	    			double hd_revenue_iac = 0;
	    			try{
	    				hd_revenue_iac = Double.valueOf(request.getParameterValues("hd_revenue_iac")[i]);
	    			}catch(Exception ex){
	    				ex.printStackTrace();
	    			}
	    			
	    			boolean errors = false;
	    			
	    			if (hd_nhamang_iac == null || "".equalsIgnoreCase(hd_nhamang_iac) || hd_nhamang_iac.length() < 3) { 
	    				errors = true;
	    			}
	    			if (hd_sanluong_iac <= 0) {
	    				errors = true;
	    			}
	    			
	    			if(hd_tyle_iac <= 0 || hd_tyle_iac > 100) {
	    				errors = true;
	    			}
	    			
	    			if(hd_revenue_iac > hd_sanluong_iac) {
	    				errors = true;
	    			}
	    			
	    			if(errors) {
		    			errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Iac"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Iac"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	 
		// Every earlier rejection has already returned, so errs holds no errors by this point and
		// the method ends the same way either way.
		if(errs.hasErrors()){ 
			return;
		}    	
	}

	public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}
}
