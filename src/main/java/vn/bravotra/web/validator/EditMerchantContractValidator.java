/*
 * Checks the edit form of a merchant contract: a non-blank merchant name is required, and the
 * icon, email, phone and contract date are each checked only when filled in. A blank name stops
 * everything at once. An email, phone or date error ends the method as soon as it is recorded, so
 * later fields go unchecked. A bad icon type is recorded and checking continues.
 */
package vn.bravotra.web.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.multipart.MultipartFile;

import vn.bravotra.utils.ValidatorUtil;
import vn.bravotra.web.models.EditMerchantContractCommand;

public class EditMerchantContractValidator implements Validator {

    @Override
    public boolean supports(Class<?> _class) {

        return EditMerchantContractCommand.class.equals(_class);
    }
    /**
     * Email shape is a local part of letters, digits, _, - or + with optional dot-separated
     * segments, then an @ and a domain label, ending in a dot-suffix of at least two letters;
     * find() is used, but the ^ and $ anchors still force a whole-string match.
     */
    private static final Pattern EMAIL_REGEX = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    @Override
    public void validate(Object target, Errors errs) {
        EditMerchantContractCommand createComCommand = (EditMerchantContractCommand) target;
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "merchantName", "", "Tên đối tác bỏ trống");
        if (errs.hasErrors()) {
            return;
        }
        // An empty upload still arrives as a file part of size 0, so the size test is what makes
        // the icon optional.
        if (createComCommand.getFile_icon() != null && createComCommand.getFile_icon().getSize() > 0) {
            if (!checkIconType(createComCommand.getFile_icon())) {
                errs.rejectValue("file_icon", "", "Định dạng icon cho phép là gif, png và jpg");
            }
        }
        if (createComCommand.getEmail() != null && createComCommand.getEmail().length() > 0) {
            if (!EMAIL_REGEX.matcher(createComCommand.getEmail()).find()) {
                errs.rejectValue("email", "", "Email sai định dạng");
                if (errs.hasErrors()) {
                    return;
                }
            }
        }
        if (createComCommand.getPhone() != null && createComCommand.getPhone().length() > 0) {
            if (!ValidatorUtil.validatePhoneNumber(createComCommand.getPhone())) {
                errs.rejectValue("phone", "", "Số điện thoại sai định dạng");
                if (errs.hasErrors()) {
                    return;
                }
            }
        }
        if (createComCommand.getContract_date_fmt() != null && createComCommand.getContract_date_fmt().length() > 0) {
            String input = createComCommand.getContract_date_fmt();
            // Formatting the parsed date back must reproduce the input exactly, so day and month
            // need two digits: 1/2/2020 parses, formats as 01/02/2020 and is rejected.
            String pattern = "dd/MM/yyyy";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            Date date = null;
            try {
                date = format.parse(input);
            } catch (java.text.ParseException e1) {
                // A parse failure leaves date null, which the next check turns into a field error
                // instead of an exception.
                e1.printStackTrace();
            }
            // formatting back must give the input, so leniently parsed dates are rejected too
            if (date == null || !input.equalsIgnoreCase(format.format(date))) {
                errs.rejectValue("contract_date_fmt", "", "Ngày ký hợp đồng không đúng định dạng");
                if (errs.hasErrors()) {
                    return;
                }
            }
        }


        if (errs.hasErrors()) {
            return;
        }

    }

    /**
     * Accepts by case-insensitive substring match on the declared content type, not on the file
     * bytes; image/png becomes IMAGE/PNG, contains PNG and passes.
     */
    boolean checkIconType(MultipartFile multipartFile) {
        if (multipartFile.getContentType().toUpperCase().indexOf("GIF") < 0
                && multipartFile.getContentType().toUpperCase().indexOf("JPG") < 0
                && multipartFile.getContentType().toUpperCase().indexOf("PNG") < 0
                && multipartFile.getContentType().toUpperCase().indexOf("JPEG") < 0) {
            return false;
        }
        return true;
    }
}
