/*
 * Exports the merchant contract list kept in the session under merchant_contract_search_session as
 * an Excel workbook. handleRequest accepts type operator or support and requires staff who pass
 * checkRoles over biz_supporter and operation_manager. It wraps each session MerchantContract in a
 * MerchantContractExport, fills the operator or support jxls template and streams it as an
 * attachment. No database query runs here, so the export holds whatever list the session has;
 * every rejection redirects with an empty location.
 */
package vn.bravotra.web.secure.controllers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantContractExport;

public class ExportContractController extends AbstractProtectedController {

	public static final String PARAM_DETAIL_COMPARISON = "type";
	public static final String EXPORT_TYPE_OPERATOR = "operator";
	public static final String EXPORT_TYPE_SUPPORT = "support";

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		if (request.getParameter(PARAM_DETAIL_COMPARISON) == null
				|| "".equalsIgnoreCase(request
						.getParameter(PARAM_DETAIL_COMPARISON))) {
			response.sendRedirect("");
			return null;
		} else {
			String type = request.getParameter(PARAM_DETAIL_COMPARISON);
			if (!EXPORT_TYPE_OPERATOR.equalsIgnoreCase(type)
					&& !EXPORT_TYPE_SUPPORT.equalsIgnoreCase(type)) {
				response.sendRedirect("");
				return null;
			}

			Account account = (Account) request.getSession().getAttribute(
					"account_logined");
			// Only staff passing this role check may export; others are redirected before the
			// session list is read.
			boolean isExportRole = account
					.checkRole("staff")
					&& account.checkRoles(new String[] { "biz_supporter",
							"operation_manager" });
			
			if (!isExportRole) {
				response.sendRedirect("");
				return null;
			}
			
			
			Calendar calendar = Calendar.getInstance();

			Map beans = new HashMap();
			List<MerchantContract> merchantContracts = null;
			List<MerchantContractExport> merchantContractExports =  null;
			MerchantContractExport merchantContractExport = null;
			
			HttpSession theSession = request.getSession();
			// With no stored search, merchantContractExports is left out of the beans and the
			// template is filled without it.
			if (theSession.getAttribute("merchant_contract_search_session") != null) {
				merchantContractExports = new ArrayList<MerchantContractExport>();
				// The attribute is cast unchecked, so it must hold MerchantContract elements or
				// the loop fails with a ClassCastException.
				merchantContracts = (List<MerchantContract>)( theSession.getAttribute("merchant_contract_search_session") );
				for (MerchantContract merchantContract : merchantContracts) {
					merchantContractExport = new MerchantContractExport(merchantContract);
					merchantContractExports.add(merchantContractExport);
				}
				beans.put("merchantContractExports", merchantContractExports);
			}

			XLSTransformer transformer = new XLSTransformer();

			String inputTemplate = null;
			// type was validated above, so one of the two templates is always chosen.
			if (EXPORT_TYPE_OPERATOR.equalsIgnoreCase(type))
				inputTemplate = "/vn/bravotra/contract/jxls/template/merchant_profile_template_operator.xls";
			else if (EXPORT_TYPE_SUPPORT.equalsIgnoreCase(type))
				inputTemplate = "/vn/bravotra/contract/jxls/template/merchant_profile_template_support.xls";

			Workbook workbook = transformer
					.transformXLS(ExportComparisonController.class
							.getResourceAsStream(inputTemplate), beans);

			// The file name repeats type as sent.
			String fileName = "1Pay_danh_sach_merchant_contract_" + type
					 + ".xls";

			response.setContentType("application/vnd.ms-excel");

			response.setHeader("Content-Disposition", "attachment; filename="
					+ fileName);

			OutputStream outputStream = response.getOutputStream();

			workbook.write(outputStream);

			outputStream.flush();

			outputStream.close();

			// null: the workbook is already written to the response.
			return null;
		}
	}

}
