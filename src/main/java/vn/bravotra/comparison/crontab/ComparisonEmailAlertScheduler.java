/*
 * Turns comparison status-change logs into notification emails. run pulls the pending logs and
 * loads each comparison and the accounts around it. It picks recipients by the log's before and
 * after status pair, renders an HTML body from a classpath template and hands it to the email
 * service. Recipients mix accounts found through the account DAO (the acting user, the merchant,
 * the merchant's owner and, when that owner is a biz staff account, the owner's own owner) with
 * addresses configured per role. Two transitions also attach an Excel sheet built with jXLS and
 * sent Base64-encoded. The DAOs, email service and role map must be injected through the setters
 * before run is called.
 */
package vn.bravotra.comparison.crontab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.dao.ComparisonLogDAO;
import vn.bravotra.comparison.model.ChargingComparisonDiscount;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.model.ComparisonLog;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.secure.controllers.ExportComparisonController;

/**
 * Configured only by setter injection; every instance field is a collaborator or configuration,
 * and run keeps each log's data in locals.
 */
public class ComparisonEmailAlertScheduler {
	private AccountDAO accountDAO; 
	private ComparisonDAO comparisonDAO;
	private ComparisonLogDAO comparisonLogDAO;
	private EmailService emailService;
	/**
	 * Maps a role name to that role's addresses; getEmails only ever reads the keys bookkeeper,
	 * billing, operator and observer.
	 */
	private Map<String, List<String>> emails;

	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	public void setComparisonLogDAO(ComparisonLogDAO comparisonLogDAO) {
		this.comparisonLogDAO = comparisonLogDAO;
	}

	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}
	
	public void setEmails(Map<String, List<String>> emails) {
		this.emails = emails;
	}
	
	/**
	 * Merges the configured addresses of the given roles into a new list. With roles {observer,
	 * other} and observer mapped to two addresses, the result has two elements: other is dropped
	 * because it is outside the known set. A known role with no map entry adds nothing, so the
	 * result can be an empty list. A null or empty array gives null, but every caller here passes
	 * a one-element array. The list is built fresh on each call, so callers may add to it without
	 * touching the map.
	 */
	private List<String> getEmails(String[] roles){
		if(roles != null && roles.length >0){
			List<String> rs = new ArrayList<String>();
			for(String role : roles){
				// Role names outside this fixed set are skipped even if the map holds them.
				if(Arrays.asList("bookkeeper","billing","operator","observer").contains(role)){
					List<String> tmp = emails.get(role);
					if(tmp!=null){
						rs.addAll(tmp);
					}
				}
			}
			return rs;
		} else {
			return null;
		}
	}
	
	/**
	 * Handles every pending log in one pass. It is synchronized so overlapping triggers on this
	 * instance run one after another instead of reading the same pending logs at the same time.
	 */
	public synchronized void run (){
		// The DAO decides which logs are pending; a null or empty result ends the run without
		// doing anything.
		List<ComparisonLog> comparisonLogs = comparisonLogDAO.findComparisonLog4Alert();
		if(comparisonLogs != null && comparisonLogs.size() > 0){
			for(ComparisonLog comparisonLog : comparisonLogs){
				// Each log gets its own try, so a failure on one log is printed and the loop goes
				// on to the next.
				try{
					// The stored id is trimmed before lookup. When no comparison is found, no mail
					// is sent, but the finally block still flags the log.
					ComparisonInfo comparisonInfo = comparisonDAO.findById(comparisonLog.getComparison_id().trim());
					if(comparisonInfo != null){
						Account accActor = accountDAO.find(StringUtils.trimToEmpty(comparisonLog.getUsername()));
						
						Account accMerchant = null;
						Account bizStaff = null;
						Account bizStaffManager = null;
						// Builds the chain merchant, then owner, then owner's owner. The
						// merchant's owner is used as a recipient whatever its type. Only the
						// lookup one level higher depends on isBizStaff, so bizStaffManager stays
						// null when the owner is not biz staff.
						accMerchant = accountDAO.find(StringUtils.trimToEmpty(comparisonInfo.getMerchant()));
						if(accMerchant != null){
							bizStaff = accountDAO.find(StringUtils.trimToEmpty(accMerchant.getOwner()));
							if(bizStaff != null && bizStaff.isBizStaff()){
								bizStaffManager = accountDAO.find(StringUtils.trimToEmpty(bizStaff.getOwner()));
							}
						}
							
						String reason = comparisonLog.getReason();
						if(reason!=null && !"".equalsIgnoreCase(reason) && reason.length()>0){
							reason = new StringBuilder("với lý do: ").append(reason).toString();
						}
						
						//Yêu cầu duyệt sơ bộ
						if((comparisonLog.getStatus_before() == 0 && comparisonLog.getStatus_after() == 2) ||
								(comparisonLog.getStatus_before() == 1 && comparisonLog.getStatus_after() == 2)
								){
							// The status pairs tested by the blocks below are all distinct, so at
							// most one block runs per log, and a pair not listed sends nothing.
							// Moving into status 2 from 0 or 1 mails the merchant's owner. The
							// owner's manager, operators and bookkeepers go in cc and observers in
							// bcc.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							// Replies default to the acting user's address. The blocks that mail
							// the merchant switch replyTo to the first bookkeeper or billing
							// address when one is configured.
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							// bcc starts as a fresh observer list from getEmails, which the later
							// blocks extend with add and addAll.
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(bizStaff != null){
								// A null email becomes an empty string here; the recipient is not
								// skipped.
								to.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								cc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							
							// getEmails is called again for the addAll. Each call returns a new
							// list with the same content, so the null check and the copy see the
							// same addresses.
							if(getEmails(new String[]{"operator"})!=null)
								cc.addAll(getEmails(new String[]{"operator"}));
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));

							String subject = "[Zenvo.example] Yêu cầu duyệt sơ bộ đối soát.";
							// The body comes from the common template for the comparison's
							// contract type, and the action label fills the ${action} slot exactly
							// as passed.
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Yêu cầu duyệt sơ bộ đối soát", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Duyệt sơ bộ
						if(comparisonLog.getStatus_before() == 2 && comparisonLog.getStatus_after() == 4){
							// Status 2 to 4 sends two mails. The first is the common notice to
							// bookkeepers, with the owner chain and operators in cc. The second is
							// a confirmation request with the sheet attached, sent to the merchant
							// itself.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								to.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								cc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								cc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								cc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Duyệt sơ bộ đối soát.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Duyệt sơ bộ đối soát", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
							
							//Send attachment to Merchant for confirmation
							replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							// For the second mail the lists are rebuilt from scratch, so no
							// recipient of the first mail carries over. The merchant is the only
							// direct recipient, and every internal party, bookkeepers included, is
							// in bcc so none of their addresses show to the merchant.
							to = new ArrayList<String>();
							cc = new ArrayList<String>();
							bcc = getEmails(new String[]{"observer"});
							
							// When at least one bookkeeper is configured, replies go to the first
							// one in the configured list instead of the acting user.
							if(getEmails(new String[]{"bookkeeper"})!=null && getEmails(new String[]{"bookkeeper"}).size()>0){
								replyTo = getEmails(new String[]{"bookkeeper"}).get(0);
							}
							
							if(accMerchant != null){
								to.add(StringUtils.trimToEmpty(accMerchant.getEmail()));
							}
														
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								bcc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));
							
							String title = "[Zenvo.example] Yêu cầu xác nhận đối soát thanh toán.";
							String content = getMerchantConfirmPreliminaryEmailContent(comparisonInfo);
							// getAttachment returns the generated sheet as fileName:base64, or
							// null if it could not be built; the value goes to the eight-argument
							// sendEmail unchanged.
							String attachments = getAttachment(comparisonInfo);
							emailService.sendEmail(from, replyTo, to,cc, bcc, title, content, attachments);
						}
						
						//Hủy duyệt sơ bộ
						if((comparisonLog.getStatus_before() == 2 && comparisonLog.getStatus_after() == 3)){
							// Status 2 to 3 mails the bookkeepers directly and also lists them in
							// cc, beside the owner chain and operators.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								to.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								cc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								cc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								cc.addAll(getEmails(new String[]{"operator"}));
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));

							String subject = "[Zenvo.example] Hủy duyệt sơ bộ đối soát.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Hủy duyệt sơ bộ đối soát", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Merchant xác nhận
						if(comparisonLog.getStatus_before() == 4 && comparisonLog.getStatus_after() == 6){
							// Status 4 to 6 and status 4 to 5 differ only in subject and action
							// text. Bookkeepers receive the mail, cc stays empty, and the owner
							// chain and operators are in bcc.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								to.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Merchant xác nhận.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Merchant xác nhận", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Merchant hủy xác nhận
						if(comparisonLog.getStatus_before() == 4 && comparisonLog.getStatus_after() == 5){
							// Same recipients and reply address as the 4 to 6 block above.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								to.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Merchant hủy xác nhận.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Merchant hủy xác nhận", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Duyệt chính thức
						if(comparisonLog.getStatus_before() == 6 && comparisonLog.getStatus_after() == 8){
							// Status 6 to 8 goes to the merchant with bookkeepers and billing in
							// cc and the internal parties in bcc. Replies go to the first
							// bookkeeper when one exists.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"bookkeeper"})!=null && getEmails(new String[]{"bookkeeper"}).size()>0){
								replyTo = getEmails(new String[]{"bookkeeper"}).get(0);
							}
							
							if(accMerchant != null){
								to.add(StringUtils.trimToEmpty(accMerchant.getEmail()));
							}
														
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(getEmails(new String[]{"billing"})!=null)
								cc.addAll(getEmails(new String[]{"billing"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Duyệt chính thức đối soát.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Duyệt chính thức đối soát", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Hủy duyệt chính thức
						if(comparisonLog.getStatus_before() == 6 && comparisonLog.getStatus_after() == 7){
							// Same as the 6 to 8 block, except that billing addresses are not
							// copied.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"bookkeeper"})!=null && getEmails(new String[]{"bookkeeper"}).size()>0){
								replyTo = getEmails(new String[]{"bookkeeper"}).get(0);
							}
							
							if(accMerchant != null){
								to.add(StringUtils.trimToEmpty(accMerchant.getEmail()));
							}
														
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Hủy duyệt chính thức.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Hủy duyệt chính thức", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Thực hiện thanh toán đối soát
						if(comparisonLog.getStatus_before() == 8 && comparisonLog.getStatus_after() == 10){
							// Status 8 to 10 sends two mails, and both reply to the first billing
							// address when one exists. The first is the common notice to
							// bookkeepers. The second is a payment alert to the merchant with the
							// sheet attached.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"billing"})!=null && getEmails(new String[]{"billing"}).size()>0){
								replyTo = getEmails(new String[]{"billing"}).get(0);
							}
							
							if(getEmails(new String[]{"bookkeeper"})!=null)
								to.addAll(getEmails(new String[]{"bookkeeper"}));
														
							if(bizStaff != null){
								cc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								cc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								cc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Thực hiện thanh toán đối soát.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Thực hiện thanh toán đối soát", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
							
							//Send attachment to Merchant for confirmation
							replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							// The lists are rebuilt for the merchant mail. Bookkeepers stay in the
							// visible cc here, unlike the 2 to 4 merchant mail where they are in
							// bcc.
							to = new ArrayList<String>();
							cc = new ArrayList<String>();
							bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"billing"})!=null && getEmails(new String[]{"billing"}).size()>0){
								replyTo = getEmails(new String[]{"billing"}).get(0);
							}
							
							if(accMerchant != null){
								to.add(StringUtils.trimToEmpty(accMerchant.getEmail()));
							}
														
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));
							
							String title = "[Zenvo.example] Yêu cầu xác nhận Zenvo đã thanh toán.";
							// Uses the fixed billing alert template, which fills fewer fields than
							// the common template.
							String content = getBillingAlertEmailContent(comparisonInfo);
							String attachments = getAttachment(comparisonInfo);
							emailService.sendEmail(from, replyTo, to,cc, bcc, title, content, attachments);
						}
						
						//Hủy thanh toán đối soát
						if((comparisonLog.getStatus_before() == 8 && comparisonLog.getStatus_after() == 9)){
							// Status 8 to 9 reports to the merchant with bookkeepers in cc and the
							// internal parties in bcc. Replies go to the first billing address
							// when one is set.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"billing"})!=null && getEmails(new String[]{"billing"}).size()>0){
								replyTo = getEmails(new String[]{"billing"}).get(0);
							}							
							
							if(accMerchant != null){
								to.add(StringUtils.trimToEmpty(accMerchant.getEmail()));
							}
														
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Hủy thanh toán đối soát.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Hủy thanh toán đối soát", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Merchant xác nhận đã nhận tiền
						if(comparisonLog.getStatus_before() == 10 && comparisonLog.getStatus_after() == 12){
							// Status 10 to 12 and status 10 to 11 mail billing directly, with
							// bookkeepers in cc and the owner chain and operators in bcc.
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"billing"})!=null)
								to.addAll(getEmails(new String[]{"billing"}));
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Merchant xác nhận đã nhận tiền.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Merchant xác nhận đã nhận tiền", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
						
						//Merchant hủy xác nhận đã nhận tiền
						if(comparisonLog.getStatus_before() == 10 && comparisonLog.getStatus_after() == 11){
							String from = "Zenvo.example - The simplest mobile payment platform <noreply@zenvo.example>";
							String replyTo = StringUtils.trimToEmpty(accActor.getEmail());
							List<String> to = new ArrayList<String>();
							List<String> cc = new ArrayList<String>();
							List<String> bcc = getEmails(new String[]{"observer"});
							
							if(getEmails(new String[]{"billing"})!=null)
								to.addAll(getEmails(new String[]{"billing"}));
							if(getEmails(new String[]{"bookkeeper"})!=null)
								cc.addAll(getEmails(new String[]{"bookkeeper"}));
							
							if(bizStaff != null){
								bcc.add(StringUtils.trimToEmpty(bizStaff.getEmail()));
							}
							if(bizStaffManager != null){
								bcc.add(StringUtils.trimToEmpty(bizStaffManager.getEmail()));
							}
							if(getEmails(new String[]{"operator"})!=null)
								bcc.addAll(getEmails(new String[]{"operator"}));

							String subject = "[Zenvo.example] Merchant hủy xác nhận đã nhận tiền.";
							String body = getMailContent(comparisonInfo, comparisonLog.getUsername(), "Merchant hủy xác nhận đã nhận tiền", comparisonLog.getReason());						
							emailService.sendEmail(from, replyTo, to,cc, bcc, subject, body);
						}
					}
					
				} catch (Exception e) {
					// Errors from lookups, template loading, attachment building or sending are
					// only printed; nothing is retried.
					e.printStackTrace();
				} finally {
					// Runs after success, after failure and when no comparison was found, so a log
					// whose mail failed is still marked as alerted.
					comparisonLogDAO.update(comparisonLog.getId(), "is_alert", true);
				}
			}
		}		
	}
	
	/**
	 * Renders the merchant confirmation body for status 2 to 4. The whole template path is
	 * lower-cased, so contract type B2_CN selects comparison_merchant_confirm_b2_cn.html.
	 * String.replace swaps every literal occurrence of each key. The closing brace in each key
	 * keeps ${amount_merchant_received} from matching inside
	 * ${amount_merchant_received_after_free}, so the order of the replacements does not matter.
	 */
	private String getMerchantConfirmPreliminaryEmailContent(ComparisonInfo comparisonInfo) throws UnsupportedEncodingException{
		if(comparisonInfo == null) return null;

		String mail_template = StringUtils.lowerCase(new StringBuilder("/vn/bravotra/mail/template/")
																				.append("comparison_merchant_confirm_")
																				.append(comparisonInfo.getContract_type())
																				.append(".html")
																				.toString());
		
		// The leading slash makes the path absolute, so it resolves from the classpath root even
		// though the lookup goes through EmailService's class. A missing template gives a null
		// stream, the reader constructor throws, and run's catch ends that log's processing.
		BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream(mail_template),"UTF-8"));
		StringBuffer content = new StringBuffer();
		String line = null;
		try {
			// readLine drops line terminators and nothing is added between lines, so the last word
			// of one template line runs into the first word of the next.
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			// After a read error the lines read so far are still rendered.
			e.printStackTrace();
		}
		
		String body = content.toString();
		// The comparison id goes into ${link} without escaping, while the merchant name and bank
		// fields below are HTML-escaped.
		body = body.replace("${link}", comparisonInfo.getId());
		body = body.replace("${from_date}", dtFormat.format(comparisonInfo.getComparison_start()));
		body = body.replace("${to_date}", dtFormat.format(comparisonInfo.getComparison_end()));
		body = body.replace("${account}", StringEscapeUtils.escapeHtml(comparisonInfo.getMerchant()));
		body = body.replace("${sum_total_received}", formatNumber(comparisonInfo.getSum_total_received()));
		body = body.replace("${vat_tax}", formatNumber(comparisonInfo.getVat_tax()));
		body = body.replace("${amount_merchant_received}", formatNumber(comparisonInfo.getAmount_merchant_received()));
		
		body = body.replace("${sum_fee}", formatNumber(comparisonInfo.getSum_fee()));
		body = body.replace("${fee_open}", formatNumber(comparisonInfo.getFee_open()));
		body = body.replace("${fee_maintain}", formatNumber(comparisonInfo.getFee_maintain()));
		body = body.replace("${fee_chargeback}", formatNumber(comparisonInfo.getFee_chargeback()));
		body = body.replace("${fee_other}", formatNumber(comparisonInfo.getFee_other()));
		body = body.replace("${amount_merchant_received_after_free}", formatNumber(comparisonInfo.getAmount_merchant_received_after_free()));

		body = body.replace("${advance_payment}", formatNumber(comparisonInfo.getAdvance_payment()));

		body = body.replace("${amount_merchant_final_received}", formatNumber(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${amount_merchant_final_received_text}", Utils.numberToText(comparisonInfo.getAmount_merchant_final_received()));
		
		// Only contract types B2_CN and C_CN fill the discount fields; for any other type,
		// ${sum_discount} placeholders stay in the body as written.
		if("B2_CN".equalsIgnoreCase(comparisonInfo.getContract_type()) || "C_CN".equalsIgnoreCase(comparisonInfo.getContract_type())){
			body = body.replace("${sum_discount}", formatNumber(comparisonInfo.getSum_discount()));
			List<ChargingComparisonDiscount> chargingComparisonDiscounts = comparisonInfo.getChargingComparisonDiscounts();
			ChargingComparisonDiscount chargingComparisonDiscount = null;
			String sum_discount_elements ="";
			// Each discount becomes one styled line showing the service, the rate followed by a
			// percent sign and the formatted amount. The lines are numbered from II.1 in list
			// order, so two discounts give II.1 and II.2.
			for (int i = 0; i < chargingComparisonDiscounts.size(); i++) {
				chargingComparisonDiscount = chargingComparisonDiscounts.get(i);
				sum_discount_elements += new StringBuilder()
										.append("<div style=\"font-size:12pt;font-family:'Times New Roman',serif;margin:0in 0in 0.0001pt; padding-left:30px;\">")
										.append("<span style=\"font-size:10pt;font-family:Arial,sans-serif;color:rgb(34,34,34)\">II.").append((i+1)).append(" - Số tiền chiết khấu đặc biệt từ ")
										.append(chargingComparisonDiscount.getChargingService()).append("(").append(chargingComparisonDiscount.getDiscountRate()).append("%)").append(" ").append(formatNumber(chargingComparisonDiscount.getDiscount())).append(" đồng")
										.append("<u></u><u></u>")
										.append("</span></div>").toString();
			}
			body = body.replace("${sum_discount_elements}", sum_discount_elements);
		}
		
		String bank_account_holder = "";
		String bank_account_number= "";
		String bank_name= "";
		String bank_branch= "";
		
		// Bank details come from a fresh lookup of the merchant account. Each field stays empty
		// when the account has no billing information, and trimToEmpty turns null fields into
		// empty strings.
		Account mcAccount = accountDAO.find(comparisonInfo.getMerchant());
		BillingInformation billingInformation = mcAccount.getBillingInformation();
		if(billingInformation !=null){
			bank_account_holder = StringUtils.trimToEmpty(billingInformation.getBank_account_holder());
			bank_account_number = StringUtils.trimToEmpty(billingInformation.getBank_account_number());
			bank_name = StringUtils.trimToEmpty(billingInformation.getBank_name());
			bank_branch = StringUtils.trimToEmpty(billingInformation.getBank_branch());
		}
		
		body = body.replace("${bank_account_holder}", StringEscapeUtils.escapeHtml(bank_account_holder));
		body = body.replace("${bank_account_number}", StringEscapeUtils.escapeHtml(bank_account_number));
		body = body.replace("${bank_name}", StringEscapeUtils.escapeHtml(bank_name));
		body = body.replace("${bank_branch}", StringEscapeUtils.escapeHtml(bank_branch));
		return body;
	}
	
	/**
	 * Renders the payment alert body for status 8 to 10 from one fixed template. It fills the id,
	 * the final amount in digits and in Utils.numberToText form, the period, and the escaped
	 * merchant name.
	 */
	private String getBillingAlertEmailContent(ComparisonInfo comparisonInfo) throws UnsupportedEncodingException{
		if(comparisonInfo == null) return null;

		String mail_template = "/vn/bravotra/mail/template/comparison_merchant_alert_billing.html";
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream(mail_template),"UTF-8"));
		StringBuffer content = new StringBuffer();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String body = content.toString();
		body = body.replace("${link}", comparisonInfo.getId());
		body = body.replace("${amount_merchant_final_received}", formatNumber(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${amount_merchant_final_received_text}", Utils.numberToText(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${from_date}", dtFormat.format(comparisonInfo.getComparison_start()));
		body = body.replace("${to_date}", dtFormat.format(comparisonInfo.getComparison_end()));
		body = body.replace("${account}", StringEscapeUtils.escapeHtml(comparisonInfo.getMerchant()));
		return body;
	}
	
	/**
	 * Renders the common notice used by every transition, from comparison_common_<type>.html with
	 * the type lower-cased. Actor, title, merchant and reason are HTML-escaped. The action is
	 * inserted exactly as given. Both ${amount} and ${sum_total_received} receive the comparison's
	 * total received.
	 */
	private String getMailContent(ComparisonInfo comparisonInfo, String actor, String action, String reason) throws UnsupportedEncodingException{
		if(comparisonInfo == null) return null;

		String mail_template = StringUtils.lowerCase(new StringBuilder("/vn/bravotra/mail/template/")
																				.append("comparison_common_")
																				.append(comparisonInfo.getContract_type())
																				.append(".html")
																				.toString());

		BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream(mail_template),"UTF-8"));
		StringBuffer content = new StringBuffer();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String body = content.toString();
		// ${user_approve} always gets the same fixed label, not a user taken from the log.
		body = body.replace("${user_approve}", "ZENVO");
		body = body.replace("${user_action}", StringEscapeUtils.escapeHtml(actor));
		body = body.replace("${action}", action);
		body = body.replace("${title}", StringEscapeUtils.escapeHtml(comparisonInfo.getTitle()));
		body = body.replace("${amount}", formatNumber(comparisonInfo.getSum_total_received()));
		body = body.replace("${link}", comparisonInfo.getId());
		
		body = body.replace("${from_date}", dtFormat.format(comparisonInfo.getComparison_start()));
		body = body.replace("${to_date}", dtFormat.format(comparisonInfo.getComparison_end()));
		body = body.replace("${sum_total_received}", formatNumber(comparisonInfo.getSum_total_received()));
		body = body.replace("${account}", StringEscapeUtils.escapeHtml(comparisonInfo.getMerchant()));
		body = body.replace("${vat_tax}", formatNumber(comparisonInfo.getVat_tax()));
		body = body.replace("${amount_merchant_received}", formatNumber(comparisonInfo.getAmount_merchant_received()));

		body = body.replace("${sum_fee}", formatNumber(comparisonInfo.getSum_fee()));
		body = body.replace("${fee_open}", formatNumber(comparisonInfo.getFee_open()));
		body = body.replace("${fee_maintain}", formatNumber(comparisonInfo.getFee_maintain()));
		body = body.replace("${fee_chargeback}", formatNumber(comparisonInfo.getFee_chargeback()));
		body = body.replace("${fee_other}", formatNumber(comparisonInfo.getFee_other()));
		body = body.replace("${amount_merchant_received_after_free}", formatNumber(comparisonInfo.getAmount_merchant_received_after_free()));

		body = body.replace("${advance_payment}", formatNumber(comparisonInfo.getAdvance_payment()));

		body = body.replace("${amount_merchant_final_received}", formatNumber(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${amount_merchant_final_received_text}", Utils.numberToText(comparisonInfo.getAmount_merchant_final_received()));
		
		// The same B2_CN and C_CN discount block as in the merchant confirmation renderer,
		// numbered from II.1.
		if("B2_CN".equalsIgnoreCase(comparisonInfo.getContract_type()) || "C_CN".equalsIgnoreCase(comparisonInfo.getContract_type())){
			body = body.replace("${sum_discount}", formatNumber(comparisonInfo.getSum_discount()));
			List<ChargingComparisonDiscount> chargingComparisonDiscounts = comparisonInfo.getChargingComparisonDiscounts();
			ChargingComparisonDiscount chargingComparisonDiscount = null;
			String sum_discount_elements ="";
			for (int i = 0; i < chargingComparisonDiscounts.size(); i++) {
				chargingComparisonDiscount = chargingComparisonDiscounts.get(i);
				sum_discount_elements += new StringBuilder()
										.append("<div style=\"font-size:12pt;font-family:'Times New Roman',serif;margin:0in 0in 0.0001pt; padding-left:30px;\">")
										.append("<span style=\"font-size:10pt;font-family:Arial,sans-serif;color:rgb(34,34,34)\">II.").append((i+1)).append(" - Số tiền chiết khấu đặc biệt từ ")
										.append(chargingComparisonDiscount.getChargingService()).append("(").append(chargingComparisonDiscount.getDiscountRate()).append("%)").append(" ").append(formatNumber(chargingComparisonDiscount.getDiscount())).append(" đồng")
										.append("<u></u><u></u>")
										.append("</span></div>").toString();
			}
			body = body.replace("${sum_discount_elements}", sum_discount_elements);
		}
		
		// A null reason clears the placeholder, so the raw ${reason} key never appears in the
		// mail.
		if(reason == null)
			body = body.replace("${reason}", "");
		else
			body = body.replace("${reason}", StringEscapeUtils.escapeHtml(reason));
		// Prints each rendered body to standard output.
		System.out.println(body);
		return body;
	}
	
	/**
	 * Builds the Excel comparison sheet and returns it as fileName:base64 for sendEmail. jXLS
	 * fills the template for the contract type with the comparison and today's day, month and
	 * year. The workbook is written to a temp file and read back as bytes. Any failure is printed
	 * and gives null, including a contract type outside the six mapped ones, which leaves the
	 * template path null.
	 */
	private String getAttachment(ComparisonInfo comparisonInfo){
		File tempFile = null;
		try {
	        Calendar calendar= Calendar.getInstance();
	        
			Map beans = new HashMap();
			beans.put("comparisonInfo", comparisonInfo);
			beans.put("report_day", calendar.get(Calendar.DAY_OF_MONTH));
			// Calendar.MONTH counts from 0, so one is added; March gives 3.
			beans.put("report_month", calendar.get(Calendar.MONTH)+1);
			beans.put("report_year", calendar.get(Calendar.YEAR));
			// The same text form of the final amount used by the HTML templates, exposed to the
			// sheet as number_as_text.
			beans.put("number_as_text", Utils.numberToText(comparisonInfo.getAmount_merchant_final_received()));
			
			XLSTransformer transformer = new XLSTransformer();
			String inputTemplate = null;
			if("A_B2B".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_a_b2b_template.xls"; 
			else if("A_B2C".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_a_b2c_template.xls";
			else if("B1_B2B".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_b1_b2b_template.xls";
			else if("B1_B2C".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_b1_b2c_template.xls";
			else if("B2_CN".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_b2_cn_template.xls";
			else if("C_CN".equalsIgnoreCase(comparisonInfo.getContract_type()))
				inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_c_cn_template.xls";

			Workbook workbook;
			// Try-with-resources closes the template stream once jXLS has built the workbook.
			try (InputStream templateStream = ExportComparisonController.class.getResourceAsStream(inputTemplate)) {
				workbook = transformer.transformXLS(templateStream, beans);
			}
			
			// The attachment name leaves out the random part that createTempFile adds to the file
			// on disk: for merchant m1 with c_year Y and c_month M it is doi_soat_m1_Y_M.xls.
			String fileName = new StringBuilder().append("doi_soat_").append(comparisonInfo.getMerchant()).append("_").append(comparisonInfo.getC_year()).append("_").append(comparisonInfo.getC_month()).append(".xls").toString();
			
			// The fixed prefix keeps the name above the three-character minimum that
			// createTempFile requires.
			tempFile = File.createTempFile("doi_soat_"+comparisonInfo.getMerchant()+"_"+comparisonInfo.getC_year()+"_"+comparisonInfo.getC_month(), ".xls");
			System.out.println(tempFile.getAbsolutePath());
			OutputStream os = new FileOutputStream(tempFile);
			workbook.write(os);
			os.flush();
			os.close();

			byte[] bytes = FileUtils.readFileToByteArray(tempFile);
			// Base64 output is pure ASCII, so decoding it as UTF-8 gives exactly the same
			// characters.
			String content = new String(Base64.encodeBase64(bytes),"UTF-8");
			// The name comes before the first colon and the encoded data after it.
			String attachments = new StringBuilder().append(fileName).append(":").append(content).toString();
			return attachments;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		} finally {
			// deleteOnExit only schedules removal for JVM shutdown, so each call's temp file stays
			// on disk until then.
			if(tempFile != null)
				tempFile.deleteOnExit();
		}		
	}
	
	/**
	 * Shared by the three renderers for the period dates; the pattern dd/MM/yyyy pads day and
	 * month to two digits.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Builds a one-line summary of the positive fee and deduction amounts, each as a Vietnamese
	 * label, the formatted amount and a semicolon. With advance_payment 1500, fee_open 200 and
	 * every other amount zero, it returns the advance entry then the opening-fee entry, ending
	 * with a space. Zero or negative amounts are left out, no positive amount gives "0", and null
	 * input or any exception gives an empty string.
	 */
	String getFeesComparison(ComparisonInfo comparisonInfo){
		if(comparisonInfo == null) return "";
		String result = "";
		try {
			if(comparisonInfo.getAdvance_payment() > 0){
				result += "Số tiền đã tạm ứng: " + formatNumber(comparisonInfo.getAdvance_payment()) + "; ";
			}
			
			if(comparisonInfo.getFee_open() > 0){
				result += "Phí mở mã: " + formatNumber(comparisonInfo.getFee_open()) + "; ";
			}
				
			if(comparisonInfo.getFee_maintain() > 0){
				result += "Phí duy trì mã: " + formatNumber(comparisonInfo.getFee_maintain()) + "; ";
			}
			
			if(comparisonInfo.getFee_chargeback() > 0){
				result += "Phí hoàn trả cước KH khiếu nại: " + formatNumber(comparisonInfo.getFee_chargeback()) + "; ";
			}
			
			if(comparisonInfo.getFee_other() > 0){
				result += "Phí khác: " + formatNumber(comparisonInfo.getFee_other()) + "; ";
			}

			if(comparisonInfo.getIncome_tax() > 0){
				result += "Thuế TNCN: " + formatNumber(comparisonInfo.getIncome_tax()) + "; ";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		if(result.length() == 0)
			result = "0";
		return result;
	}

	
    /**
     * Groups by thousands with no fraction digits, using the default locale's grouping separator
     * and DecimalFormat's half-even rounding. Under a comma locale 1234567.4 becomes 1,234,567,
     * and 2.5 becomes 2.
     */
    private static String formatNumber(double number){
    	String pattern = "###,###";
    	DecimalFormat myFormatter = new DecimalFormat(pattern);
    	String output = myFormatter.format(number);
    	return output;
    }
}
