/*
 * A Spring validator for MerchantProduct: title and description must be non-blank, and an icon,
 * when present, must not exceed 512 KB.
 */
package vn.bravotra.merchant.product.validator;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.merchant.product.model.MerchantProduct;

public class ProductValidator implements Validator {

	public boolean supports(Class<?> _class) {
		// Only an exact class match counts, so subclasses are not supported.
		return MerchantProduct.class.equals(_class);
	}
	
	public void validate(Object obj, Errors errs) {
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "title", "product.title.empty", "Tên sản phẩm bỏ trống");
		
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "description", "product.description.empty", "Mô tả sản phẩm bỏ trống");
		
		MerchantProduct prod = (MerchantProduct) obj;
		if(null != prod.getIcon()) {
			// 512 << 10 is 524,288 bytes; an icon of exactly that size passes, and one byte more
			// adds a global error rather than a field error.
			if(prod.getIcon().length > (512 << 10)) {
				errs.reject("product.icon.require", "Icon không hợp lệ (< 512 KB)");
			}
		}
		
	}
	
}
