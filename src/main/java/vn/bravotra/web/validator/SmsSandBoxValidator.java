package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.SmsSandBoxForm;

/**
 * All eight sandbox SMS fields are required. Nothing returns early, so every blank field is
 * reported at once, each under its own field and message key. An MO address on this machine or a
 * private network is refused too.
 */
public class SmsSandBoxValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		return SmsSandBoxForm.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		// Blank means null, empty, or whitespace only.
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "accessKey",
				"sandbox.access_key.empty", "Access Key bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "secretKey",
				"sandbox.secret_key.empty", "Secret Key bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "moUrl",
				"sandbox.sms.moUrl.empty", "Địa chỉ nhận MO bỏ trống");
		if (Utils.isInternalUrl(((SmsSandBoxForm) obj).getMoUrl())) {
			errs.rejectValue("moUrl", "sandbox.sms.moUrl.internal", "Địa chỉ nhận MO thuộc mạng nội bộ");
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "moMessage",
				"sandbox.sms.mo.empty", "MO bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "msisdn",
				"sandbox.sms.msisdn.empty", "SĐT bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "shortCode",
				"sandbox.sms.shortCode.empty", "Đầu số nhắn tin bỏ trống");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "requestId",
				"sandbox.sms.requestId.empty", "Chưa nhập requestId");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "requestTime",
				"sandbox.sms.requestTime.empty", "Chưa nhập requestTime");
	}
}
