/*
 * Sends notification emails for provider comparison records whose status has changed. run pulls
 * pending log entries from the log DAO and maps each (status_before, status_after) pair to a
 * subject, an action label and recipient groups. It then calls sendMailAlert, and for the 2→4 pair
 * also sendMailConfirmMerchant. Each sender loads the comparison record by the log's trimmed
 * comparison id. It fills an HTML classpath template by literal ${...} replacement and passes the
 * result to EmailService. The merchant confirmation also renders a jxls Excel report and attaches
 * it as "fileName:base64". The DAOs, email service and mail lists are injected through setters,
 * and run needs them set before it is called.
 */
package vn.bravotra.provider.comparison.crontab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

import vn.bravotra.email.service.EmailService;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonLogDAO;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.provider.comparison.model.ProviderComparisonLog;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.secure.controllers.ExportProviderComparisonController;

/**
 * Stateless per call apart from the injected collaborators and lists, so one instance can be
 * reused across scheduled runs.
 */
public class ProviderComparisonEmailAlertScheduler {
	// DANH SACH MAIL CHI TRACH NHIEM KE TOAN DOI SOAT
	private List<String> listMailBookkeeper;

	// DANH SACH MAIL CHI TRACH NHIEM ADMIN DOI SOAT
	private List<String> listMailOperator;

	// DANH SACH MAIL CHI TRACH NHIEM ADMIN THANH TOAN - KE TOAN THANH TOAN
	private List<String> listMailBilling;

	// DANH SACH MAIL DEFAULT_CC
	private List<String> listDefaultCC;

	// DANH SACH MAIL DEFAULT_MERCHANT
	private List<String> listDefaultMerchant;

	/**
	 * Receives every outgoing message; both the six-argument-plus-attachment and the
	 * seven-argument sendEmail overloads are used.
	 */
	private EmailService emailService;

	/**
	 * Supplies the pending log entries and records the is_alert flag after each one is handled.
	 */
	private ProviderComparisonLogDAO providerComparisonLogDAO;
	/**
	 * Looked up by comparison id in every sender to get the figures placed into templates and the
	 * Excel report.
	 */
	private ProviderComparisonDAO providerComparisonDAO;

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	/**
	 * Returns "fileName:base64Content" for the generated report, or null if any step throws, since
	 * the catch swallows every exception. The beans map feeds the jxls template: the comparison
	 * itself, today's day/month/year, and the final merchant amount spelled out by
	 * Utils.numberToText.
	 */
	private String getAttachment(ProviderComparison comparisonInfo) {

		File tempFile = null;
		try {
			Calendar calendar = Calendar.getInstance();

			Map beans = new HashMap();
			beans.put("comparisonInfo", comparisonInfo);
			beans.put("report_day", calendar.get(Calendar.DATE));
			// Calendar.MONTH is zero-based, so +1 yields 1–12 as people read it.
			beans.put("report_month", calendar.get(Calendar.MONTH) + 1);
			beans.put("report_year", calendar.get(Calendar.YEAR));
			beans.put("number_as_text", Utils.numberToText(comparisonInfo
					.getAmount_merchant_final_received()));

			XLSTransformer transformer = new XLSTransformer();
			String inputTemplate = null;
			// The comparison is case-insensitive, so "a_b2b" also matches; any other contract type
			// leaves inputTemplate null.
			if ("A_B2B".equalsIgnoreCase(comparisonInfo.getContract_type())) {
				inputTemplate = "/vn/bravotra/provider/comparison/jxls/template/comparison_a_b2b_template.xls";
			}

			Workbook workbook = transformer.transformXLS(
					ExportProviderComparisonController.class
							.getResourceAsStream(inputTemplate), beans);

			// This is the name the recipient sees. The temp file below gets extra random
			// characters from createTempFile, so its on-disk name differs.
			String fileName = "doi_soat_" + comparisonInfo.getProvider() + "_"
					+ comparisonInfo.getC_year() + "_"
					+ comparisonInfo.getC_month() + ".xls";

			tempFile = File.createTempFile("doi_soat_"
					+ comparisonInfo.getProvider() + "_"
					+ comparisonInfo.getC_year() + "_"
					+ comparisonInfo.getC_month(), ".xls");

			System.out.println(tempFile.getAbsolutePath());

			// The workbook must be fully written and closed before the file is read back, or the
			// bytes read next could be incomplete.
			OutputStream os = new FileOutputStream(tempFile);
			workbook.write(os);
			os.flush();
			os.close();

			byte[] bytes = FileUtils.readFileToByteArray(tempFile);
			// Base64 output is pure ASCII, so decoding it as UTF-8 gives the same characters.
			String content = new String(Base64.encodeBase64(bytes), "UTF-8");

			// The colon separates the attachment name from its encoded body in the single string
			// handed to sendEmail.
			String attachments = fileName + ":" + content;

			return attachments;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// deleteOnExit only schedules removal when the JVM stops, so each call leaves its temp
			// file on disk until then.
			if (tempFile != null) {
				tempFile.deleteOnExit();
			}
		}
	}

	/**
	 * synchronized keeps two overlapping invocations on this instance from sending mail for the
	 * same batch twice. Recipient strings are built once per run and reused for every entry.
	 */
	public synchronized void run() {
		List<ProviderComparisonLog> comparisonLogs = providerComparisonLogDAO
				.findProviderComparisonLog4Alert();
		// A null or empty result means nothing to send, and no entries are flagged.
		if (comparisonLogs != null && comparisonLogs.size() > 0) {

			String listMailBookkeeper_ = getListEmailString(listMailBookkeeper);
			String listMailOperator_ = getListEmailString(listMailOperator);
			String listMailBilling_ = getListEmailString(listMailBilling);

			String listDefaultCC_ = getListEmailString(listDefaultCC);
			String listDefaultMerchant_ = getListEmailString(listDefaultMerchant);

			for (ProviderComparisonLog comparisonLog : comparisonLogs) {
				try {

					// A non-empty reason gets a Vietnamese lead-in so it reads as a clause in the
					// mail. Null or "" pass through unchanged, and sendMailAlert turns null into
					// "".
					String reason = comparisonLog.getReason();
					if (reason != null && !"".equalsIgnoreCase(reason)
							&& reason.length() > 0) {
						reason = "với lý do: " + reason;
					}

					// The ten (before, after) pairs tested below are all distinct, so at most one
					// branch fires per entry. A transition not listed sends nothing but is still
					// flagged in the finally block.
					if ((comparisonLog.getStatus_before() == 0 && comparisonLog
							.getStatus_after() == 2)
							|| (comparisonLog.getStatus_before() == 1 && comparisonLog
									.getStatus_after() == 2)) {
						// ===============================================================
						// YEU CAU DUYET DOI SOAT
						sendMailAlert("[acme.example] Yêu cầu Duyệt đối soát.",
								listMailOperator_, listMailBookkeeper_,
								listDefaultCC_, comparisonLog,
								comparisonLog.getUsername(),
								"Yêu cầu Duyệt đối soát", reason);
					}
					// Approval triggers two mails. The merchant confirmation goes to the merchant
					// list with no cc and the default CC list as bcc, followed by the usual alert.
					// Both return values are ignored, and an exception in the first skips the
					// second.
					if (comparisonLog.getStatus_before() == 2
							&& comparisonLog.getStatus_after() == 4) {
						// ===============================================================
						// DUYET DOI SOAT
						// SEND MAIL CHO MERCHANT
						sendMailConfirmMerchant(listDefaultMerchant_, null,
								listDefaultCC_, comparisonLog);

						sendMailAlert("[acme.example] Duyệt đối soát.",
								listMailOperator_, listMailBookkeeper_,
								listDefaultCC_, comparisonLog,
								comparisonLog.getUsername(), "Duyệt đối soát",
								reason);
					}
					if (comparisonLog.getStatus_before() == 2
							&& comparisonLog.getStatus_after() == 3) {
						// ===============================================================
						// HUY DUYET DOI SOAT
						sendMailAlert("[acme.example] Hủy duyệt đối soát.",
								listMailOperator_, listMailBookkeeper_,
								listDefaultCC_, comparisonLog,
								comparisonLog.getUsername(),
								"Hủy duyệt đối soát", reason);
					}
					// Here cc joins two lists with a comma. If the bookkeeper list is empty, the
					// cc becomes ",cc1@x", starting with a bare comma. The bcc is a fixed support
					// address instead of the default CC list.
					if (comparisonLog.getStatus_before() == 4
							&& comparisonLog.getStatus_after() == 6) {
						// ===============================================================
						// PROVIDER XAC NHAN DOI SOAT
						sendMailAlert("[acme.example] Provider xác nhận đối soát.",
								listMailOperator_, listMailBookkeeper_ + ","
										+ listDefaultCC_, "support@acme.example",
								comparisonLog, comparisonLog.getUsername(),
								"Provider xác nhận đối soát", reason);
					}
					if (comparisonLog.getStatus_before() == 4
							&& comparisonLog.getStatus_after() == 5) {
						// ===============================================================
						// PROVIDER HUY XAC NHAN DOI SOAT
						sendMailAlert("[acme.example] Provider hủy xác nhận đối soát.",
								listMailOperator_, listMailBookkeeper_,
								listDefaultCC_, comparisonLog,
								comparisonLog.getUsername(),
								"Provider hủy xác nhận đối soát", reason);
					}
					// For this transition the billing group is the primary recipient, and
					// operators, bookkeepers and default CC are merged into one cc string.
					if (comparisonLog.getStatus_before() == 6
							&& comparisonLog.getStatus_after() == 8) {
						// ===============================================================
						// PROVIDER XAC NHAN HOAN THANH THANH TOAN DOI SOAT
						sendMailAlert(
								"[acme.example] Provider xác nhận hoàn thành thanh toán.",
								listMailBilling_, listMailOperator_ + ","
										+ listMailBookkeeper_ + ","
										+ listDefaultCC_, "support@acme.example",
								comparisonLog, comparisonLog.getUsername(),
								"Provider xác nhận hoàn thành thanh toán",
								reason);
					}
					if (comparisonLog.getStatus_before() == 6
							&& comparisonLog.getStatus_after() == 7) {
						// ===============================================================
						// PROVIDER HUY HOAN THANH THANH TOAN DOI SOAT
						sendMailAlert(
								"[acme.example] Provider hủy xác nhận hoàn thành thanh toán.",
								listMailOperator_, listMailBookkeeper_,
								listDefaultCC_, comparisonLog,
								comparisonLog.getUsername(),
								"Provider hủy xác nhận hoàn thành thanh toán",
								reason);
					}
					// The merchant list is copied on this mail, merged with the default CC list,
					// and the fixed support address goes to bcc.
					if (comparisonLog.getStatus_before() == 8
							&& comparisonLog.getStatus_after() == 10) {
						// ===============================================================
						// XAC NHAN DA THANH TOAN
						sendMailAlert("[acme.example] Acme xác nhận đã được thanh toán.",
								listMailOperator_, listDefaultMerchant_ + ","
										+ listDefaultCC_, "support@acme.example",
								comparisonLog, comparisonLog.getUsername(),
								"Acme xác nhận đã được thanh toán", reason);
					}

					if (comparisonLog.getStatus_before() == 8
							&& comparisonLog.getStatus_after() == 9) {
						// ===============================================================
						// HUY XAC NHAN DA THANH TOAN
						sendMailAlert("[acme.example] Acme hủy xác nhận đã được thanh toán.",
								listMailOperator_, listMailBookkeeper_,
								listDefaultCC_, comparisonLog,
								comparisonLog.getUsername(),
								"Acme hủy xác nhận đã được thanh toán", reason);
					}

				} catch (Exception e) {
					// The exception is only printed; the loop continues with the next entry.
					e.printStackTrace();
				} finally {
					// UPDATE FLAG ALERTED
					providerComparisonLogDAO.update(comparisonLog.getId(),
							"is_alert", true);
				}
			}
		}
	}

	/**
	 * Returns false when the comparison id finds no record or sending throws. The template path
	 * embeds the contract type and is lowercased as a whole, e.g. type "A_B2B" resolves to
	 * ".../provider_comparison_merchant_confirm_a_b2b.html".
	 */
	public boolean sendMailConfirmMerchant(String to, String cc, String bcc,
			ProviderComparisonLog comparisonLog)
			throws UnsupportedEncodingException {
		ProviderComparison comparisonInfo = providerComparisonDAO
				.findById(comparisonLog.getComparison_id().trim());
		if (comparisonInfo == null) {
			return false;
		}

		String mail_template = StringUtils
				.lowerCase("/vn/bravotra/mail/template/provider_comparison_merchant_confirm_"
						+ comparisonInfo.getContract_type() + ".html");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				EmailService.class.getResourceAsStream(mail_template), "UTF-8"));
		StringBuffer content = new StringBuffer();
		String line = null;
		try {
			// readLine strips line terminators, so template lines are concatenated with nothing
			// between them.
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String body = content.toString();
		// String.replace swaps every literal occurrence of the placeholder. A placeholder missing
		// from the template is simply left as is, and one not listed here stays in the body
		// verbatim.
		body = body.replace("${from_date}",
				dtFormat.format(comparisonInfo.getComparison_start()));
		body = body.replace("${to_date}",
				dtFormat.format(comparisonInfo.getComparison_end()));
		body = body.replace("${provider}", comparisonInfo.getProvider());
		body = body.replace("${sum_total_received}",
				formatNumber(comparisonInfo.getSum_total_received()));
		body = body.replace("${vat_tax}",
				formatNumber(comparisonInfo.getVat_tax()));
		body = body.replace("${amount_merchant_received}",
				formatNumber(comparisonInfo.getAmount_merchant_received()));
		body = body.replace("${sum_fee}",
				formatNumber(comparisonInfo.getSum_fee()));
		body = body.replace("${fee_other}",
				formatNumber(comparisonInfo.getFee_other()));
		body = body.replace("${amount_merchant_received_after_free}",
				formatNumber(comparisonInfo
						.getAmount_merchant_received_after_free()));
		body = body.replace("${advance_payment}",
				formatNumber(comparisonInfo.getAdvance_payment()));
		body = body.replace("${amount_merchant_final_received}",
				formatNumber(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${amount_merchant_final_received_text}",
				Utils.numberToText(comparisonInfo
						.getAmount_merchant_final_received()));
		System.out.println(body);

		try {
			String from = "Acme.example - The simplest mobile payment platform "
					+ "<noreply@acme.example>";
			String replyTo = "noreply@acme.example";
			String subject = "[acme.example] Xác nhận đối soát thanh toán.";

			// When no report can be built this is null, and the mail is still sent with that
			// value.
			String attachments = getAttachment(comparisonInfo);

			emailService.sendEmail(
					"Acme.example - The simplest mobile payment platform "
							+ "<noreply@acme.example>", "noreply@acme.example", to, cc,
					bcc, "[acme.example] Xác nhận đối soát thanh toán.", body,
					attachments);
			// true only means sendEmail returned without throwing.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same flow as sendMailConfirmMerchant but with one fixed template and a smaller set of
	 * placeholders. The template is read before the record lookup, so it is opened even when the
	 * method then returns false.
	 */
	public boolean sendMailAlertMerchant_(String to, String cc, String bcc,
			ProviderComparisonLog comparisonLog)
			throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(
						EmailService.class
								.getResourceAsStream("/vn/bravotra/mail/template/provider_comparison_merchant_alert_billing.html"),
						"UTF-8"));
		StringBuffer content = new StringBuffer();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		ProviderComparison comparisonInfo = providerComparisonDAO
				.findById(comparisonLog.getComparison_id().trim());
		if (comparisonInfo == null) {
			return false;
		}

		String body = content.toString();
		body = body.replace("${provider}", comparisonInfo.getProvider());
		body = body.replace("${amount_merchant_final_received}",
				formatNumber(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${amount_merchant_final_received_text}",
				Utils.numberToText(comparisonInfo
						.getAmount_merchant_final_received()));
		body = body.replace("${from_date}",
				dtFormat.format(comparisonInfo.getComparison_start()));
		body = body.replace("${to_date}",
				dtFormat.format(comparisonInfo.getComparison_end()));
		// ${account} is filled with the provider name, not a separate account field.
		body = body.replace("${account}", comparisonInfo.getProvider());

		System.out.println(body);

		try {
			String from = "Acme.example - The simplest mobile payment platform "
					+ "<noreply@acme.example>";
			String replyTo = "noreply@acme.example";
			String subject = "[acme.example] Thông tin đối soát thanh toán.";

			String attachments = getAttachment(comparisonInfo);

			emailService.sendEmail(
					"Acme.example - The simplest mobile payment platform "
							+ "<noreply@acme.example>", "noreply@acme.example", to, cc,
					bcc, "[acme.example] Thông tin đối soát thanh toán.", body,
					attachments);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the common status-change mail from a template picked by lowercased contract type.
	 * Unlike the merchant confirmation it sends no attachment. title becomes the subject;
	 * user_action and action are inserted verbatim into the body.
	 */
	public boolean sendMailAlert(String title, String to, String cc,
			String bcc, ProviderComparisonLog comparisonLog, String user_action,
			String action, String reason) throws UnsupportedEncodingException {

		ProviderComparison comparisonInfo = providerComparisonDAO
				.findById(comparisonLog.getComparison_id().trim());
		if (comparisonInfo == null) {
			return false;
		}

		String mail_template = StringUtils
				.lowerCase("/vn/bravotra/mail/template/provider_comparison_common_"
						+ comparisonInfo.getContract_type() + ".html");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				EmailService.class.getResourceAsStream(mail_template), "UTF-8"));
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
		body = body.replace("${provider}", comparisonInfo.getProvider());
		// The approver shown is a fixed constant, not taken from the log entry.
		body = body.replace("${user_approve}", "ACME");
		body = body.replace("${user_action}", user_action);
		body = body.replace("${action}", action);
		body = body.replace("${title}", comparisonInfo.getTitle());
		// ${amount} gets the same value as ${sum_total_received} below.
		body = body.replace("${amount}",
				formatNumber(comparisonInfo.getSum_total_received()));
		// Only the comparison id is inserted; any surrounding URL must come from the template.
		body = body.replace("${link}", comparisonInfo.getId());
		// HIỆN THI THONG TIN CO BAN
		body = body.replace("${from_date}",
				dtFormat.format(comparisonInfo.getComparison_start()));
		body = body.replace("${to_date}",
				dtFormat.format(comparisonInfo.getComparison_end()));

		// CHI TIET DOI SOAT
		body = body.replace("${sum_total_received}",
				formatNumber(comparisonInfo.getSum_total_received()));
		body = body.replace("${account}", comparisonInfo.getProvider());

		body = body.replace("${vat_tax}",
				formatNumber(comparisonInfo.getVat_tax()));
		body = body.replace("${amount_merchant_received}",
				formatNumber(comparisonInfo.getAmount_merchant_received()));
		body = body.replace("${sum_fee}",
				formatNumber(comparisonInfo.getSum_fee()));
		body = body.replace("${fee_other}",
				formatNumber(comparisonInfo.getFee_other()));

		body = body.replace("${amount_merchant_received_after_free}",
				formatNumber(comparisonInfo
						.getAmount_merchant_received_after_free()));
		body = body.replace("${advance_payment}",
				formatNumber(comparisonInfo.getAdvance_payment()));
		body = body.replace("${amount_merchant_final_received}",
				formatNumber(comparisonInfo.getAmount_merchant_final_received()));
		body = body.replace("${amount_merchant_final_received_text}",
				Utils.numberToText(comparisonInfo
						.getAmount_merchant_final_received()));

		// A null reason would make String.replace throw, so an empty string is substituted.
		if (reason == null) {
			body = body.replace("${reason}", "");
		} else {
			body = body.replace("${reason}", reason);
		}

		System.out.println(body);

		try {
			String from = "Acme.example - The simplest mobile payment platform "
					+ "<noreply@acme.example>";
			String replyTo = "noreply@acme.example";
			String subject = title;
			emailService
					.sendEmail("Acme.example - The simplest mobile payment platform "
							+ "<noreply@acme.example>", "noreply@acme.example", to, cc,
							bcc, subject, body);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shared by every instance; "dd/MM/yyyy" yields a two-digit day and month and a four-digit
	 * year.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Lists advance payment and other fees, each only when positive, as "label: amount; "
	 * segments. Returns "0" when neither applies, and "" for a null record or on any exception.
	 * With advance 1500000 and other fee 0, an English default locale gives "Số tiền đã tạm ứng:
	 * 1,500,000; ".
	 */
	String getFeesComparison(ProviderComparison comparisonInfo) {

		if (comparisonInfo == null) {
			return "";
		}

		String result = "";
		try {

			if (comparisonInfo.getAdvance_payment() > 0) {
				result += "Số tiền đã tạm ứng: "
						+ formatNumber(comparisonInfo.getAdvance_payment())
						+ "; ";
			}
			if (comparisonInfo.getFee_other() > 0) {
				result += "Phí khác: "
						+ formatNumber(comparisonInfo.getFee_other()) + "; ";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		if (result.length() == 0) {
			result = "0";
		}

		return result;
	}

	/**
	 * "###,###" groups digits by three with no fraction digits; DecimalFormat rounds half-even.
	 * For example, 1234567.5 becomes "1,234,568" with an English default locale. The separator
	 * comes from the default locale.
	 */
	private static String formatNumber(double number) {
		String pattern = "###,###";
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		String output = myFormatter.format(number);
		return output;
	}

	/**
	 * Widening to double is exact, but the float itself keeps only about seven significant digits:
	 * 16777217f is already 16777216.
	 */
	private static String formatNumber(float number) {
		return formatNumber((double) number);
	}

	/**
	 * Joins addresses with commas and no spaces, e.g. ["a","b","c"] gives "a,b,c". A null or empty
	 * list gives "", which callers may still concatenate with commas.
	 */
	private String getListEmailString(List<String> list) {
		String result = "";
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String email = list.get(i);
				result = result + email;
				if (i != list.size() - 1) {
					result += ",";
				}
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * The five list setters fill the recipient groups that run joins into comma-separated strings
	 * at the start of each pass.
	 */
	public void setListMailBookkeeper(List<String> listMailBookkeeper) {
		this.listMailBookkeeper = listMailBookkeeper;
	}

	public void setListMailOperator(List<String> listMailOperator) {
		this.listMailOperator = listMailOperator;
	}

	public void setListMailBilling(List<String> listMailBilling) {
		this.listMailBilling = listMailBilling;
	}

	public void setListDefaultCC(List<String> listDefaultCC) {
		this.listDefaultCC = listDefaultCC;
	}

	public void setListDefaultMerchant(List<String> listDefaultMerchant) {
		this.listDefaultMerchant = listDefaultMerchant;
	}

	public void setProviderComparisonDAO(
			ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}

	public void setProviderComparisonLogDAO(
			ProviderComparisonLogDAO providerComparisonLogDAO) {
		this.providerComparisonLogDAO = providerComparisonLogDAO;
	}
}
