/*
 * Spring form controller for creating a merchant contract, gated on the session account's roles.
 * formBackingObject supplies an empty command with status 0, and showForm and referenceData render
 * the form with role flags, option lists and the caller's merchants. onSubmit repeats the role
 * gate and rejects a merchant that already has a contract. It then copies non-empty fields into a
 * new MerchantContract, optionally stores an uploaded identity image under path_store, and saves
 * through MerchantProfileService. Every failure on submit goes back through showForm, so the same
 * role checks and reference data apply when errors are shown.
 */
package vn.bravotra.web.secure.controllers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.models.EditMerchantContractCommand;
import vn.bravotra.web.util.ConvertDateUtil;

public class CreateMerchantContractController extends
		AbstractProtectedFormController {
	/**
	 * Injected by setter; onSubmit uses it for both the duplicate lookup and the final save.
	 */
	private MerchantProfileService merchantProfileService;
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	public static final String LIST_CARD_TELCO_FULL = "ls_card_telco_full";
	public static final String LIST_BANK_TELCO_FULL = "ls_bank_telco_full";
	public static final String LIST_SMS_TELCO_FULL = "ls_sms_telco_full";
	public static final String LIST_IAC_TELCO_FULL = "ls_iac_telco_full";
	public static final String LIST_WAP_TELCO_FULL = "ls_wap_telco_full";
	public static final String MERCHANT_PROFILE = "merchant_profile_session";
	/**
	 * Root directory for uploaded identity images, one subfolder per merchant; it must already
	 * exist, because onSubmit creates only the merchant's folder with mkdir, which makes no parent
	 * directories.
	 */
	private String path_store;
	/**
	 * Passed unchanged to the view as path_identity_image.
	 */
	private String path_identity_image;

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// The status of 0 set here is copied onto the saved contract in onSubmit unless the
		// submitted form changes it.
		EditMerchantContractCommand create_com = new EditMerchantContractCommand();
		create_com.setStatus(0);
		return create_com;
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request,
			HttpServletResponse response, BindException errors)
			throws Exception {
		// Assumes the login flow has already put an Account under "account_logined".
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		// When the SharedConstants.MBIZ flag is on, admin accounts are redirected to the context
		// root before any role check.
		if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(request.getContextPath()
					+ "/"));
		}

		// The staff check comes before the merchant-manager check, so an account that fails it
		// never reaches the second test.
		boolean isStaff = account.checkRole("staff")
				&& account.checkRoles(new String[] { "biz_supporter",
						"operation_manager" });
		if (!isStaff) {
			response.sendRedirect(request.getContextPath()
					+ "/protected/merchant_contract_manager.html");
			return null;
		}
		boolean isMerchantManager = account.checkRole("staff")
				&& account.checkRoles(new String[] { "merchant_manager"});
		boolean isOperationManager = account.checkRole("staff")
				&& account.checkRoles(new String[] { "operation_manager"});

		// An account that has the merchant_manager role but not operation_manager is sent back to
		// the contract list.
		if (!isOperationManager && isMerchantManager){
			response.sendRedirect(request.getContextPath()
					+ "/protected/merchant_contract_manager.html");
			return null;
		}

		return super.showForm(request, response, errors);
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		// Flags and option lists the form view reads to decide what to show.
		Map referenceData = new HashMap();
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		boolean isOperator = account.checkRole("staff")
				&& account.checkRoles(new String[] { "operation_manager" });
		boolean isSupport = account.checkRole("staff")
				&& account.checkRoles(new String[] { "biz_supporter" });
		boolean isViewRate = account.checkRole("staff")
				&& account.checkRoles(new String[] { "merchant_manager",
						"operation_manager" });

		referenceData.put("contractType",
				MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE);
		referenceData.put("paymentPolicy",
				MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY);
		referenceData.put("isOperator", isOperator);
		referenceData.put("isSupport", isSupport);
		referenceData.put("isViewRate", isViewRate);
		// Always false on this create form, whatever the account's roles are.
		boolean isEditRates=  false;
		referenceData.put("isEditRates", isEditRates);
		referenceData.put("path_identity_image", path_identity_image);

		boolean isStaff = account.checkRole("staff")
				&& account.checkRoles(new String[] { "operation_manager",
						"biz_supporter" });
		List<String> myOwnMerchants = null;
		if (isStaff) {
			myOwnMerchants = this.findMyOwnMerchants(account);
			// The merchant list goes into the model only when it has at least two entries; with
			// zero or one entry the view gets no "merchants" key.
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				referenceData.put("merchants", myOwnMerchants);
			}
		}

		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		boolean isStaff = account.checkRole("staff")
				&& account.checkRoles(new String[] { "biz_supporter",
						"operation_manager" });
		boolean isMerchantManager = account.checkRole("staff")
				&& account.checkRoles(new String[] { "merchant_manager"});
		boolean isOperationManager = account.checkRole("staff")
				&& account.checkRoles(new String[] { "operation_manager"});
		// Same gate as showForm, repeated here so a direct POST cannot bypass it.
		if (!isStaff || (!isOperationManager && isMerchantManager)) {
			return new ModelAndView(new RedirectView(request.getContextPath()
					+ "/protected/merchant_contract_manager.html"));
		}
		EditMerchantContractCommand editContractCommand = (EditMerchantContractCommand) command;

		// merchant name is not duplicated
		if (merchantProfileService
				.findMerchantContractByMerchant(editContractCommand
						.getMerchant()) != null) {
			// A global error, not a field error, so it shows with the form's general messages;
			// showForm then re-runs the role checks and referenceData.
			errors.reject("merchantName", "Hợp đồng của merchant "
					+ editContractCommand.getMerchant() + " đã tồn tại");
			return showForm(request, response, errors);
		}
		MerchantContract contractInfo = new MerchantContract();
		contractInfo.setMerchant(editContractCommand.getMerchant());

		// Each optional field is copied only when non-null and non-empty, so blank inputs leave
		// the contract's own default instead of an empty string.
		if (editContractCommand.getMerchantName() != null
				&& editContractCommand.getMerchantName().length() > 0) {
			contractInfo.setMerchantName(editContractCommand.getMerchantName());
		}

		if (editContractCommand.getMerchantDesc() != null
				&& editContractCommand.getMerchantDesc().length() > 0) {
			contractInfo.setMerchantDesc(editContractCommand.getMerchantDesc());
		}

		if (editContractCommand.getEmail() != null
				&& editContractCommand.getEmail().length() > 0) {
			contractInfo.setEmail(editContractCommand.getEmail());
		}
		if (editContractCommand.getPhone() != null
				&& editContractCommand.getPhone().length() > 0) {
			contractInfo.setPhone(editContractCommand.getPhone());
		}
		if (editContractCommand.getIdentity() != null
				&& editContractCommand.getIdentity().length() > 0) {
			contractInfo.setIdentity(editContractCommand.getIdentity());
		}
		if (editContractCommand.getContractNo() != null
				&& editContractCommand.getContractNo().length() > 0) {
			contractInfo.setContractNo(editContractCommand.getContractNo());
		}
		if (editContractCommand.getPaymentPolicy() != null
				&& editContractCommand.getPaymentPolicy().length() > 0) {
			contractInfo.setPaymentPolicy(editContractCommand
					.getPaymentPolicy());
		}
		if (editContractCommand.getContractType() != null
				&& editContractCommand.getContractType().length() > 0) {
			contractInfo.setContractType(editContractCommand.getContractType());
		}

		if (editContractCommand.getContract_date_fmt() != null
				&& editContractCommand.getContract_date_fmt().length() > 0) {
			// Parsing follows ConvertDateUtil's expected format, and a parse exception here is not
			// caught by this method.
			contractInfo.setContractDate(ConvertDateUtil.convertStringToDate(
					editContractCommand.getContract_date_fmt()));
		}
		if (editContractCommand.getPaymentInfo() != null
				&& editContractCommand.getPaymentInfo().length() > 0) {
			contractInfo.setPaymentInfo(editContractCommand.getPaymentInfo());
		}

		// luu anh CMND/CCCD vao thu muc cua merchant
		if (editContractCommand.getFile_icon() != null
				&& editContractCommand.getFile_icon().getSize() > 0) {
			MultipartFile multipartIconFile = editContractCommand
					.getFile_icon();
			// The uploaded file keeps its client-supplied original filename inside the merchant's
			// folder.
			String path_file_icon = path_store + "/"
					+ contractInfo.getMerchant() + "/"
					+ multipartIconFile.getOriginalFilename();
			File file = new File(path_store + "/"
					+ contractInfo.getMerchant());
			File multipartFile2 = new File(path_file_icon);
			// Both the merchant folder and the final file path must resolve under path_store. For
			// example, with path_store "/data/store" and merchant "../x", the folder resolves to
			// "/data/x", which does not start with "/data/store/", so the upload is rejected.
			if (!isInside(new File(path_store + "/"), file)
					|| !isInside(file, multipartFile2)) {
				errors.reject("merchantName", "Lỗi tạo folder CMND");
				return showForm(request, response, errors);
			}
			System.out.println(file.exists());
			if (!file.exists()) {
				try {
					if (!file.mkdir()) {
						throw new IOException(file.getPath());
					}
				} catch (Exception e) {
					e.printStackTrace();
					errors.reject("merchantName", "Lỗi tạo folder CMND");
					return showForm(request, response, errors);
				}
			}
			// The file is written before the contract is saved, so it stays on disk even if the
			// save below fails.
			multipartIconFile.transferTo(multipartFile2);
			contractInfo.setIdentityImage(multipartIconFile
					.getOriginalFilename());
		}

		// The flag is set only when true; otherwise the contract keeps MerchantContract's default
		// for it.
		if (editContractCommand.isAutoExtendedContract()) {
			contractInfo.setAutoExtendedContract(editContractCommand
					.isAutoExtendedContract());

		}
		contractInfo.setStatus(editContractCommand.getStatus());
		try {
			boolean isDone = this.merchantProfileService.saveMerchantContract(
					account, contractInfo);

			// A false return is turned into an exception so that it shares the catch block's error
			// path.
			if (!isDone) {
				throw new Exception("Không cập nhật được contract!");
			}
			return new ModelAndView(new RedirectView(request.getContextPath()
					+ this.getSuccessView()));
		} catch (Exception e) {
			// The exception message becomes the global error shown on the redisplayed form.
			errors.reject("merchantName", e.getMessage());
			return showForm(request, response, errors);
		}
	}

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setPath_store(String path_store) {
		this.path_store = path_store;
	}

	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
	 * gets a trailing separator so that a sibling such as "/data/storeX" does not match base
	 * "/data/store".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
}
