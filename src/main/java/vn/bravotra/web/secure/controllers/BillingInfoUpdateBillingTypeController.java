/*
 * Lets an operator reset the billing type of every stored billing record in one request. A record
 * becomes wire_transfer when all five bank fields are filled, and money_order otherwise.
 * handleRequest checks the session account, walks the full findAll list and updates each row by
 * username. It reports the outcome as one plain-text line through displayNotice instead of
 * rendering a view.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;

public class BillingInfoUpdateBillingTypeController extends
		AbstractProtectedController {

	/**
	 * Injected through setBillingInformationDAO; both the read of all records and each per-user
	 * update go through it.
	 */
	private BillingInformationDAO billingInformationDAO;

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		try {

			// The logged-in account is read from the session under the same "account_logined" key
			// the other billing controllers use.
			Account account = (Account) request.getSession().getAttribute(
					"account_logined");
			// is operator
			if (!account.isOperator()) {
				// Non-operators get a plain-text refusal and nothing is updated; returning null
				// tells Spring MVC the response was already written.
				displayNotice(response, "Not allow access!");
				return null;
			}

			List<BillingInformation> billingInformations = this.billingInformationDAO
					.findAll();
			// A null or empty list skips the loop but still falls through to the success notice.
			if (billingInformations != null && billingInformations.size() > 0) {
				for (BillingInformation bill : billingInformations) {

					// isNotEmpty rejects null and "" but accepts whitespace, so a field holding
					// only spaces still counts as filled.
					if (StringUtils.isNotEmpty(bill.getBank_account_holder())
							&& StringUtils.isNotEmpty(bill
									.getBank_account_number())
							&& StringUtils.isNotEmpty(bill.getBank_name())
							&& StringUtils.isNotEmpty(bill.getBank_city())
							&& StringUtils.isNotEmpty(bill.getBank_branch())) {

						// Each update targets one user's row by username and sets the billing_type
						// column to the chosen value.
						this.billingInformationDAO.update(bill.getUsername(),
								"billing_type", "wire_transfer");
					} else {
						this.billingInformationDAO.update(bill.getUsername(),
								"billing_type", "money_order");
					}

				}
			}
			
			displayNotice(response, "Thực hiện thành công.");
			return null;
		} catch (Exception e) {
			// Any failure is printed and reported to the caller as the error notice instead of
			// propagating.
			e.printStackTrace();
			displayNotice(response, "Có lỗi xảy ra trong quá trình thực hiện.");
			return null;
		}

	}

	/**
	 * Writes the notice as text/plain and closes the writer, which ends the response body; an
	 * IOException here is only printed.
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

	// ---------------------------------------------------------IoC

	/**
	 * @param billingInformationDAO
	 *            the billingInformationDAO to set
	 */
	public void setBillingInformationDAO(
			BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}

}
