/*
 * Builds an Excel download that groups accounts sharing an email address or a phone number.
 * handleRequest accepts only type email or phone, and only from an operator account. It loads
 * every account and hands the list to getEmai or getPhone, which consume it and return one row per
 * shared value with the matching usernames joined by commas. The rows fill a jxls template that is
 * streamed as an attachment. Every rejection writes a plain-text notice through displayNotice and
 * returns null, so no view is rendered.
 */
package vn.bravotra.web.secure.controllers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.AccountSameInfo;
import vn.bravotra.utils.Utils;

public class ExportAccountSameInfoController extends AbstractProtectedController {

	public static final String PARAM_DETAIL_COMPARISON = "type";
	public static final String EXPORT_TYPE_EMAIL = "email";
	public static final String EXPORT_TYPE_PHONE = "phone";

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		if (request.getParameter(PARAM_DETAIL_COMPARISON) == null
				|| "".equalsIgnoreCase(request
						.getParameter(PARAM_DETAIL_COMPARISON))) {
			displayNotice(response, "Not allow access!");
			return null;
		} else {
			String type = request.getParameter(PARAM_DETAIL_COMPARISON);
			// The type check is case-insensitive, and the value is later copied as sent into the
			// file name.
			if (!EXPORT_TYPE_EMAIL.equalsIgnoreCase(type)
					&& !EXPORT_TYPE_PHONE.equalsIgnoreCase(type)) {
				displayNotice(response, "Not allow access!");
				return null;
			}

			Account account = (Account) request.getSession().getAttribute(
					"account_logined");
			if (!account.isOperator()) {
				displayNotice(response, "Not allow access!");
				return null;
			}

			try {

				// An empty account table gets the same notice as a refused request.
				List<Account> accounts = accountDAO.findAllAccount();
				if (accounts == null || accounts.size() == 0) {
					displayNotice(response, "Not allow access!");
					return null;
				}

				List<AccountSameInfo> accountSameInfos = null;
				if (EXPORT_TYPE_EMAIL.equalsIgnoreCase(type)) {
					accountSameInfos = getEmai(accounts);
				} else if (EXPORT_TYPE_PHONE.equalsIgnoreCase(type)) {
					accountSameInfos = getPhone(accounts);
				}
				Map beans = new HashMap();

				beans.put("accountSameInfos", accountSameInfos);
				XLSTransformer transformer = new XLSTransformer();

				String inputTemplate = null;
				inputTemplate = "/vn/bravotra/contract/jxls/template/account_same_info_template.xls";

				// One template serves both types; because the path is absolute, the class used to
				// load it only supplies the class loader.
				Workbook workbook = transformer
						.transformXLS(ExportComparisonController.class
								.getResourceAsStream(inputTemplate), beans);

				String fileName = "1Pay_danh_sach_account_trung_" + type
						+ ".xls";

				response.setContentType("application/vnd.ms-excel");

				response.setHeader("Content-Disposition",
						"attachment; filename=" + fileName);

				OutputStream outputStream = response.getOutputStream();

				workbook.write(outputStream);

				outputStream.flush();

				outputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			// null tells the framework the response is already written.
			return null;
		}
	}

	/**
	 * Takes the head account, scans the rest for a case-insensitive email match, appends each
	 * match's username and removes the matches, so every account lands in at most one group; the
	 * loop ends when one account is left. Only a joined list, one containing a comma, becomes a
	 * row. Example: accounts a, b, c with emails E, F, e give one row E with 'a, c', leaving [b].
	 * The caller's list is emptied down to at most one entry.
	 */
	List<AccountSameInfo> getEmai(List<Account> accounts) {
		List<AccountSameInfo> accountSameInfos = new ArrayList<AccountSameInfo>();
		Account acco = null;
		AccountSameInfo accountSameInfo = null;
		String lsAccount = "";
		while (accounts.size() > 1) {
			acco = accounts.get(0);
			accounts.remove(0);
			lsAccount = acco.getUsername();
			ArrayList<Integer> indexRemove = new ArrayList<Integer>();
			Account acc2 = null;
			for (int i = 0; i < accounts.size(); i++) {
				acc2 = accounts.get(i);
				if (acco.getEmail().equalsIgnoreCase(acc2.getEmail())) {
					lsAccount = lsAccount + ", " + acc2.getUsername();
					indexRemove.add(i);
				}
			}
			if (indexRemove.size() > 0) {
				// remove from the highest index so earlier removals don't shift later ones
				Collections.reverse(indexRemove);
				for (Integer integer : indexRemove) {
					System.out.println("Remove: " + accounts.get(integer).getUsername());
					accounts.remove(integer.intValue());
				}
			}
			if (lsAccount.indexOf(",") >= 0) {
				accountSameInfo = new AccountSameInfo(acco.getEmail(),
						lsAccount);
				accountSameInfos.add(accountSameInfo);
			}
		}
		return accountSameInfos;
	}
	
	List<AccountSameInfo> getPhone(List<Account> accounts) {
		List<AccountSameInfo> accountSameInfos = new ArrayList<AccountSameInfo>();
		Account acco = null;
		AccountSameInfo accountSameInfo = null;
		String lsAccount = "";
		while (accounts.size() > 1) {
			acco = accounts.get(0);
			accounts.remove(0);
			lsAccount = acco.getUsername();
			// A head account without a phone is dropped without forming a group.
			if (acco.getPhone() != null) {
				ArrayList<Integer> indexRemove = new ArrayList<Integer>();
				Account acc2 = null;
				for (int i = 0; i < accounts.size(); i++) {
					acc2 = accounts.get(i);
					// Phones are compared in the form Utils.getFormatedMsisdn gives, so
					// differently written numbers can match; the row keeps the head's phone as
					// stored.
					if (Utils.getFormatedMsisdn(acco.getPhone()).equalsIgnoreCase(Utils.getFormatedMsisdn(acc2.getPhone()))) {
						lsAccount = lsAccount + ", " + acc2.getUsername();
						indexRemove.add(i);
					}
				}
				if (indexRemove.size() > 0) {
					// remove from the highest index so earlier removals don't shift later ones
					Collections.reverse(indexRemove);
					for (Integer integer : indexRemove) {
						accounts.remove(integer.intValue());
					}
				}
				if (lsAccount.indexOf(",") >= 0) {
					accountSameInfo = new AccountSameInfo(acco.getPhone(),
							lsAccount);
					accountSameInfos.add(accountSameInfo);
				}
			}
		}
		return accountSameInfos;
	}

	/**
	 * Writes the notice as text/plain and closes the writer; an IOException is only printed.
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
