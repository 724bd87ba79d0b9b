/*
 * Checks the account step of an IAC contract form: fullName, cmnd, address, email and phone must
 * all be non-blank, and the phone is then passed to the injected mobile validator. Every blank
 * field is reported together before the method returns.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ContractAccountInfo;

public class IacContractStep02Validator implements Validator {
	
	private Validator mobileValidate;

	@Override
	public boolean supports(Class<?> _class) {
		
		return ContractAccountInfo.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"fullName","account.fullname.empty","Họ tên bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"cmnd","account.cmnd.empty","CMND bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"address","account.address.empty","Địa chỉ bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"email","account.email.empty","Email bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"phone","account.phone.empty","Số ĐT bỏ trống");
		
		if(errs.hasErrors())return;
		
		ContractAccountInfo contractAccountInfo = (ContractAccountInfo)obj;
		
		if(errs.getFieldError("phone") == null){
			// The phone string itself is the target handed to mobileValidate, whose errors land in
			// the same errs; setMobileValidate must have been called first.
			ValidationUtils.invokeValidator(mobileValidate,contractAccountInfo.getPhone(),errs);
		}
		
		if(errs.hasErrors())return;
	}

	public void setMobileValidate(Validator mobileValidate) {
		this.mobileValidate = mobileValidate;
	}
	
}
