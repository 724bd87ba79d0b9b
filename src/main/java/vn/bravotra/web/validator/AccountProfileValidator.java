/*
 * Checks a ContractAccountInfo profile by rejecting each of five required fields (full name, ID
 * number, address, email, phone) when it is null, empty or only whitespace.
 */
package vn.bravotra.web.validator;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ContractAccountInfo;

public class AccountProfileValidator implements Validator{

	/**
	 * Uses exact class equality, so a subclass of ContractAccountInfo is not supported.
	 */
	@Override
	public boolean supports(Class<?> clazz) {
		return ContractAccountInfo.class.equals(clazz);
	}
	
	private static final Pattern EMAIL_REGEX = Pattern.compile("");

	/**
	 * Each check runs whatever the earlier ones found, so a form with several blank fields reports
	 * all of them in one pass.
	 */
	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "fullName",
				"account.fullname.empty", "Họ tên bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "cmnd",
				"account.cmnd.empty", "CMND bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "address",
				"account.address.empty", "Địa chỉ bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "email",
				"account.email.empty", "Email bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "phone",
				"account.phone.empty", "Số ĐT bỏ trống");
	}

}
