/*
 * Handles the link sent in the billing verification email and stores the billing details it
 * carries. It decrypts the query parameters with LINK_KEY and requires the decrypted token t to
 * equal the plain value v and to be under 24 hours old. It then creates or updates the merchant's
 * BillingInformation, marks it verified, saves it and updates the account. The outcome goes to the
 * view as model "err": 0 success, 1 missing token, unknown or already verified account, or
 * failure, 2 invalid or expired link, 3 unknown action.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.Base64;
import vn.bravotra.web.controllers.AbstractController;

/**
 * Confirm verify information attached in email
 * 
 */
public class BillingInfoVerifyConfirmController extends AbstractController {

	/**
	 * Injected through setBillingInformationDAO; accountDAO comes from the parent controller.
	 */
	private BillingInformationDAO billingInformationDAO;

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		// Only the "verify_billing_info" action is handled; anything else, including a missing a,
		// yields err 3.
		String action = request.getParameter("a");
		if ("verify_billing_info".equals(action)) {
			// trimToEmpty turns absent parameters into "", so the values below are never null.
			String userName = StringUtils.trimToEmpty(request
					.getParameter("un"));
			String token = StringUtils
					.trimToEmpty(request.getParameter("t"));
			String value = StringUtils
					.trimToEmpty(request.getParameter("v"));

			String billing_type = StringUtils.trimToEmpty(request
					.getParameter("bt"));
			String account_holder = StringUtils.trimToEmpty(request
					.getParameter("ac"));
			String account_number = StringUtils.trimToEmpty(request
					.getParameter("an"));
			String bank_name = StringUtils.trimToEmpty(request
					.getParameter("bn"));
			String city_bank = StringUtils.trimToEmpty(request.getParameter("cb"));
			String branch_bank = StringUtils.trimToEmpty(request
					.getParameter("bb"));
			
			// check params
			if (StringUtils.isBlank(token) || StringUtils.isBlank(value)) {
				// Only t and v are checked up front; the other parameters are not checked before
				// decryption.
				model.put("err", 1);
				return new ModelAndView(this.getWebView(), "model", model);
			}

			try {
				// decrypt
				userName = AES.decrypt(SharedConstants.LINK_KEY.getBytes(), userName
						.replace(' ', '+'));

				billing_type = AES.decrypt(SharedConstants.LINK_KEY.getBytes(),
						billing_type.replace(' ', '+'));
				// Holder, bank name, city and branch were Base64-encoded before encryption when
				// the link was built, so they are decoded after decrypting; username, type and
				// account number were not.
				account_holder = Base64.decodeString(AES.decrypt(
						SharedConstants.LINK_KEY.getBytes(), account_holder
								.replace(' ', '+')));

				account_number = AES.decrypt(SharedConstants.LINK_KEY.getBytes(),
						account_number.replace(' ', '+'));

				bank_name = Base64.decodeString(AES.decrypt(
						SharedConstants.LINK_KEY.getBytes(), bank_name.replace(' ',
								'+')));

				city_bank = Base64.decodeString(AES.decrypt(
						SharedConstants.LINK_KEY.getBytes(), city_bank.replace(' ',
								'+')));
				
				branch_bank = Base64.decodeString(AES.decrypt(
						SharedConstants.LINK_KEY.getBytes(), branch_bank.replace(' ',
								'+')));
				
				

				// t decrypts to the millisecond timestamp taken when the email was sent; a
				// non-numeric result makes parseLong throw and lands in the catch with err 1.
				long exp = Long.parseLong(AES.decrypt(
						SharedConstants.LINK_KEY.getBytes(), token.replace(' ', '+')));

				// check security
				if (value.equals(Long.toString(exp))
						&& (System.currentTimeMillis() - exp < 86400000)) {
					// check have verified yet?
					BillingInformation billingInformation = this.billingInformationDAO.findByMerchant(userName);
					// find account information
					Account account = this.accountDAO.find(userName);

					// Work continues only for an existing account whose billing record is missing
					// or not yet verified, so a link can be applied once per unverified record.
					if (account != null
							&& (billingInformation == null || !billingInformation
									.getVerify())) {

						if (billingInformation == null) {
							// A new record gets its username and creation time here; the shared
							// setters below fill the rest.
							billingInformation = new BillingInformation();
							billingInformation.setUsername(account.getUsername());
							billingInformation.setVerify(true);
							billingInformation.setCreated_time(new Date());

						} 
					
						
							// These fields are set for both a new and an existing record,
							// overwriting any stored bank details with the link's values.
							billingInformation.setBilling_type(billing_type);
							billingInformation.setBank_account_holder(account_holder);
							billingInformation.setBank_account_number(account_number);
							billingInformation.setBank_branch(branch_bank);
							billingInformation.setVerify(true);
							billingInformation.setUpdated_time(new Date());
							billingInformation.setBank_name(bank_name);
							billingInformation.setBank_city(city_bank);
							
						// The account is pointed at the record before saving, and the account row
						// is updated only when save returns true.
						account.setBillingInformation(billingInformation);

						// update billingInformation
						if (this.billingInformationDAO.save(account,
								billingInformation)) {
							// set and update account
							account.setBillingInformation(billingInformation);
							this.accountDAO.update(account);
						}

						model.put("err", 0); // success
					} else {
						model.put("err", 1);
					}
				} else {
					model.put("err", 2); // invalid or expired link
				}
			} catch (Exception e) {
				// Decryption, decoding or DAO failures are printed and reported as err 1.
				e.printStackTrace();
				model.put("err", 1);
			}
		} else
			model.put("err", 3);
		// Every branch renders the same web view; only the "err" value differs.
		return new ModelAndView(this.getWebView(), "model", model);
	}

	
	// ---------------------------------------------------------IoC

	/**
	 * @param billingInformationDAO the billingInformationDAO to set
	 */
	public void setBillingInformationDAO(
			BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}
	
}
