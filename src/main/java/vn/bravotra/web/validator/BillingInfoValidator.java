/*
 * Validates billing details: only when the billing type is "wire_transfer" (any case) must the
 * five bank fields be non-blank; for any other type, including null, nothing is checked.
 */
package vn.bravotra.web.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.BillingInfoForm;

public class BillingInfoValidator implements Validator{

	@Override
	public boolean supports(Class<?> clazz) {
		return BillingInfoForm.class.equals(clazz);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		
		BillingInfoForm billingInfo = (BillingInfoForm) obj;
		
		// The constant is on the left, so a null billing type yields false instead of an
		// exception.
		if("wire_transfer".equalsIgnoreCase(billingInfo.getBilling_type())){
			// Each bank field is checked on its own, so several missing details are reported
			// together rather than only the first.
			ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_account_holder",
					"account.cmnd.empty", "Chủ tài khoản không hợp lệ");
			
			ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_account_number",
					"account.fullname.empty", "Số tài khoản không hợp lệ");
			
			ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_name",
					"account.address.empty", "Tên ngân hàng không hợp lệ");
			
			ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_city",
					"account.email.empty", "Tỉnh/thành phố mở thẻ không hợp lệ");
			
			ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_branch",
					"account.phone.empty", "Chi nhánh NH không hợp lệ");
		}
	}

}
