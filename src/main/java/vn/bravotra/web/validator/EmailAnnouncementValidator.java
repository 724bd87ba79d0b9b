/*
 * Checks an email announcement form: subject and content must not be blank, content must still
 * hold text once HTML tags are removed, and at least one merchant must be chosen. There is no
 * early return, so all failures are reported together.
 */
package vn.bravotra.web.validator;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.EmailAnnouncementForm;

public class EmailAnnouncementValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		return EmailAnnouncementForm.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "subject", "email.subject.empty", "Hãy nhập chủ đề.");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "content", "email.content.empty", "Hãy nhập nội dung.");
		EmailAnnouncementForm emailAnnouncementForm = (EmailAnnouncementForm)obj;
		if(StringUtils.isEmpty(emailAnnouncementForm.getContent())){
			errs.rejectValue("content","email.content.empty","Hãy nhập nội dung.");
		}else{
			// Tags are stripped before the blank test, so markup-only content such as <p> </p>
			// becomes a single space, trims to empty and is rejected.
			String content = StringUtils.trimToEmpty(emailAnnouncementForm.getContent().replaceAll("<[^>]*>", ""));
			if(StringUtils.isEmpty(content)){
				errs.rejectValue("content","email.content.empty","Hãy nhập nội dung.");
			}
		}
		if(emailAnnouncementForm.getMerchants() == null || emailAnnouncementForm.getMerchants().size() <= 0){
			errs.rejectValue("merchants","email.merchants.empty","Hãy chọn người gửi.");
		}
	}
}
