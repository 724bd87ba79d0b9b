/*
 * Validates an ArticleForm: category, title and content must be non-blank, then two object-level
 * errors are added when the category is the "NONE" placeholder or the content holds nothing but
 * HTML tags.
 */
package vn.bravotra.web.validator;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import vn.bravotra.web.models.ArticleForm;

public class ArticleFormValidator implements Validator{

	
	@Override
	public boolean supports(Class<?> clazz) {
		return ArticleForm.class.equals(clazz);
	}

	@Override
	public void validate(Object obj, Errors errs) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "category", "article.category.empty",
				"Chưa chọn chủ đề");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "title", "article.title.empty",
				"Chưa nhập tiêu đề");
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "content", "article.content.empty",
				"Chưa nhập nội dung");
		
		ArticleForm articleForm = (ArticleForm)obj;
		
		// The isNotEmpty guard means a blank category gets only the field error above, not this
		// global one too; "NONE" matches in any letter case.
		if(StringUtils.isNotEmpty(articleForm.getCategory())){
			if("NONE".equalsIgnoreCase(articleForm.getCategory())){
				errs.reject("article.category.empty", "Chưa chọn chủ đề");
			}
		}
		if(StringUtils.isNotEmpty(articleForm.getContent())){
			// The non-greedy pattern strips each tag separately, e.g. "<p> </p>" becomes " ",
			// trims to "" and is rejected as empty content.
			String nonHtml = StringUtils.trimToEmpty(articleForm.getContent().replaceAll("\\<.*?>",""));
			if(StringUtils.isEmpty(nonHtml)){
				errs.reject("article.content.empty",
						"Chưa nhập nội dung");
			}
		}
	}

}
