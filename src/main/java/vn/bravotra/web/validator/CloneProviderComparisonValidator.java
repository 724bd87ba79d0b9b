/*
 * Validates a form for creating a provider comparison by cloning. It checks the required text
 * fields, looks for an existing comparison for the same merchant and month, parses the contract
 * date and checks four groups of revenue rows posted as parallel request parameters. Required
 * fields come from the bound command, but the revenue rows are read straight from the current
 * servlet request, so validate must run on a request-handling thread. Each failed check records a
 * message on providerName and returns at once, so this method adds at most one error per call.
 */
package vn.bravotra.web.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vn.bravotra.account.model.Account;
import vn.bravotra.provider.comparison.dao.ProviderBookingDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.provider.comparison.utils.ConvertDateUtil;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.CreateProviderComparisonCommand;

public class CloneProviderComparisonValidator implements Validator{
	/**
	 * Set through setProviderComparisonDAO; validate dereferences it in the duplicate lookup, so
	 * it must be injected before the first call.
	 */
	ProviderComparisonDAO providerComparisonDAO;
	@Override
	public boolean supports(Class<?> _class) {
        // Uses equals rather than isAssignableFrom, so a subclass of
        // CreateProviderComparisonCommand is not supported.
        return CreateProviderComparisonCommand.class.equals(_class);
	}
	@Override
	public void validate(Object target, Errors errs) {
		// The cast relies on supports having been checked; any other target type throws
		// ClassCastException here.
		CreateProviderComparisonCommand createComCommand = (CreateProviderComparisonCommand)target;
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"providerName","", "Tên đối tác bỏ trống");
		// Also returns when errs already carried binding errors, so the later checks run only on
		// an error-free binding.
		if (errs.hasErrors()) return;
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "title", "", "Tiêu đề bỏ trống");
		if (errs.hasErrors()) return;
		// context holder
      	ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
      	// getRequestAttributes returns null on a thread with no bound request, and this line would
      	// then throw.
      	HttpServletRequest request = sra.getRequest();
      	//check trùng booking + thông tin cơ bản tháng đối soát 
      	String merchant = createComCommand.getProvider();
    	// Month and year are plain ints and are concatenated unpadded in the duplicate message, so
    	// month 3 and year 2020 read as 3/2020.
    	int month =createComCommand.getMonthComparison();
    	int year = createComCommand.getYearComparison();
    	// Passed unchanged, together with the month and year, as the first argument of
    	// findProvider4Comparison; the provider names it returns narrow the comparison search
    	// below.
    	double amountRange = 500000;
    	// The booking DAO is looked up by bean name from the request's context on every call
    	// rather than injected.
    	ProviderBookingDAO providerBookingDAO = ServiceFinder.getContext(request).getBean("providerBookingDAO", ProviderBookingDAO.class);
    	List<String> myOwnMerchants = providerBookingDAO.findProvider4Comparison(amountRange,  month, year);
    	List<Integer> status = Arrays.asList(0, 2, 4, 6, 8, 10, 12);
    	// The logged-in account is read from the session and passed as is, so it is null when the
    	// attribute is absent.
    	Account account = (Account) request.getSession().getAttribute("account_logined");
    	// Searches existing comparisons for this account, limited to the booking providers, the
    	// single form merchant (null when the form has none), the month, year, payment policy and
    	// billing cycle, and the fixed status codes.
    	List<ProviderComparison> comparisons = providerComparisonDAO.findProviderComparisons
    			(
        				account, myOwnMerchants, 
        				null, merchant != null ? Arrays.asList(merchant):null, month, year, 
        				createComCommand.getPaymentPolicy(), 
        				createComCommand.getBillingCycle(),
        				null, null, 
        				status,
        				ProviderComparison.COMPARISON_STATUS, 0, 0
    			);
      	// A null result and an empty list both count as no duplicate; one match is enough to
      	// reject.
      	if (comparisons != null && comparisons.size() > 0) {
    		errs.rejectValue("providerName","","Đã tồn tại 1 đối soát "+month+"/"+year+" của merchant "+merchant);
    		// rejectValue always leaves an error, so this return always fires; the same holds
    		// after every later rejectValue.
    		if (errs.hasErrors()) return;
    	}
    	//check valid data
        if (createComCommand.getContractDate() !=null && !"".equalsIgnoreCase(createComCommand.getContractDate())) {
        	try{
        		Date date = ConvertDateUtil.convertStringToDate(createComCommand.getContractDate());
        		if (date == null) {
        			errs.rejectValue("providerName","","Ngày ký hợp đồng sai đạnh dạng");
            		if (errs.hasErrors()) return;
        		}
        	}catch (Exception e) {
        		e.printStackTrace();
        		errs.rejectValue("providerName","","Ngày ký hợp đồng sai đạnh dạng");
        		if (errs.hasErrors()) return;
			}
        	
        }
        
        //check valid data elements
        String[] varArrCard = request.getParameterValues("hd_nhamang_card");
        String[] varArrSMS = request.getParameterValues("hd_nhamang_sms");
        String[] varArrWap = request.getParameterValues("hd_nhamang_wap");
        String[] varArrIac = request.getParameterValues("hd_nhamang_iac");
        // At least one of the four groups must be present; a group counts as present as soon as
        // its name parameter is sent.
        if (varArrCard == null &&
        		varArrSMS == null &&
        		varArrWap == null && 
        		varArrIac== null
        		) {
        	errs.rejectValue("providerName","","Bạn chưa khai báo doanh số cho bất kỳ dịch vụ nào!");
    		if (errs.hasErrors()) return;
        }
        //validate card
        if (varArrCard !=null && varArrCard.length >0) {
        	// For row i, quantity and rate are read at the same index of their own arrays; a
        	// missing or shorter array, or a non-numeric value, throws and is reported by the
        	// outer catch.
        	for (int i = 0; i < varArrCard.length; i++) {
				try{
					String hd_nhamang_card = request.getParameterValues("hd_nhamang_card")[i];
					double hd_sanluong_card = new Double(request.getParameterValues("hd_sanluong_card")[i]);
					double hd_tyle_card = new Double(request.getParameterValues("hd_tyle_card")[i]);
					// Revenue is optional; if its array is missing or shorter, or its value is
					// non-numeric, the inner catch leaves it at 0.
					double hd_revenue_card = 0;
					try {
						hd_revenue_card = new Double(request.getParameterValues("hd_revenue_card")[i]);	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					boolean errors = false;
					// The name must have at least three characters, so a two-character value fails
					// just like an empty one.
					if (hd_nhamang_card == null || "".equalsIgnoreCase(hd_nhamang_card) || hd_nhamang_card.length() < 3) {
						errors = true;
					}
					if (hd_sanluong_card <=0) {
						errors = true;
					}
					// The rate must lie in (0, 100]: 100 passes, while 0 and 100.5 fail.
					if (hd_tyle_card<=0 || hd_tyle_card > 100) {
						errors = true;
					}
					// Revenue may not exceed quantity: quantity 1000 with revenue 1200 fails, and
					// revenue 1000 passes.
					if (hd_revenue_card > hd_sanluong_card) {
						errors = true;
					}
					// All four rules are evaluated before one message is recorded for the row, and
					// the first failing row ends validation.
					if (errors) {
						errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of Card");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of Card");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        //validate sms
        if (varArrSMS !=null && varArrSMS.length >0) {
        	// Applies the same per-row rules as the card group to the sms-suffixed parameters.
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
						errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of SMS");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of SMS");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        //validate WAP
        if (varArrWap !=null && varArrWap.length >0) {
        	// Applies the same per-row rules as the card group to the wap-suffixed parameters.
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
						errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of Wap");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					
					errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of Wap");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        //validate IAC
        if (varArrIac !=null && varArrIac.length >0) {
        	// Applies the same per-row rules as the card group to the iac-suffixed parameters.
        	for (int i = 0; i < varArrIac.length; i++) {
				try{
					String hd_nhamang_iac  = request.getParameterValues("hd_nhamang_iac")[i];
					double hd_sanluong_iac = new Double(request.getParameterValues("hd_sanluong_iac")[i]);
					double hd_tyle_iac = new Double(request.getParameterValues("hd_tyle_iac")[i]);
					double hd_revenue_iac = 0;
					try {
						hd_revenue_iac = new Double(request.getParameterValues("hd_revenue_iac")[i]);	
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					boolean errors = false;
					if (hd_nhamang_iac == null || "".equalsIgnoreCase(hd_nhamang_iac) || hd_nhamang_iac.length() < 3) {
						errors = true;
					}
					if (hd_sanluong_iac <=0) {
						errors = true;
					}
					if (hd_tyle_iac<=0 || hd_tyle_iac > 100) {
						errors = true;
					}
					if (hd_revenue_iac > hd_sanluong_iac) {
						errors = true;
					}
					
					if (errors) {
						errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of Iac");
			    		if (errs.hasErrors()) return;
					}
				}catch (Exception e) {
					e.printStackTrace();
					
					errs.rejectValue("providerName","","Sai dữ liệu đầu vào: Elements of Iac");
		    		if (errs.hasErrors()) return;
				}
				
			}
        }
        if (errs.hasErrors()) return;	
       
	}
	/**
	 * Injection point for the DAO that the duplicate check in validate needs.
	 */
	public void setProviderComparisonDAO(
			ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}



}
