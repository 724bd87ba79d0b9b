/*
 * Sends due marketing emails in one pass. sendEmailMarketing asks the DAO for records inside a
 * time window that reaches back durationDays. Each record that is due by now is mailed with its
 * recipients in bcc and its upload-folder attachments inlined as base64. The record is then saved
 * with status 3 and an extra log line. The DAO, the email service and the duration must be set
 * through the setters before the first call, and every failure is only logged.
 */
package vn.bravotra.web.crontab;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.marketing.dao.EmailMarketingDAO;
import vn.bravotra.email.marketing.model.EmailMarketing;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.utils.Utils;

public class EmailMarketingScheduler {

	private static Logger logger = Logger.getLogger(EmailMarketingScheduler.class);
	private EmailMarketingDAO emailMarketingDAO;
	private EmailService emailService;
	/**
	 * Negated and added to the current date to give the window start, so 7 becomes an offset of -7
	 * days; it stays 0 if setDurationDays is never called.
	 */
	private int durationDays;

	public void setEmailMarketingDAO(EmailMarketingDAO emailMarketingDAO) {
		this.emailMarketingDAO = emailMarketingDAO;
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}
	
	public void setDurationDays(int durationDays) {
		this.durationDays = durationDays;
	}

	/**
	 * True when file resolves under folder. Canonical paths fold away .. segments, and the added
	 * trailing separator keeps a sibling such as /up/email-marketing-old from matching the prefix
	 * /up/email-marketing.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	public void sendEmailMarketing() {
		try {

			// Both window ends come from the clock at the start of the pass, and toTime also
			// decides below which records are due.
			Date toTime = new Date();
			Date fromTime = Utils.getStartOfDay(Utils.dateAdd(new Date(), -1
					* durationDays));
			List<EmailMarketing> ems = emailMarketingDAO.findEmailMarketing(
					null, null, null, null, 2, fromTime, toTime, 0, 0);
			// A null result ends the pass with nothing sent.
			if (ems != null) {
				for (EmailMarketing emailMarketing : ems) {
					// Records with no send time, or one not after toTime, go out now. Later ones
					// are neither sent nor saved, so they stay as they are for a future pass.
					if (emailMarketing.getSend_time() == null
							|| emailMarketing.getSend_time().getTime() <= toTime
									.getTime()) {
						try {
							String from = "Example Pay - The simplest mobile payment platform <noreply@pay.example>";
							String replyTo = "noreply@pay.example";
							List<String> to = new ArrayList<String>();
							List<String> cc = null;
							List<String> bcc = new ArrayList<String>();
							String subject = emailMarketing.getSubject();
							String body = emailMarketing.getBody();
							String attachments = null;

							int toCount = 0;
							// The reply-to address is the only to-recipient. Sender, owner and
							// every getTo address go into bcc, so recipients do not see one
							// another; sender and owner are added only when Utils.validateEmail
							// accepts them.
							to.add(replyTo);
							if (Utils.validateEmail(emailMarketing.getSender())) {
								bcc.add(emailMarketing.getSender());
							}
							if (Utils.validateEmail(emailMarketing.getOwner())) {
								bcc.add(emailMarketing.getOwner());
							}
							for (String email : emailMarketing.getTo()) {
								try {
									bcc.add(email);
									toCount++;
								} catch (Exception e) {
									logger.info(e.toString());
								}
							}

							// attachments

							if (emailMarketing.getAttachments() != null
									&& emailMarketing.getAttachments().length > 0) {
								// Names resolve under UPLOAD_FOLDER/email-marketing. Once any
								// names are listed, attachments becomes "" rather than null, even
								// if no file passes the checks.
								String emailMarketingFolder = new StringBuilder()
										.append(
												SharedConstants.UPLOAD_FOLDER)
										.append("/email-marketing").toString();
								attachments = "";
								File emailMarketingDir = new File(emailMarketingFolder);
								for (String attachment : emailMarketing.getAttachments()) {
									File attachFile = new File(
											new StringBuilder()
													.append(
															emailMarketingFolder)
													.append("/").append(
															attachment)
													.toString());
									// A name that resolves outside the folder, or a file that does
									// not exist, is skipped without a log line.
									if (isInsideFolder(emailMarketingDir, attachFile)
											&& attachFile.exists()) {
										byte[] bytes = FileUtils
												.readFileToByteArray(attachFile);
										String content = new String(
												Base64.encodeBase64(bytes),
												"UTF-8");
										// Joins name:base64 pairs with commas: a.pdf then b.png
										// gives a.pdf:<base64>,b.png:<base64>. Base64 text never
										// holds a colon or a comma.
										if (attachments.length() > 0) {
											attachments = new StringBuilder()
													.append(attachments)
													.append(",").toString();
										}
										attachments = new StringBuilder()
												.append(attachments).append(
														attachFile.getName())
												.append(":").append(content)
												.toString();
									}
								}
							}
							emailService
									.sendEmail(from, replyTo, to, cc, bcc,
											subject, body, attachments);
							// Status, log and updated time are written only after sendEmail
							// returns. If it throws, the record is not saved.
							emailMarketing.setStatus(3);
							String log = new StringBuilder().append(
									emailMarketing.getLog()).append(
									"<br /> Send mail is OK by auto tool!")
									.toString();
							emailMarketing.setLog(log);
							emailMarketing.setUpdated_time(new Date());
							emailMarketingDAO.save(emailMarketing);

						} catch (Exception e) {
							// A failure in one record is logged and the loop moves on to the next
							// record.
							logger.info(e.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			// Catches failures outside the per-record block, such as the query itself or a DAO
			// left null because its setter was never called.
			logger.info(e.toString());
		}
	}
}
