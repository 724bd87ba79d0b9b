/*
 * Form controller for editing the logged-in merchant's bank payout details. formBackingObject
 * pre-fills the form from the stored BillingInformation and caches that record in the session.
 * showForm uses the cached record to send already verified records to the read-only billing page.
 * referenceData supplies the bank and province lists. onSubmit reloads the record, refuses
 * verified ones, copies the form fields and resolves the bank and province codes to names. It then
 * saves the record and attaches it to the account.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.Bank;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Province;
import vn.bravotra.account.service.BankManager;
import vn.bravotra.account.service.ProvinceManager;
import vn.bravotra.web.models.BillingInfoForm;

public class BillingInfoEditController  extends AbstractProtectedFormController{
	/**
	 * Session key for the record loaded by formBackingObject; it is only set when a record exists.
	 */
	public static final String BILLING_INFO_EDIT_SESSION = "billingInformation_session_edit";
	private BankManager bankManager;
	private ProvinceManager provinceManager;
	private BillingInformationDAO billingInformationDAO;
	
    /**
     * FormBackingObject method which invoke when the controller is going to be show on first time. This method
     * fills the form from the logged-in account's billing information loaded from the dao layer.
     *
     * @param  request               The HttpServletRequest instance which send from the client.
     *
     * @return Object                A back bean object, for form persistence object.
     */
    protected Object formBackingObject(HttpServletRequest request)throws Exception {
        BillingInfoForm  billingInfoForm = new BillingInfoForm();
        Account account = (Account) request.getSession().getAttribute("account_logined");
        // This requires a logged-in account in the session.
        BillingInformation billingInformation =  billingInformationDAO.findByMerchant(account.getUsername());
        if(billingInformation!= null){
        	billingInfoForm.setBank_account_holder(billingInformation.getBank_account_holder());
        	billingInfoForm.setBank_account_number(billingInformation.getBank_account_number());
    		// The form holds bank and province codes; the matching names are resolved in onSubmit.
    		billingInfoForm.setBank_name(billingInformation.getBank_name_code());
    		billingInfoForm.setBank_city(billingInformation.getBank_city_code());
    		billingInfoForm.setBank_branch(billingInformation.getBank_branch());
    		request.getSession().setAttribute(BILLING_INFO_EDIT_SESSION, billingInformation);
        }else{
        	// Without a stored record every field starts as an empty string, so the form renders
        	// blank inputs.
        	billingInfoForm.setBank_account_holder("");
        	billingInfoForm.setBank_account_number("");
        	billingInfoForm.setBank_name("");
        	billingInfoForm.setBank_city("");
        	billingInfoForm.setBank_branch("");
        }
        return billingInfoForm;
    }
    
    /**
     * This method is called where the page is into onBindAndValidate() --> showForm().
     */
    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)throws Exception{
        BillingInformation billingInformation = (BillingInformation) request.getSession().getAttribute(BILLING_INFO_EDIT_SESSION);
        if(billingInformation!= null){
        	// Verified billing data cannot be edited. Sending the redirect and returning null
        	// tells the framework the response is complete.
        	if(billingInformation.getVerify()){
            	response.sendRedirect(request.getContextPath()+"/protected/billing_info.html");
            	return null;
            }	
        }
        return super.showForm(request, response, errors);
    }

    protected Map referenceData(HttpServletRequest request)throws Exception {
        Map referenceData = new HashMap();
        // Both lists are fetched every time the form is shown, including redisplays after errors.
        List<Bank> banks = bankManager.findAllBank();
        referenceData.put("banks", banks);
        List<Province> provinces = provinceManager.findAllProvince();
        referenceData.put("provinces", provinces);
        return referenceData;
    }

    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)throws Exception{
        try {
        	BillingInfoForm billingInfoForm = (BillingInfoForm) command;
        	if(billingInfoForm!=null){
        		Account account = (Account) request.getSession().getAttribute("account_logined");
        		if(account !=null){
        			// The record is reloaded from the DAO rather than taken from the session, so a
        			// record verified since the form was shown is still refused.
        			BillingInformation billingInformation = billingInformationDAO.findByMerchant(account.getUsername());
        			if(billingInformation != null && billingInformation.getVerify()){
        				response.sendRedirect(request.getContextPath()+"/protected/billing_info.html");
        				return null;
        			}
        			// A new record starts unverified, owned by the account's username, with its
        			// creation time set.
        			if(billingInformation == null){
        				billingInformation = new BillingInformation();
        				billingInformation.setUsername(account.getUsername());
        				billingInformation.setVerify(false);
        				billingInformation.setCreated_time(new Date());
        			}
        			billingInformation.setBank_account_holder(billingInfoForm.getBank_account_holder());
        			billingInformation.setBank_account_number(billingInfoForm.getBank_account_number());
        			billingInformation.setBank_name_code(billingInfoForm.getBank_name());
        			billingInformation.setBank_city_code(billingInfoForm.getBank_city());
        			billingInformation.setBank_branch(billingInfoForm.getBank_branch());
        			billingInformation.setUpdated_time(new Date());
        			// If a code matches no bank or province, the code is updated but the stored
        			// name keeps its previous value (none for a new record).
        			Bank bank = bankManager.find(billingInfoForm.getBank_name());
        			if(bank!=null){
        				billingInformation.setBank_name(bank.getName());
        			}
        			Province province = provinceManager.find(billingInfoForm.getBank_city());
        			if(province!=null){
        				billingInformation.setBank_city(province.getName());
        			}
        			billingInformation.setUpdated_time(new Date());
        			// The account is updated with the record only when the save reports success.
        			if(billingInformationDAO.save(account,billingInformation)){
        				account.setBillingInformation(billingInformation);
						accountDAO.update(account);
        			}
        			// The success message is added as a global error under "account.profile.ok".
        			errors.reject("account.profile.ok", "Cập nhật thông tin cá nhân thành công!");
        		}
        	}
        }catch(Exception ex){
        	ex.printStackTrace();
            // Any failure is logged and the form is redisplayed.
            return showForm(request, errors, getFormView());
        }
        // The success redirect also happens when the command or the account is null, in which case
        // nothing is saved.
        return new ModelAndView(new StringBuilder("redirect:").append(getSuccessView()).toString());
    }
    
    public void setBillingInformationDAO(BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}
    
    public void setBankManager(BankManager bankManager) {
   		this.bankManager = bankManager;
   	}
    
    public void setProvinceManager(ProvinceManager provinceManager) {
  		this.provinceManager = provinceManager;
  	}

}
