/*
 * Requires the title, description and default MT of an SmsScenarioForm to be non-blank, naming the
 * fields through the form's own constants. The error codes are empty strings, so only the given
 * default messages tell the failures apart.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.SmsScenarioForm;

public class SmsScenarioValidator implements Validator {
	@Override
	public boolean supports(Class<?> _class) {
		return SmsScenarioForm.class.equals(_class);
	}

	@Override
	public void validate(Object target, Errors errs) {
		SmsScenarioForm createScenarioForm = (SmsScenarioForm) target;
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, SmsScenarioForm.FIELD_TITLE, "", "Title bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, SmsScenarioForm.FIELD_DES, "", "Description bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, SmsScenarioForm.FIELD_DEFAULT_MT, "", "MT Default bỏ trống");
		if (errs.hasErrors())
			return;
	}

}
