/*
 * Computes hourly and daily revenue comparisons from the charging_transaction table and sends them
 * to a configured list of accounts by SMS and email. scan compares the previous clock hour with
 * the same hour one day earlier; when the swing is at least 10 percent and that hour is 6 or
 * later, it sends an SMS and a detailed alert email. run builds the day-so-far summary email every
 * time it is called, with no threshold. Both entry methods draw their figures from the two
 * getRevenue overloads, rank merchants with sortMapByAbsValue, fill an HTML template from the
 * classpath by placeholder replacement and hand the result to sendEmailAlert. Collaborators are
 * set through setters and read on every call.
 */
package vn.bravotra.alert;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.sms.service.SmsBrandNameService;
import vn.bravotra.utils.Utils;

/**
 * Both public entry methods are synchronized on the instance, so a scan and a run on the same
 * object never overlap.
 */
public class RevenueAlert {

	/**
	 * Each revenue query borrows its own connection from this source and closes it in a finally
	 * block; nothing is held between calls.
	 */
	private DataSource dataSource;

	private SmsBrandNameService smsBrandNameService;

	private EmailService emailService;

	private AccountDAO accountDAO;

	/**
	 * Usernames of the recipients; it starts empty, so with no setter call both send methods loop
	 * over nothing. The setter replaces the reference rather than copying entries.
	 */
	private List<String> accounts = new ArrayList<String>();

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSmsBrandNameService(SmsBrandNameService smsBrandNameService) {
		this.smsBrandNameService = smsBrandNameService;
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	public void setAccounts(List<String> accounts) {
		this.accounts = accounts;
	}

	/**
	 * Returns each merchant's summed revenue for an optional charging service and time window,
	 * keyed in the SQL's descending-revenue order, which the LinkedHashMap keeps. On any failure
	 * the stack trace is printed and the rows read so far are returned, possibly none.
	 */
	private Map<String, Double> getRevenue(String chargingService, Date fromTime,
			Date toTime) {

		Map<String, Double> result = new LinkedHashMap<String, Double>();

		// "WHERE 1=1" lets every optional filter be appended as " AND ..." without tracking
		// whether it is the first condition.
		String strSQL = "SELECT `merchant`, SUM(`revenue`) AS `revenue` FROM `1pay`.`charging_transaction` WHERE 1=1 ";

		if (StringUtils.isNotEmpty(chargingService)) {
			strSQL += " AND `charging_service` =?";
		}

		// The time filter is added only when both bounds are set and fromTime is not later.
		// Reversed bounds give a sum over all time rather than zero. Both bounds are
		// inclusive.
		if (fromTime != null && toTime != null && !fromTime.after(toTime)) {
			strSQL += " AND `charging_time` >=?";
			strSQL += " AND `charging_time` <=?";
		}

		strSQL += " GROUP BY `merchant` ORDER BY `revenue` DESC";

		System.out.println(strSQL);

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {

			conn = this.dataSource.getConnection();
			pstmt = conn.prepareStatement(strSQL);

			// Placeholders are bound in the same order and under the same conditions as they were
			// appended above, so the two blocks must change together; for example, with a service
			// and a window, the service is index 1 and the bounds are 2 and 3.
			int index = 1;

			if (StringUtils.isNotEmpty(chargingService)) {
				pstmt.setString(index++, chargingService);
			}

			if (fromTime != null && toTime != null && !fromTime.after(toTime)) {
				pstmt.setTimestamp(index++, new Timestamp(fromTime.getTime()));
				pstmt.setTimestamp(index++, new Timestamp(toTime.getTime()));
			}

			rs = pstmt.executeQuery();
			while (rs.next()) {
				String merchant = rs.getString("merchant");
				double revenue = rs.getDouble("revenue");
				result.put(merchant, revenue);
			}

		} catch (Exception e) {
			// Errors are swallowed here; callers cannot tell a failed query from a window with no
			// sales.
			e.printStackTrace();

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Returns one summed revenue, optionally narrowed by merchant, charging service and time
	 * window; scan and run call it with a null merchant to get overall and per-service totals.
	 */
	private double getRevenue(String merchant, String chargingService,
			Date fromTime, Date toTime) {

		String strSQL = "SELECT SUM(`revenue`) AS `revenue` FROM `1pay`.`charging_transaction` WHERE 1=1 ";

		if (StringUtils.isNotEmpty(merchant)) {
			strSQL += " AND `merchant` =?";
		}

		if (StringUtils.isNotEmpty(chargingService)) {
			strSQL += " AND `charging_service` =?";
		}

		if (fromTime != null && toTime != null && !fromTime.after(toTime)) {
			strSQL += " AND `charging_time` >=?";
			strSQL += " AND `charging_time` <=?";
		}

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {

			conn = this.dataSource.getConnection();
			pstmt = conn.prepareStatement(strSQL);

			int index = 1;

			if (StringUtils.isNotEmpty(merchant)) {
				pstmt.setString(index++, merchant);
			}

			if (StringUtils.isNotEmpty(chargingService)) {
				pstmt.setString(index++, chargingService);
			}

			if (fromTime != null && toTime != null && !fromTime.after(toTime)) {
				pstmt.setTimestamp(index++, new Timestamp(fromTime.getTime()));
				pstmt.setTimestamp(index++, new Timestamp(toTime.getTime()));
			}

			rs = pstmt.executeQuery();
			// SUM over no matching rows yields SQL NULL, and getDouble reports NULL as 0, so an
			// empty window returns 0 rather than skipping this branch.
			if (rs.next()) {
				return rs.getDouble("revenue");
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		// Also reached after a caught exception, so 0 stands for both "no revenue" and "query
		// failed".
		return 0;
	}

	/**
	 * Emails the same subject and HTML body to each configured username that resolves to an
	 * account with a non-empty email address. Newlines in the content become <br/> so plain line
	 * breaks survive in HTML.
	 */
	private void sendEmailAlert(String subject, String content) {
		for (String username : this.accounts) {
			try {
				// The lookup is inside its own try, so a failing lookup or send for one user is
				// printed and the loop goes on to the next.
				Account account = accountDAO.find(username);

				if (account != null && StringUtils.isNotEmpty(account.getEmail())) {
					try {

						String from = "PayCo - The simplest mobile payment platform <noreply@payco.example>";
						String replyTo = "noreply@payco.example";
						String to = account.getEmail();
						String cc = null;
						String bcc = null;

						emailService.sendEmail(from, replyTo, to, cc, bcc,
								subject, content.replace("\n", "<br/>"));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the SMS text to each configured account that has a phone number, skipping the account
	 * whose username is "staffuser" in any letter case. The number passes through
	 * Utils.getFormatedMsisdn before sending.
	 */
	private void sendSMSAlert(String content) {
		for (String username : this.accounts) {
			try {
				Account account = accountDAO.find(username);

				if (account != null
						&& !"staffuser".equalsIgnoreCase(account.getUsername())) {

					String mobileNumber = account.getPhone();
					if (StringUtils.isNotEmpty(mobileNumber)) {

						mobileNumber = Utils.getFormatedMsisdn(mobileNumber);
						smsBrandNameService
								.sendSMSMessageToStaff(mobileNumber, content);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by both entry methods to print the ${date} placeholder, e.g. day/month/year followed
	 * by 24-hour time with seconds.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");

	/**
	 * Alert path: computes the previous hour's change against yesterday, and only if it crosses
	 * the threshold builds the day totals, per-service figures and merchant ranking, sends the SMS
	 * first and then the email.
	 */
	public synchronized void scan() {

		boolean alert = false;

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, -1); // -1 giờ
		// Read after stepping back one hour, so it names the hour being reported; at 00:20
		// Calendar rolls into the previous day and this is 23.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// fromTime and toTime bound that previous hour as produced by Utils; toTime is reused
		// below as the end of the day-so-far window.
		Date fromTime = Utils.getStartOfHour(cal.getTime());
		Date toTime = Utils.getEndOfHour(fromTime);

		// The comparison window is the same hour shifted back one calendar day.
		cal.setTime(fromTime);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Date pastFromTime = cal.getTime();
		Date pastToTime = Utils.getEndOfHour(pastFromTime);

		String smsMessage = "";

		double totalHourRevenue = getRevenue(null, null, fromTime, toTime);
		double totalPastHourRevenue = getRevenue(null, null, pastFromTime,
				pastToTime);
		double totalHourPercent = 0;
		// A zero on either side leaves the change at 0 and no alert fires, which also avoids
		// dividing by zero.
		if (totalHourRevenue > 0 && totalPastHourRevenue > 0) {
			totalHourPercent = (totalHourRevenue / totalPastHourRevenue - 1) * 100;
			// Example: 1,200,000 this hour against 1,000,000 yesterday gives (1.2 - 1) * 100 = 20,
			// so the alert fires; 950,000 gives -5 and does not.
			if (Math.abs(totalHourPercent) >= 10) {
				alert = true;
				// A non-negative change gets " +", a negative one only " " because formatNumber
				// already prints the minus sign.
				smsMessage = "[ALERT] Doanh thu khung " + hour + "h bien thien"
						+ (totalHourPercent >= 0 ? " +" : " ")
						+ formatNumber(totalHourPercent) + "%";
			}
		}

		// Hours before 6 produce no message at all, even when the change crosses the threshold.
		if (alert && hour >= 6) {
			cal.setTime(toTime);
			// Today
			fromTime = Utils.getStartOfDay(toTime);

			// Yesterday's window covers the same span: from yesterday's start of day to toTime
			// minus one day.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			// Past day
			pastToTime = cal.getTime();
			pastFromTime = Utils.getStartOfDay(pastToTime);

			double totalRevenue = getRevenue(null, null, fromTime, toTime);
			double totalPastRevenue = getRevenue(null, null, pastFromTime,
					pastToTime);
			double totalPercent = 0;
			if (totalRevenue > 0 && totalPastRevenue > 0) {
				totalPercent = (totalRevenue / totalPastRevenue - 1) * 100;
			}

			// The day percentage stays 0 when either day total is 0, so the text then shows "
			// +0%".
			smsMessage += ". Tong doanh thu cung ky"
					+ (totalPercent >= 0 ? " +" : " ")
					+ formatNumber(totalPercent) + "%";

			smsMessage += ". Thong tin chi tiet: http://payco.example";

			// The SMS goes out before any email work, so a template or email failure below does
			// not hold it back.
			sendSMSAlert(smsMessage);

			// Each service block repeats the same rule: percent is computed only when both windows
			// have revenue, otherwise it is 0.
			double cardRevenue = getRevenue(null, "CARD", fromTime, toTime);
			double cardPastRevenue = getRevenue(null, "CARD", pastFromTime,
					pastToTime);
			double cardPercent = 0;
			if (cardRevenue > 0 && cardPastRevenue > 0) {
				cardPercent = (cardRevenue / cardPastRevenue - 1) * 100;
			}

			double smsRevenue = getRevenue(null, "SMS", fromTime, toTime);
			double smsPastRevenue = getRevenue(null, "SMS", pastFromTime,
					pastToTime);
			double smsPercent = 0;
			if (smsRevenue > 0 && smsPastRevenue > 0) {
				smsPercent = (smsRevenue / smsPastRevenue - 1) * 100;
			}

			double wapRevenue = getRevenue(null, "WAP", fromTime, toTime);
			double wapPastRevenue = getRevenue(null, "WAP", pastFromTime,
					pastToTime);
			double wapPercent = 0;
			if (wapRevenue > 0 && wapPastRevenue > 0) {
				wapPercent = (wapRevenue / wapPastRevenue - 1) * 100;
			}

			double iacRevenue = getRevenue(null, "IAC", fromTime, toTime);
			double iacPastRevenue = getRevenue(null, "IAC", pastFromTime,
					pastToTime);
			double iacPercent = 0;
			if (iacRevenue > 0 && iacPastRevenue > 0) {
				iacPercent = (iacRevenue / iacPastRevenue - 1) * 100;
			}

			double bankRevenue = getRevenue(null, "BANK", fromTime, toTime);
			double bankPastRevenue = getRevenue(null, "BANK", pastFromTime,
					pastToTime);
			double bankPercent = 0;
			if (bankRevenue > 0 && bankPastRevenue > 0) {
				bankPercent = (bankRevenue / bankPastRevenue - 1) * 100;
			}

			// Three per-merchant maps: today so far, yesterday over the same span, and all of
			// yesterday, which only decides who is listed.
			Map<String, Double> groupMerchant = getRevenue(null, fromTime,
					toTime);
			Map<String, Double> pastGroupMerchant = getRevenue(null,
					pastFromTime, pastToTime);
			// Doanh thu ca ngay hom truoc
			Map<String, Double> yesterdayGroupMerchant = getRevenue(null,
					pastFromTime, Utils.getEndOfDay(pastToTime));

			Map<String, Double> groupMerchantPercent = new LinkedHashMap<String, Double>();
			// First pass covers merchants with sales today; a merchant with none in yesterday's
			// span gets +100.
			for (String merchant : groupMerchant.keySet()) {
				double revenue = groupMerchant.get(merchant);
				double pastRevenue = pastGroupMerchant.containsKey(merchant) ? pastGroupMerchant
						.get(merchant) : 0.0d;
				// for checking has sale yesterday
				double yesterdayRevenue = yesterdayGroupMerchant
						.containsKey(merchant) ? yesterdayGroupMerchant
						.get(merchant) : 0.0d;

				double percent = 100.0d;
				if (pastRevenue > 0) {
					percent = (revenue / pastRevenue - 1) * 100;
				}
				// Dieu kien: ngay hom truoc ban hang tren 100K
				if (yesterdayRevenue >= 100 * 1000) {
					groupMerchantPercent.put(merchant, percent);
				}
			}

			// Second pass reaches merchants that sold in yesterday's span but not today; with
			// today's revenue at 0 their change is -100. For merchants already added, put
			// recomputes the same value and keeps their position.
			for (String merchant : pastGroupMerchant.keySet()) {
				double revenue = groupMerchant.containsKey(merchant) ? groupMerchant
						.get(merchant) : 0.0d;
				double pastRevenue = pastGroupMerchant.get(merchant);
				// for checking has sale yesterday
				double yesterdayRevenue = yesterdayGroupMerchant
						.containsKey(merchant) ? yesterdayGroupMerchant
						.get(merchant) : 0.0d;

				double percent = -100.0d;
				// Dieu kien: ngay hom truoc ban hang tren 100K
				if (pastRevenue > 0 && yesterdayRevenue >= 100 * 1000) {
					percent = ((revenue / pastRevenue) - 1) * 100;
					groupMerchantPercent.put(merchant, percent);
				}
			}

			// Ranks by size of change regardless of sign, so a -90% drop outranks a +40% rise.
			groupMerchantPercent = sortMapByAbsValue(groupMerchantPercent, true);

			// counter numbers the rows from 1 and is incremented before the check, so the loop
			// stops after row 10.
			int counter = 1;
			String strMerchantRevenues = "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";
			for (String merchant : groupMerchantPercent.keySet()) {
				double revenue = groupMerchant.containsKey(merchant) ? groupMerchant
						.get(merchant) : 0.0d;
				double percent = groupMerchantPercent.get(merchant);
				System.out.println(merchant + "|" + revenue + "|" + percent);
				strMerchantRevenues += "<tr>";
				strMerchantRevenues += "<td align=\"center\">" + counter
						+ ".</td>";
				strMerchantRevenues += "<td>" + merchant + ":</td>";
				strMerchantRevenues += "<td align=\"right\">&nbsp;</td>";
				strMerchantRevenues += "<td><span style=\"color: "
						+ (percent >= 0 ? "#006600" : "#FF0000") + "\">"
						+ (percent >= 0 ? "+" : "") + formatNumber(percent)
						+ "%</span></td>";
				strMerchantRevenues += "</tr>";

				counter++;

				// Chi lay top 10
				if (counter > 10) {
					break;
				}

			}
			strMerchantRevenues += "</table>";

			System.out.println(strMerchantRevenues);

			try {

				// If the template resource is missing, building the reader fails and the catch at
				// the end prints the trace, so no email is sent.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								EmailService.class
										.getResourceAsStream("/vn/bravotra/mail/template/email_revenue_alert_template.html"),
								"UTF-8"));

				StringBuffer body = new StringBuffer();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						// Lines are joined with no separator; the template's own line breaks are
						// not kept.
						body.append(line);
					}
				} finally {
					reader.close();
				}

				String emailSubject = "[Alert] Canh bao bien thien doanh thu";

				String emailContent = body.toString();

				// String.replace substitutes every occurrence of each placeholder; a placeholder
				// the template lacks is simply skipped, and one not listed here stays as literal
				// text.
				emailContent = emailContent.replace("${username}", "Boss");
				emailContent = emailContent.replace("${hour}",
						Integer.toString(hour));
				emailContent = emailContent.replace("${date}",
						dtFormat.format(toTime));

				emailContent = emailContent.replace("${totalHourRevenue}",
						formatNumber(totalHourRevenue) + "");
				emailContent = emailContent.replace("${totalHourPercent}",
						(totalHourPercent >= 0 ? "+" : "")
								+ formatNumber(totalHourPercent));
				emailContent = emailContent.replace("${totalHourPercentColor}",
						totalHourPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${totalRevenue}",
						formatNumber(totalRevenue) + "");
				emailContent = emailContent.replace("${totalPercent}",
						(totalPercent >= 0 ? "+" : "")
								+ formatNumber(totalPercent));
				emailContent = emailContent.replace("${totalPercentColor}",
						totalPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${cardRevenue}",
						formatNumber(cardRevenue) + "");
				emailContent = emailContent.replace("${cardPercent}",
						(cardPercent >= 0 ? "+" : "")
								+ formatNumber(cardPercent));
				emailContent = emailContent.replace("${cardPercentColor}",
						cardPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${smsRevenue}",
						formatNumber(smsRevenue) + "");
				emailContent = emailContent.replace("${smsPercent}",
						(smsPercent >= 0 ? "+" : "")
								+ formatNumber(smsPercent));
				emailContent = emailContent.replace("${smsPercentColor}",
						smsPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${wapRevenue}",
						formatNumber(wapRevenue) + "");
				emailContent = emailContent.replace("${wapPercent}",
						(wapPercent >= 0 ? "+" : "")
								+ formatNumber(wapPercent));
				emailContent = emailContent.replace("${wapPercentColor}",
						wapPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${iacRevenue}",
						formatNumber(iacRevenue) + "");
				emailContent = emailContent.replace("${iacPercent}",
						(iacPercent >= 0 ? "+" : "")
								+ formatNumber(iacPercent));
				emailContent = emailContent.replace("${iacPercentColor}",
						iacPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${bankRevenue}",
						formatNumber(bankRevenue) + "");
				emailContent = emailContent.replace("${bankPercent}",
						(bankPercent >= 0 ? "+" : "")
								+ formatNumber(bankPercent));
				emailContent = emailContent.replace("${bankPercentColor}",
						bankPercent >= 0 ? "#006600" : "#FF0000");

				emailContent = emailContent.replace("${merchant_revenues}",
						strMerchantRevenues);

				sendEmailAlert(emailSubject, emailContent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Summary path: reports today from midnight to the start of the current hour against the same
	 * span yesterday, with per-service totals and the top merchant changes, and always emails the
	 * result; it sends no SMS.
	 */
	public synchronized void run() {
		Calendar cal = Calendar.getInstance();
		// Unlike scan, this is the current hour, matching the end of the reported window.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Today
		Date toTime = Utils.getStartOfHour(cal.getTime());
		// At midnight toTime equals the start of the day, so the window holds only that instant
		// and today's sums cover no span of sales. The same holds for yesterday's pair.
		Date fromTime = Utils.getStartOfDay(toTime);

		cal.setTime(toTime);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		// Past day
		Date pastToTime = cal.getTime();
		Date pastFromTime = Utils.getStartOfDay(pastToTime);

		// Same rule as in scan: a percentage is computed only when both sides are positive,
		// otherwise it stays 0.
		double totalRevenue = getRevenue(null, null, fromTime, toTime);
		double totalPastRevenue = getRevenue(null, null, pastFromTime,
				pastToTime);
		double totalPercent = 0;
		if (totalRevenue > 0 && totalPastRevenue > 0) {
			totalPercent = (totalRevenue / totalPastRevenue - 1) * 100;
		}

		double cardRevenue = getRevenue(null, "CARD", fromTime, toTime);
		double cardPastRevenue = getRevenue(null, "CARD", pastFromTime,
				pastToTime);
		double cardPercent = 0;
		if (cardRevenue > 0 && cardPastRevenue > 0) {
			cardPercent = (cardRevenue / cardPastRevenue - 1) * 100;
		}

		double smsRevenue = getRevenue(null, "SMS", fromTime, toTime);
		double smsPastRevenue = getRevenue(null, "SMS", pastFromTime,
				pastToTime);
		double smsPercent = 0;
		if (smsRevenue > 0 && smsPastRevenue > 0) {
			smsPercent = (smsRevenue / smsPastRevenue - 1) * 100;
		}

		double wapRevenue = getRevenue(null, "WAP", fromTime, toTime);
		double wapPastRevenue = getRevenue(null, "WAP", pastFromTime,
				pastToTime);
		double wapPercent = 0;
		if (wapRevenue > 0 && wapPastRevenue > 0) {
			wapPercent = (wapRevenue / wapPastRevenue - 1) * 100;
		}

		double iacRevenue = getRevenue(null, "IAC", fromTime, toTime);
		double iacPastRevenue = getRevenue(null, "IAC", pastFromTime,
				pastToTime);
		double iacPercent = 0;
		if (iacRevenue > 0 && iacPastRevenue > 0) {
			iacPercent = (iacRevenue / iacPastRevenue - 1) * 100;
		}

		double bankRevenue = getRevenue(null, "BANK", fromTime, toTime);
		double bankPastRevenue = getRevenue(null, "BANK", pastFromTime,
				pastToTime);
		double bankPercent = 0;
		if (bankRevenue > 0 && bankPastRevenue > 0) {
			bankPercent = (bankRevenue / bankPastRevenue - 1) * 100;
		}

		// Yesterday's whole-day map again only filters merchants, by the 100,000 threshold below.
		Map<String, Double> groupMerchant = getRevenue(null, fromTime, toTime);
		Map<String, Double> pastGroupMerchant = getRevenue(null, pastFromTime,
				pastToTime);
		// Doanh thu ca ngay hom truoc
		Map<String, Double> yesterdayGroupMerchant = getRevenue(null,
				pastFromTime, Utils.getEndOfDay(pastToTime));

		Map<String, Double> groupMerchantPercent = new LinkedHashMap<String, Double>();
		// Ranking logic is the same as in scan: +100 for merchants new today, -100 for merchants
		// with no sales today, and yesterday's whole-day total must reach 100,000.
		for (String merchant : groupMerchant.keySet()) {
			double revenue = groupMerchant.get(merchant);
			double pastRevenue = pastGroupMerchant.containsKey(merchant) ? pastGroupMerchant
					.get(merchant) : 0.0d;
			// for checking has sale yesterday
			double yesterdayRevenue = yesterdayGroupMerchant
					.containsKey(merchant) ? yesterdayGroupMerchant
					.get(merchant) : 0.0d;

			double percent = 100.0d;
			if (pastRevenue > 0) {
				percent = (revenue / pastRevenue - 1) * 100;
			}
			// Dieu kien: ngay hom truoc ban hang tren 100K
			if (yesterdayRevenue >= 100 * 1000) {
				groupMerchantPercent.put(merchant, percent);
			}
		}

		for (String merchant : pastGroupMerchant.keySet()) {
			double revenue = groupMerchant.containsKey(merchant) ? groupMerchant
					.get(merchant) : 0.0d;
			double pastRevenue = pastGroupMerchant.get(merchant);
			// for checking has sale yesterday
			double yesterdayRevenue = yesterdayGroupMerchant
					.containsKey(merchant) ? yesterdayGroupMerchant
					.get(merchant) : 0.0d;

			double percent = -100.0d;
			// Dieu kien: ngay hom truoc ban hang tren 100K
			if (pastRevenue > 0 && yesterdayRevenue >= 100 * 1000) {
				percent = ((revenue / pastRevenue) - 1) * 100;
				groupMerchantPercent.put(merchant, percent);
			}
		}

		// Sorted by absolute change, largest first; the table below keeps at most 10 rows.
		groupMerchantPercent = sortMapByAbsValue(groupMerchantPercent, true);

		int counter = 1;
		String strMerchantRevenues = "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";
		for (String merchant : groupMerchantPercent.keySet()) {
			double revenue = groupMerchant.containsKey(merchant) ? groupMerchant
					.get(merchant) : 0.0d;
			double percent = groupMerchantPercent.get(merchant);
			System.out.println(merchant + "|" + revenue + "|" + percent);
			strMerchantRevenues += "<tr>";
			strMerchantRevenues += "<td align=\"center\">" + counter
					+ ".</td>";
			strMerchantRevenues += "<td>" + merchant + ":</td>";
			strMerchantRevenues += "<td align=\"right\">&nbsp;</td>";
			strMerchantRevenues += "<td><span style=\"color: "
					+ (percent >= 0 ? "#006600" : "#FF0000") + "\">"
					+ (percent >= 0 ? "+" : "") + formatNumber(percent)
					+ "%</span></td>";
			strMerchantRevenues += "</tr>";

			counter++;

			// Chi lay top 10
			if (counter > 10) {
				break;
			}

		}
		strMerchantRevenues += "</table>";

		System.out.println(strMerchantRevenues);

		try {

			// Uses the announce template, whose placeholders are the same as the alert template's
			// minus the hourly ones.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							EmailService.class
									.getResourceAsStream("/vn/bravotra/mail/template/email_revenue_announce_template.html"),
							"UTF-8"));

			StringBuffer body = new StringBuffer();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
			} finally {
				reader.close();
			}

			String emailSubject = "[PayCo] Thong bao tong doanh thu";

			String emailContent = body.toString();

			emailContent = emailContent.replace("${username}", "Boss");

			emailContent = emailContent.replace("${hour}",
					Integer.toString(hour));
			emailContent = emailContent.replace("${date}",
					dtFormat.format(toTime));

			emailContent = emailContent.replace("${totalRevenue}",
					formatNumber(totalRevenue) + "");
			emailContent = emailContent.replace("${totalPercent}",
					(totalPercent >= 0 ? "+" : "")
							+ formatNumber(totalPercent));
			emailContent = emailContent.replace("${totalPercentColor}",
					totalPercent >= 0 ? "#006600" : "#FF0000");

			emailContent = emailContent.replace("${cardRevenue}",
					formatNumber(cardRevenue) + "");
			emailContent = emailContent.replace("${cardPercent}",
					(cardPercent >= 0 ? "+" : "") + formatNumber(cardPercent));
			emailContent = emailContent.replace("${cardPercentColor}",
					cardPercent >= 0 ? "#006600" : "#FF0000");

			emailContent = emailContent.replace("${smsRevenue}",
					formatNumber(smsRevenue) + "");
			emailContent = emailContent.replace("${smsPercent}",
					(smsPercent >= 0 ? "+" : "") + formatNumber(smsPercent));
			emailContent = emailContent.replace("${smsPercentColor}",
					smsPercent >= 0 ? "#006600" : "#FF0000");

			emailContent = emailContent.replace("${wapRevenue}",
					formatNumber(wapRevenue) + "");
			emailContent = emailContent.replace("${wapPercent}",
					(wapPercent >= 0 ? "+" : "") + formatNumber(wapPercent));
			emailContent = emailContent.replace("${wapPercentColor}",
					wapPercent >= 0 ? "#006600" : "#FF0000");

			emailContent = emailContent.replace("${iacRevenue}",
					formatNumber(iacRevenue) + "");
			emailContent = emailContent.replace("${iacPercent}",
					(iacPercent >= 0 ? "+" : "") + formatNumber(iacPercent));
			emailContent = emailContent.replace("${iacPercentColor}",
					iacPercent >= 0 ? "#006600" : "#FF0000");

			emailContent = emailContent.replace("${bankRevenue}",
					formatNumber(bankRevenue) + "");
			emailContent = emailContent.replace("${bankPercent}",
					(bankPercent >= 0 ? "+" : "") + formatNumber(bankPercent));
			emailContent = emailContent.replace("${bankPercentColor}",
					bankPercent >= 0 ? "#006600" : "#FF0000");

			emailContent = emailContent.replace("${merchant_revenues}",
					strMerchantRevenues);

			// Goes to the same recipient list as the alert email, under a different subject.
			sendEmailAlert(emailSubject, emailContent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The pattern has no fraction digits, so values are rounded with DecimalFormat's default
	 * half-even rule and grouped by thousands: 50123.023 becomes "50,123" and 12.5 becomes "12".
	 */
	private static String formatNumber(double number) {
		String pattern = "###,###";
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		String output = myFormatter.format(number);
		return output;
	}

	/**
	 * Orders entries by the absolute value of their numbers but returns the original signed values
	 * in that order. Example with desc true: {A: -50, B: 30, C: 80} becomes C 80, A -50, B 30.
	 */
	private static Map<String, Double> sortMapByAbsValue(
			final Map<String, Double> unsortMap, final boolean desc) {

		// Sorting these absolute copies rather than the originals is what makes the sign
		// irrelevant to the order.
		Map<String, Double> absUnsortMap = new LinkedHashMap<String, Double>();
		for (String key : unsortMap.keySet()) {
			absUnsortMap.put(key, Math.abs(unsortMap.get(key)));
		}

		List<Map.Entry<String, Double>> list = new LinkedList<Map.Entry<String, Double>>(
				absUnsortMap.entrySet());

		// Collections.sort is stable, so equal magnitudes keep their input order, in the callers
		// the order in which merchants were first added.
		Collections.sort(list, new Comparator<Map.Entry<String, Double>>() {
			public int compare(Map.Entry<String, Double> o1,
					Map.Entry<String, Double> o2) {
				if (!desc) {
					return (o1.getValue()).compareTo(o2.getValue());
				} else {
					return (o2.getValue()).compareTo(o1.getValue());
				}
			}
		});

		Map<String, Double> sortedMap = new LinkedHashMap<String, Double>();
		for (Iterator<Map.Entry<String, Double>> it = list.iterator(); it
				.hasNext();) {
			Map.Entry<String, Double> entry = it.next();
			// The value is taken from the input map, so the sign dropped for sorting comes back
			// here.
			sortedMap.put(entry.getKey(), unsortMap.get(entry.getKey()));
		}

		return sortedMap;
	}

	/**
	 * Prints formatNumber for a sample value, which gives "50,123".
	 */
	public static void main(String[] args) {
		System.out.println(formatNumber(50123.023));

	}
}
