/*
 * Checks the forgot-password request: account and verification code must be given, and the account
 * needs at least three characters. The code is then passed to the injected captcha validator.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ForgotPassword;

public class ForgotPasswordValidator implements Validator {

	private Validator captchaValidator;
	@Override
	public boolean supports(Class<?> _class) {

		return ForgotPassword.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"account","account.validate.empty","Tài khản hoặc Email đăng ký bỏ trống");

		// Both blank checks run before the first return, so an empty account and an empty code are
		// reported together.
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"verifyCode","verifyCode.validate.empty","Mã xác nhận bỏ trống bỏ trống");


		if(errs.hasErrors())
			return;

		ForgotPassword acc = (ForgotPassword)obj;

		if(acc.getAccount().length() < 3)
		{
			errs.rejectValue("account","account.validate.empty","Hãy nhập chính xác thông tin");
			if(errs.hasErrors())
				return;
		}


		//kiem tra xac nhan
		ValidationUtils.invokeValidator(this.captchaValidator, acc.getVerifyCode(), errs);
		if(errs.hasErrors())
			return;

	}
	/**
	 * Must be called before validate, which hands this validator the verify code string as its
	 * target.
	 */
	public void setCaptchaValidator(Validator captchaValidator) 
	{
		this.captchaValidator = captchaValidator;
	}

}
