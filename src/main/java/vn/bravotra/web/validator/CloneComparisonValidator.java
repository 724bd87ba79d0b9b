/*
 * Validates a request to create a billing comparison for a merchant, returning at the first error.
 * After the merchant name and title, it reads the logged-in Account from the current HTTP session,
 * requires staff roles, asks the ComparisonDAO whether a comparison already exists for the
 * merchant and period, checks the contract date, then reads per-carrier card, SMS and WAP rows
 * straight from request parameters and finally checks the fee fields. Every error is attached to
 * merchantName.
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
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.utils.ConvertDateUtil;
import vn.bravotra.web.models.CreateComparisonCommand;

public class CloneComparisonValidator implements Validator{

	/**
	 * Injected through setComparisonDAO; validate calls it, so it must be set before use.
	 */
	ComparisonDAO comparisonDAO;
	
	@Override
	public boolean supports(Class<?> clazz) 
	{
		return CreateComparisonCommand.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errs) 
	{
		CreateComparisonCommand createComCommand = (CreateComparisonCommand)target;
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "merchantName", "", "Tên đối tác bỏ trống");
		if(errs.hasErrors())
			return;
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "title", "", "Tiêu đề bỏ trống");
		if(errs.hasErrors())
			return;
		
		// Works only on a thread serving an HTTP request, and the session must hold an Account
		// under "account_logined".
		ServletRequestAttributes sra = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = sra.getRequest();
		Account account = (Account)request.getSession().getAttribute("account_logined");
		
		// Both conditions must hold: the staff role, and checkRoles on the two listed roles as
		// Account defines it.
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"book_keeper", "operation_manager"});
		if(!isStaff){
			errs.rejectValue("merchantName", "", "Không đủ quyền để thực hiện thao tác này!");
			// rejectValue has just added an error, so this returns; each later check follows the
			// same reject-then-return pattern.
			if(errs.hasErrors())
				return;
		}
		
		
		String merchant = createComCommand.getMerchant();
		
		// The comparison month and year only appear in the duplicate message; the lookup itself
		// uses getMonth and getYear.
		int cmonth = createComCommand.getMonthComparison();
		int cyear = createComCommand.getYearComparison();
		
		int month = createComCommand.getMonth();
		int year = createComCommand.getYear();
		
		// These stay null, so only merchant, period, policy and status carry values into the
		// lookup.
		List<String> avs = null;
		String ibs = null;
		// A null merchant gives a null list rather than a list holding null.
		List<String> bs = (merchant!=null ? Arrays.asList(merchant) : null);
		
		// Policy "15_1" (any case) is joined with the billing cycle, e.g. cycle "A" gives
		// "15_1_A"; other policies pass unchanged. getPaymentPolicy must be non-null here.
		List<String> policies = Arrays.asList(new String[]{(createComCommand.getPaymentPolicy().equalsIgnoreCase("15_1")?(createComCommand.getPaymentPolicy()+"_"+createComCommand.getBillingCycle()):(createComCommand.getPaymentPolicy()))});
		
		List<String> bizs = null;
		// comparison statuses that count as an existing comparison
		List<Integer> status = Arrays.asList(new Integer[]{0, 2, 4, 6, 8, 10, 12});
		
		List<ComparisonInfo> comparisons = comparisonDAO.findBillingComparisons(account, avs, ibs, bs, month, year, policies, bizs, null, status, ComparisonInfo.COMPARISON_STATUS, 0, 0);
				
		// Any matching comparison blocks the request, whatever its count.
		if(comparisons!=null && comparisons.size()>0)
		{
			errs.rejectValue("merchantName", "", "Đã tồn tại 1 đối soát " + cmonth + "/" + cyear + " của merchant " + merchant);
			if(errs.hasErrors())
				return;
		}
		
		// A missing or empty contract date is allowed; a given one must parse, and either a null
		// result or an exception counts as a bad format.
		if(createComCommand.getContractDate()!=null && !"".equalsIgnoreCase(createComCommand.getContractDate()))
		{
			try
			{
				Date date = ConvertDateUtil.convertStringToDate(createComCommand.getContractDate());
				if(date==null)
				{
					errs.rejectValue("merchantName", "", "Ngày ký hợp đồng sai đạnh dạng");
					if(errs.hasErrors())
						return;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				errs.rejectValue("merchantName", "", "Ngày ký hợp đồng sai đạnh dạng");
				if(errs.hasErrors())
					return;
			}
		}
		
		// Rows come from raw request parameters, not the bound command, and are matched by index
		// across parallel arrays. If none of the three carrier lists is present the request is
		// rejected.
		String[] varArrCard = request.getParameterValues("hd_nhamang_card");
		String[] varArrSMS = request.getParameterValues("hd_nhamang_sms");
		String[] varArrWap = request.getParameterValues("hd_nhamang_wap");
		
		if((varArrCard==null && varArrSMS==null && varArrWap==null))
		{
			errs.rejectValue("merchantName", "", "Bạn chưa khai báo doanh số cho bất kỳ dịch vụ nào!");
			if(errs.hasErrors())
				return;
		}
		
		
		if(varArrCard!=null && varArrCard.length>0)
		{
			for(int i=0;i<varArrCard.length;i++)
			{
				try
				{
					String hd_nhamang_card = request.getParameterValues("hd_nhamang_card")[i];
					// For row i the carrier name needs at least 3 characters, volume above 0, rate
					// in (0, 100] and revenue not above volume; e.g. volume 1000, rate 20, revenue
					// 1200 fails. A missing or unparsable volume or rate throws and is caught
					// below as the same error.
					double hd_sanluong_card = Double.valueOf(request.getParameterValues("hd_sanluong_card")[i]);
					double hd_tyle_card = Double.valueOf(request.getParameterValues("hd_tyle_card")[i]);
					double hd_revenue_card = 0;
					try
					{
						// Revenue is optional: a parse failure or missing index is only logged and
						// leaves 0, which passes the revenue check because volume must already be
						// positive.
						hd_revenue_card = Double.valueOf(request.getParameterValues("hd_revenue_card")[i]);
					}catch(Exception e){e.printStackTrace();}
					
					boolean errors = false;
					if(hd_nhamang_card==null || "".equalsIgnoreCase(hd_nhamang_card) || hd_nhamang_card.length()<3) errors = true;
					if(hd_sanluong_card<=0) errors = true;
					if(hd_tyle_card<=0 || hd_tyle_card>100) errors = true;
					if(hd_revenue_card>hd_sanluong_card) errors = true;
					
					if(errors)
					{
						errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Card");
						if(errs.hasErrors())
							return;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Card");
					if(errs.hasErrors())
						return;
				}
			}
		}
		
		if(varArrSMS!=null && varArrSMS.length>0)
		{
			for(int i=0;i<varArrSMS.length;i++)
			{
				try
				{
					// SMS rows follow the same rules as card rows, read from the hd_*_sms
					// parameters.
					String hd_nhamang_sms = request.getParameterValues("hd_nhamang_sms")[i];
					double hd_sanluong_sms = Double.valueOf(request.getParameterValues("hd_sanluong_sms")[i]);
					double hd_tyle_sms = Double.valueOf(request.getParameterValues("hd_tyle_sms")[i]);
					double hd_revenue_sms = 0;
					try
					{
						hd_revenue_sms = Double.valueOf(request.getParameterValues("hd_revenue_sms")[i]);
					}catch(Exception e){e.printStackTrace();}
					
					boolean errors = false;
					if(hd_nhamang_sms==null || "".equalsIgnoreCase(hd_nhamang_sms) || hd_nhamang_sms.length()<3) errors = true;
					if(hd_sanluong_sms<=0) errors = true;
					if(hd_tyle_sms<=0 || hd_tyle_sms>100) errors = true;
					if(hd_revenue_sms>hd_sanluong_sms) errors = true;
					
					if(errors)
					{
						errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of SMS");
						if(errs.hasErrors())
							return;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of SMS");
					if(errs.hasErrors())
						return;
				}
			}
		}
		
		if(varArrWap!=null && varArrWap.length>0)
		{
			for(int i=0;i<varArrWap.length;i++)
			{
				try
				{
					// WAP rows follow the same rules, read from the hd_*_wap parameters.
					String hd_nhamang_wap = request.getParameterValues("hd_nhamang_wap")[i];
					double hd_sanluong_wap = Double.valueOf(request.getParameterValues("hd_sanluong_wap")[i]);
					
					double hd_tyle_wap = Double.valueOf(request.getParameterValues("hd_tyle_wap")[i]);
					double hd_revenue_wap = 0;
					try
					{
						hd_revenue_wap = Double.valueOf(request.getParameterValues("hd_revenue_wap")[i]);
					}catch(Exception e){e.printStackTrace();}
					
					boolean errors = false;
					if(hd_nhamang_wap==null || "".equalsIgnoreCase(hd_nhamang_wap) || hd_nhamang_wap.length()<3) errors = true;
					if(hd_sanluong_wap<=0) errors = true;
					if(hd_tyle_wap<=0 || hd_tyle_wap>100) errors = true;
					if(hd_revenue_wap>hd_sanluong_wap) errors = true;
					
					if(errors)
					{
						errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Wap");
						if(errs.hasErrors())
							return;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Elements of Wap");
					if(errs.hasErrors())
						return;
				}
			}
		}
		
		// Any negative advance payment, fee or income tax rejects the request; zero is allowed.
		if(createComCommand.getAdvance_payment()<0 || createComCommand.getFee_open()<0 || createComCommand.getFee_maintain()<0 ||
				createComCommand.getFee_chargeback()<0 || createComCommand.getFee_other()<0 || createComCommand.getIncome_tax()<0)
		{
			errs.rejectValue("merchantName", "", "Phí kèm theo phải >=0");
			if(errs.hasErrors())
				return;
		}
		
		if(errs.hasErrors())
			return;
		
	}

	/**
	 * @param comparisonDAO the comparisonDAO to set
	 */
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

}
