/*
 * Builds and stores a marketing email job from a staff form submission. handleRequest runs first
 * on each request: it puts the account's merchant list, the .html/.htm templates found in the
 * upload email-marketing folder and an isAdmin flag into request attributes, then hands over to
 * the parent form flow. formBackingObject seeds the form with the current time, and initBinder
 * lets uploaded bytes bind to byte[] fields. onSubmit gathers recipients from the typed list and
 * the uploaded file, writes attachments under a per-user folder, builds the body from an optional
 * template and saves an EmailMarketing record with status 0 through the DAO.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.ByteArrayMultipartFileEditor;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.marketing.dao.EmailMarketingDAO;
import vn.bravotra.email.marketing.model.EmailMarketing;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.EmailMarketingForm;

public class EmailMarketingController extends AbstractProtectedFormController {

	/**
	 * Filled into templates at ${1pay_skype} and ${1pay_yahoo} as chat links; until a setter runs
	 * they are empty, so those placeholders become links with empty targets.
	 */
	private String onepaySkype = "";
	private String onepayYahoo = "";

	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}

	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}
	

	private EmailMarketingDAO emailMarketingDAO;

	public void setEmailMarketingDAO(EmailMarketingDAO emailMarketingDAO) {
		this.emailMarketingDAO = emailMarketingDAO;
	}

	/**
	 * Setup binder for multipart file upload
	 */
	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		// Lets the uploaded recipient file bind into the form's byte array, which onSubmit reads
		// through getBytes().
		binder.registerCustomEditor(byte[].class, new ByteArrayMultipartFileEditor());
	}

	/**
	 * Shared across requests; SimpleDateFormat keeps internal parsing state and is not
	 * thread-safe, so formBackingObject locks on it.
	 */
	private final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		EmailMarketingForm emailMarketingForm = new EmailMarketingForm();
		synchronized (SDF) {
			emailMarketingForm.setSend_time(SDF.format(new Date()));
		}
		return emailMarketingForm;
	}

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		try {
			// A missing session account makes the next line throw NullPointerException, which the
			// outer catch turns into redisplaying the form.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Access needs the staff role and a pass from checkRoles over these six roles; anyone
			// else is redirected to the home page.
			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] {"admin", "operation_manager", 
							"share_holder", "customer_care", "marketing_manager", "merchant_manager"});

			if (!isStaff) {
				return new ModelAndView("redirect:/");
			}

			EmailMarketingForm emailMarketingForm = (EmailMarketingForm) command;

			// Keying by address removes duplicates while keeping first-seen order, so typed
			// addresses come before those found in the file.
			Map<String, String> emails = new LinkedHashMap<String, String>();

			// Add input emails
			if (StringUtils.isNotEmpty(emailMarketingForm.getTo())) {
				String[] arr = emailMarketingForm.getTo().split("\\s|;|,");
				for (String email : arr) {
					email = StringUtils.trimToEmpty(email).toLowerCase();
					// Validate email
					if (Utils.validateEmail(email)) {
						emails.put(email, email);
					}
				}
			}

			// Add emails from file
			if (emailMarketingForm.getBytes() != null && emailMarketingForm.getBytes().length > 0) {
				// Decoded as UTF-8 whatever the uploaded file's actual encoding.
				String fileContent = new String(emailMarketingForm.getBytes(), "UTF-8");
				Matcher matcher = EMAIL_PATTERN.matcher(fileContent);
				while (matcher.find()) {
					emails.put(matcher.group(), matcher.group());
				}
			}

			// Upload attachment
			List<String> attachments = new ArrayList<String>();
			// Attachments go to UPLOAD_FOLDER/email-marketing/<username> and are recorded as
			// '<username>/<name>' relative paths, the same form EmailMarketingDetailController
			// passes through filterAttachments and uploadFile.
			if (emailMarketingForm.getAttach_files() != null && emailMarketingForm.getAttach_files().length > 0) {
				// Create directory if not exists
				String attachmentFolderPath = new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/email-marketing/").append(account.getUsername()).toString();
				File attachmentFolder = new File(attachmentFolderPath);
				if (!attachmentFolder.exists()) {
					attachmentFolder.mkdirs();
				}
				
				// save file
				attachmentFolderPath = new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/email-marketing").toString();
				for (MultipartFile file : emailMarketingForm.getAttach_files()) {
					if (file != null && file.getSize() > 0) {
						// FilenameUtils.getName keeps only the last segment of the client-supplied
						// name, so the file lands directly in the user's folder; an upload with
						// the same name overwrites the earlier file.
						String fileName = new StringBuilder(account.getUsername()).append("/").append(FilenameUtils.getName(file.getOriginalFilename())).toString();
						FileUtils.writeByteArrayToFile(new File(new StringBuilder(attachmentFolderPath).append("/").append(fileName).toString()), file.getBytes());
						attachments.add(fileName);
					}
				}
			}
			
			// This check comes after attachments are written, so a submission with no usable
			// recipient still leaves its attachment files on disk.
			if (emails.size() == 0) {
				errors.reject("email.merchants.empty", "Hãy chọn người gửi.");
				return showForm(request, errors, getFormView());
			}

			// create object to send email
			String from = "Example Payments - The simplest payment platform <noreply@payments.example>";
			String replyTo = "info@payments.example";
			String cc = null;
			String bcc = null;
			String subject = StringUtils.trimToEmpty(emailMarketingForm.getSubject());
			String body = emailMarketingForm.getContent();
			// With a template chosen, the typed content fills the ${content} placeholder instead
			// of being the whole body; the template name is cut to its last segment, so only files
			// directly in the email-marketing folder are read.
			if (!StringUtils.isBlank(emailMarketingForm.getTemplate())) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/email-marketing/").append("/").append(FilenameUtils.getName(emailMarketingForm.getTemplate())).toString()), "UTF-8"));
				StringBuffer content = new StringBuffer();
				String line = null;
				// readLine drops line terminators, so template lines are joined with nothing
				// between them.
				while ((line = reader.readLine()) != null) {
					content.append(line);
				}
				reader.close();

				body = content.toString();
				body = body.replace("${1pay_skype}", new StringBuilder("<a href=\"skype:").append(onepaySkype).append("?chat\">").append(onepaySkype).append("</a>").toString());
				body = body.replace("${1pay_yahoo}", new StringBuilder("<a href=\"ymsgr:sendim?").append(onepayYahoo).append("\">").append(onepayYahoo).append("</a>").toString());
				// Content is substituted after the two contact placeholders but before
				// ${merchant}, so a ${merchant} typed into the content is also replaced, while
				// contact placeholders in it stay as typed.
				body = body.replace("${content}", emailMarketingForm.getContent());
				body = body.replace("${merchant}", "bạn");
			}

			// Parse send time, default to now
			String sendTimeSt = request.getParameter("send_time");
			Date sendTime = null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				sendTime = sdf.parse(sendTimeSt);
			} catch (Exception e) {
				sendTime = new Date();
			}

			EmailMarketing emailMarketing = new EmailMarketing();
			emailMarketing.setType("");
			emailMarketing.setFrom(from);
			emailMarketing.setReplyTo(replyTo);
			emailMarketing.setTo(emails.keySet().toArray(new String[emails.keySet().size()]));
			emailMarketing.setSubject(subject);
			emailMarketing.setBody(body);
			emailMarketing.setOwner(account.getEmail());
			emailMarketing.setSender(null);
			emailMarketing.setLog(new StringBuilder(account.getUsername()).append(" create email.").toString());
			// New records start at status 0, which EmailMarketingDetailController sends to the
			// inactive tab and can move to 2 on approval or 1 on rejection.
			emailMarketing.setStatus(0);
			emailMarketing.setSend_time(sendTime);
			emailMarketing.setCreated_time(new Date());
			emailMarketing.setUpdated_time(new Date());
			if (attachments.size() > 0) {
				emailMarketing.setAttachments(attachments.toArray(new String[0]));
			}
			emailMarketingDAO.save(emailMarketing);

			// Return to dataview
			if (account.checkRoles(new String[] {"admin", "operation_manager"})) {
				return new ModelAndView("redirect:/protected/manage-email-marketing.html?tab=inactive");
			}
		} 
		catch (Exception e) {
			// Any failure, including file I/O, redisplays the form with the bound errors; files
			// written before the failure stay on disk.
			e.printStackTrace();
			return showForm(request, errors, getFormView());
		}

		return new ModelAndView(getSuccessView());
	}

	/**
	 * With no account in session, only isAdmin is set (false) before delegating to the parent
	 * flow.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Get own merchants of the logged-in account
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = false;
		if (account != null) {
			// This list leaves out merchant_manager, which onSubmit accepts, so such an account
			// sees isAdmin false here but can still submit.
			isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] {"admin", "operation_manager",
							"share_holder", "customer_care", "marketing_manager"});
			// A null result becomes an empty list, and the account's own username is added if
			// absent, so the list always holds at least that name.
			List<String> myOwnMerchants = findMyOwnMerchants(account);
			if(myOwnMerchants == null){
				myOwnMerchants = new ArrayList<String>();
			}
			if(!myOwnMerchants.contains(account.getUsername())){
				myOwnMerchants.add(account.getUsername());
			}
			request.setAttribute("merchants",myOwnMerchants);
			// get all email template in server
			try {
				String emailMarketingPath = new StringBuilder(SharedConstants.UPLOAD_FOLDER).append("/email-marketing")
						.toString();
				File emailMarketingFolder = new File(emailMarketingPath);
				// mkdir creates only the last directory level; if the folder still does not exist,
				// list returns null and emailTemplates is set to null.
				if (!emailMarketingFolder.exists()) {
					emailMarketingFolder.mkdir();
				}
				// Matches names ending in .html or .htm, case-sensitively, directly in the folder;
				// onSubmit later opens the chosen name from this same folder.
				String emailTemplates[] = emailMarketingFolder.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.endsWith(".html") || name.endsWith(".htm")) {
							return true;
						}
						return false;
					}
				});
				request.setAttribute("emailTemplates", emailTemplates);
			} catch (Exception e) {
			}
		}

		request.setAttribute("isAdmin", isStaff);

		return super.handleRequest(request, response);
	}
}
