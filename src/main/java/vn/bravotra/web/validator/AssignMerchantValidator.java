/*
 * Validates an AssignMerchantForm by requiring non-blank merchant and department fields, named
 * through constants on the form, and returns as soon as a stage has recorded errors.
 */
package vn.bravotra.web.validator;

import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.AssignMerchantForm;

public class AssignMerchantValidator implements Validator {
	
	static Logger log = Logger.getLogger(AssignMerchantValidator.class.getName());

	@Override
	public boolean supports(Class<?> clazz) 
	{
		return AssignMerchantForm.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errs) 
	{
		AssignMerchantForm amForm = (AssignMerchantForm)target;
		
		// The error codes are empty strings, so only the default message text tells the failures
		// apart.
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, AssignMerchantForm.FIELD_MERCHANT, "", "Merchant bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, AssignMerchantForm.FIELD_DEPERTMENT, "", "Depertment bỏ trống");
		
		// Returning here means the merchant check below runs only when both required fields
		// passed.
		if(errs.hasErrors())
			return;
		
		if(amForm.getMerchant()==null || "".equalsIgnoreCase(amForm.getMerchant()))
		{
			errs.rejectValue(AssignMerchantForm.FIELD_MERCHANT, "", "Merchant bỏ trống");
		}
		
		if(errs.hasErrors())
			return;
	}

}
