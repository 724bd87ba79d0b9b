package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.IacSandBoxForm;

/**
 * Blank checks, and an MO address on this machine or a private network is refused; there is no early
 * return, so every missing sandbox field is reported in one pass. The phone format is not checked.
 */
public class IacSandBoxValidator implements Validator {

	@Override
	public boolean supports(Class<?> _class) {
		
		return IacSandBoxForm.class.equals(_class);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"accessKey","sandbox.access_key.empty","Access Key bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"secretKey","sandbox.secret_key.empty","Secret Key bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"moUrl","sandbox.iac.moUrl.empty","Địa chỉ nhận MO bỏ trống");
		if (Utils.isInternalUrl(((IacSandBoxForm) obj).getMoUrl())) {
			errs.rejectValue("moUrl", "sandbox.iac.moUrl.internal", "Địa chỉ nhận MO thuộc mạng nội bộ");
		}
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"msisdn","sandbox.iac.msisdn.empty","SĐT bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs,"command_code","sandbox.iac.command_code.empty","Game code bỏ trống");
		
	}

}
