/*
 * Validates a card sandbox request by requiring five non-blank fields: access key, secret key,
 * card serial, PIN and card type, each under its own sandbox message code.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.CardSandBoxForm;

public class CardSandBoxValidator implements Validator{

	@Override
	public boolean supports(Class<?> clazz) {
		return CardSandBoxForm.class.equals(clazz);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		// The checks are independent, so every blank field is reported in one pass; values are not
		// checked beyond being non-blank.
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "accessKey",
				"sandbox.access_key.empty", "Access Key bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "secretKey",
				"sandbox.secret_key.empty", "Secret Key bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "serial",
				"sandbox.card.serial.empty", "Serial bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "pin",
				"sandbox.card.pin.empty", "Pin bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "type",
				"sandbox.card.type.empty", "Loại thẻ bỏ trống");
	}

}
