/*
 * Builds an Excel download of billing comparison statements for operator, billing or bookkeeper
 * accounts. The search filters saved in the session under "param_export_comparision" drive one DAO
 * query. Each row is paired with the merchant's billing record and has its amount rounded, and the
 * list is sorted. jXLS then fills a classpath template, and the workbook is streamed back as an
 * attachment. Without saved filters, the template is filled from an empty bean map.
 */
package vn.bravotra.web.secure.controllers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.web.models.ComparisionParamExport;
import vn.bravotra.web.models.ComparisonInfoExport;

public class ComparisionBillingExportToExcelController extends AbstractProtectedController{
	public static final String PARAM_EXPORT_TYPE = "type";
	/**
	 * Both DAOs are set through the setters at the end of the class and are used on every export.
	 */
	private ComparisonDAO comparisonDAO;
	private BillingInformationDAO billingInformationDAO;
	
	@SuppressWarnings("unchecked")
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		Account account = (Account) request.getSession().getAttribute("account_logined");
        
		// Any one of the three roles is enough; other accounts are redirected and get no file.
		boolean isExportRole = account.isOperator() || account.isBilling() || account.isBookKeeper();
		
        if(!isExportRole) {
        	response.sendRedirect("");
        	return null;
        }
		
		
		Map beans = new HashMap();
		List<ComparisonInfoExport> comparisonInfoExports = null;
		ComparisonInfoExport comparisonInfoExport = null;
		List<ComparisonInfo> comparisonInfos = null;
		
		
		HttpSession theSession = request.getSession();
		if (theSession.getAttribute("param_export_comparision") != null) {
			comparisonInfoExports = new ArrayList<ComparisonInfoExport>();
			ComparisionParamExport comparisionParamExport = (ComparisionParamExport) theSession.getAttribute("param_export_comparision");
			List<BillingInformation> billInfos = billingInformationDAO.findAll();
			List<String> paymentPolicies = null;
            
            // Only policy "15_1" is split by billing cycle, so cycle "2" makes the filter
            // "15_1_2". Any other policy is passed unchanged as a one-element list.
            if(comparisionParamExport.getPaymentPolicy().equalsIgnoreCase("15_1")){
                paymentPolicies = Arrays.asList(comparisionParamExport.getPaymentPolicy() + "_" + comparisionParamExport.getBillingCycle());
            }else{
                paymentPolicies = Arrays.asList(comparisionParamExport.getPaymentPolicy());
            }
            
			// The offset and limit saved with the filters bound the rows, and the constant
			// ComparisonInfo.COMPARISON_STATUS is passed as the status scope next to the saved
			// status.
			comparisonInfos = comparisonDAO.findBillingComparisons(account,
					comparisionParamExport.getRestrictedMerchants(),
					comparisionParamExport.getSearchMerchant(),
					comparisionParamExport.getMerchants(),
					comparisionParamExport.getMonth(),
					comparisionParamExport.getYear(), 
					paymentPolicies,
					
					comparisionParamExport.getContractTypes(),
					comparisionParamExport.getChargingServices(),
					comparisionParamExport.getStatus(),
					ComparisonInfo.COMPARISON_STATUS,
					comparisionParamExport.getOffset(),
					comparisionParamExport.getLimit());
			
			if(comparisonInfos != null && comparisonInfos.size() > 0 ){
				for (ComparisonInfo comparisonInfo : comparisonInfos) {
					// Billing records are loaded once with findAll and then looked up for each
					// row; a merchant with no record gets null billing information.
					comparisonInfoExport = new ComparisonInfoExport(comparisonInfo.getMerchant(), comparisonInfo.getTitle(), comparisonInfo.getAmount_merchant_final_received(), getBillInfo(billInfos, comparisonInfo.getMerchant()));
					// Rounds the received amount to the nearest whole unit, so 1234.5 becomes 1235
					// and 1234.4 becomes 1234.
					comparisonInfoExport.setAmount_merchant_final_received(Math.round(comparisonInfoExport.getAmount_merchant_final_received()));
					comparisonInfoExports.add(comparisonInfoExport);
				}
			}
			
			if(comparisonInfoExports!= null && comparisonInfoExports.size() > 1){
				// sort by billing type, then bank name (descending)
				Collections.sort(comparisonInfoExports, new Comparator<ComparisonInfoExport>() {
					public int compare(ComparisonInfoExport com1, ComparisonInfoExport com2) {
						// Orders rows by billing type name, then by bank name, both descending.
						// Any pair where either side lacks those values compares as equal.
						if(com1 != null && com2 != null && com1.getBillingInformation() != null && com2.getBillingInformation() != null
								 && com1.getBillingInformation().getBilling_type() != null
								 && com2.getBillingInformation().getBilling_type() != null){
							if(com2.getBillingInformation().getBilling_type().compareTo(com1.getBillingInformation().getBilling_type()) != 0){
								return com2.getBillingInformation().getBilling_type().compareTo(com1.getBillingInformation().getBilling_type());
							}else{
								if(com1 != null && com2 != null && com1.getBillingInformation() != null && com2.getBillingInformation() != null
										 && com1.getBillingInformation().getBank_name() != null
										 && com2.getBillingInformation().getBank_name() != null){
									return com2.getBillingInformation().getBank_name().compareTo(com1.getBillingInformation().getBank_name());
								}else{
									return 0;
								}
							}
						}else{
							return 0;
						}
					}
				});
			}
			
			beans.put("comparisonInfoExports", comparisonInfoExports);
		}

		XLSTransformer transformer = new XLSTransformer();
		
		String inputTemplate = null;

		inputTemplate = "/vn/bravotra/comparison/jxls/template/comparision_template_export.xls";
		
			
		Workbook workbook;
		// The leading slash makes the path resolve from the classpath root, so the class used to
		// load it does not change which file is found. The stream is closed once the workbook is
		// built.
		try (InputStream templateStream = ExportComparisonController.class.getResourceAsStream(inputTemplate)) {
			workbook = transformer.transformXLS(templateStream,beans);
		}
		String fileName = "1Pay_danh_sach_doi_soat" + ".xls";

	
		response.setContentType("application/vnd.ms-excel");
		// The file name is fixed, so every export downloads under the same name.
		response.setHeader("Content-Disposition", "attachment; filename="+fileName);

		OutputStream outputStream = response.getOutputStream();
		workbook.write(outputStream);
		outputStream.flush();
		outputStream.close();
		// Null is returned because the file has already been written straight to the response.
		return null;
		
		
	}


	/**
	 * Matches the merchant against billing usernames ignoring case and returns the first hit. It
	 * returns null for a null or empty list, or when nothing matches. The found record's billing
	 * type code is replaced in place by its display name before return, so the shared list from
	 * findAll changes too.
	 */
	BillingInformation getBillInfo(List<BillingInformation> billInfos, String merchant){
		if(billInfos != null && billInfos.size() > 0){
			for (BillingInformation billingInformation : billInfos) {
				if(billingInformation.getUsername().equalsIgnoreCase(merchant)){
					
					billingInformation.setBilling_type(MerchantProfileUtil.getBillingTypeNameByCode(billingInformation.getBilling_type()));
					return billingInformation;
				}
			}
		}
		
		return null;
		
	}
	
	public void setComparisonDAO(ComparisonDAO comparisonDAO) {

		this.comparisonDAO = comparisonDAO;

	}
	
	public void setBillingInformationDAO(BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}
	
}
