/*
 * Checks a MerchantProfile bound by Spring: a blank or whitespace-only merchant, merchantName or
 * paymentPolicy field gets an error under its own message code, with a fixed default message.
 */
package vn.bravotra.billing.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.merchant.model.MerchantProfile;

public class MerchantProfileValidator implements Validator {

	/**
	 * Matches the exact class only, so subclasses of MerchantProfile are not supported.
	 */
	@Override
	public boolean supports(Class<?> clazz) {
		return MerchantProfile.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		// Each check runs on its own, so a target with three blank fields collects all three
		// errors.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "merchant", "merchantProfile.merchant.empty", "Merchant bỏ trống"); 
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "merchantName", "merchantProfile.merchantName.empty", "Merchant Name bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "paymentPolicy", "merchantProfile.paymentPolicy.empty", "Payment Policy bỏ trống");
	}

}
