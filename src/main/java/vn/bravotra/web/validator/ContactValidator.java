/*
 * Requires the full name, email, phone and content of a contact form to be non-blank, recording a
 * separate message key for each. All four checks run regardless of earlier failures, so one call
 * can report up to four errors.
 */
package vn.bravotra.web.validator;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ContactForm;

public class ContactValidator implements Validator {
	 
    @Override
    public boolean supports(Class<?> _class) {
        // Matches only the exact ContactForm class, not its subclasses.
        return ContactForm.class.equals(_class);        
    }
 
    private static final Pattern EMAIL_REGEX = Pattern.compile("");
    
    @Override
    public void validate(Object obj, Errors errs) {    	
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "fullName", "account.fullname.empty", "Họ tên bỏ trống");        
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "email", "account.email.empty", "Email bỏ trống");
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "phone", "account.phone.empty", "Số ĐT bỏ trống");
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "content", "account.content.empty", "Nội dung bỏ trống");
            
    }
}
