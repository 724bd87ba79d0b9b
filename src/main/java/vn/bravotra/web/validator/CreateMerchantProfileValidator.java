/*
 * Checks a form command for creating a merchant profile and reports the first problem it finds as
 * a single Spring validation error. Checks run in a fixed order: required fields, contract type,
 * payment policy, contract date format, the per-channel rate range strings read straight from the
 * current HTTP request, and finally whether the merchant already has a profile. After each
 * rejection, validate returns on hasErrors, so at most one new error is added per call. The
 * rejections after the required-field checks are all attached to the merchantName field.
 */
package vn.bravotra.web.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.models.CreateMerchantProfileCommand;
import vn.bravotra.web.util.ConvertDateUtil;

/**
 * Spring Validator for CreateMerchantProfileCommand; it needs a MerchantProfileService and must
 * run on a thread bound to an HTTP request.
 */
public class CreateMerchantProfileValidator implements Validator {

	/**
	 * Injected through the setter below. It must be set before validate reaches the
	 * duplicate-profile lookup, which calls it without a null check.
	 */
	private MerchantProfileService merchantProfileService;
	
	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	/**
	 * Matches the exact class only, so a subclass of CreateMerchantProfileCommand is not reported
	 * as supported.
	 */
	public boolean supports(Class<?> clazz) {
		return CreateMerchantProfileCommand.class.equals(clazz);
	}

	/**
	 * Every step returns as soon as errs holds any error, including errors that were already in
	 * errs when it was passed in. The caller therefore sees at most one message from this method.
	 */
	public void validate(Object target, Errors errs) {
		CreateMerchantProfileCommand createComCommand = (CreateMerchantProfileCommand) target;

		// Both merchant and merchantName are required and give the same message. The empty-field
		// checks run in this order, so the first blank field wins.
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "merchant", "",
				"Tên đối tác bỏ trống");
		if (errs.hasErrors()) {
			return;
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "merchantName", "",
				"Tên đối tác bỏ trống");
		if (errs.hasErrors()) {
			return;
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "contractNo", "",
				"Mã hợp đồng bỏ trống");
		if (errs.hasErrors()) {
			return;
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "contractDate", "",
				"Ngày ký hợp đồng bỏ trống");
		if (errs.hasErrors()) {
			return;
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "contractType", "",
				"Loại hợp đồng bỏ trống");
		if (errs.hasErrors()) {
			return;
		}
		ValidationUtils.rejectIfEmptyOrWhitespace(errs, "paymentPolicy", "",
				"Chu kỳ thanh toán bỏ trống");
		if (errs.hasErrors()) {
			return;
		}

		// The contract type must equal, ignoring case, one entry of
		// MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE. A linear scan stops at the first
		// match.
		String contractType = "";
		boolean result_validate_contractType = false;
		for (int i = 0; i < MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE
				.size(); i++) {
			contractType = MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE
					.get(i);
			if (contractType.equalsIgnoreCase(createComCommand
					.getContractType())) {
				result_validate_contractType = true;
				break;
			}
		}
		if (!result_validate_contractType) {
			// The error is reported on merchantName rather than contractType, so the view shows it
			// beside the merchant name.
			errs.rejectValue("merchantName", "", "Loại hợp đồng không đúng");
			if (errs.hasErrors()) {
				return;
			}
		}

		// Same case-insensitive membership test, against
		// MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY.
		String paymentPolicy = "";
		boolean result_validate_paymentPolicy = false;
		for (int i = 0; i < MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY
				.size(); i++) {
			paymentPolicy = MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY
					.get(i);
			if (paymentPolicy.equalsIgnoreCase(createComCommand
					.getPaymentPolicy())) {
				result_validate_paymentPolicy = true;
				break;
			}
		}
		if (!result_validate_paymentPolicy) {
			errs.rejectValue("merchantName", "", "Chu kỳ thanh toán không đúng");
			if (errs.hasErrors()) {
				return;
			}
		}

		// The raw request is needed because the rate ranges arrive as repeated request parameters,
		// not as command fields. Outside a request-bound thread getRequestAttributes yields no
		// attributes and this line cannot get a request.
		ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder
				.getRequestAttributes();
		HttpServletRequest request = sra.getRequest();

		// validate merchant contract date format
		if (createComCommand.getContractDate() != null && !"".equalsIgnoreCase(createComCommand.getContractDate()) ) {
			// The date is rejected both when ConvertDateUtil returns null and when it throws, with
			// the same message in each case.
			try {
				Date date = ConvertDateUtil.convertStringToDate(createComCommand
						.getContractDate());
				if (date == null) {
					errs.rejectValue("merchantName", "",
							"Ngày ký hợp đồng sai đạnh dạng");
					if (errs.hasErrors()) {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errs.rejectValue("merchantName", "",
						"Ngày ký hợp đồng sai đạnh dạng");
				if (errs.hasErrors()) {
					return;
				}
			}
		}

		// Each value of hd_khoangtyle_card is a list of amount:rate pairs joined by '-'. For
		// example, "0:5-100000:7.5" gives the pairs "0:5" and "100000:7.5", and both pass.
		if (request.getParameterValues("hd_khoangtyle_card") != null
				&& request.getParameterValues("hd_khoangtyle_card").length > 0) {
			String[] values = request
					.getParameterValues("hd_khoangtyle_card");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					String telco = "";
					// hd_nhamang_card is read at the same index outside the try. If it has fewer
					// values than hd_khoangtyle_card, the array access throws out of validate
					// instead of adding an error.
					telco = request.getParameterValues("hd_nhamang_card")[i];

					String rangeString = "";
					rangeString = request
							.getParameterValues("hd_khoangtyle_card")[i];
					// Empty pieces, such as the one after a trailing '-', are skipped by the check
					// below.
					String[] ranges = rangeString.split("-");
					Map<Long, Double> rateMap = new HashMap<Long, Double>();
					for (String pair : ranges) {
						if (pair != null && !"".equalsIgnoreCase(pair)) {
							String[] amountRateRange = pair.split(":");
							// A piece without exactly one ':' (for example "500" or "1:2:3") is
							// skipped silently rather than rejected.
							if (amountRateRange.length == 2) {
								try {
									// The amount must parse as a long of at least 0, and the rate
									// must be greater than 0 and at most 100. For example, "500:0"
									// and "500:100.5" are rejected, while "500:100" passes.
									if (Long.parseLong(amountRateRange[0]) < 0
											|| Double
													.parseDouble(amountRateRange[1]) <= 0
											|| Double
													.parseDouble(amountRateRange[1]) > 100) {
										errs.rejectValue("merchantName", "",
												"Sai dữ liệu đầu vào: Dải tỷ lệ CARD");
										if (errs.hasErrors()) {
											return;
										}
									}
									// The keys are amounts, so a repeated amount in one string
									// replaces the earlier rate.
									rateMap.put(Long
											.parseLong(amountRateRange[0]),
											Double.parseDouble(amountRateRange[1]));
								} catch (Exception e) {
									// Unparseable numbers such as "abc:5" raise
									// NumberFormatException and end up here with the same message
									// as an out-of-range value.
									e.printStackTrace();
									errs.rejectValue("merchantName", "",
											"Sai dữ liệu đầu vào: Dải tỷ lệ CARD");
									if (errs.hasErrors()) {
										return;
									}
								}
							}

						}
					}
				}
			}
		}

		// Same parsing and bounds as the CARD block, for the hd_khoangtyle_bank and
		// hd_nhamang_bank parameters.
		if (request.getParameterValues("hd_khoangtyle_bank") != null
				&& request.getParameterValues("hd_khoangtyle_bank").length > 0) {
			String[] values = request
					.getParameterValues("hd_khoangtyle_bank");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					String telco = "";
					telco = request.getParameterValues("hd_nhamang_bank")[i];
					String rangeString = "";
					rangeString = request
							.getParameterValues("hd_khoangtyle_bank")[i];
					String[] ranges = rangeString.split("-");
					Map<Long, Double> rateMap = new HashMap<Long, Double>();
					for (String pair : ranges) {
						if (pair != null && !"".equalsIgnoreCase(pair)) {
							String[] amountRateRange = pair.split(":");
							if (amountRateRange.length == 2) {
								try {
									if (Long.parseLong(amountRateRange[0]) < 0
											|| Double
													.parseDouble(amountRateRange[1]) <= 0
											|| Double
													.parseDouble(amountRateRange[1]) > 100) {
										errs.rejectValue("merchantName", "",
												"Sai dữ liệu đầu vào: Dải tỷ lệ BANK");
										if (errs.hasErrors()) {
											return;
										}
									}
									rateMap.put(Long
											.parseLong(amountRateRange[0]),
											Double.parseDouble(amountRateRange[1]));
								} catch (Exception e) {
									e.printStackTrace();
									errs.rejectValue("merchantName", "",
											"Sai dữ liệu đầu vào: Dải tỷ lệ BANK");
									if (errs.hasErrors()) {
										return;
									}
								}

							}
						}
					}
				}
			}
		}

		// Same parsing and bounds, for the hd_khoangtyle_sms and hd_nhamang_sms parameters.
		if (request.getParameterValues("hd_khoangtyle_sms") != null
				&& request.getParameterValues("hd_khoangtyle_sms").length > 0) {
			String[] values = request.getParameterValues("hd_khoangtyle_sms");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					String telco = "";
					telco = request.getParameterValues("hd_nhamang_sms")[i];
					String rangeString = "";
					rangeString = request
							.getParameterValues("hd_khoangtyle_sms")[i];
					String[] ranges = rangeString.split("-");
					Map<Long, Double> rateMap = new HashMap<Long, Double>();
					for (String pair : ranges) {
						if (pair != null && !"".equalsIgnoreCase(pair)) {
							String[] amountRateRange = pair.split(":");
							if (amountRateRange.length == 2) {
								try {
									if (Long.parseLong(amountRateRange[0]) < 0
											|| Double
													.parseDouble(amountRateRange[1]) <= 0
											|| Double
													.parseDouble(amountRateRange[1]) > 100) {
										errs.rejectValue("merchantName", "",
												"Sai dữ liệu đầu vào: Dải tỷ lệ SMS");
										if (errs.hasErrors()) {
											return;
										}
									}
									rateMap.put(Long
											.parseLong(amountRateRange[0]),
											Double.parseDouble(amountRateRange[1]));
								} catch (Exception e) {
									e.printStackTrace();
									errs.rejectValue("merchantName", "",
											"Sai dữ liệu đầu vào: Dải tỷ lệ SMS");
									if (errs.hasErrors()) {
										return;
									}
								}
							}
						}
					}
				}
			}
		}

		// Same parsing and bounds, for the hd_khoangtyle_iac and hd_nhamang_iac parameters,
		// reported with the SMSplus message.
		if (request.getParameterValues("hd_khoangtyle_iac") != null
				&& request.getParameterValues("hd_khoangtyle_iac").length > 0) {
			String[] values = request
					.getParameterValues("hd_khoangtyle_iac");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					String telco = "";
					telco = request
							.getParameterValues("hd_nhamang_iac")[i];
					String rangeString = "";
					rangeString = request
							.getParameterValues("hd_khoangtyle_iac")[i];
					String[] ranges = rangeString.split("-");
					Map<Long, Double> rateMap = new HashMap<Long, Double>();
					for (String pair : ranges) {
						if (pair != null && !"".equalsIgnoreCase(pair)) {
							String[] amountRateRange = pair.split(":");
							if (amountRateRange.length == 2) {
								try {
									if (Long.parseLong(amountRateRange[0]) < 0
											|| Double
													.parseDouble(amountRateRange[1]) <= 0
											|| Double
													.parseDouble(amountRateRange[1]) > 100) {
										errs.rejectValue("merchantName", "",
												"Sai dữ liệu đầu vào: Dải tỷ lệ SMSplus");
										if (errs.hasErrors()) {
											return;
										}
									}
									rateMap.put(Long
											.parseLong(amountRateRange[0]),
											Double.parseDouble(amountRateRange[1]));
								} catch (Exception e) {
									e.printStackTrace();
									errs.rejectValue("merchantName", "",
											"Sai dữ liệu đầu vào: Dải tỷ lệ SMSplus");
									if (errs.hasErrors()) {
										return;
									}
								}
							}
						}
					}
				}
			}
		}

		// Same parsing and bounds, for the hd_khoangtyle_wap and hd_nhamang_wap parameters.
		if (request.getParameterValues("hd_khoangtyle_wap") != null
				&& request.getParameterValues("hd_khoangtyle_wap").length > 0) {
			String[] values = request.getParameterValues("hd_khoangtyle_wap");
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					String telco = "";
					telco = request.getParameterValues("hd_nhamang_wap")[i];
					String rangeString = "";
					rangeString = request
							.getParameterValues("hd_khoangtyle_wap")[i];
					String[] ranges = rangeString.split("-");
					Map<Long, Double> rateMap = new HashMap<Long, Double>();
					for (String pair : ranges) {
						if (pair != null && !"".equalsIgnoreCase(pair)) {
							String[] amountRateRange = pair.split(":");
							if (amountRateRange.length == 2) {
								try {
									if (Long.parseLong(amountRateRange[0]) < 0
											|| Double
													.parseDouble(amountRateRange[1]) <= 0
											|| Double
													.parseDouble(amountRateRange[1]) > 100) {
										errs.rejectValue("merchantName", "",
												"Sai dữ liệu đầu vào: Dải tỷ lệ WAP");
										if (errs.hasErrors()) {
											return;
										}
									}
									rateMap.put(Long
											.parseLong(amountRateRange[0]),
											Double.parseDouble(amountRateRange[1]));
								} catch (Exception e) {
									e.printStackTrace();
									errs.rejectValue("merchantName", "",
											"Sai dữ liệu đầu vào: Dải tỷ lệ WAP");
									if (errs.hasErrors()) {
										return;
									}
								}
							}
						}
					}
				}
			}
		}

		// validate exists merchant profile
		List<MerchantProfile> merchantProfiles = merchantProfileService.findMerchantProfileByMerchant(createComCommand.getMerchant(),
				0);
		// The lookup is keyed by the merchant field with 0 as its second argument. Any non-empty
		// result counts as an existing profile and blocks creation.
		if (merchantProfiles != null && merchantProfiles.size() > 0) {
			errs.rejectValue("merchantName", "", "Merchant Profile đã tồn tại");
			if (errs.hasErrors()) {
				return;
			}
		}

		// Reached when no check failed. Because errs may already have held errors on entry, this
		// return leaves it unchanged either way.
		if (errs.hasErrors()) {
			return;
		}

	}

}
