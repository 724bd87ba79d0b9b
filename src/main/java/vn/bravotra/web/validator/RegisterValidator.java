/*
 * Checks a RegistrationAccount sign-up form through Spring's Validator contract. It first flags
 * each of the four required fields that is blank. It then requires the password to equal its
 * repeat, the user name to fit a short lowercase pattern and the email to fit a simple address
 * shape. No check stops the others, so one form can collect several field errors.
 */
package vn.bravotra.web.validator;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.RegistrationAccount;

public class RegisterValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		return RegistrationAccount.class.equals(_class);
	}

	/**
	 * Anchored at both ends, so find() must cover the whole name: 3 to 15 characters from a-z,
	 * digits, underscore or hyphen. For example "bob_1" passes and "Bob" fails on the capital.
	 */
	private static final Pattern USERNAME_PATTERN = Pattern
			.compile("^[a-z0-9_-]{3,15}$");
	private static final Pattern EMAIL_REGEX = Pattern
			.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "fullName",
				"account.fullname.empty", "Họ tên bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "userName",
				"account.username.empty", "Tên tài khoản bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "password",
				"account.password.empty", "Mật khẩu bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "email",
				"account.email.empty", "Email bỏ trống");
		RegistrationAccount acc = (RegistrationAccount) obj;
		if (!acc.getPassword().equals(acc.getRpassword())) {
			errs.rejectValue("rpassword", "account.rpassword.error",
					"Nhập lại mật khẩu không chính xác");
		}

		if (!USERNAME_PATTERN.matcher(acc.getUserName()).find()) {
			errs.rejectValue("userName", "account.username.error",
					"Tên tài khoản chứa ký tự không hợp lệ");
		}

		if (!EMAIL_REGEX.matcher(acc.getEmail()).find()) {
			errs.rejectValue("email", "account.email.error", "Email không hợp lệ");
		}
	}

}
