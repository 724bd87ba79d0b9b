/*
 * Spring form controller that lets staff reassign merchant accounts to a new owner account, then
 * emails that owner. referenceData builds the "merchants" and "managers" choice lists from the
 * account stored in the session. Admins and operation managers see the merchants under the "SU0"
 * department plus one business manager per other department. A merchant manager sees only the
 * merchants and merchant managers in their own ownership tree. onSubmit checks the roles again,
 * limits a merchant manager to those same lists, copies owner and tags onto each chosen merchant
 * through AccountDAO, and then sends the notice.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.AssignMerchantForm;

public class AssignMerchantController extends AbstractProtectedFormController{
	
	/**
	 * Set through setAccountDAO, which overrides the superclass setter, so this class keeps its
	 * own reference; every lookup and update in this class uses it.
	 */
	private AccountDAO accountDAO;
	/**
	 * @param accountDAO the accountDAO to set
	 */
	@Override
	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}
	
	/**
	 * Values for the ${1pay_skype} and ${1pay_yahoo} template placeholders; they start as empty
	 * strings so the replace calls in onSubmit never receive null when the setters are not called.
	 */
	private String onepaySkype="";
	private String onepayYahoo ="";
	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}
	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}
	
	/**
	 * Returns the username of the first account tagged with the department that isBizManager
	 * reports, or null when the lookup is empty or none qualifies; referenceData calls it once per
	 * department.
	 */
	public String findSUManagerOfDepartment(String department){
		List<Account> accounts = accountDAO.findByTag(department);
		if(accounts != null && accounts.size() > 0){
			 for (Account account : accounts) {
				 if(account.isBizManager()){
					 return account.getUsername();
				 }
			}
		}
		return null;
	}
	
	
	/**
	 * Gathers direct merchant accounts of the department, and for each merchant_manager passes rs
	 * to findByOwner with that manager's username so its subtree can be collected into the same
	 * list. Only merchant-role accounts end up in the map, as username to "username - full name
	 * (owner)". Null is returned when the department has no accounts or nothing was gathered.
	 */
	public Map<String, String> findMerchantsOfDepartment(String department){
		List<Account> accounts = accountDAO.findByTag(department);
		
		if(accounts != null && accounts.size() > 0){
			List<Account> rs = new ArrayList<Account>();
			for (Account acc : accounts) {
				if(acc.checkRole("merchant"))
					 rs.add(acc);
				if(acc.checkRole("merchant_manager")){
					accountDAO.findByOwner(rs, acc.getUsername(), Arrays.asList(new String[]{"merchant_manager","merchant"}), true, Arrays.asList(new String[]{"merchant_manager"}));
					
				}
			}
			
			if(rs != null && rs.size() > 0){
				// A LinkedHashMap keeps the gathering order, and keying by username collapses an
				// account that was reached twice into one entry.
				Map<String, String> myMerchants = new LinkedHashMap<String, String>();
				 for (Account acc : rs) {
						if(acc.checkRole("merchant"))
							myMerchants.put(acc.getUsername(), acc.getUsername()+" - "+acc.getFull_name()+" ("+acc.getOwner()+")");
					}
			    return myMerchants;
			}
				
		}
		return null;
	}
	
	
	/**
	 * Same map shape as findMerchantsOfDepartment but rooted at one account: the account itself if
	 * it has the merchant role, plus what findByOwner gathers under it if it is a
	 * merchant_manager. Filtering here uses isMerchant. onSubmit treats the keys as the only
	 * merchants a merchant manager may move.
	 */
	public Map<String, String> findMyMerchants(Account account){
		List<Account> rs = new ArrayList<Account>();
		
		if(account.checkRole("merchant"))
			 rs.add(account);
	    if(account.checkRole("merchant_manager")){
	    	accountDAO.findByOwner(rs, account.getUsername(), Arrays.asList(new String[]{"merchant_manager","merchant"}), true, Arrays.asList(new String[]{"merchant_manager"}));
	    }
			
			if(rs != null && rs.size() > 0){
				Map<String, String> myMerchants = new LinkedHashMap<String, String>();
				 for (Account acc : rs) {
						if(acc.isMerchant())
							myMerchants.put(acc.getUsername(), acc.getUsername()+" - "+acc.getFull_name()+" ("+acc.getOwner()+")");
					}
			    return myMerchants;
			}
				
		
		return null;
	}
	
	/**
	 * Lists the account itself and the merchant managers under it, as username to "username-full
	 * name". Without the merchant_manager role rs stays empty and null is returned. onSubmit uses
	 * the keys as the owner usernames a merchant manager may assign to.
	 */
	public Map<String, String> findMyMerchantManagers(Account account){
		List<Account> rs = new ArrayList<Account>();
		
		if(account.checkRole("merchant_manager")){
			 rs.add(account);
			 accountDAO.findByOwner(rs, account.getUsername(), Arrays.asList(new String[]{"merchant_manager"}), true, Arrays.asList(new String[]{"merchant_manager"}));
		}
			
			if(rs != null && rs.size() > 0){
				Map<String, String> myMerchantManagers = new LinkedHashMap<String, String>();
				 for (Account acc : rs) {
						if(acc.isMerchantManager())
							myMerchantManagers.put(acc.getUsername(), acc.getUsername()+"-"+acc.getFull_name());
					}
			    return myMerchantManagers;
			}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Account account = (Account)request.getSession().getAttribute("account_logined");
		 boolean isStaff = account.checkRole("staff") && account.checkRoles( new String[] { "admin", "operation_manager", "merchant_manager" });
		// Accounts that fail the staff check get the superclass reference data instead.
		if(isStaff){
			Map referenceData = new HashMap();
			// Manager keys are usernames, not department codes, because onSubmit resolves the
			// submitted department value with accountDAO.find as the new owner.
			if(account.checkRoles( new String[] { "admin", "operation_manager" })){
				referenceData.put("merchants", findMerchantsOfDepartment("SU0"));
				Map<String, String> mapSUManagers = new LinkedHashMap<String, String>();
				
				for(String dept : SharedConstants.DEPARTMENTS){
					if("SU0".equalsIgnoreCase(dept))
						continue;
					String suManager = findSUManagerOfDepartment(dept);
					// Departments without a business manager are left out of the list.
					if(suManager != null)
				    mapSUManagers.put(suManager, dept+" - "+suManager);
				}
				referenceData.put("managers", mapSUManagers);
			}else {
				 if(account.checkRole("merchant_manager")){
					 referenceData.put("merchants", findMyMerchants(account));
					 referenceData.put("managers", findMyMerchantManagers(account));
				 }
			}
			return referenceData;
		}
		
		return super.referenceData(request);
	}

	/**
	 * Returns null without reassigning anything when no merchant was chosen, when a merchant
	 * manager targets an owner outside their own tree, or when filtering leaves no merchants.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		
		Account account = (Account)request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff") && account.checkRoles( new String[] { "admin", "operation_manager", "merchant_manager" });
	    if(!isStaff){
	    	return new ModelAndView("redirect:/");
		}
		
		AssignMerchantForm am = (AssignMerchantForm) command;
		if(am.getMerchant() == null || "".equalsIgnoreCase(am.getMerchant())){
			return null;
		}
		
		// The form sends merchants as one comma-separated string; for example "m1,m2" becomes
		// ["m1","m2"], and the entries are not trimmed.
		String[] merchants = am.getMerchant().split(",");
		String department = am.getDepertment();
		
		// Only callers without the admin and operation-manager roles are filtered. For example, a
		// request for m1,m9 where only m1 is in the caller's list goes ahead with m1 alone.
		if(!account.checkRoles( new String[] { "admin", "operation_manager" })){
			Map<String, String> myManagers = findMyMerchantManagers(account);
			if(myManagers == null || department == null || !myManagers.containsKey(department)){
				return null;
			}
			Map<String, String> myMerchants = findMyMerchants(account);
			List<String> allowedMerchants = new ArrayList<String>();
			if(myMerchants != null){
				for(String merchant : merchants){
					if(myMerchants.containsKey(merchant))
						allowedMerchants.add(merchant);
				}
			}
			merchants = allowedMerchants.toArray(new String[allowedMerchants.size()]);
		}
		
		if(merchants.length > 0){
		 // The target owner is looked up once and shared by every merchant update below.
		 Account owner = accountDAO.find(department);
		 
		 for(String merchant : merchants){
			 // Each merchant is updated in its own try, so a failure on one is printed and the
			 // remaining merchants are still saved.
			 try {
				 Account mcAccount = accountDAO.find(merchant);
				 if(mcAccount != null){
					 mcAccount.setOwner(owner.getUsername());
					  // The merchant takes the owner's tags only when the owner has some, so its
					  // department tag follows the new owner; otherwise its existing tags stay.
					  if(owner.getTags() != null && owner.getTags().length > 0){
						  mcAccount.setTags(owner.getTags());
					  }
					  mcAccount.setUpdated_time(new Date());
					 accountDAO.update(mcAccount);
				 }
			} catch (Exception e) {
			 e.printStackTrace();
			}
		 }
		 
		// send mail
		BufferedReader reader = null;
		// Runs after all updates. The template is read from the classpath next to EmailService and
		// joined line by line without line breaks. A failure while reading or sending is printed
		// and neither undoes the updates nor changes the returned view.
		try {
		 reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream(
				"/vn/bravotra/mail/template/email_assign_merchant_template.html"), "UTF-8"));
		 StringBuffer content = new StringBuffer();
		 String line = null;
		 while ((line = reader.readLine()) != null) {
			 content.append(line);
		 }
		 
		 String body = content.toString();
		 body = body.replace("${merchant_manager}", owner.getUsername());
		 // Admins and operation managers appear as "BOM" rather than by username.
		 body = body.replace("${super_manager}", account.checkRoles( new String[] { "admin", "operation_manager" }) ? "BOM" : account.getUsername());
		 body = body.replace("${SU}", department);
		 // Merchants render in List.toString form, for example [m1, m2].
		 body = body.replace("${merchant}", Arrays.asList(merchants).toString());
		 body = body.replace("${1pay_skype}", this.onepaySkype);
		 body = body.replace("${1pay_yahoo}", this.onepayYahoo);

		 try {
			String from = "PayPortal - The simplest mobile payment platform <noreply@payportal.example>";
			String replyTo = "noreply@payportal.example";
			String to = owner.getEmail();
			// Operator accounts copy a fixed address; other accounts copy the acting user's own
			// email.
			String cc =  account.isOperator() ? "bom@payportal.example" : account.getEmail();
			String bcc = null;
			String subject = "[PayPortal] Giao phat trien kinh doanh merchant "+Arrays.asList(merchants).toString()+" cho "+department;
			EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
			emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);
		  } catch (Exception e) {
			 e.printStackTrace();
		  }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed here whether or not building or sending the mail succeeded.
			if(reader != null){
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		 
		 // The form object reaches the success view under the name "am".
		 return new ModelAndView(getSuccessView(), "am", am);
		}
		
		return null;
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The superclass runs before the role check; for non-staff its view is dropped in favour
		// of a redirect to the root.
		ModelAndView modelAndView = super.handleRequest(request, response);

		Account account = (Account)request.getSession().getAttribute("account_logined");
	    boolean isStaff = account.checkRole("staff") && account.checkRoles( new String[] { "admin", "operation_manager", "merchant_manager" });
	    if(!isStaff){
	    	return new ModelAndView("redirect:/");
		}
	    return modelAndView;
	}
	
}
