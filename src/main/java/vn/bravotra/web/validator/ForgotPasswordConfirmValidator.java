/*
 * Checks a new password and its repetition for the forgot-password flow; each step returns as soon
 * as it records an error, so the user sees one message at a time.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ForgotPassword;

public class ForgotPasswordConfirmValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {

		return ForgotPassword.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"password","password.validate.empty","Mật khẩu ký bỏ trống");

		if(errs.hasErrors())
			return;

		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"rpassword","passwordconfirm.validate.empty","Nhập lại mật khẩu bỏ trống");

		if(errs.hasErrors())
			return;

		ForgotPassword acc = (ForgotPassword)obj;

		// The blank checks above rule out null here; length counts characters, so abc12 has five
		// and is rejected.
		if(acc.getPassword().length() < 6)
		{
			errs.rejectValue("password","password.validate.length","Độ dài mật khẩu nhỏ hơn 6 ký tự");

			if(errs.hasErrors())
				return;
		}


		if(acc.getRpassword().length() < 6)
		{
			errs.rejectValue("rpassword","passwordconfirm.validate.length","Độ dài mật khẩu nhỏ hơn 6 ký tự");

			if(errs.hasErrors())
				return;
		}


		// The comparison is case-sensitive, so "Secret1" and "secret1" do not match.
		if(!acc.getPassword().equals(acc.getRpassword()))
		{
			// A mismatch is only reached when both entries have at least six characters, and it is
			// reported on the repeat field.
			errs.rejectValue("rpassword","password.validate.nomatch","Mật khẩu không giống nhau");

			if(errs.hasErrors())
				return;

		}

	}

}
