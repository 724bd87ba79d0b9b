/*
 * Checks step two of the SMS contract form, a ContractAccountInfo. All five contact fields must be
 * non-blank. Only when every one is filled is the phone value handed to a separately injected
 * validator. setMobileValidate must be called before validate runs, and the phone check writes
 * into the same Errors object.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ContractAccountInfo;

public class SMSContractStep02Validator implements Validator {

	private Validator mobileValidate;

	@Override
	public boolean supports(Class<?> _class) {
		return ContractAccountInfo.class.equals(_class);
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
		// Stops before the phone check when any field is blank, so the injected validator only
		// ever sees a filled phone.
		if (errs.hasErrors()) {
			return;
		}

		ContractAccountInfo contractAccountInfo = (ContractAccountInfo) obj;
		if (errs.getFieldError("phone") == null) {
			ValidationUtils.invokeValidator(this.mobileValidate,
					contractAccountInfo.getPhone(), errs);
		}

		if (errs.hasErrors())
			return;
	}

	public void setMobileValidate(Validator mobileValidate) {
		this.mobileValidate = mobileValidate;
	}
}
