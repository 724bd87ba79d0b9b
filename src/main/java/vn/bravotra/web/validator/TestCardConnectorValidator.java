/*
 * Requires the four test-card fields of a TestCardConnectorForm (serial, pin, type and vendor) to
 * be non-blank. Each blank field is reported under its own name and message key. Nothing returns
 * early, so all blank fields are reported together.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.TestCardConnectorForm;

public class TestCardConnectorValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		return TestCardConnectorForm.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "serial",
				"sandbox.card.serial.empty", "Serial bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "pin",
				"sandbox.card.pin.empty", "Pin bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "type",
				"sandbox.card.type.empty", "Loại thẻ bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "vendor",
				"sandbox.card.venders.empty", "Nhà cung cấp bỏ trống");
	}
}
