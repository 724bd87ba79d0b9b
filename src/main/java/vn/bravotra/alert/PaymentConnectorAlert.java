/*
 * Checks card-charging payment connectors and texts staff when one looks faulty. run asks
 * getPaymentConnectors for the provider and telco pairs recorded in daily statistics since the
 * start of the day that was 60 minutes ago. It then passes each pair to checkPaymentConnector,
 * which reads up to the newest 10 transaction statuses from the last 60 minutes and judges them.
 * Each verdict is printed, and each failure, like a failed read of the connector list, goes
 * through sendSMSAlert to the phones of the configured usernames. The data source must be set
 * before run, and sending alerts also uses the account DAO and SMS service.
 */
package vn.bravotra.alert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.sms.service.SmsBrandNameService;
import vn.bravotra.utils.Utils;

public class PaymentConnectorAlert {
	
	private DataSource dataSource;

	private SmsBrandNameService smsBrandNameService;
	
	private AccountDAO accountDAO;

	/**
	 * Usernames whose phones receive alerts; if left empty, no SMS is sent.
	 */
	private List<String> accounts = new ArrayList<String>();

	/**
	 * Look-back window in minutes, used by both queries.
	 */
	private static final int CHECKED_TIME_RANGE = 60;
	/**
	 * Sample size that caps the transaction query and that the failure rules need in full before
	 * they judge.
	 */
	private static final int NUM_OF_SAMPLE = 10;
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSmsBrandNameService(SmsBrandNameService smsBrandNameService) {
		this.smsBrandNameService = smsBrandNameService;
	}

	public void setAccounts(List<String> accounts) {
		this.accounts = accounts;
	}

	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}

	/**
	 * Sends the same text to each listed user that exists, is not the one excluded username and
	 * has a phone, normalising the number first; an exception for one user is printed and the loop
	 * moves on to the next.
	 */
	private void sendSMSAlert(String content) {

		for (String username : accounts) {
			try {
				Account account = accountDAO.find(username);
				if (account != null && !"jdoe".equalsIgnoreCase(account.getUsername())) {
					String mobileNumber = account.getPhone();
					if (StringUtils.isNotEmpty(mobileNumber)) {
						mobileNumber = Utils.getFormatedMsisdn(mobileNumber);
						smsBrandNameService.sendSMSMessageToStaff(mobileNumber, content);
					}	
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Now minus 60 minutes; at 00:30 this gives 23:30 of the previous day.
	 */
	private static Date getCheckedTime() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -PaymentConnectorAlert.CHECKED_TIME_RANGE);
		return cal.getTime();
	}
	
	@SuppressWarnings("resource")
	private List<String[]> getPaymentConnectors(final String chargingService) {
		List<String[]> result = new ArrayList<String[]>();
		final String SQL = "SELECT `payment_provider`, `telco` FROM `1pay`.`merchant_telco_statistic_day` WHERE `charging_service` =? AND `date` >=? GROUP BY `payment_provider`, `telco`";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			pstmt = conn.prepareStatement(SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int index = 1;
			pstmt.setString(index++, chargingService);
			// Only the day part of the checked time is bound, so at 00:30 rows dated yesterday are
			// still included.
			pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(getCheckedTime()).getTime()));

			rs = pstmt.executeQuery();	
			while (rs.next()) {
				result.add(new String[]{rs.getString("payment_provider"), rs.getString("telco")});
			}
			rs.close();
		} catch (Exception e) {
			// On error the rows read so far are returned, possibly none, and staff are alerted.
			e.printStackTrace();
			sendSMSAlert("[Alert] Khong doc duoc danh sach ket noi " + chargingService + "!");
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) {}
			}

			if (pstmt != null) {
				try { pstmt.close(); } catch (SQLException e) {}
			}

			if (conn != null) {
				try { conn.close(); } catch (SQLException e) {}
			}
		}
		return result;
	}
	
	/**
	 * Returns true when the connector looks healthy, including when it has no transactions or
	 * fewer than 10 in the window, since there are then too few samples to judge.
	 */
	private boolean checkPaymentConnector(final String chargingService, final String paymemntProvider, final String vendor) {
		List<Integer> dsStatus = new ArrayList<Integer>();
		final String SQL = "SELECT `status` FROM `1pay`.`charging_transaction` WHERE `charging_service` = ? AND `payment_provider` = ? AND `telco` = ? AND `charging_time` >= ? ORDER BY `charging_time` DESC LIMIT ?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			pstmt = conn.prepareStatement(SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int index = 1;
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, paymemntProvider);
			pstmt.setString(index++, vendor);
			pstmt.setTimestamp(index++, new Timestamp(getCheckedTime().getTime()));
			pstmt.setInt(index++, NUM_OF_SAMPLE);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				dsStatus.add(rs.getInt("status"));
			}
			rs.close();
		} catch (Exception e) {
			// A query error is reported as faulty.
			e.printStackTrace();
			return false;
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) {}
			}

			if (pstmt != null) {
				try { pstmt.close(); } catch (SQLException e) {}
			}

			if (conn != null) {
				try { conn.close(); } catch (SQLException e) {}
			}
		}
		// xac dinh ti le giao dich loi: >= 50%, hoac >= 5 giao dich lien tiep loi
		if (dsStatus != null && dsStatus.size() > 0) {
			if (dsStatus.size() < NUM_OF_SAMPLE) {
				return true;
			} else {
				int fCounter = 0;
				
				for (Integer status : dsStatus) {
					if (status <= 0) {
						fCounter ++;
					}
				}
				
				// Integer division happens before the float conversion: 3 failures in 10 give 30,
				// while 5 give 50 and fail the check.
				float fRate = fCounter * 100 / dsStatus.size();
				if (fRate >= 50) {
					return false;
				} else {
					fCounter = 0;
					// Statuses run newest first; a success resets the counter, so only five
					// failures in a row fail the check.
					for (Integer status : dsStatus) {
						fCounter = status > 0 ? 0 : fCounter + 1;
						if (fCounter >= 5) {
							return false;
						}
					}
					
					return true;
				}
			}
		} else {
			return true;
		}
	}
	
	public void run() {
		final String chargingService = "CARD";
		List<String[]> connectors = getPaymentConnectors(chargingService);
		if (connectors != null) {
			for (String[] conn : connectors) {
				boolean chkConnector = checkPaymentConnector(chargingService, conn[0], conn[1]);
				System.out.println(chargingService + "|" + conn[0] + "|" + conn[1] + "|" + chkConnector);
				if (!chkConnector) {
					String alert = "[Alert] Ket noi the cao cua " + conn[0] + "kenh " + conn[1] + " dang co van de!";
					sendSMSAlert(alert);
				}
			}
		}
	}
	
	/**
	 * Wires only the data source, taken from the Spring XML context.
	 */
	public static void main(final String[] args) {
		final PaymentConnectorAlert monitor = new PaymentConnectorAlert();
		monitor.setDataSource(new ClassPathXmlApplicationContext("/vn/bravotra/wallet/wallet-application-context.xml").getBean(DataSource.class));
		monitor.run();
	}
	
}
