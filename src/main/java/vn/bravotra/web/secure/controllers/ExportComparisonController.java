/*
 * Exports one merchant comparison, picked by the id parameter, as an Excel workbook. handleRequest
 * loads it through comparisonDAO and rewrites each charging group's service code into display
 * text. It adds today's date and the final received amount in words, chooses a jxls template by
 * contract type and streams the result as an attachment. A missing id or an unknown record ends in
 * a redirect with an empty location.
 */
package vn.bravotra.web.secure.controllers;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.tld.MyCustomTagLib;

public class ExportComparisonController extends AbstractProtectedController {

	public static final String PARAM_DETAIL_COMPARISON = "id";
	private ComparisonDAO comparisonDAO;

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		if (request.getParameter(PARAM_DETAIL_COMPARISON) == null
				|| "".equalsIgnoreCase(request
						.getParameter(PARAM_DETAIL_COMPARISON))) {
			response.sendRedirect("");
			return null;
		} else {
			String comparison_id = request
					.getParameter(PARAM_DETAIL_COMPARISON);
			ComparisonInfo comparisonInfo = comparisonDAO
					.findById(comparison_id);
			if (comparisonInfo == null) {
				response.sendRedirect("");
				return null;
			}
			// The loaded groups are changed in place: each code is replaced by its MyCustomTagLib
			// text with every 'Charging' removed and the ends trimmed, so 'X Charging' is shown as
			// 'X'.
			for (ChargingComparisonGroup chargingComparisonGroup : comparisonInfo
					.getChargingComparisonGroups()) {
				chargingComparisonGroup.setChargingService(MyCustomTagLib
						.chargingServiceCode2Text(
								chargingComparisonGroup.getChargingService())
						.replace("Charging", "").trim());
			}

			Calendar calendar = Calendar.getInstance();

			Map beans = new HashMap();

			beans.put("comparisonInfo", comparisonInfo);
			// The report date is the export day; Calendar.MONTH counts from 0, so the +1 gives the
			// usual 1 to 12.
			beans.put("report_day", calendar.get(Calendar.DAY_OF_MONTH));
			beans.put("report_month", calendar.get(Calendar.MONTH) + 1);
			beans.put("report_year", calendar.get(Calendar.YEAR));
			beans.put("number_as_text",
					Utils.numberToText(comparisonInfo
							.getAmount_merchant_final_received()));
			XLSTransformer transformer = new XLSTransformer();

			String inputTemplate = null;

			// Contract types are matched case-insensitively against six codes, each with its own
			// template in the comparison template folder.
			if ("A_B2B".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_a_b2b_template.xls";
			else if ("A_B2C".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_a_b2c_template.xls";
			else if ("B1_B2B".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_b1_b2b_template.xls";
			else if ("B1_B2C".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_b1_b2c_template.xls";
			else if ("B2_CN".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_b2_cn_template.xls";
			else if ("C_CN".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_c_cn_template.xls";

			Workbook workbook = transformer
					.transformXLS(ExportComparisonController.class
							.getResourceAsStream(inputTemplate), beans);

			// The file name carries the merchant and the comparison month and year.
			String fileName = "1Pay_doi_soat_" + comparisonInfo.getMerchant()
					+ "_" + comparisonInfo.getC_month() + "_"
					+ comparisonInfo.getC_year() + ".xls";

			response.setContentType("application/vnd.ms-excel");

			response.setHeader("Content-Disposition", "attachment; filename="
					+ fileName);

			OutputStream outputStream = response.getOutputStream();

			workbook.write(outputStream);

			outputStream.flush();

			outputStream.close();

			// Returning null skips view rendering because the workbook is already written.
			return null;
		}
	}

	/**
	 * Injected DAO that handleRequest uses to load the comparison by id.
	 */
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}
}
