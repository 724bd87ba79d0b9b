/*
 * Serves a staff-only form for editing a merchant contract chosen by the "id" request parameter.
 * formBackingObject pre-fills the command from the stored contract, and showForm checks the
 * session account's roles before the form is shown. referenceData adds the contract details,
 * option lists and role flags for the view. onSubmit reloads the contract, copies the command's
 * non-null fields onto it, stores an uploaded identity image under path_store and saves it through
 * MerchantProfileService. Each role check reads the Account held in the "account_logined" session
 * attribute, so that attribute must be set.
 */
package vn.bravotra.web.secure.controllers;

import java.io.File;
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

public class EditMerchantContractController extends AbstractProtectedFormController {

	/**
	 * Injected through setMerchantProfileService; every lookup by id and the final save go through
	 * it.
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
	 * Base directory for uploaded identity images; onSubmit writes each file to
	 * path_store/<merchant>/<base file name>.
	 */
	private String path_store;
	/**
	 * Not read by the controller itself; referenceData passes it to the view as
	 * "path_identity_image".
	 */
	private String path_identity_image;

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		// This empty command is returned when the id is missing, the contract is unknown or the
		// account fails the staff check, so the form then binds to blank fields.
		EditMerchantContractCommand create_com = new EditMerchantContractCommand();
		String profileId = request.getParameter("id");
		if (profileId == null || "".equalsIgnoreCase(profileId)) {
			return create_com;
		}
		MerchantContract contractInfo = merchantProfileService.findMerchantContractById(profileId);
		if (contractInfo == null) {
			return create_com;
		}
		// Reached only after a contract is found; the account must be in the session, because
		// calling checkRole on null throws NullPointerException.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] { "biz_supporter", "merchant_manager", "operation_manager" });
		if (isStaff) {
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				profileId = myOwnMerchants.get(0);
			}
			// Only these display fields are copied into the command; merchant description, email,
			// phone and identity start empty.
			create_com.setMerchant(contractInfo.getMerchant());
			create_com.setMerchantName(contractInfo.getMerchantName());
			create_com.setContractNo(contractInfo.getContractNo());
			create_com.setContract_date_fmt(ConvertDateUtil.toDateVN(contractInfo.getContractDate()));
			create_com.setPaymentPolicy(contractInfo.getPaymentPolicy());
			create_com.setContractType(contractInfo.getContractType());
			create_com.setAutoExtendedContract(contractInfo.isAutoExtendedContract());
			create_com.setPaymentInfo(contractInfo.getPaymentInfo());
			create_com.setContract_date_fmt(contractInfo.getContract_date_fmt());
			create_com.setStatus(contractInfo.getStatus());
			return create_com;
		}

		return create_com;
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		// When SharedConstants.MBIZ is on, admin accounts go back to the context root before any
		// staff check runs.
		if (account.isAdmin() && SharedConstants.MBIZ) {// admin k vào đc trang này
			return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
		}
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] { "biz_supporter", "merchant_manager", "operation_manager" });
		if (!isStaff) {
			// Redirecting and returning null tells Spring the response is already written, so no
			// view is rendered.
			response.sendRedirect(request.getContextPath() + "/protected/merchant_contract_manager.html");
			return null;
		}
		String id = request.getParameter("id");
		if (id == null || "".equalsIgnoreCase(id)) {// khong tìm thay Id
			response.sendRedirect(request.getContextPath() + "/protected/merchant_contract_manager.html");
			return null;
		}
		merchantProfileService.findMerchantContractById(id);
		boolean isMerchantManager = account.checkRole("staff") && account.checkRoles(new String[] { "merchant_manager" });
		boolean isOperationManager = account.checkRole("staff") && account.checkRoles(new String[] { "operation_manager" });

		// Operation managers, and staff who lack merchant_manager, get the form. Example: an
		// account with "staff" plus only "merchant_manager" has isMerchantManager true and
		// isOperationManager false, so it is redirected to the contract list.
		if (isOperationManager || !isMerchantManager) {
			return super.showForm(request, response, errors);
		} else {
			response.sendRedirect(request.getContextPath() + "/protected/merchant_contract_manager.html");
			return null;
		}

	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		// Raw map that the form view receives as its model.
		Map referenceData = new HashMap();
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isOperator = account.checkRole("staff") && account.checkRoles(new String[] { "operation_manager" });
		boolean isSupport = account.checkRole("staff") && account.checkRoles(new String[] { "biz_supporter" });
		boolean isViewRate = account.checkRole("staff") && account.checkRoles(new String[] { "merchant_manager", "operation_manager" });

		String profileId = request.getParameter("id");
		MerchantContract contractInfo = merchantProfileService.findMerchantContractById(profileId);
		// With no matching contract, only the option lists and role flags are added, and
		// "contractInfo" maps to null.
		if (contractInfo != null) {
			referenceData.put("merchants", contractInfo.getMerchant());
			referenceData.put("merchant_name", contractInfo.getMerchantName());
			referenceData.put("contractNo", contractInfo.getContractNo());
			referenceData.put("contractDate", ConvertDateUtil.toDateVN(contractInfo.getContractDate()));
		}

		referenceData.put("contractType", MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE);
		referenceData.put("paymentPolicy", MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY);
		referenceData.put("isOperator", isOperator);
		referenceData.put("isSupport", isSupport);
		referenceData.put("isViewRate", isViewRate);
		referenceData.put("contractInfo", contractInfo);

		boolean isEditRates = false;
		// This method always puts false here.
		referenceData.put("isEditRates", isEditRates);

		referenceData.put("path_identity_image", this.path_identity_image);
		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");

		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] { "biz_supporter", "merchant_manager", "operation_manager" });
		if (!isStaff) {
			response.sendRedirect(request.getContextPath() + "/protected/merchant_contract_manager.html");
			return null;
		}

		EditMerchantContractCommand editContractCommand = (EditMerchantContractCommand) command;
		String profileId = request.getParameter("id");
		// The contract is reloaded from the service, not rebuilt from the command, so only the
		// fields set below change; an unknown id goes back to the list.
		MerchantContract contractInfo = merchantProfileService.findMerchantContractById(profileId);
		if (contractInfo == null) {
			response.sendRedirect(request.getContextPath() + "/protected/merchant_contract_manager.html");
			return null;
		}

		boolean editProfileRates = account.checkRole("staff") && account.checkRoles(new String[] { "merchant_manager", "operation_manager" });
		// Only accounts that pass this check have the text fields copied. Every staff account
		// still gets the icon, auto-extend and status updates below.
		boolean editProfileInfo = account.checkRole("staff") && account.checkRoles(new String[] { "biz_supporter", "operation_manager" });
		if (editProfileInfo) {

			// Each null check keeps the stored value when the bound command left that field null;
			// an empty string still overwrites it.
			if (editContractCommand.getMerchantName() != null) {
				contractInfo.setMerchantName(editContractCommand.getMerchantName());
			}
			if (editContractCommand.getMerchantDesc() != null) {
				contractInfo.setMerchantDesc(editContractCommand.getMerchantDesc());
			}
			if (editContractCommand.getEmail() != null) {
				contractInfo.setEmail(editContractCommand.getEmail());
			}
			if (editContractCommand.getPhone() != null) {
				contractInfo.setPhone(editContractCommand.getPhone());
			}
			if (editContractCommand.getIdentity() != null) {
				contractInfo.setIdentity(editContractCommand.getIdentity());
			}
			if (editContractCommand.getContractNo() != null) {
				contractInfo.setContractNo(editContractCommand.getContractNo());
			}
			if (editContractCommand.getPaymentPolicy() != null) {
				contractInfo.setPaymentPolicy(editContractCommand.getPaymentPolicy());
			}
			if (editContractCommand.getContractType() != null) {
				contractInfo.setContractType(editContractCommand.getContractType());
			}
			System.out.println("getContract_date_fmt: " + editContractCommand.getContract_date_fmt());
			if (editContractCommand.getContract_date_fmt() != null) {
				// The formatted date string is parsed back into a Date by
				// ConvertDateUtil.convertStringToDate.
				contractInfo.setContractDate(ConvertDateUtil.convertStringToDate(editContractCommand.getContract_date_fmt()));
			}

			if (editContractCommand.getPaymentInfo() != null) {
				contractInfo.setPaymentInfo(editContractCommand.getPaymentInfo());
			}

		}

		// Keeps only the last path segment of the client's file name; the result is null when
		// there is no file or the name is unusable.
		String iconFileName = editContractCommand.getFile_icon() != null ? baseFileName(editContractCommand.getFile_icon().getOriginalFilename()) : null;
		// Example: an upload named "C:\docs\id.png" with size above zero is saved as
		// path_store/<merchant>/id.png. Empty uploads and rejected names are skipped.
		if (editContractCommand.getFile_icon() != null && editContractCommand.getFile_icon().getSize() > 0 && iconFileName != null) {
			MultipartFile multipartIconFile = editContractCommand.getFile_icon();
			String path_file_icon = this.path_store + "/" + contractInfo.getMerchant() + "/" + iconFileName;
			File file = new File(this.path_store + "/" + contractInfo.getMerchant());
			// mkdirs creates the merchant directory and any missing parents before transferTo
			// writes into it.
			if (!file.exists()) {
				try {
					file.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			File savedIconFile = new File(path_file_icon);
			multipartIconFile.transferTo(savedIconFile);
			// Only the base name is stored on the contract; the directory comes from path_store
			// and the merchant.
			contractInfo.setIdentityImage(iconFileName);
		}

		// Set from the command whether or not editProfileInfo passed.
		contractInfo.setAutoExtendedContract(editContractCommand.isAutoExtendedContract());

		contractInfo.setStatus(editContractCommand.getStatus());
		try {
			// A false result becomes an exception, so a failed save and a thrown error take the
			// same path.
			boolean isDone = merchantProfileService.saveMerchantContract(account, contractInfo);
			if (!isDone) {
				throw new Exception("Không cập nhật được contract!");
			}
			return new ModelAndView(new RedirectView(request.getContextPath() + getSuccessView()));
		} catch (Exception e) {
			// Records a global error with code "merchantName" and the exception message as its
			// default text, then re-shows the form, which runs the role checks again.
			errors.reject("merchantName", e.getMessage());
			return showForm(request, response, errors);
		}

	}

	/**
	 * Cuts at whichever of '/' or '\' comes last. lastIndexOf returns -1 when neither is present,
	 * so +1 keeps the whole name. Example: "a/b\c.txt" gives "c.txt". Empty, "." and ".." give
	 * null, so no file is written.
	 */
	private static String baseFileName(String name) {
		if (name == null) {
			return null;
		}
		String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (baseName.length() == 0 || ".".equals(baseName) || "..".equals(baseName)) {
			return null;
		}
		return baseName;
	}

	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	/**
	 * The configured value is used as a path prefix with "/" appended, so it should not end in a
	 * separator.
	 */
	public void setPath_store(String path_store) {
		this.path_store = path_store;
	}

	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

}
