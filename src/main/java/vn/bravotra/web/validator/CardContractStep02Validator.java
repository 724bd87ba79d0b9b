/*
 * Validates the account step of a card contract: full name, ID number, address, email and phone
 * must be non-blank, and the phone is then checked by an injected mobile validator only when all
 * five passed.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ContractAccountInfo;

public class CardContractStep02Validator implements Validator{

	/**
	 * Must be injected through setMobileValidate before validate is called; it is given the phone
	 * String, not the whole ContractAccountInfo.
	 */
	private Validator mobileValidate;

	@Override
	public boolean supports(Class<?> clazz) {
		return ContractAccountInfo.class.equals(clazz);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "fullName",
				"account.fullname.empty", "Họ tên bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "cmnd",
				"account.cmnd.empty", "CMND bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "address",
				"account.address.empty", "Địa chỉ bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "email",
				"account.email.empty", "Email bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "phone",
				"account.phone.empty", "Số ĐT bỏ trống");
		
		// Returns before the phone format check so a blank form yields only the blank-field
		// errors.
		if(errs.hasErrors()){
			return;
		}
		
		ContractAccountInfo contractAccountInfo = (ContractAccountInfo)obj;
		
		if(errs.getFieldError("phone")==null){
			// The mobile validator shares errs, so any error it records is seen by the hasErrors
			// check below and by the caller.
			ValidationUtils.invokeValidator(mobileValidate, contractAccountInfo.getPhone(),errs);
		}
		
		if(errs.hasErrors()){
			return;
		}
	}
	
	
	/**
	 * @param mobileValidate the mobileValidate to set
	 */
	public void setMobileValidate(Validator mobileValidate) {
		this.mobileValidate = mobileValidate;
	}

}
