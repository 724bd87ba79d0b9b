package vn.bravotra.web.validator;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.google.code.kaptcha.Constants;

/**
 * Checks a typed verify code against the captcha text that the captcha image (/captcha.jpg) left in
 * the session. It is handed the code itself, not the form.
 */
public class CaptchaValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		return String.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		Object expected = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
				.getSession().getAttribute(Constants.KAPTCHA_SESSION_KEY);
		if (expected == null || !expected.toString().equalsIgnoreCase(StringUtils.trimToEmpty((String) obj))) {
			errs.rejectValue("verifyCode", "verifyCode.validate.wrong", "Mã xác nhận không đúng");
		}
	}
}
