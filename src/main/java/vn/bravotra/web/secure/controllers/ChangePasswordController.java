/*
 * Handles a password change reached through a link that carries an encrypted timestamp and an
 * encrypted username. The form object is seeded from the "t" and "un" request parameters. On
 * submit the user comes from the session account, or from the CAS principal when one is present.
 * The token age, the user match and the old password are then checked in that order before the new
 * salted hash is saved. Each failed check shows the form again with a global error.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.validation.Assertion;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.ChangePassword;

public class ChangePasswordController extends AbstractProtectedFormController {
	
	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
	 */
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		
		ChangePassword changePassword = new ChangePassword();
		// When a parameter is empty or absent the setter is skipped, and the field keeps whatever
		// the new object holds.
		if(StringUtils.isNotEmpty(request.getParameter("t"))){
			changePassword.setToken(request.getParameter("t"));
		}
		if(StringUtils.isNotEmpty(request.getParameter("un"))){
			changePassword.setEncryptUser(request.getParameter("un"));
		}
		return changePassword;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		
		try {
		String userName = null;
		Account account = (Account)request.getSession().getAttribute("account_logined");
		if(account != null){
			userName = account.getUsername();
		}
		//check cas
		Assertion assertion = (Assertion) request.getSession().getAttribute("_const_cas_assertion_");
		// When both a session account and a CAS assertion exist, the CAS principal name wins.
		if(assertion != null){
			userName = assertion.getPrincipal().getName();
		}
		// With no user from either source the form is shown again without any error added.
		if(userName != null){
		
			ChangePassword cp = (ChangePassword)command;
			
			//check token
			try {
				// Spaces are turned back into '+' because a '+' sent unescaped in a query string
				// is decoded as a space. The decrypted text must parse as epoch milliseconds.
				long exp = Long.parseLong(AES.decrypt(SharedConstants.LINK_KEY.getBytes(),cp.getToken().replace(' ', '+')));
				//check expire 24h
				if(System.currentTimeMillis() - exp > 24 * 3600 * 1000){
					errors.reject("account.notexist","Thời gian kích hoạt thao tác đổi mật khẩu này đã quá hạn.");
					return showForm(request, errors, getFormView());
				}
				//check user
				String decryptUser = AES.decrypt(SharedConstants.LINK_KEY.getBytes(),cp.getEncryptUser().replace(' ', '+'));
				if(!userName.equals(decryptUser)){
					errors.reject("account.notexist","Thao tác đổi mật khẩu này chưa qua bước xác nhận bởi hệ thống.");
					return showForm(request, errors, getFormView());
				}
			} catch (Exception e) {
				e.printStackTrace();
				errors.reject("account.notexist","Thao tác đổi mật khẩu này chưa qua bước xác nhận bởi hệ thống.");
				return showForm(request, errors, getFormView());
			}
			
			Account acc = accountDAO.find(userName);
			if(acc == null){
				errors.reject("account.notexist","Sai mật khẩu cũ");
				return showForm(request, errors, getFormView());
			}
			//check old password
			String hashedPwd = Utils.encryptMD5(StringUtils.trimToEmpty(cp.getOldPassword()) + acc.getSalt());
			if(!hashedPwd.equals(acc.getPassword())){
				errors.reject("account.notexist","Sai mật khẩu cũ");
				return showForm(request, errors, getFormView());
			}
			acc.setRaw_password(StringUtils.trimToEmpty(cp.getNewPassword()));
			acc.setPassword(Utils.encryptMD5(StringUtils.trimToEmpty(cp.getNewPassword()) + acc.getSalt()));
			accountDAO.update(acc);
			
			errors.reject("account.changepassword.ok","Đổi mật khẩu thành công!");
			return new ModelAndView("redirect:/protected/profile.html");
			}else{
				return showForm(request, errors, getFormView());
			}
		}catch (Exception e) {
			e.printStackTrace();
			errors.reject("account.changepassword.error","Đổi mật khẩu không thành công.");
			return showForm(request, errors, getFormView());
		}
	}
}
