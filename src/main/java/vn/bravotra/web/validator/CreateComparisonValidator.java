/*
 * Validates a form for creating a comparison. The merchant name is required, an optional contract
 * date must parse, and at least one of three revenue groups (card, SMS, WAP) must be posted. Each
 * posted row must pass the range checks, and the attached fees must not be negative. Revenue rows
 * come from parallel parameters of the current servlet request, so validate must run on a
 * request-handling thread. Every failure is recorded on merchantName and returns at once, so this
 * method adds at most one error.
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

public class CreateComparisonValidator implements Validator{
	ComparisonDAO comparisonDAO;
	@Override
	public boolean supports(Class<?> _class) {
        // Uses equals, so only the exact CreateComparisonCommand class is supported.
        return CreateComparisonCommand.class.equals(_class);
	}
	@Override
	public void validate(Object target, Errors errs) {
		// The cast relies on supports having been checked; another target type throws
		// ClassCastException.
		CreateComparisonCommand createComCommand = (CreateComparisonCommand)target;
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"merchantName","", "Tên đối tác bỏ trống");
		// Also returns when errs already held binding errors, so nothing below runs on a failed
		// binding.
		if (errs.hasErrors()) return;
		// context holder
      	ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
      	// getRequestAttributes returns null outside a request-bound thread, and this line would
      	// then throw.
      	HttpServletRequest request = sra.getRequest();
        // The contract date is optional; a null parse result and a thrown exception both give the
        // same format message.
        if (createComCommand.getContractDate() !=null && !"".equalsIgnoreCase(createComCommand.getContractDate())) {
        	try{
        		Date date = ConvertDateUtil.convertStringToDate(createComCommand.getContractDate());
        		if (date == null) {
        			errs.rejectValue("merchantName","","Ngày ký hợp đồng sai đạnh dạng");
            		if (errs.hasErrors()) return;
        		}
        	}catch (Exception e) {
        		e.printStackTrace();
        		errs.rejectValue("merchantName","","Ngày ký hợp đồng sai đạnh dạng");
        		if (errs.hasErrors()) return;
			}
        	
        }
        
        //check valid data elements
        String[] varArrCard = request.getParameterValues("hd_nhamang_card");
        String[] varArrSMS = request.getParameterValues("hd_nhamang_sms");
        String[] varArrWap = request.getParameterValues("hd_nhamang_wap");
        // Only three groups are accepted here; the form must send at least one of their name
        // parameters.
        if (varArrCard == null &&
        		varArrSMS == null &&
        		varArrWap == null
        		) {
        	errs.rejectValue("merchantName","","Bạn chưa khai báo doanh số cho bất kỳ dịch vụ nào!");
    		if (errs.hasErrors()) return;
        }
        //validate card
        if (varArrCard !=null && varArrCard.length >0) {
        	// Quantity and rate for row i are parsed at the same index; a missing or shorter
        	// array, or a non-numeric value, throws and is reported by the outer catch.
        	for (int i = 0; i < varArrCard.length; i++) {
				try{
					String hd_nhamang_card = request.getParameterValues("hd_nhamang_card")[i];
					double hd_sanluong_card = new Double(request.getParameterValues("hd_sanluong_card")[i]);
					double hd_tyle_card = new Double(request.getParameterValues("hd_tyle_card")[i]);
					// If revenue is missing or non-numeric, the inner catch keeps it at 0.
					double hd_revenue_card = 0;
					try {
						hd_revenue_card = new Double(request.getParameterValues("hd_revenue_card")[i]);	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					boolean errors = false;
					// Names under three characters fail, as do empty ones.
					if (hd_nhamang_card == null || "".equalsIgnoreCase(hd_nhamang_card) || hd_nhamang_card.length() < 3) {
						errors = true;
					}
					if (hd_sanluong_card <=0) {
						errors = true;
					}
					// The rate must be in (0, 100]: 100 passes, 0 fails.
					if (hd_tyle_card<=0 || hd_tyle_card > 100) {
						errors = true;
					}
					// Quantity 500 with revenue 600 fails; equal values pass.
					if (hd_revenue_card > hd_sanluong_card) {
						errors = true;
					}
					if (errors) {
						errs.rejectValue("merchantName","","Sai dữ liệu đầu vào: Elements of Card");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					errs.rejectValue("merchantName","","Sai dữ liệu đầu vào: Elements of Card");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        //validate sms
        if (varArrSMS !=null && varArrSMS.length >0) {
        	// Applies the same rules as the card rows to the sms-suffixed parameters.
        	for (int i = 0; i < varArrSMS.length; i++) {
				try{
					String hd_nhamang_sms = request.getParameterValues("hd_nhamang_sms")[i];
					double hd_sanluong_sms = new Double(request.getParameterValues("hd_sanluong_sms")[i]);
					double hd_tyle_sms = new Double(request.getParameterValues("hd_tyle_sms")[i]);
					double hd_revenue_sms = 0;
					try {
						hd_revenue_sms = new Double(request.getParameterValues("hd_revenue_sms")[i]);	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					boolean errors = false;
					if (hd_nhamang_sms == null || "".equalsIgnoreCase(hd_nhamang_sms) || hd_nhamang_sms.length() < 3) {
						errors = true;
					}
					if (hd_sanluong_sms <=0) {
						errors = true;
					}
					if (hd_tyle_sms<=0 || hd_tyle_sms > 100) {
						errors = true;
					}
					if (hd_revenue_sms > hd_sanluong_sms) {
						errors = true;
					}
					if (errors) {
						errs.rejectValue("merchantName","","Sai dữ liệu đầu vào: Elements of SMS");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					errs.rejectValue("merchantName","","Sai dữ liệu đầu vào: Elements of SMS");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        //validate WAP
        if (varArrWap !=null && varArrWap.length >0) {
        	// Applies the same rules as the card rows to the wap-suffixed parameters.
        	for (int i = 0; i < varArrWap.length; i++) {
				try{
					String hd_nhamang_wap = request.getParameterValues("hd_nhamang_wap")[i];
					double hd_sanluong_wap = new Double(request.getParameterValues("hd_sanluong_wap")[i]);
					double hd_tyle_wap = new Double(request.getParameterValues("hd_tyle_wap")[i]);
					double hd_revenue_wap = 0;
					try {
						hd_revenue_wap = new Double(request.getParameterValues("hd_revenue_wap")[i]);	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					boolean errors = false;
					if (hd_nhamang_wap == null || "".equalsIgnoreCase(hd_nhamang_wap) || hd_nhamang_wap.length() < 3) {
						errors = true;
					}
					if (hd_sanluong_wap <=0) {
						errors = true;
					}
					if (hd_tyle_wap<=0 || hd_tyle_wap > 100) {
						errors = true;
					}
					if (hd_revenue_wap > hd_sanluong_wap) {
						errors = true;
					}
					
					if (errors) {
						errs.rejectValue("merchantName","","Sai dữ liệu đầu vào: Elements of Wap");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					
					errs.rejectValue("merchantName","","Sai dữ liệu đầu vào: Elements of Wap");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        // Each fee, the advance payment and the income tax may be zero but not negative; one
        // negative value, such as an opening fee of -1, yields the single shared message.
        if (createComCommand.getAdvance_payment() <0 ||
        		createComCommand.getFee_open() <0 ||
        		createComCommand.getFee_maintain() <0 ||
        		createComCommand.getFee_chargeback() <0 ||
        		createComCommand.getFee_other() <0 ||
        		
        		createComCommand.getIncome_tax() <0
        		) {
        	errs.rejectValue("merchantName","","Phí kèm theo phải >=0");
    		if (errs.hasErrors()) return;
        }
        if (errs.hasErrors()) return;	
       
	}
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

}
