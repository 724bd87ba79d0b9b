package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

import vn.bravotra.utils.Utils;

/**
 * Checks that a phone is a mobile number of a known operator. The contract step-two validators hand it the
 * phone itself as their mobileValidate, with the errors of the form.
 */
public class MobileValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		return String.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		if (Utils.findMobileOperatorCode((String) obj) == null) {
			errs.rejectValue("phone", "account.phone.invalid", "Số điện thoại di động không chính xác");
		}
	}
}
