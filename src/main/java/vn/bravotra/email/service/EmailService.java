package vn.bravotra.email.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

import vn.bravotra.email.dao.EmailDAO;
import vn.bravotra.email.model.Email;

/**
 * Sends HTML mail through the injected JavaMailSender (a JavaMailSenderImpl pointed at the SMTP
 * settings) and keeps each sent mail through the EmailDAO. Recipients come either as one string,
 * which may hold several addresses separated by commas, or as a list of addresses; a null or
 * empty value means nobody. Attachments come as "name:base64[,name:base64...]": the data is what
 * follows the last colon of each entry. A failure to send is thrown to the caller, and the mail is
 * then not kept.
 */
public class EmailService {
	private static final Logger logger = Logger.getLogger(EmailService.class);

	private JavaMailSender mailSender;
	private EmailDAO emailDAO;

	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}

	public void setEmailDAO(EmailDAO emailDAO) {
		this.emailDAO = emailDAO;
	}

	public void sendEmail(String from, String replyTo, String to, String cc, String bcc, String subject, String html) throws Exception {
		sendEmail(from, replyTo, to, cc, bcc, subject, html, null);
	}

	public void sendEmail(String from, String replyTo, String to, String cc, String bcc, String subject, String html, String attachments) throws Exception {
		send(from, replyTo, toList(to), toList(cc), toList(bcc), subject, html, attachments);
	}

	public void sendEmail(String from, String replyTo, List<String> to, List<String> cc, List<String> bcc, String subject, String html) throws Exception {
		sendEmail(from, replyTo, to, cc, bcc, subject, html, null);
	}

	public void sendEmail(String from, String replyTo, List<String> to, List<String> cc, List<String> bcc, String subject, String html, String attachments) throws Exception {
		send(from, replyTo, toList(to), toList(cc), toList(bcc), subject, html, attachments);
	}

	private void send(String from, String replyTo, List<String> to, List<String> cc, List<String> bcc, String subject, String html, String attachments) throws Exception {
		MimeMessage message = mailSender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(message, StringUtils.isNotEmpty(attachments), "UTF-8");
		helper.setFrom(from);
		if (StringUtils.isNotBlank(replyTo)) {
			helper.setReplyTo(replyTo);
		}
		helper.setTo(to.toArray(new String[to.size()]));
		helper.setCc(cc.toArray(new String[cc.size()]));
		helper.setBcc(bcc.toArray(new String[bcc.size()]));
		helper.setSubject(StringUtils.trimToEmpty(subject));
		helper.setText(StringUtils.trimToEmpty(html), true);

		List<String> attachmentNames = new ArrayList<String>();
		if (StringUtils.isNotEmpty(attachments)) {
			for (String attachment : attachments.split(",")) {
				int colon = attachment.lastIndexOf(':');
				if (colon > 0) {
					String name = attachment.substring(0, colon);
					byte[] data = Base64.decodeBase64(attachment.substring(colon + 1));
					helper.addAttachment(name, new ByteArrayResource(data));
					attachmentNames.add(name);
				}
			}
		}

		mailSender.send(message);
		logger.info("Sent mail \"" + subject + "\" to " + to);

		Email email = new Email();
		email.setFrom(from);
		email.setReplyTo(replyTo);
		email.setTo(to);
		email.setCc(cc);
		email.setBcc(bcc);
		email.setSubject(subject);
		email.setContent(html);
		email.setAttachments(attachmentNames);
		email.setCreated_time(new Date());
		emailDAO.save(email);
	}

	/**
	 * Splits a comma-separated string of addresses into single addresses.
	 */
	private List<String> toList(String addresses) throws Exception {
		List<String> result = new ArrayList<String>();
		if (StringUtils.isNotBlank(addresses)) {
			for (InternetAddress address : InternetAddress.parse(addresses)) {
				result.add(address.toString());
			}
		}
		return result;
	}

	private List<String> toList(List<String> addresses) throws Exception {
		List<String> result = new ArrayList<String>();
		if (addresses != null) {
			for (String address : addresses) {
				result.addAll(toList(address));
			}
		}
		return result;
	}
}
