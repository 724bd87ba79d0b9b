/*
 * Requires an OTP confirmation form to carry both a code and a comparison id, each with its own
 * message key; both checks always run, so one call can report two errors.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ComparisonOTPComfirmForm;

public class ComparisonOTPComfirmValidator implements Validator {
	public boolean supports(Class<?> _class) {
        return ComparisonOTPComfirmForm.class.equals(_class);
	}
	
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "otp", "comparision.otp.empty", "Chưa nhập mã xác thực!");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "comparisonId", "comparision.otp.id.empty", "Chưa nhập comparison id xác thực!");
		
	}
	
}
