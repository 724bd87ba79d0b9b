/*
 * Validates a password change: old and new passwords must be non-blank and the repeated new
 * password must equal the new one exactly.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ChangePassword;

public class ChangePasswordValidator implements Validator{

	@Override
	public boolean supports(Class<?> clazz) {
		return ChangePassword.class.equals(clazz);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "oldPassword", "account.oldpassword.empty", "Mật khẩu cũ bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "newPassword", "account.newpassword.empty", "Mật khẩu mới bỏ trống");
		
		ChangePassword cp = (ChangePassword) obj;
		// String equals is case sensitive, so "Abc" against "abc" is rejected; this comparison
		// runs even when the blank checks above failed.
		if(!cp.getNewPassword().equals(cp.getRnewPassword())){
			errs.rejectValue("rnewPassword", "account.rnewpassword.error", "Nhập lại mật khẩu mới không chính xác");
		}
	}

}
