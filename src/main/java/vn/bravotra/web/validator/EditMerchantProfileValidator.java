/*
 * Validates the merchant-profile edit form held in a CreateMerchantProfileCommand, together with
 * extra parameters read straight from the current HTTP request. validate first reads the session
 * attribute "checkEnableEditContract". When it is "yes", it checks contact formats, contract type
 * and payment policy, the identity number and its issue date, the uploaded files and the contract
 * dates. When usingDefaultRate is "no", it parses the per-channel rate-range rows for card, bank,
 * SMS, SMSplus and WAP. Last, it asks MerchantProfileService whether a profile already exists for
 * the merchant. Most stages return as soon as errors exist, so later checks run only when earlier
 * ones pass. A request must be bound to RequestContextHolder, and the service must be injected
 * before validate is called.
 */
package vn.bravotra.web.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.utils.Utils;
import vn.bravotra.utils.ValidatorUtil;
import vn.bravotra.web.models.CreateMerchantProfileCommand;
import vn.bravotra.web.util.ConvertDateUtil;

public  class EditMerchantProfileValidator implements Validator {

	/**
	 * Byte limit for the identity image: 1024 * 1024 * 5 = 5,242,880. Because the check uses >=, a
	 * file of exactly this size is rejected.
	 */
	static long max_size_upload = 1024 * 1024 * 5;
	/**
	 * The same 5,242,880-byte limit, applied to the hard-copy contract file with the same >=
	 * comparison.
	 */
	static long max_size_upload_hardcopy = 1024 * 1024 * 5;
	
	/**
	 * Set through the setter below; validate calls it on every run that reaches the final
	 * existence check.
	 */
	private MerchantProfileService merchantProfileService;
	
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
		
	private static final Pattern EMAIL_REGEX = Pattern
			.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	// matches any identity value containing a non-digit character
	private static final Pattern CMND_REGEX = Pattern.compile(".*[^0-9].*");

	/**
	 * Uses equals rather than isAssignableFrom, so only this exact class is supported and
	 * subclasses of the command are not.
	 */
	public boolean supports(Class<?> clazz) {
		return CreateMerchantProfileCommand.class.equals(clazz);
	}

	/**
	 * Runs in fixed stages: the contract block, then the rate ranges, then the duplicate-profile
	 * lookup. Each rejectValue call here attaches a message under an existing field path ("email"
	 * or "merchantName"), not under the field actually being checked.
	 */
	public void validate(Object target, Errors errs) {

		CreateMerchantProfileCommand createComCommand = (CreateMerchantProfileCommand) target;
		// currentRequestAttributes throws IllegalStateException when no request is bound to the
		// thread, so this validator works only while a web request is being handled.
		ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder
				.currentRequestAttributes();
		HttpServletRequest req = attrs.getRequest();

		String checkEnableEditContract = null;
		HttpSession theSession = req.getSession();

		// The flag stays null when the attribute is absent, and that skips the whole contract
		// block below.
		if (theSession.getAttribute("checkEnableEditContract") != null) {
			checkEnableEditContract = (String) theSession.getAttribute("checkEnableEditContract");
		}

		// The request is already known to be bound, because the earlier currentRequestAttributes
		// call would have thrown otherwise. This handle is used only for the rate-range
		// parameters.
		ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder
				.getRequestAttributes();
		HttpServletRequest request = sra.getRequest();
		
		// The contract checks run only for the value "yes", in any letter case; any other value,
		// or none, goes straight to the rate ranges.
		if (checkEnableEditContract != null && ("yes").equalsIgnoreCase(checkEnableEditContract)) {
			
			if(isValidate()){
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "merchantName", "", "Tên đối tác bỏ trống");
	
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "contractNo", "", "Số hợp đồng bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "contractType", "", "Loại hợp đồng bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "paymentPolicy", "",
						"Chu kỳ thanh toán bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "contractDate", "", "Ngày ký hợp đồng bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "expiry_date", "", "Ngày hết hạn hợp đồng bỏ trống");
				ValidationUtils
				.rejectIfEmptyOrWhitespace(errs, "bank_account_holder", "", "Chủ tài khoản bỏ trống");
				ValidationUtils
						.rejectIfEmptyOrWhitespace(errs, "bank_account_number", "", "Số tài khoản bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_name", "", "Hãy chọn ngân hàng mở thẻ");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_city", "", "Hãy chọn ngân hàng tỉnh/thành phố mở thẻ");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "bank_branch", "", "Chi nhánh bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "identity", "", "CMND/ĐKKD bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "placeOfIssue", "", "Nơi cấp bỏ trống");
				ValidationUtils.rejectIfEmptyOrWhitespace(errs, "dateOfIssue", "", "Ngày cấp hàng bỏ trống");
				
				if (errs.hasErrors()) {
					return;
				}
			}
				// Email is optional. Because the pattern is anchored with ^ and $, find() succeeds
				// only when the whole string matches.
				if (!StringUtils.isEmpty(createComCommand.getEmail())
						&& !EMAIL_REGEX.matcher(createComCommand.getEmail()).find()) {
					errs.rejectValue("email", "", "Email sai định dạng: " + createComCommand.getEmail());
				}
	
				// A non-empty phone must pass ValidatorUtil.validatePhoneNumber and also be at
				// least 10 characters long; a 9-character value is rejected even if the utility
				// accepts it.
				if (!StringUtils.isEmpty(createComCommand.getPhone())
						&& (!ValidatorUtil.validatePhoneNumber(createComCommand.getPhone()) || createComCommand
								.getPhone().length() < 10)) {
					errs.rejectValue("phone", "", "Số điện thoại sai định dạng: "
							+ createComCommand.getPhone());
				}
	
				// Stops here so that contact-format errors are reported before the contract-type
				// and payment-policy lookups run.
				if(errs.hasErrors()){
					return;
				}

				/* Kiem tra LOAI HOP DONG */
				String contractType = "";
				boolean result_validate_contractType = false;
	
				// Case-insensitive linear search of the allowed contract types. A null contract
				// type never matches, since equalsIgnoreCase(null) is false, so it is rejected.
				for (int i = 0; i < MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE.size(); i++) {
					contractType = MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE.get(i);
					if (contractType.equalsIgnoreCase(createComCommand.getContractType())) {
						result_validate_contractType = true;
						break;
					}
				}
				if (!result_validate_contractType) {
					errs.rejectValue("merchantName", "", "Loại hợp đồng không đúng");
					// After rejectValue, hasErrors is always true, so any unknown contract type
					// ends validation here.
					if (errs.hasErrors()) {
						return;
					}
				}
	
				/* Kiem tra Chu ky Thanh toan */
				String paymentPolicy = "";
				boolean result_validate_paymentPolicy = false;
	
				// Same lookup as above, against the allowed payment policies; a null or unknown
				// value is rejected and validation returns.
				for (int i = 0; i < MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY.size(); i++) {
					paymentPolicy = MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY.get(i);
					if (paymentPolicy.equalsIgnoreCase(createComCommand.getPaymentPolicy())) {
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
			// The identity value must be at least 8 characters long. This check and the next one
			// can both fire: "12a" gets a length error and a format error.
			if (!StringUtils.isEmpty(createComCommand.getIdentity())
							&& (createComCommand.getIdentity()).length() < 8) {
						errs.rejectValue("email", "", "CMND/ĐKKD yêu cầu >= 8 chữ số.");
					}
					// CMND_REGEX finds any non-digit character. "12345678" passes, while
					// "1234567A" or "1234 5678" is rejected.
					if (!StringUtils.isEmpty(createComCommand.getIdentity())
							&& CMND_REGEX.matcher(createComCommand.getIdentity()).find()) {
						errs.rejectValue("email", "",
								"CMND/ĐKKD sai định dạng: " + createComCommand.getIdentity());
					}
	
				// Kiem tra Ngay cấp
				if (!StringUtils.isEmpty(createComCommand.getDateOfIssue())) {
					// The issue date is first checked by Utils.isValidDate; it is then parsed and
					// compared with today even if that check failed.
					boolean isValidDateOfIssue = Utils.isValidDate(createComCommand.getDateOfIssue());
					if (!isValidDateOfIssue) {
						errs.rejectValue("email", "", "Ngày cấp CMND/ ĐKKD không hợp lệ");
					}
	
					Date date_of_issue = null;
					// Hours, minutes, seconds and milliseconds are zeroed, so the cutoff is the
					// start of today.
					Date date_today = Utils.getStartOfDay(new Date());
	
					date_of_issue = ConvertDateUtil.convertStringToDate(createComCommand.getDateOfIssue());
	
					// The comparison uses >= against midnight today, so a parsed date only passes
					// when it falls before today's start; a date of today or later is rejected.
					if (date_of_issue.getTime() >= date_today.getTime()) {
						errs.rejectValue("email", "", "Ngày cấp CMND/ ĐKKD phải trước ngày hôm nay");
					}
					
					// This return sits inside the non-empty branch, so when no issue date is
					// given, the identity errors above do not stop validation here.
					if (errs.hasErrors()) {
						return;
					}
				}
				// The type check runs only for a non-empty upload and delegates to checkIconType,
				// which matches on the declared content type rather than the file bytes.
				if (createComCommand.getIdentity_file() != null
						&& createComCommand.getIdentity_file().getSize() > 0
						&& !checkIconType(createComCommand.getIdentity_file())) {
					errs.rejectValue("email", "", "Định dạng CMND/ĐKKD cho phép là gif, png và jpg");
				}
				// The size is compared with the 5 MB limit; the type and size errors can both be
				// recorded for the same file.
				if (createComCommand.getIdentity_file() != null
						&& createComCommand.getIdentity_file().getSize() > 0
						&& createComCommand.getIdentity_file().getSize() >= max_size_upload) {
					errs.rejectValue("email", "", "Dung lượng cho phép upload nhỏ hơn 5MB.");
				}
				if (errs.hasErrors()) {
					return;
				}
				
				// The hard-copy file is accepted more broadly than the identity image:
				// checkHardCopy also allows PDF, Word and zip-compressed content types.
				if (createComCommand.getHard_contract_file() != null
					&& createComCommand.getHard_contract_file().getSize() > 0
					&& !checkHardCopy(createComCommand.getHard_contract_file().getContentType())) {				
				errs.rejectValue("email", "", "Định dạng HĐ bản cứng cho phép là doc, pdf, gif, png và jpg");
				}
				
				if (createComCommand.getHard_contract_file() != null
					&& createComCommand.getHard_contract_file().getSize() > 0
					&& createComCommand.getHard_contract_file().getSize() >= max_size_upload_hardcopy) {
				errs.rejectValue("email", "", "Dung lượng cho phép upload nhỏ hơn 5MB.");
				}
				
				// Returns before the contract date checks, so file errors hide any date-format
				// errors.
				if (errs.hasErrors()) {
					return;
				}
				
				// The contract date and expiry date are checked only for format, one at a time;
				// nothing compares their order.
				if (!StringUtils.isEmpty(createComCommand.getContractDate())) {
					boolean isValidContractDate = Utils.isValidDate(createComCommand.getContractDate());
					if (!isValidContractDate) {
						errs.rejectValue("merchantName", "", "Ngày ký hợp đồng sai đạnh dạng");
					}
				}
				if (!StringUtils.isEmpty(createComCommand.getExpiry_date())) {
					boolean isValidExpiryDate = Utils.isValidDate(createComCommand.getExpiry_date());
					if (!isValidExpiryDate) {
						errs.rejectValue("merchantName", "", "Ngày ký hợp đồng sai đạnh dạng");
					}
				}

		}
		
		// The rate-range block runs whatever the session flag is, but only when the merchant opts
		// out of the default rate. A null usingDefaultRate skips it.
		if ("no".equalsIgnoreCase(createComCommand.getUsingDefaultRate())) {
			// thong tin khoang ty le charging cho Card
			if (request.getParameterValues("hd_khoangtyle_card") != null
					&& request.getParameterValues("hd_khoangtyle_card").length > 0) {

				String[] paramValues = request.getParameterValues("hd_khoangtyle_card");
				if (paramValues != null && paramValues.length > 0) {
					boolean have_default_card = false;
					for (int i = 0; i < paramValues.length; i++) {
						System.out.println(request.getParameterValues("hd_nhamang_card")[i]);

						String telco = request.getParameterValues("hd_nhamang_card")[i];
						// At least one row across the card parameters must name the telco DEFAULT,
						// or the check after the loop rejects the input.
						if ("DEFAULT".equalsIgnoreCase(telco)) {
							have_default_card = true;
						}

						String rangeText = request.getParameterValues("hd_khoangtyle_card")[i];
						String[] rangeParts = rangeText.split("-");

						Map<Long, Double> element = new HashMap<Long, Double>();

						// Empty pieces from doubled or trailing "-" are skipped, and a piece
						// without exactly one ":" (such as "500") is ignored without any error.
						for (String item : rangeParts) {
							if (item != null && !"".equalsIgnoreCase(item)) {
								String[] amount_rate_range = item.split(":");
								if (amount_rate_range.length == 2) {
									try {
										// The amount must be zero or more, and the rate must be
										// above 0 and at most 100. For example "5:0" fails because
										// the rate is 0, "-1:50" fails because the amount is
										// negative, and "10:100" passes.
										if (Long.parseLong(amount_rate_range[0]) < 0
												|| Double.parseDouble(amount_rate_range[1]) <= 0
												|| Double.parseDouble(amount_rate_range[1]) > 100) {
											errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ CARD");

											if (errs.hasErrors()) {
												return;
											}

										}
										element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
									} catch (Exception e) {
										e.printStackTrace();
										errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ CARD");
										if (errs.hasErrors()) {
											return;
										}

									}

								}
							}
						}

					}

					// Runs only after every row has parsed without error, so a missing DEFAULT row
					// is reported only when the ranges themselves are valid.
					if (!have_default_card) {
						errs.rejectValue("merchantName", "", "Card charging không có tỷ lệ chia sẻ DEFAULT");

						if (errs.hasErrors()) {
							return;
						}
					}
				}
			}

			// thong tin khoang ty le charging cho Bank
			if (request.getParameterValues("hd_khoangtyle_bank") != null
					&& request.getParameterValues("hd_khoangtyle_bank").length > 0) {

				String[] paramValues = request.getParameterValues("hd_khoangtyle_bank");
				if (paramValues != null && paramValues.length > 0) {
					boolean have_default_card = false;
					for (int i = 0; i < paramValues.length; i++) {
						System.out.println(request.getParameterValues("hd_nhamang_bank")[i]);

						String telco = request.getParameterValues("hd_nhamang_bank")[i];
						if ("DEFAULT".equalsIgnoreCase(telco)) {
							have_default_card = true;
						}

						String rangeText = request.getParameterValues("hd_khoangtyle_bank")[i];
						String[] rangeParts = rangeText.split("-");
						Map<Long, Double> element = new HashMap<Long, Double>();

						for (String item : rangeParts) {
							if (item != null && !"".equalsIgnoreCase(item)) {
								String[] amount_rate_range = item.split(":");
								if (amount_rate_range.length == 2) {
									try {
										if (Long.parseLong(amount_rate_range[0]) < 0
												|| Double.parseDouble(amount_rate_range[1]) <= 0
												|| Double.parseDouble(amount_rate_range[1]) > 100) {
											errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ BANK");

											if (errs.hasErrors()) {
												return;
											}

										}
										element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
									} catch (Exception e) {
										e.printStackTrace();
										errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ BANK");
										if (errs.hasErrors()) {
											return;
										}

									}

								}
							}
						}

					}

					if (!have_default_card) {
						errs.rejectValue("merchantName", "", "Bank charging không có tỷ lệ chia sẻ DEFAULT");

						if (errs.hasErrors()) {
							return;
						}
					}
				}
			}

			// thong tin khoang ty le charging cho SMS
			if (request.getParameterValues("hd_khoangtyle_sms") != null
					&& request.getParameterValues("hd_khoangtyle_sms").length > 0) {

				String[] paramValues = request.getParameterValues("hd_khoangtyle_sms");
				if (paramValues != null && paramValues.length > 0) {
					boolean have_default_sms = false;

					for (int i = 0; i < paramValues.length; i++) {
						String telco = request.getParameterValues("hd_nhamang_sms")[i];
						if ("DEFAULT".equalsIgnoreCase(telco)) {
							have_default_sms = true;
						}
						String rangeText = request.getParameterValues("hd_khoangtyle_sms")[i];
						String[] rangeParts = rangeText.split("-");
						Map<Long, Double> element = new HashMap<Long, Double>();

						for (String item : rangeParts) {
							if (item != null && !"".equalsIgnoreCase(item)) {
								String[] amount_rate_range = item.split(":");
								if (amount_rate_range.length == 2) {
									try {
										if (Long.parseLong(amount_rate_range[0]) < 0
												|| Double.parseDouble(amount_rate_range[1]) <= 0
												|| Double.parseDouble(amount_rate_range[1]) > 100) {
											errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ SMS");

											if (errs.hasErrors()) {
												return;
											}

										}
										element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
									} catch (Exception e) {
										e.printStackTrace();
										errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ SMS");
										if (errs.hasErrors()) {
											return;
										}

									}
								}
							}
						}

					}

					if (!have_default_sms) {
						errs.rejectValue("merchantName", "", "SMS charging không có tỷ lệ chia sẻ DEFAULT");

						if (errs.hasErrors()) {
							return;
						}
					}
				}

			}

			// thong tin khoang ty le charging cho SMSplus
			if (request.getParameterValues("hd_khoangtyle_iac") != null
					&& request.getParameterValues("hd_khoangtyle_iac").length > 0) {

				String[] paramValues = request.getParameterValues("hd_khoangtyle_iac");
				if (paramValues != null && paramValues.length > 0) {
					boolean have_default_sms = false;

					for (int i = 0; i < paramValues.length; i++) {
						String telco = request.getParameterValues("hd_nhamang_iac")[i];
						if ("DEFAULT".equalsIgnoreCase(telco)) {
							have_default_sms = true;
						}

						String rangeText = request.getParameterValues("hd_khoangtyle_iac")[i];
						String[] rangeParts = rangeText.split("-");
						Map<Long, Double> element = new HashMap<Long, Double>();

						for (String item : rangeParts) {
							if (item != null && !"".equalsIgnoreCase(item)) {
								String[] amount_rate_range = item.split(":");
								if (amount_rate_range.length == 2) {
									try {
										if (Long.parseLong(amount_rate_range[0]) < 0
												|| Double.parseDouble(amount_rate_range[1]) <= 0
												|| Double.parseDouble(amount_rate_range[1]) > 100) {
											errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ SMSplus");

											if (errs.hasErrors()) {
												return;
											}

										}
										element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
									} catch (Exception e) {
										e.printStackTrace();
										errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ SMSplus");
										if (errs.hasErrors()) {
											return;
										}

									}
								}
							}
						}
					}

					if (!have_default_sms) {
						errs.rejectValue("merchantName", "", "SMSplus charging không có tỷ lệ chia sẻ DEFAULT");

						if (errs.hasErrors()) {
							return;
						}
					}
				}
			}

			// thong tin khoang ty le charging cho WAP
			if (request.getParameterValues("hd_khoangtyle_wap") != null
					&& request.getParameterValues("hd_khoangtyle_wap").length > 0) {

				String[] paramValues = request.getParameterValues("hd_khoangtyle_wap");
				if (paramValues != null && paramValues.length > 0) {
					boolean have_default_wap = false;
					for (int i = 0; i < paramValues.length; i++) {

						String telco = request.getParameterValues("hd_nhamang_wap")[i];
						if ("DEFAULT".equalsIgnoreCase(telco)) {
							have_default_wap = true;
						}

						String rangeText = request.getParameterValues("hd_khoangtyle_wap")[i];
						String[] rangeParts = rangeText.split("-");

						Map<Long, Double> element = new HashMap<Long, Double>();

						for (String item : rangeParts) {
							if (item != null && !"".equalsIgnoreCase(item)) {
								String[] amount_rate_range = item.split(":");
								if (amount_rate_range.length == 2) {
									try {
										if (Long.parseLong(amount_rate_range[0]) < 0
												|| Double.parseDouble(amount_rate_range[1]) <= 0
												|| Double.parseDouble(amount_rate_range[1]) > 100) {
											errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ WAP");

											if (errs.hasErrors()) {
												return;
											}

										}
										element.put(Long.parseLong(amount_rate_range[0]), Double.parseDouble(amount_rate_range[1]));
									} catch (Exception e) {
										e.printStackTrace();
										errs.rejectValue("merchantName", "", "Sai dữ liệu đầu vào: Dải tỷ lệ WAP");
										if (errs.hasErrors()) {
											return;
										}

									}

								}
							}
						}

					}

					if (!have_default_wap) {
						errs.rejectValue("merchantName", "", "Wap charging không có tỷ lệ chia sẻ DEFAULT");

						if (errs.hasErrors()) {
							return;
						}
					}
				}
			}
		}
		
		// Reached only when no earlier stage returned. Any profile returned for this merchant,
		// looked up with the argument 0, counts as a duplicate and is rejected.
		List<MerchantProfile> merchantProfiles = merchantProfileService
				.findMerchantProfileByMerchant(createComCommand.getMerchant(), 0);

		if (merchantProfiles != null && merchantProfiles.size() > 0) {
			errs.rejectValue("merchantName", "", "Merchant Profile đã tồn tại");
		
			if (errs.hasErrors()) {
				return;
			}
		}
		if (errs.hasErrors()) {
			return;
		}
	}

	/**
	 * Matches on the upper-cased content type by substring. "image/png" passes through PNG and
	 * "image/jpeg" through JPEG, while "application/pdf" is rejected.
	 */
	boolean checkIconType(MultipartFile multipartFile) {
		System.out.println("multipartFile.getContentType(): " + multipartFile.getContentType());
		if (multipartFile.getContentType().toUpperCase().indexOf("GIF") >= 0
				|| multipartFile.getContentType().toUpperCase().indexOf("JPG") >= 0
				|| multipartFile.getContentType().toUpperCase().indexOf("PNG") >= 0
				|| multipartFile.getContentType().toUpperCase().indexOf("JPEG") >= 0) {
			return true;
		}
		return false;
	}
	
	boolean checkHardCopy(String contentType) {
		
		// containsIgnoreCase returns false for a null content type, so a missing type is rejected.
		// "application/msword" passes through "word" and "application/x-zip-compressed" passes
		// through its own entry; any "docx" type already contains "doc".
		if (StringUtils.containsIgnoreCase(contentType, "gif")
				|| StringUtils.containsIgnoreCase(contentType, "jpg")
				|| StringUtils.containsIgnoreCase(contentType, "png")
				|| StringUtils.containsIgnoreCase(contentType, "jpeg") 
				|| StringUtils.containsIgnoreCase(contentType, "pdf") 
				|| StringUtils.containsIgnoreCase(contentType, "doc")
				|| StringUtils.containsIgnoreCase(contentType, "docx")
				|| StringUtils.containsIgnoreCase(contentType, "word")
				|| StringUtils.containsIgnoreCase(contentType, "x-zip-compressed")
				) {
			return true;
		}
		return false;
	}	
	boolean isValidate() {
		return false;
	}
}
