/*
 * Builds the biz-supporter view of billing comparisons for one month. Only accounts holding both
 * the staff and biz_supporter roles are admitted. Filters, month, year and page number are read
 * from the request, and the merchant list is narrowed to the account's own merchants that have
 * comparisons for that month. ComparisonDAO is then asked for a total count and for one page of
 * ComparisonInfo rows, using the same filters for both. Per-row status icon maps and their column
 * titles are added to the model for the view, and comparisonDAO and limit must be set through the
 * setters before any request arrives.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.utils.StatusIcon;
import vn.bravotra.utils.Utils;

public class BizSupporterComparisonController extends AbstractProtectedController {

	/**
	 * Source of the merchant list, the row count and the page of rows; it is set through
	 * setComparisonDAO.
	 */
	private ComparisonDAO comparisonDAO;
	/**
	 * Page size: it turns the page number into an offset, is passed to the DAO as the row limit,
	 * and is put in the model as pagesize. It stays 0 until setLimit is called.
	 */
	private int limit;
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		try {
			// A session without an account_logined attribute leaves account null, so the role
			// check below throws NullPointerException, which the outer catch prints and rethrows.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"biz_supporter"});
			// Accounts lacking either role are redirected to the application root instead of
			// seeing the page.
			if(!isStaff){
				return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
			}
			model.put("isStaff", isStaff);
			model.put("status",Arrays.asList(-1, 0));
			
			int total = 0;
			int offset = 0; 
			
			List<ComparisonInfo> comparisonInfos = null;
			
			String searchMerchant = request.getParameter("searchMerchant");
			String[] merchants = isStaff? request.getParameterValues("merchant"): new String[]{account.getUsername()};
			List<Integer> status = null;
			// A status parameter that is not an integer, such as "abc", is printed and ignored,
			// leaving status null; an empty parameter is skipped before parsing.
			try {
				if (request.getParameter("status")!=null && !"".equalsIgnoreCase(request.getParameter("status"))){
					status = Arrays.asList(Integer.parseInt(request.getParameter("status")));
				
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			List<String> paymentPolicies = request.getParameterValues("paymentPolicy")!=null? Arrays.asList(request.getParameterValues("paymentPolicy")):null;
			String[] contractType = request.getParameterValues("contractType");
			String[] chargingServices = request.getParameterValues("chargingService_");
			Calendar calendar = Calendar.getInstance();
			int month = Utils.monthOfDay(calendar.getTime());
			int year = Utils.yearOfDay(calendar.getTime());
			
			// Month and year default to the current date, and a non-numeric parameter falls back
			// to that same current value rather than failing the request.
			try {			
				if(request.getParameter("month") != null) {
					month = Integer.parseInt(request.getParameter("month"));
				}                         
			}catch (Exception e) {
				month = Utils.monthOfDay(calendar.getTime());
			}

			try {
				if(request.getParameter("year") != null) {
					year = Integer.parseInt(request.getParameter("year"));
				}
			}catch (Exception e) {
				year = Utils.yearOfDay(calendar.getTime());
			}
			
			model.put("month", month);
			model.put("year", year);
					
			// paging of the result table
			if( StringUtils.isNotEmpty( request.getParameter( "d-49520-p" ) ) && StringUtils.isNumeric( request.getParameter( "d-49520-p" ) ) ) {
				// The page number is 1-based: page 3 with limit 20 gives (3 - 1) * 20 = 40 rows
				// skipped, while page 0 leaves offset at 0. isNumeric rejects signs, so no
				// negative page gets here, but a number too large for int makes parseInt throw and
				// ends in the outer catch.
				offset = Integer.parseInt( request.getParameter("d-49520-p") );
				if( offset > 0 )
					offset = ( offset - 1 ) * limit;
			}
			
			// filter current merchants
			List<String> restrictedMerchants = new ArrayList<String>();
			if (isStaff) {
				// Merchants that have comparisons for the chosen month and year, used below to
				// filter the account's own merchants.
				List<String> comparisonMerchants = comparisonDAO.findMerchantOfExistedComparisons(month, year);
				List<String> myOwnMerchants = findMyOwnMerchants(account);
				// Lay cac merchant cua ke toan phu trach co ton tai bang ke trong export
				if (myOwnMerchants !=null && myOwnMerchants.size() > 0) {
					// Keeps the account's own merchants that appear in comparisonMerchants, in the
					// order findMyOwnMerchants returns them. For example, own [A, B, C] with
					// comparisons for [B, C, D] gives [B, C].
					for (String myMerchant : myOwnMerchants) {
						if (comparisonMerchants !=null && comparisonMerchants.contains(myMerchant)) {
							restrictedMerchants.add(myMerchant);	
						}
					}
				}
			} else {
				restrictedMerchants = Arrays.asList(account.getUsername());
			}
			
			// The merchants entry is left out of the model when no merchant qualifies.
			if(restrictedMerchants != null && restrictedMerchants.size() > 0){
				model.put("merchants", restrictedMerchants);
			}
			
			// The count query and the page query take the same filter arguments, so total matches
			// the rows the pager walks through. Each array parameter is passed as null when
			// absent, or as a List otherwise.
			total = comparisonDAO.findTotalBillingComparisons( account,restrictedMerchants,searchMerchant, merchants!=null?Arrays.asList(merchants):null, month, year,paymentPolicies, contractType!=null? Arrays.asList(contractType):null, chargingServices!=null?Arrays.asList(chargingServices):null,  status, ComparisonInfo.COMPARISON_BIZ_SUPPORT_STATUS );
			
			comparisonInfos = comparisonDAO.findBillingComparisons(account, restrictedMerchants,searchMerchant, merchants!=null?Arrays.asList(merchants):null, month, year,paymentPolicies, contractType!=null? Arrays.asList(contractType):null, chargingServices!=null?Arrays.asList(chargingServices):null,  status, ComparisonInfo.COMPARISON_BIZ_SUPPORT_STATUS, offset, limit );
			
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", comparisonInfos);
			// Maps each row to its accounting icon under the key "card" plus the row id. Like
			// every icon map below, it is added to the model only when the page has rows.
			Hashtable chargingStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusAccouting(pc.getStatus());
					chargingStatusIcon.put("card"+pc.getId(), value);
				}
				model.put("chargingStatusIcon", chargingStatusIcon);
			}
			
			// for bisSupport approve
			Hashtable bisSupportApproveStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				// This map and the ones after it use "com" plus the row id as the key, each built
				// from a different StatusIcon lookup on the same row status.
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusBisSupportApprove(pc.getStatus());	
					bisSupportApproveStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("bisSupportApproveStatusIcon", bisSupportApproveStatusIcon);
			}
			
			/* for bisSupport */
		
			model.put("statusBisSupportIcon", StatusIcon.getIconTitleStatusBisSupport());
			Hashtable bisSupportStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusBisSupport(pc.getStatus());	
					bisSupportStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("bisSupportStatusIcon", bisSupportStatusIcon);
			}
			
			/* requirePreliminary */
			model.put("statusBisSupportIcon", StatusIcon.getIconTitleStatusBisSupport());
			Hashtable requirePreliminaryStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusRequirePreliminary(pc.getStatus());	
					requirePreliminaryStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("requirePreliminaryStatusIcon", requirePreliminaryStatusIcon);
			}
			
			// for preliminary
			model.put("statusRequirePreliminaryIcon", StatusIcon.getIconTitleStatusRequirePrelimanary());
			Hashtable primaryStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusComPrimary(pc.getStatus());	
					primaryStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			model.put("statusTitlePrimary", StatusIcon.getIconTitleStatusComPrimary());
			
			// for merchant confirm
			Hashtable merchantConfirmStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusMerchantConfirm(pc.getStatus());	
					merchantConfirmStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
			}
			model.put("statusTitleMerchantConfirm", StatusIcon.getIconTitleStatusMerchantConfirm());
		
			Hashtable officalStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusOffical(pc.getStatus());	
					officalStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			
			model.put("statusTitleOffical", StatusIcon.getIconTitleStatusOffical());
			Hashtable billingStatusIcon = new Hashtable<String, String>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo  pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusBilling(pc.getStatus());	
					billingStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			model.put("statusTitleBilling", StatusIcon.getIconTitleStatusBilling());
			request.setAttribute("monthComparison", "11");
			
			// check to do sync xu ly voi bang ke phe duyet so bo
			Hashtable checkPreliminaryApproval = new Hashtable<String,Boolean>();
			if(comparisonInfos != null && comparisonInfos.size() > 0) {
				for(ComparisonInfo pc : comparisonInfos) {
					boolean value = false;
					// Only rows whose status is exactly 2 are flagged true; every other status
					// maps to false.
					if(pc.getStatus() == 2) {
						value = true;
					}
					checkPreliminaryApproval.put("com"+pc.getId(), value);
				}
				model.put("checkPreliminaryApproval", checkPreliminaryApproval);
			}
			
		}catch (Exception e) {
			// On any failure, the exception is logged and passed on rather than rendering a partial
			// model.
			e.printStackTrace();
			throw e;
		}
		
		// The whole model map is exposed to the view under the single name "model".
		return new ModelAndView(getWebView(), "model", model);
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}
}
