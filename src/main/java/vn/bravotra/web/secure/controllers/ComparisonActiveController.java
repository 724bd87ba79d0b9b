/*
 * Prepares the list page of active comparison statements for one month. Role flags for the session
 * account go into the model. Month, year, filters and table page are then read from the request,
 * and a restricted merchant list is built. With the same filters, the DAO is asked for a total
 * count, one page of rows and a second fetch used for money totals. Status icon keys for each
 * workflow stage are computed for every row on the page and stored in maps keyed by row id for the
 * view. Exceptions reaching the outer handler are printed and rethrown.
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

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.utils.CheckRolesAction;
import vn.bravotra.comparison.utils.StatusIcon;
import vn.bravotra.utils.Utils;

public class ComparisonActiveController extends AbstractProtectedController{

        /**
         * Set through setComparisonDAO; every query in the handler goes through it.
         */
        private ComparisonDAO comparisonDAO;
	
	    @Override
	    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
	                    throws Exception {
	            try{
	            	
	            	// All role checks and the merchant restriction below read this session
	            	// account.
	            	Account account = (Account) request.getSession().getAttribute("account_logined");
                    
                    // isStaff also decides whether the merchant filter comes from the request or
                    // is pinned to the account's own username.
                    boolean isStaff = CheckRolesAction.isRoleComparision(account);
                    model.put("isStaff", isStaff);
                    
                    boolean isRequirePreliminary = CheckRolesAction.isRoleRequirePreliminary(account);
                    model.put("isRequirePreliminary", isRequirePreliminary);
                    
                    boolean isPreliminary = CheckRolesAction.isRolePreliminaryApprove(account);
                    model.put("isPreliminary", isPreliminary);
                    
                    boolean isMerchant = CheckRolesAction.isRoleMerchantConfirm(account);
                    model.put("isMerchant", isMerchant);
                    
                    boolean isOffical = CheckRolesAction.isRoleOfficialApprove(account);
                    model.put("isOffical", isOffical);
                    
                    boolean isBilling = CheckRolesAction.isRoleBilling(account);
                    model.put("isBilling", isBilling);
                    
                    
                    // The status set shown to the view is the same constant that scopes every
                    // query below.
                    model.put("status", ComparisonInfo.ALL_COMPARISON_ACTIVE_STATUS);
                    
            		int total = 0;
            		int offset = 0;
            		List<ComparisonInfo> comparisonInfos = null;
            		
            		String searchMerchant = request.getParameter("searchMerchant");
                    
                    // A staff account with no "merchant" parameter gets null here, which is passed
                    // on as a null list. Other accounts never read the parameter.
                    String[] merchants = isStaff ? 
					        (request.getParameterValues("merchant")) :  
					        new String[]{account.getUsername()};
                    
                      List<Integer> status = null;
		              try{
		                      // A single numeric "status" narrows the queries to that one value.
		                      // An empty or non-numeric value is printed and leaves the filter
		                      // null.
		                      if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
		            	            status = Arrays.asList(new Integer[]{Integer.parseInt(request.getParameter("status"))});
		                      }
		              }catch (Exception e) {
		            	  e.printStackTrace();
					}
		              
		              // Each multi-value filter that is absent from the request stays null rather
		              // than becoming an empty list.
		              List<String> paymentPolicies = request.getParameterValues("paymentPolicy") != null  ? Arrays.asList(request.getParameterValues("paymentPolicy")) : null;
		              String[] chargingServices = request.getParameterValues("chargingService_");
		              String[] contractType = request.getParameterValues("contractType");
		              
		              // Month and year default to the current date, and a value that fails to
		              // parse falls back to that same default. Any integer that parses, such as
		              // month 13, is used as given.
		              Calendar calendar = Calendar.getInstance();
		              int month =Utils.monthOfDay(calendar.getTime());
		              int year = Utils.yearOfDay(calendar.getTime());
		              
		              try{
			              if(request.getParameter("month") != null) {
			            	  month = Integer.parseInt(request.getParameter("month"));
			              }
		              }catch (Exception e) {
						month = Utils.monthOfDay(calendar.getTime());
					}
		              try{
			              if(request.getParameter("year") != null) {
			            	  year = Integer.parseInt(request.getParameter("year"));
			              }
		              }catch (Exception e) {
		            	  year = Utils.yearOfDay(calendar.getTime());
					}
		              
		              model.put("month", month);
		              model.put("year", year);
		              //page number of the table to row offset
			            if(StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))){
			            	offset = Integer.parseInt(request.getParameter("d-49520-p"));
			            	 if(offset > 0){
                                 offset = ( offset - 1 ) * limit; 
			            	 }
			            }
                        // For staff the list is the intersection of the account's own merchants
                        // with those that have a comparison in the chosen month and year. Own A,
                        // B, C against existing B, C, D leaves B, C, and the list is empty when
                        // none match.
                        List<String> restrictedMerchants = new ArrayList<String>();
                        //can bo doi soat chi xem cac merchant cua minh da co doi soat trong thang
                        if(isStaff){
                        	List<String> comparisonMerchants = comparisonDAO.findMerchantOfExistedComparisons(month, year);
                        	List<String> myOwnMerchants = findMyOwnMerchants(account);
							if(myOwnMerchants != null && myOwnMerchants.size() > 0){
								for (String myMerchant : myOwnMerchants) {
									if(comparisonMerchants != null && comparisonMerchants.contains(myMerchant)){
										restrictedMerchants.add(myMerchant);
									}
								}
							}
                        }else{
                        	// Non-staff accounts are restricted to their own username.
                        	restrictedMerchants = Arrays.asList(account.getUsername());
                        }
                        
                        // The "merchants" entry is put only when the list has entries, so the view
                        // may find it missing.
                        if(restrictedMerchants != null && restrictedMerchants.size() > 0){
                        	model.put("merchants", restrictedMerchants);
                        }
                        
                        // The count and the page use identical filters, so the pager total matches
                        // the rows fetched with offset and limit.
                        total = comparisonDAO.findTotalBillingComparisons(account, restrictedMerchants, searchMerchant,
                        		merchants != null ? Arrays.asList(merchants) : null,
                        		month, year,
                        		paymentPolicies,
                        		contractType != null ? Arrays.asList(contractType) : null,
                        		chargingServices != null ? Arrays.asList(chargingServices) : null,
                        		status,
                        		ComparisonInfo.ALL_COMPARISON_ACTIVE_STATUS
                );
                         comparisonInfos = comparisonDAO.findBillingComparisons(account, restrictedMerchants, searchMerchant,
                        		 merchants != null ? Arrays.asList(merchants) : null, 
                        		 month, year, 
                        		 paymentPolicies, 
                        		 contractType != null ? Arrays.asList(contractType) : null,
                        		 chargingServices != null ? Arrays.asList(chargingServices) : null,
                        		 status,
                        		 ComparisonInfo.ALL_COMPARISON_ACTIVE_STATUS,
                        		 offset, limit);
                         
                        model.put("pagesize", limit);
                        model.put("offset", offset);
                        model.put("total", total);
                        model.put("list", comparisonInfos);
                        
                        // Each icon map is keyed by row id, with "card" in front here and "com"
                        // for the later maps. It maps the row's status through the matching
                        // StatusIcon method, and the "invi" starting value is always replaced. A
                        // map goes into the model only when the page has rows, while the title
                        // entries are put every time.
                        Hashtable chargingStatusIcon = new Hashtable();
                        if(comparisonInfos != null && comparisonInfos.size() > 0){
                        	for(ComparisonInfo pc : comparisonInfos){
                            	String value = "invi";
                                    value = StatusIcon.getIconStatusAccouting(pc.getStatus());
                                    chargingStatusIcon.put("card" + pc.getId(), value);
                            }
                            model.put("chargingStatusIcon", chargingStatusIcon);
                        }
                        
                        
                        // This and the later maps reuse the "com" prefix, but each is a separate
                        // map, so the keys never clash.
                        Hashtable requirePreliminaryStatusIcon = new Hashtable();
                        if(comparisonInfos != null && comparisonInfos.size() > 0){
                            	for(ComparisonInfo pc : comparisonInfos){
	                            	String value = "invi";
                                            value = StatusIcon.getIconStatusRequirePreliminary(pc.getStatus());
                                            requirePreliminaryStatusIcon.put("com" + pc.getId(), value);
                            }
                                model.put("requirePreliminaryStatusIcon", requirePreliminaryStatusIcon);
                        }
                        
                        model.put("statusRequirePreliminaryIcon", StatusIcon.getIconTitleStatusRequirePrelimanary());
                              
                        Hashtable primaryStatusIcon = new Hashtable();
                        if(comparisonInfos != null && comparisonInfos.size() > 0){
                        	for(ComparisonInfo pc : comparisonInfos){
                            	String value = "invi";
                            	 value = StatusIcon.getIconStatusComPrimary(pc.getStatus());
                                  primaryStatusIcon.put("com" + pc.getId(), value);
                            }
                            model.put("primaryStatusIcon", primaryStatusIcon);
                        }
                        
                        model.put("statusTitlePrimary", StatusIcon.getIconTitleStatusComPrimary());
                         
                        Hashtable merchantConfirmStatusIcon = new Hashtable();
                        if(comparisonInfos != null && comparisonInfos.size() > 0){
                        	for(ComparisonInfo pc : comparisonInfos){
                        		String value = "invi";
	                            	 value = StatusIcon.getIconStatusMerchantConfirm(pc.getStatus());
	                                  merchantConfirmStatusIcon.put("com" + pc.getId(), value);
                            }
                            model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
                        }
                        
                        model.put("statusTitleMerchantConfirm", StatusIcon.getIconTitleStatusMerchantConfirm());
                          
                	    Hashtable officalStatusIcon = new Hashtable();
                	    if(comparisonInfos != null && comparisonInfos.size() > 0){
                	    	for(ComparisonInfo pc : comparisonInfos){
                        		String value = "invi";
	                            	 value = StatusIcon.getIconStatusOffical(pc.getStatus());
	                                  officalStatusIcon.put("com" + pc.getId(), value);
                        	}
                	    	model.put("officalStatusIcon", officalStatusIcon);
                	    }
                	    model.put("statusTitleOffical", StatusIcon.getIconTitleStatusOffical());
                	    
                	    Hashtable billingStatusIcon = new Hashtable();
	             	    if(comparisonInfos != null && comparisonInfos.size() > 0){
	             	    	for(ComparisonInfo pc : comparisonInfos){
	                    		String value = "invi";
	                    			 value = StatusIcon.getIconStatusBilling(pc.getStatus());
	                    		 billingStatusIcon.put("com" + pc.getId(), value);
	                    	}
	             	    	model.put("billingStatusIcon", billingStatusIcon);
	             	    }
	             	    model.put("statusTitleBilling", StatusIcon.getIconTitleStatusBilling());
	             	    
	             	    Hashtable merchantConfirmBillStatusIcon = new Hashtable();
                        if(comparisonInfos != null && comparisonInfos.size() > 0){
                        	for(ComparisonInfo pc : comparisonInfos){
                        		String value = "invi";
	                            	 value = StatusIcon.getIconStatusMerchantConfirmBill(pc.getStatus());
	                            	 merchantConfirmBillStatusIcon.put("com" + pc.getId(), value);
                            }
                            model.put("merchantConfirmBillStatusIcon", merchantConfirmBillStatusIcon);
                        }
                        
                        model.put("statusTitleMerchantConfirmBill", StatusIcon.getIconTitleStatusMerchantConfirmBill());
                    
                      
                    request.setAttribute("monthComparison", "11");
                    
                  
                    // The flag is true only for rows whose status is exactly 2, keyed the same way
                    // as the icon maps.
                    Hashtable checkPreliminaryApproval = new Hashtable();
                    if(comparisonInfos != null && comparisonInfos.size() > 0){
                    	for(ComparisonInfo pc : comparisonInfos){
                    		boolean value = false;
                    		if(pc.getStatus() == 2){
                    			value = true;
                    		}
                    		checkPreliminaryApproval.put("com" + pc.getId(), value);
                    	}
                    	model.put("checkPreliminaryApproval", checkPreliminaryApproval);
                    }
                    
                    double totalMcReceived = 0;
                    double finalTotalMcReceived = 0;
                    try {
						// Repeats the filters but passes offset 0 and limit 0 instead of the page
						// bounds. The sums cover every row this call returns, so they can differ
						// from the rows on the page.
						List<ComparisonInfo> _comparisonInfos = comparisonDAO.findBillingComparisons(account,
	                    		 restrictedMerchants, searchMerchant,
	                    		 merchants != null ? Arrays.asList(merchants) : null, 
	                    		
	                    		 month, year, paymentPolicies,
	                    		 contractType != null ? Arrays.asList(contractType) : null,
	                    		 chargingServices != null ? Arrays.asList(chargingServices) : null,
	                    		 status,
	                    		 ComparisonInfo.ALL_COMPARISON_ACTIVE_STATUS,
	                    		 0,
	                    		 0);
						// No active statement gives null, which totals zero.
						if (_comparisonInfos != null)
						for(ComparisonInfo com : _comparisonInfos){
							// Both totals are kept as doubles and are not rounded, unlike the
							// amounts in the Excel export.
							totalMcReceived += com.getSum_total();
							finalTotalMcReceived += com.getAmount_merchant_final_received();
						}
					} catch (Exception e) {
						// Rethrown unchanged so the outer handler prints it and passes it on.
						throw e;
					}
                    model.put("totalMcReceived", totalMcReceived);
                    model.put("finalTotalMcReceived", finalTotalMcReceived);
	            }catch (Exception e) {
	                    e.printStackTrace();
	                    throw e;
	            }
	                    // The whole model map is handed to the view under the single name "model".
	                    return new ModelAndView(getWebView(), "model", model);
	    }

    /**
     * limit is both the page size put in the model and the multiplier for the row offset. If it is
     * never set it stays 0, which makes every page's offset 0.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
    
     private int limit;  

         public void setComparisonDAO(ComparisonDAO comparisonDAO) {
                this.comparisonDAO = comparisonDAO;
        }
}
