/*
 * Gives every merchant-role account that has no profile its own merchant profile, and only an
 * operation manager may run it. After the MBIZ admin redirect and the role check, it loads the
 * default active profile and the default charging rate once. For each account without a profile,
 * it then saves a copy of the default filled with that account's contract data. Progress goes to
 * standard output, and the result is written as a plain-text notice, not a view.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;

public class ProcessMissingMerchantProfileController extends AbstractProtectedController {
		
	private MerchantProfileService merchantProfileService;
 
	/**
	 * @param merchantProfileService the merchantProfileService to set
	 */
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}


	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		Account account = 
				(Account) request.getSession().getAttribute("account_logined");
		if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(new StringBuilder(request.getContextPath()).append("/").toString()));
		}
		
		// Only staff who pass checkRoles for operation_manager may run this.
		boolean isOperator = account.checkRole("staff") 
				&& account.checkRoles(new String[] {"operation_manager"});
		
		if (!isOperator) {
			displayNotice(response, "Ban khong du quyen thuc hien chuc nang nay, thank!");
			// Returning null tells Spring the response is already written, so no view is rendered.
			return null;
		}
		
		
		System.out.println("+-------------------------------------------------------------+");
		// accountDAO is inherited from AbstractProtectedController.
		List<Account> rs = accountDAO.findByRole("merchant");
		if (rs != null && rs.size() > 0) {
			System.out.println(new StringBuilder("TONG USER: ").append(rs.size()).toString());
			// Both defaults are loaded once, before the loop; the same charging-rate object is
			// later attached to every new profile.
			MerchantProfile defaultMerchantProfile = merchantProfileService.findDefaultMerchantActivedProfile();
			MerchantChargingRate defaultMerchantChargingRate = merchantProfileService.findDefaultMerchantChargingRate();
			MerchantProfile merchantProfile = null;
			MerchantContract merchantContract = null;
			for (Account acc : rs) {
				try {
					// Accounts that already have a profile are skipped, so running this again
					// handles only the accounts still missing one.
					boolean chkExistedProfile = merchantProfileService.checkExistedMerchantProfile(acc.getUsername());
					if (!chkExistedProfile) {
						System.out.println(acc.getUsername());
						
						// The service hands out one cached default, so each merchant starts from a fresh copy of it.
						merchantProfile = merchantProfileService.findMerchantProfileById(defaultMerchantProfile.getId());
						// Clearing the id and setting non-default, version 1, status 0 and
						// activate ready turns the copy into the merchant's own new profile.
						merchantProfile.setId(null);
						merchantProfile.setMerchant(acc.getUsername());
						merchantProfile.setIs_default(false);
						merchantProfile.setVersion(1);
						merchantProfile.setCreated_time(new Date());
						merchantProfile.setModified_time(new Date());
						merchantProfile.setStatus(0);
						merchantProfile.setActivate("ready");
						
						merchantContract = 
								merchantProfileService.findMerchantContractByMerchant(acc.getUsername());
						// A contract the merchant already has is reused as is; only when none
						// exists is the copy's contract relabelled for this account.
						if (merchantContract == null) {
							merchantContract = merchantProfile.getContractInfo();
							merchantContract.setId(null);
							merchantContract.setMerchant(acc.getUsername());
							merchantContract.setIs_default(false);
							
							// The account's full name fills both the name and the description;
							// null account fields keep the values copied from the default.
							if (acc.getFull_name() != null) {
								merchantContract.setMerchantName(acc.getFull_name());
							}
							
							if (acc.getFull_name() != null) {
								merchantContract.setMerchantDesc(acc.getFull_name());
							}
							
							if (acc.getEmail() != null) {
								merchantContract.setEmail(acc.getEmail());
							}
							
							if (acc.getPhone() != null) {
								merchantContract.setPhone(acc.getPhone());
							}
							
							merchantContract.setStatus(0);
							merchantContract.setVersion(1);
							merchantContract.setCreated_time(new Date());
							merchantContract.setModified_time(new Date());
						}
						merchantProfile.setContractInfo(merchantContract);
						merchantProfile.setMerchantChargingRate(defaultMerchantChargingRate);
						
						
						// Saved on behalf of the operator running the request, not the merchant
						// account.
						merchantProfileService.saveMerchantProfile(account, merchantProfile, true, true);
						
					}
				} catch (Exception e) {
					// Caught per account, so one failure does not stop the remaining accounts from
					// being processed.
					e.printStackTrace();
				}
			}
		}
		System.out.println("+-------------------------------------------------------------+");
		displayNotice(response, "Da hoan thanh qua trinh xu ly, thank!");
		return null;
	}
	
	/**
	 * Writes the notice as plain text and closes the writer, so it can be called only once per
	 * response.
	 */
	public void displayNotice(HttpServletResponse response, String notice) {
		response.setContentType("text/plain");
		try {
			PrintWriter out = response.getWriter();
			
			out.println(notice);
			
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
