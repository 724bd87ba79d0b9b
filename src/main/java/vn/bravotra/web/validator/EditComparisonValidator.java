/*
 * Checks an edited CreateComparisonCommand in a fixed order: merchantName and title, the optional
 * contract date, up to four groups of per-row request parameters (card, SMS, WAP, IAC), and
 * finally the advance payment, fee and tax amounts on the command. Rows come straight from the
 * HttpServletRequest taken from RequestContextHolder, so validate needs a request bound to the
 * current thread, and each row is read position by position across parallel parameter arrays.
 * Every rejection is filed under merchantName and the method returns immediately after it, so the
 * order of checks decides which single message the user sees.
 */
package vn.bravotra.web.validator;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.utils.ConvertDateUtil;
import vn.bravotra.web.models.CreateComparisonCommand;

/**
 * Class xử lý validate đối chiếu khi cập nhật lại kỳ đối chiếu 
 */
public class EditComparisonValidator implements Validator{
	
	ComparisonDAO comparisonDAO;
	
	/**
	 * Exact class equality: subclasses of CreateComparisonCommand are not reported as supported.
	 */
	@Override
	public boolean supports(Class<?> _class) 
	{
		return CreateComparisonCommand.class.equals(_class);
	}

	@Override
	public void validate(Object target, Errors errs) 
	{
		// Assumes supports was checked; another target type fails here with ClassCastException.
		CreateComparisonCommand createComCommand = (CreateComparisonCommand) target;
		
		//Validate merchantName
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "merchantName", "", "Tên đối tác bỏ trống");
		// Returns on any error already present, including binding errors, before the title is
		// looked at.
		if(errs.hasErrors()){ 
			return;
		}
		
		// title is checked only after merchantName passes, so both blank gives just the
		// merchantName message.
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "title", "", "Tiêu đề đối soát bỏ trống");
		if(errs.hasErrors()){ 
			return;
		}
		
		//Get request parameter
		ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		// Throws if no request is bound to the thread, since getRequestAttributes then returns
		// null.
		HttpServletRequest request = sra.getRequest();
    	
		//Validate contract date
    	if(createComCommand.getContractDate()!=null && !"".equalsIgnoreCase(createComCommand.getContractDate())){
    		Date date;
			try {
				// A null result or an exception from the conversion both produce the same
				// bad-format rejection.
				date = ConvertDateUtil.convertStringToDate(createComCommand.getContractDate());
				if(date==null){
	    			errs.rejectValue("merchantName", "", "Ngày ký hợp đồng sai đạnh dạng");
	    			// Always true right after rejectValue, so validation stops at this first
	    			// failure, as it does after each later rejection.
	    			if(errs.hasErrors()){ 
	    				return;
	    			}
	    		}
			} catch (Exception e) {
				e.printStackTrace();
				errs.rejectValue("merchantName", "", "Ngày ký hợp đồng sai đạnh dạng");
    			if(errs.hasErrors()){ 
    				return;
    			}
			}
    	}
    	
    	// Validate I. Doanh số đối chiếu
    	String[] varArrCard = request.getParameterValues("hd_nhamang_card");
    	String[] varArrSMS = request.getParameterValues("hd_nhamang_sms");
    	String[] varArrWap = request.getParameterValues("hd_nhamang_wap");
    	String[] varArrIAC = request.getParameterValues("hd_nhamang_iac");
    	
    	// Rejects a submission that declares no rows in any of the four groups.
    	if (varArrCard == null && varArrSMS == null && varArrWap==null && varArrIAC == null){
    		errs.rejectValue("merchantName", "", "Bạn chưa khai báo doanh số cho bất kỳ dịch vụ nào!"); 
			if(errs.hasErrors()){ 
				return;
			}
    	}
    	
    	// For card
    	if (varArrCard!=null && varArrCard.length > 0){    		
    		// hd_nhamang_card drives the row count; the other hd_*_card arrays are indexed by the
    		// same i and must be at least as long.
    		for(int i=0; i<varArrCard.length; i++) {
    			try{
	    			String hd_nhamang_card = request.getParameterValues("hd_nhamang_card")[i];
	    			// Any missing array, short array or non-numeric value throws and is turned
	    			// into the card rejection by the outer catch.
	    			double hd_sanluong_card = Double.valueOf(request.getParameterValues("hd_sanluong_card")[i]);
	    			double hd_tyle_card = Double.valueOf(request.getParameterValues("hd_tyle_card")[i]);
	    			double hd_revenue_card = 0;
	    			// A missing or unparsable revenue leaves 0, so it never trips the
	    			// revenue-versus-volume check when hd_sanluong_card is positive.
	    			try{
	    				hd_revenue_card = Double.valueOf(request.getParameterValues("hd_revenue_card")[i]);
	    			}catch(Exception ex){
	    				ex.printStackTrace();
	    			}
	    			
	    			boolean errors = false;
	    			
	    			// Names shorter than 3 characters fail, e.g. "ab".
	    			if (hd_nhamang_card == null || "".equalsIgnoreCase(hd_nhamang_card) || hd_nhamang_card.length() < 3) { 
	    				errors = true;
	    			}
	    			if (hd_sanluong_card <= 0) {
	    				errors = true;
	    			}
	    			
	    			// Accepted rate range is (0, 100]; 0 fails, 100 passes.
	    			if(hd_tyle_card <= 0 || hd_tyle_card > 100) {
	    				errors = true;
	    			}
	    			
	    			// Example: hd_sanluong_card 500 with hd_revenue_card 600 fails; equal values
	    			// pass.
	    			if(hd_revenue_card > hd_sanluong_card) {
	    				errors = true;
	    			}
	    			
	    			// One message per group covers all four row checks without saying which one
	    			// failed.
	    			if(errors) {
		    			errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Card"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Card"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// For SMS
    	if (varArrSMS!=null && varArrSMS.length > 0){    		
    		// SMS rows reuse the card rules on the hd_*_sms parameters.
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
		    			errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of SMS"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of SMS"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// For WAP
    	if (varArrWap!=null && varArrWap.length > 0){    		
    		// WAP rows reuse the same rules on the hd_*_wap parameters.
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
		    			errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Wap"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Wap"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// For IAC
    	if (varArrIAC!=null && varArrIAC.length > 0){    		
    		// IAC rows reuse the same rules on the hd_*_iac parameters.
    		for(int i=0; i<varArrIAC.length; i++) {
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
		    			errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of IAC"); 
						if(errs.hasErrors()){ 
							return;
						}
	    			}
    			}catch(Exception e){
    				e.printStackTrace();
    				errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of IAC"); 
					if(errs.hasErrors()){ 
						return;
					}
    			}
    		}
    	}
    	
    	// Tạm ứng, các loại phí và thuế phải >= 0
    	if(createComCommand.getAdvance_payment() < 0 || createComCommand.getFee_open() < 0 ||
    			createComCommand.getFee_maintain() < 0 || createComCommand.getFee_chargeback()<0 ||
    			createComCommand.getFee_other() < 0 || createComCommand.getIncome_tax() < 0){
    		// Reached only after every row passed; one negative value among the six amounts is
    		// enough, e.g. fee_open -5 fails while 0 passes.
    		errs.rejectValue("merchantName", "", "Phí kèm theo phải >=0");
    		if(errs.hasErrors()){ 
				return;
			}
    	}
    	
		// No rejection reaches this point without having returned already, so errs holds no errors
		// here.
		if(errs.hasErrors()){ 
			return;
		}    	
	}

	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}
}
