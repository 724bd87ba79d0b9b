/*
 * Builds the staff page that lists merchant accounts together with their approved active profiles
 * and profile status counts. handleRequest reads the logged-in account from the session and sends
 * non-staff users away. It then fills the ModelMap with the owned merchant list, a
 * merchant-to-profile map, the filtered and sorted merchant accounts with paging values, and six
 * profile totals from MerchantProfileService. The service and the page size must be set through
 * the setters before a request is handled. Any exception after the role checks is printed, and the
 * view is still returned with whatever the model holds so far.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;

public class MerchantProfileUpgrateUserController extends AbstractProtectedController {
	
	private MerchantProfileService merchantProfileService;
	/**
	 * Page size used to turn the 1-based page number into a row offset; if setLimit is never
	 * called it stays 0, so every offset comes out 0.
	 */
	private int limit;
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		
		// Reads the account stored in the session under account_logined; every check below needs
		// it to be present.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		// When SharedConstants.MBIZ is on, admin accounts are sent to the site root before any
		// data is loaded.
		if(account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
		}
		
		try{
			
			// Only operators, biz managers and biz support managers get past the next check; the
			// same three roles are tested again when choosing which accounts to load.
			boolean isStaff = account.isOperator() || account.isBizManager() || account.isBizSupportManager();
			model.put("isStaff", isStaff);
			
			List<String> myOwnMerchants = null;
			
			//Get myOwnMerchants
			if(isStaff){
				myOwnMerchants = findMyOwnMerchants(account);
			}else{
				return new ModelAndView("redirect:/");
			}
			
			//--[S]-- Merchant owners -------------------------------------------------------------------
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				model.put("merchants", myOwnMerchants);
			}
			//--[E]-- Merchant owners -------------------------------------------------------------------

			//--[S]-- Get the actived profiles -----------------------------------------------------------
			List<MerchantProfile> merchantActivedProfiles = null; 
			// A failure here is printed and swallowed, so the page still renders with an empty
			// profile map.
			try {
				
				List<String> activedStatus = MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED;
				List<String> orderByFields = Arrays.asList(new String[]{});
				merchantActivedProfiles = merchantProfileService.findMerchantProfiles(account, myOwnMerchants, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, activedStatus, orderByFields, 0, 0);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//Convert to Map Object
			Map<String, MerchantProfile> mapMerchantActivedProfiles = new HashMap<String, MerchantProfile>();
			if(merchantActivedProfiles != null){
				for (MerchantProfile activedProfile : merchantActivedProfiles) {
					// Keyed by merchant so the view can look up each account's approved profile;
					// if two profiles share a merchant, the later one in the list wins.
					mapMerchantActivedProfiles.put(activedProfile.getMerchant(), activedProfile);
				}
			}
			//Put result to MODEL OBJECT
			model.put("mapMerchantActivedProfiles", mapMerchantActivedProfiles);
			//--[E]-- Get the actived profiles -----------------------------------------------------------
			
			int total = 0;

			//--[S]-- Add Pagination params --------------------------------------------------------------------
			int offset = 0;
			// The parameter is a 1-based page number; isNumeric rejects signs and decimals, so
			// only digit strings reach parseInt.
			if(StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))){
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if(offset > 0) {
					// Converts the page to a row offset: page 3 with limit 20 gives (3-1)*20 = 40,
					// and page 0 or 1 leaves the offset at 0. A digit string too large for an int
					// makes parseInt throw, and the outer catch handles it.
					offset = (offset - 1) * limit;
				}
			}
			//--[E]-- Add Pagination params --------------------------------------------------------------------
			
			//--[S]-- Filter by accounts search params --------------------------------------------------------------------
			
			String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
			
			List<Account> results = new ArrayList<Account>();
			List<Account> rs = new ArrayList<Account>();
			//Accoutn Operator && Account Business
			if (account.isOperator() || account.isBizManager() || account.isBizSupportManager()) {
				// accountDAO comes from the parent controller; for staff, every account with the
				// merchant role is loaded.
				rs = accountDAO.findByRole("merchant");
			} else {
				if(account.checkRole("merchant")){
					rs.add(account);
				}
				if(account.checkRole("merchant_manager")){
					accountDAO.findByOwner(rs, account.getUsername(), Arrays.asList(new String[]{"merchant_manager", "merchant"}), true, Arrays.asList(new String[]{"merchant_manager"}));
				}
			}
			
			if (rs != null && rs.size() > 0) {
				for (Account acc : rs) {
					// Only merchant-role accounts are kept, then narrowed by a case-insensitive
					// substring match: searching "Shop" keeps "myshop01", and an empty search
					// keeps them all.
					if(acc.checkRole("merchant")) {
						boolean temp = true;
						if (StringUtils.isNotEmpty(searchMerchant)) {
							temp = acc.getUsername().toLowerCase().indexOf(searchMerchant.toLowerCase()) != -1 ? true : false;
						}
						
						if(temp){
							results.add(acc);
						}
					}
					
				}
			}
			
			//Sort by updated time, newest first
			if(results!=null && results.size() > 1) {
				Collections.sort(results, new Comparator<Account>() {
					public int compare (Account acc1, Account acc2) {
						// Comparing acc2 to acc1 reverses the natural order, so the most recently
						// updated account comes first.
						return acc2.getUpdated_time().compareTo(acc1.getUpdated_time());
					}
				});
			}
			
			//--[E]-- Filter by accounts search params ----------------------------------------------------------------
			total = results.size();
			
			// The list is not cut to one page here; the view gets the full filtered list plus
			// pagesize and offset.
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", results);
					
			//--[S]-- Statistics account status -----------------------------------------------------------
			//All
			int total_all = this.merchantProfileService.findTotalMerchantProfiles(account, null, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS, null);
			// Each total is a separate service call scoped to the account. The ready, pending and
			// approved counts pair active status with one activation list, while the all, active
			// and reject counts pass no activation filter.
			model.put("total_all", total_all);
			
			//Active
			int total_active = this.merchantProfileService.findTotalMerchantProfiles(account, null, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, null);
			model.put("total_active", total_active);
			
			//Reject
			int total_reject = this.merchantProfileService.findTotalMerchantProfiles(account, null, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_REJECT, null);
			model.put("total_reject", total_reject);
			
			
			//Ready
			int total_ready = this.merchantProfileService.findTotalMerchantProfiles(account, null, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_READY);
			model.put("total_ready", total_ready);
			
			//Pendding
			int total_pendding = this.merchantProfileService.findTotalMerchantProfiles(account, null, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_PENDING);
			model.put("total_pendding", total_pendding);
			
			//Approved
			int total_approved = this.merchantProfileService.findTotalMerchantProfiles(account, null, null, null, null, null, null, null, MerchantProfileConstant.PROFILE_STATUS_ACTIVE, MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);
			model.put("total_approved", total_approved);
			
			//--[E]-- Statistics account status -----------------------------------------------------------

		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after normal completion or a caught exception; either way the same view is
		// rendered, with the ModelMap under the name model.
		return new ModelAndView(getWebView(),"model", model);
	}
	
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

}
