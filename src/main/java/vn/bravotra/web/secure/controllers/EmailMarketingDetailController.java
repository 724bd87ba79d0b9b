/*
 * Shows one stored marketing email and applies the staff action named by the action parameter:
 * clone, update, approve or reject. Each action loads the record by id through the DAO, changes
 * status, times, recipients or attachments, appends to the log, saves and redirects to the
 * matching management tab; with no action, or when an action's condition fails, the record is
 * rendered in the detail view. Approve and reject require isEmailManager, update is refused for
 * status 2 and clone acts only on status 3. Form attachment paths go through filterAttachments and
 * new uploads through uploadFile, both relative to the email-marketing folder.
 */
package vn.bravotra.web.secure.controllers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.marketing.dao.EmailMarketingDAO;
import vn.bravotra.email.marketing.model.EmailMarketing;
import vn.bravotra.utils.Utils;
import vn.bravotra.vietnamese.VnUtils;

public class EmailMarketingDetailController extends AbstractProtectedController{

private String onepaySkype = "";
	
	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}

	private String onepayYahoo = "";

	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}
	
	private EmailMarketingDAO emailMarketingDAO;

	/**
	 * @param emailMarketingDAO the emailMarketingDAO to set
	 */
	public void setEmailMarketingDAO(EmailMarketingDAO emailMarketingDAO) {
		this.emailMarketingDAO = emailMarketingDAO;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,HttpServletResponse response, ModelMap model) throws Exception {
		try{
			// Check mailing permission
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// isEmailManager gates approve and reject, while isStaff gates the whole page and is
			// also exposed to the view.
			boolean isEmailManager = account.checkRole("staff")
					&& account.checkRoles(new String[] {"admin", "operation_manager"});
			
			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] {"admin", "operation_manager",
							"share_holder", "customer_care", "marketing_manager", "merchant_manager"});

			if (!isStaff) {
				return new ModelAndView("redirect:/");
			}
			
			model.put("isEmailManager", isEmailManager);
			model.put("isStaff",isStaff);
			
			// A blank or unknown id redirects to the list when getEmailMarketing returns null for
			// it.
			String id = StringUtils.trimToEmpty(request.getParameter("id"));
			EmailMarketing emailMarketing = emailMarketingDAO.getEmailMarketing(id);
			if(emailMarketing == null){
				return new ModelAndView("redirect:/protected/manage-email-marketing.html");
			}
			model.put("emailMarketing",emailMarketing);
			String action = request.getParameter("action");
			
			if("clone".equalsIgnoreCase(action)){
				// Clone mutates the loaded object: the new owner, status 0 and current times
				// replace the old values, and the same object is then saved.
				if(emailMarketing.getStatus()==3){
					//reset send status to inactive
					emailMarketing.setOwner(account.getEmail());
					emailMarketing.setSender(null);
					emailMarketing.setStatus(0);
					emailMarketing.setCreated_time(new Date());
					emailMarketing.setUpdated_time(new Date());
					emailMarketing.setSend_time(new Date());
					// The log is built before the id is cleared so it still names the source
					// record's id.
					emailMarketing.setLog("Clone from mailID='"+emailMarketing.getId()+"' by "+account.getUsername()+" at "+emailMarketing.getUpdated_time());
					emailMarketing.setId(null);
					emailMarketingDAO.save(emailMarketing);
				}
				// Redirects to the inactive tab whether or not a clone was made.
				return new ModelAndView("redirect:/protected/manage-email-marketing.html?tab=inactive");
			}
			
			// Update email
			if("update".equalsIgnoreCase(action)){
				// Records at status 2 are not editable; the request then falls through and the
				// detail view is rendered unchanged.
				if(emailMarketing.getStatus()!=2){
					// get input emails
					String to = StringUtils.trimToEmpty(request.getParameter("to"));
					Map<String, String> emails = new LinkedHashMap<String, String>();
					
					// Add input emails
					if (StringUtils.isNotEmpty(to)) {
						String[] arr = to.split("\\s|;|,");
						for (String email : arr) {
							email = StringUtils.trimToEmpty(email).toLowerCase();
							// Validate email
							if (Utils.validateEmail(email)) {
								emails.put(email, email);
							}
						}
					}
					// An empty or fully invalid to field keeps the stored recipients instead of
					// clearing them.
					if(emails.size()>0) {
						emailMarketing.setTo(emails.keySet().toArray(new String[emails.keySet().size()]));
					}
					String subject = StringUtils.trimToEmpty(request.getParameter("subject"));
					// The trimmed body replaces the stored body as typed; no template substitution
					// happens here.
					String body = StringUtils.trimToEmpty(request.getParameter("body"));
					
					String sendTimeSt = request.getParameter("send_time");
					Date sendTime = null;
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						sendTime = sdf.parse(sendTimeSt);
					} catch (Exception e) {
						sendTime = new Date();
					}
					
					// Any edit sets status back to 0, so a rejected record (status 1) edited here
					// moves to the inactive tab again.
					emailMarketing.setStatus(0);
					emailMarketing.setSubject(subject);
					emailMarketing.setBody(body);
					emailMarketing.setSend_time(sendTime);
					emailMarketing.setUpdated_time(new Date());
					List<String> attachments = new ArrayList<String>();
					// Existing attachments come from the attach parameters, then new uploads are
					// appended; if both are empty, the stored attachments are left unchanged.
					String[] attachs = filterAttachments(request.getParameterValues("attach"));
					addArrayToList(attachments,attachs);
					String attach_files[] = uploadFile(request, account); 
					addArrayToList(attachments,attach_files);
					if(attachments.size() > 0){
						emailMarketing.setAttachments(attachments.toArray(new String[0]));
					}
					String log = emailMarketing.getLog();
					// Entries are joined with an HTML line break, so the log is meant for display
					// as HTML.
					log += "<br/> Update by  "+account.getUsername()+" at "+emailMarketing.getUpdated_time();
					emailMarketing.setLog(log);
					emailMarketingDAO.save(emailMarketing);
					return new ModelAndView("redirect:/protected/manage-email-marketing.html?tab=inactive");
				}
				
			}else if("approve".equalsIgnoreCase(action)){
				// Only email manager can approve
				if(isEmailManager){
					String to = StringUtils.trimToEmpty(request.getParameter("to"));
					Map<String, String> emails = new LinkedHashMap<String, String>();
					
					// Add input emails
					if (StringUtils.isNotEmpty(to)) {
						String[] arr = to.split("\\s|;|,");
						for (String email : arr) {
							email = StringUtils.trimToEmpty(email).toLowerCase();
							// Validate email
							if (Utils.validateEmail(email)) {
								emails.put(email, email);
							}
						}
					}
					if(emails.size()>0) {
						emailMarketing.setTo(emails.keySet().toArray(new String[emails.keySet().size()]));
					}
					String subject = StringUtils.trimToEmpty(request.getParameter("subject"));
					String body = StringUtils.trimToEmpty(request.getParameter("body"));
					
					String sendTimeSt = request.getParameter("send_time");
					Date sendTime = null;
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						sendTime = sdf.parse(sendTimeSt);
					} catch (Exception e) {
						sendTime = new Date();
					}
					
					// Approve repeats the update edits but sets status 2 and records the approver
					// as sender, and redirects to the active tab.
					emailMarketing.setStatus(2);
					emailMarketing.setSubject(subject);
					emailMarketing.setBody(body);
					emailMarketing.setSend_time(sendTime);
					emailMarketing.setUpdated_time(new Date());
					emailMarketing.setSender(account.getEmail());
					List<String> attachments = new ArrayList<String>();
					String[] attachs = filterAttachments(request.getParameterValues("attach"));
					addArrayToList(attachments,attachs);
					String attach_files[] = uploadFile(request, account); 
					addArrayToList(attachments,attach_files);
					if(attachments.size() > 0){
						emailMarketing.setAttachments(attachments.toArray(new String[0]));
					}
					String log = emailMarketing.getLog();
					log += "<br/> Approve by  "+account.getUsername()+" at "+emailMarketing.getUpdated_time();
					emailMarketing.setLog(log);
					emailMarketingDAO.save(emailMarketing);
					return new ModelAndView("redirect:/protected/manage-email-marketing.html?tab=active");
				}
				
			}else if ("reject".equalsIgnoreCase(action)){
				// Only email manager can reject
				if(isEmailManager){
					// Rejection changes only status, time, sender and log; any form fields sent
					// are ignored, and this log entry carries no time.
					emailMarketing.setStatus(1);
					emailMarketing.setUpdated_time(new Date());
					emailMarketing.setSender(account.getEmail());
					String log = emailMarketing.getLog();
					log += "<br/> Reject by  "+account.getUsername();
					emailMarketing.setLog(log);
					emailMarketingDAO.save(emailMarketing);
					return new ModelAndView("redirect:/protected/manage-email-marketing.html?tab=reject");
				}
				
			}			
		}catch (Exception e) {
			// Errors are printed, and the detail view is rendered with whatever the model holds so
			// far.
			e.printStackTrace();
		}
		return new ModelAndView(getWebView(), "model", model);
	}
	
	/**
	 * Resolves each entry against the canonical email-marketing folder and keeps it only when the
	 * result lies strictly inside that folder, e.g. 'alice/a.pdf' stays while '../x' is dropped.
	 * Kept entries are returned untrimmed; addArrayToList trims them. Null input gives null, and
	 * an IOException ends the loop, returning only the entries accepted before it.
	 */
	private String[] filterAttachments(String[] attachs){
		if(attachs == null){
			return null;
		}
		List<String> result = new ArrayList<String>();
		try{
			File baseFolder = new File(new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/email-marketing").toString()).getCanonicalFile();
			for(String st : attachs){
				if(StringUtils.isBlank(st)){
					continue;
				}
				File file = new File(baseFolder, st.trim()).getCanonicalFile();
				if(file.getPath().startsWith(baseFolder.getPath() + File.separator)){
					result.add(st);
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return result.toArray(new String[0]);
	}
	
	/**
	 * Appends each non-blank entry, trimmed, to the list the caller passed in.
	 */
	private void addArrayToList(List<String> list,String[] arrays){
		if(list == null){
			list = new ArrayList<String>();
		}
		if(arrays != null && arrays.length >0){
			for(String st : arrays){
				if(StringUtils.isNotBlank(st)){
					list.add(st.trim());
				}
			}
		}
	}
	
	
	/**
	 * The cast means a non-multipart request throws ClassCastException, which is caught and gives
	 * null. Each non-empty attach_files part is saved under
	 * UPLOAD_FOLDER/email-marketing/<username> after VnUtils.removeTone and replacing every
	 * character except ASCII letters, digits and dots with '_', e.g. 'price list.pdf' becomes
	 * 'price_list.pdf'. Returns '<username>/<name>' paths, or null when nothing was saved.
	 */
	private String[] uploadFile(HttpServletRequest request,Account account){
		List<String> fileNames = new ArrayList<String>();
		try{
			// Get uploaded file
			MultipartHttpServletRequest multiPartRequest = (MultipartHttpServletRequest) request;  
	        List<MultipartFile> multiparts = multiPartRequest.getFiles("attach_files");
	        if(multiparts== null || multiparts.size()==0){
	        	return null;
	        }
	        System.out.println(multiparts.size());
	        for (MultipartFile  item : multiparts) {  
	            if(item !=null && item.getBytes() !=null && item.getBytes().length!=0){
	            	String itemName = item.getOriginalFilename();        
	            	itemName = VnUtils.removeTone(itemName).replaceAll("[^A-Za-z0-9.]","_");
		            File savedFile = new File(new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/email-marketing/").append(account.getUsername()).toString(), itemName);
		            if(!savedFile.getParentFile().exists()){
		            	savedFile.getParentFile().mkdirs();
		            }
		            // A cleaned name equal to an existing file's name overwrites that file in the
		            // user's folder.
		            FileUtils.writeByteArrayToFile(savedFile, item.getBytes());
		            fileNames.add(new StringBuilder(account.getUsername()).append("/").append(itemName).toString());
	            }
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if (fileNames.size() > 0){
			return fileNames.toArray(new String[0]);
		}
		return null;
	}

}
