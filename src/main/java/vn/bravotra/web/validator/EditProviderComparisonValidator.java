/*
 * Validates a provider comparison form: provider name and title must be non-blank, an optional
 * contract date must convert, and at least one of four revenue groups (card, SMS, wap, IAC) must
 * be posted. Revenue rows are not read from the command object but straight from the current HTTP
 * request as parallel parameter arrays, where index i of hd_nhamang_X, hd_sanluong_X, hd_tyle_X
 * and hd_revenue_X together form one row. Every rejection after the two blank checks is attached
 * to the providerName field. The first rejection ends the method, so groups are checked in the
 * order card, SMS, wap, IAC and at most one row error is reported.
 */
package vn.bravotra.web.validator;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.utils.ConvertDateUtil;
import vn.bravotra.web.models.CreateProviderComparisonCommand;

public class EditProviderComparisonValidator implements Validator {

    ProviderComparisonDAO providerComparisonDAO;

    @Override
    public boolean supports(Class<?> _class) {

        return CreateProviderComparisonCommand.class.equals(_class);
    }

    @Override
    public void validate(Object target, Errors errs) {

        CreateProviderComparisonCommand createComCommand = (CreateProviderComparisonCommand) target;

        // A blank provider name or title returns before the request is touched, so these two
        // checks need no request context.
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "providerName", "", "Tên đối tác bỏ trống");
        if (errs.hasErrors()) {
            return;
        }
        ValidationUtils.rejectIfEmptyOrWhitespace(errs, "title", "", "Tiêu đề đối soát bỏ trống");
        if (errs.hasErrors()) {
            return;
        }

        // Needs a thread bound to a servlet request, as during Spring MVC handling; outside one,
        // getRequestAttributes returns null and the next line cannot get a request.
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = sra.getRequest();


        // The contract date is optional: null or an empty string skips the check, while a string
        // of spaces is still handed to the converter.
        if (createComCommand.getContractDate() != null && !"".equalsIgnoreCase(createComCommand.getContractDate())) {
            try {
                // A null result and any exception from the conversion are treated alike, as a bad
                // date format.
                Date date = ConvertDateUtil.convertStringToDate(createComCommand.getContractDate());
                if (date == null) {
                    errs.rejectValue("providerName", "", "Ngày ký hợp đồng sai đạnh dạng");
                    if (errs.hasErrors()) {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errs.rejectValue("providerName", "", "Ngày ký hợp đồng sai đạnh dạng");
                if (errs.hasErrors()) {
                    return;
                }
            }

        }


        // getParameterValues returns null when the parameter is absent, so each array is null for
        // a group the form did not post; otherwise its length is that group's row count.
        String[] varArrCard = request.getParameterValues("hd_nhamang_card");

        String[] varArrSMS = request.getParameterValues("hd_nhamang_sms");

        String[] varArrWap = request.getParameterValues("hd_nhamang_wap");

        String[] varArrIac = request.getParameterValues("hd_nhamang_iac");


        // At least one group must be posted; a form with none is rejected here even if all other
        // fields are valid.
        if (varArrCard == null && varArrSMS == null && varArrWap == null && varArrIac == null) {
            errs.rejectValue("providerName", "", "Bạn chưa khai báo doanh số cho bất kỳ dịch vụ nào!");
            if (errs.hasErrors()) {
                return;
            }

        }

        if (varArrCard != null && varArrCard.length > 0) {
            // Validate Card
            for (int i = 0; i < varArrCard.length; i++) {

                // Any exception in a row becomes the same row error. Examples are a non-numeric
                // quantity (Double.valueOf throws NumberFormatException on 1,000), a missing
                // hd_sanluong_card parameter, or a shorter parallel array that puts index i out of
                // range.
                try {

                    String hd_nhamang_card = request.getParameterValues("hd_nhamang_card")[i];
                    double hd_sanluong_card = Double.valueOf((request.getParameterValues("hd_sanluong_card"))[i]);
                    double hd_tyle_card = Double.valueOf((request.getParameterValues("hd_tyle_card"))[i]);
                    // Revenue is optional: a missing or unparseable value leaves 0.0, which passes
                    // the revenue check whenever the quantity passes its own.
                    double hd_revenue_card = 0.0d;
                    try {
                        hd_revenue_card = Double.valueOf((request.getParameterValues("hd_revenue_card"))[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean errors = false;
                    // The operator value must be at least three characters long, so ab is rejected
                    // and abc accepted.
                    if (hd_nhamang_card == null || "".equalsIgnoreCase(hd_nhamang_card) || hd_nhamang_card.length() < 3) {
                        errors = true;
                    }
                    // Quantity must be strictly positive; 0 is rejected.
                    if (hd_sanluong_card <= 0) {
                        errors = true;
                    }
                    // The rate must lie in (0, 100]: 100 is accepted, while 0 and 100.5 are
                    // rejected.
                    if (hd_tyle_card <= 0 || hd_tyle_card > 100) {
                        errors = true;
                    }
                    // Revenue may equal but not exceed quantity: with quantity 500, revenue 500
                    // passes and 500.01 fails.
                    if (hd_revenue_card > hd_sanluong_card) {
                        errors = true;
                    }

                    // All four rules feed one flag, so the message does not say which rule a row
                    // broke.
                    if (errors) {
                        errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Card");
                        if (errs.hasErrors()) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Card");
                    if (errs.hasErrors()) {
                        return;
                    }
                }
            }

        }

        // SMS rows follow the card rules exactly, including optional revenue and the catch-all
        // exception handling; only the parameter suffix and the message differ.
        if (varArrSMS != null && varArrSMS.length > 0) {
            // Validate SMS
            for (int i = 0; i < varArrSMS.length; i++) {

                try {

                    String hd_nhamang_sms = request.getParameterValues("hd_nhamang_sms")[i];
                    double hd_sanluong_sms = Double.valueOf((request.getParameterValues("hd_sanluong_sms"))[i]);
                    double hd_tyle_sms = Double.valueOf((request.getParameterValues("hd_tyle_sms"))[i]);
                    double hd_revenue_sms = 0.0d;
                    try {
                        hd_revenue_sms = Double.valueOf((request.getParameterValues("hd_revenue_sms"))[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean errors = false;
                    if (hd_nhamang_sms == null || "".equalsIgnoreCase(hd_nhamang_sms) || hd_nhamang_sms.length() < 3) {
                        errors = true;
                    }
                    if (hd_sanluong_sms <= 0) {
                        errors = true;
                    }
                    if (hd_tyle_sms <= 0 || hd_tyle_sms > 100) {
                        errors = true;
                    }
                    if (hd_revenue_sms > hd_sanluong_sms) {
                        errors = true;
                    }

                    if (errors) {
                        errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of SMS");
                        if (errs.hasErrors()) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of SMS");
                    if (errs.hasErrors()) {
                        return;
                    }
                }
            }

        }

        // Wap rows use the same rules as card rows, reading the _wap parameters and reporting
        // Elements of Wap.
        if (varArrWap != null && varArrWap.length > 0) {
            // Validate Wap
            for (int i = 0; i < varArrWap.length; i++) {

                try {

                    String hd_nhamang_wap = request.getParameterValues("hd_nhamang_wap")[i];
                    double hd_sanluong_wap = Double.valueOf((request.getParameterValues("hd_sanluong_wap"))[i]);
                    double hd_tyle_wap = Double.valueOf((request.getParameterValues("hd_tyle_wap"))[i]);
                    double hd_revenue_wap = 0.0d;
                    try {
                        hd_revenue_wap = Double.valueOf((request.getParameterValues("hd_revenue_wap"))[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean errors = false;
                    if (hd_nhamang_wap == null || "".equalsIgnoreCase(hd_nhamang_wap) || hd_nhamang_wap.length() < 3) {
                        errors = true;
                    }
                    if (hd_sanluong_wap <= 0) {
                        errors = true;
                    }
                    if (hd_tyle_wap <= 0 || hd_tyle_wap > 100) {
                        errors = true;
                    }
                    if (hd_revenue_wap > hd_sanluong_wap) {
                        errors = true;
                    }

                    if (errors) {
                        errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Wap");
                        if (errs.hasErrors()) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Wap");
                    if (errs.hasErrors()) {
                        return;
                    }
                }
            }

        }

        // IAC rows use the same rules as card rows; this group is only reached when every card,
        // SMS and wap row passed.
        if (varArrIac != null && varArrIac.length > 0) {
            // Validate IAC
            for (int i = 0; i < varArrIac.length; i++) {

                try {

                    String hd_nhamang_iac = request.getParameterValues("hd_nhamang_iac")[i];
                    double hd_sanluong_iac = Double.valueOf((request.getParameterValues("hd_sanluong_iac"))[i]);
                    double hd_tyle_iac = Double.valueOf((request.getParameterValues("hd_tyle_iac"))[i]);
                    double hd_revenue_iac = 0.0d;
                    try {
                        hd_revenue_iac = Double.valueOf((request.getParameterValues("hd_revenue_iac"))[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean errors = false;
                    if (hd_nhamang_iac == null || "".equalsIgnoreCase(hd_nhamang_iac) || hd_nhamang_iac.length() < 3) {
                        errors = true;
                    }
                    if (hd_sanluong_iac <= 0) {
                        errors = true;
                    }
                    if (hd_tyle_iac <= 0 || hd_tyle_iac > 100) {
                        errors = true;
                    }
                    if (hd_revenue_iac > hd_sanluong_iac) {
                        errors = true;
                    }

                    if (errors) {
                        errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Iac");
                        if (errs.hasErrors()) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errs.rejectValue("providerName", "", "Sai dữ liệu đầu vào: Elements of Iac");
                    if (errs.hasErrors()) {
                        return;
                    }
                }
            }

        }

        if (errs.hasErrors()) {
            return;
        }
    }

    public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
        this.providerComparisonDAO = providerComparisonDAO;
    }
}
