/*
 * Handles SMS-style admin commands that switch a shared "mbiz" flag, rewrite its merchant list and
 * set its rate, all stored in one MBizConfig record. doGet checks the command, caller address and
 * phone against init-parameter allow-lists, applies ON/OFF and an optional rate under the obj
 * lock, then copies the stored record into SharedConstants and answers with JSON. init loads or
 * creates the record, publishes it and starts a worker thread whose run loop repeats the merchant
 * refresh and publish every five minutes under the same lock. destroy interrupts that worker.
 */
package vn.bravotra.admin.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import vn.bravotra.admin.dao.MBizDAO;
import vn.bravotra.admin.model.MBizConfig;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;

public class MBizServlet extends HttpServlet implements Runnable {
	/**
	 * Lock shared by request updates and the worker refresh, so their read-modify-save cycles on
	 * the single config record never interleave.
	 */
	Object obj = new Object();
	
	/**
	 * Volatile so destroy, running on a container thread, sees the thread started in init.
	 */
	private volatile Thread worker;
	
	private static final long serialVersionUID = -8815076558715871941L;
	
	/**
	 * Only used inside the obj lock.
	 */
	private static final DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		MerchantProfileService merchantProfileService = ServiceFinder.getContext(getServletContext())
				.getBean("merchantProfileService", MerchantProfileService.class);
		
		MBizDAO mBizDAO = ServiceFinder.getContext(getServletContext())
				.getBean("mbizDAO", MBizDAO.class);
		
		// Each allow-list must wrap every entry in pipes on both sides, so a list "|x|y|" matches
		// "x" but not "xy" or a partial value.
		final String ALLOW_PHONES = getInitParameter("allow-phone");
		final String ALLOW_COMMANDS = getInitParameter("allow-command");
		final String ALLOW_ADDRESSES = getInitParameter("allow-address");

		String msisdn = getFormatedMsisdn(StringUtils.trimToEmpty(req.getParameter("msisdn")));
		String mo_message = StringUtils.trimToEmpty(StringUtils.defaultString(req.getParameter("mo_message")).replaceAll("\\s+", " "));
		String command = StringUtils.trimToEmpty(req.getParameter("command"));		
		
		if (StringUtils.isEmpty(command)) {
			// A command taken from the message is lowercased, while an explicit command parameter
			// is compared as sent.
			command = getSMSCommandCode(mo_message);
		}
		
		if (ALLOW_COMMANDS.indexOf("|" + command + "|") == -1) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		if (ALLOW_ADDRESSES.indexOf("|" + req.getRemoteAddr() + "|") == -1) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		if (ALLOW_PHONES.indexOf("|" + msisdn + "|") == -1) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		try {
			
			synchronized (obj) {
				
				// Drops the first word; with no space indexOf gives -1, so the whole message is
				// kept. For "cmd OFF 0.5" this yields action "OFF" and strRate "0.5".
				String[] arrMessage = StringUtils.trimToEmpty(mo_message.substring(mo_message.indexOf(" ") + 1)).split("\\s+");
				String action = arrMessage != null && arrMessage.length > 0 ? StringUtils.trimToEmpty(arrMessage[0]) : null;
				String strRate = arrMessage != null && arrMessage.length > 1 ? StringUtils.trimToEmpty(arrMessage[1]) : null;
				
				// OFF stores mbiz as true and ON stores false; the status text below shows true as
				// "OFF".
				if ("OFF".equalsIgnoreCase(action)) {
					// OFF
					try {
						MBizConfig mBizConfig = mBizDAO.getMBizConfig();
						mBizConfig.setMbiz(true);
						
						int offset = 0;
						int limit = 0;
						List<MerchantContract> merchantContracts = merchantProfileService.findAllMerchantContracts(offset, limit);
						List<String> activedMerchants = new ArrayList<String>();
						
						// Keeps only A_B2B or A_B2C contracts (case-insensitive) whose merchant
						// neither starts with "mwork" nor contains "baila"; a merchant with
						// several such contracts is added once per contract.
						for (MerchantContract contract : merchantContracts) {
							if (!"A_B2B".equalsIgnoreCase(contract.getContractType()) && !"A_B2C".equalsIgnoreCase(contract.getContractType())) {
								continue;
							}
							
							if (!contract.getMerchant().startsWith("mwork") && contract.getMerchant().indexOf("baila") == -1) {
								activedMerchants.add(contract.getMerchant());
							}
						}
						
						mBizConfig.setMbiz_merchants(activedMerchants.toArray(new String[activedMerchants.size()]));
						
						String logs = StringUtils.trimToEmpty(mBizConfig.getLogs());
						
						// Each change appends a timestamped line with the caller's phone, so the
						// stored log grows with every command.
						logs = logs + "\n" + dtFormat.format(new Date()) + ": " + msisdn + " DO OFF";
						
						mBizConfig.setLogs(logs);
						
						mBizConfig.setUpdated_time(new Date());
						
						mBizDAO.saveMBizConfig(mBizConfig);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("ON".equalsIgnoreCase(action)) {
					// ON
					try {
						MBizConfig mBizConfig = mBizDAO.getMBizConfig();
						mBizConfig.setMbiz(false);
						
						int offset = 0;
						int limit = 0;
						List<MerchantContract> merchantContracts = merchantProfileService.findAllMerchantContracts(offset, limit);
						List<String> activedMerchants = new ArrayList<String>();
						
						for (MerchantContract contract : merchantContracts) {
							if (!"A_B2B".equalsIgnoreCase(contract.getContractType()) && !"A_B2C".equalsIgnoreCase(contract.getContractType())) {
								continue;
							}
							
							if (!contract.getMerchant().startsWith("mwork") && contract.getMerchant().indexOf("baila") == -1) {
								activedMerchants.add(contract.getMerchant());
							}
						}
						
						mBizConfig.setMbiz_merchants(activedMerchants.toArray(new String[activedMerchants.size()]));
						
						String logs = StringUtils.trimToEmpty(mBizConfig.getLogs());
						
						logs = logs + "\n" + dtFormat.format(new Date()) + ": " + msisdn + " DO ON";
						
						mBizConfig.setLogs(logs);
						
						mBizConfig.setUpdated_time(new Date());
						
						mBizDAO.saveMBizConfig(mBizConfig);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Runs after ON/OFF, so one message can both switch and set the rate; the config
				// is fetched again so the earlier save is kept. With no second word strRate is
				// null and the parse throws into the catch, so nothing is saved.
				try {
					double rate = Double.parseDouble(strRate);
					// Only rates in (0, 1] are stored: 0.5 is saved and shown as 50.0%, while 0 or
					// 1.5 are ignored.
					if (rate > 0 && rate <= 1) {
						MBizConfig mBizConfig = mBizDAO.getMBizConfig();
						mBizConfig.setMbiz_rate(rate);
						
						String logs = StringUtils.trimToEmpty(mBizConfig.getLogs());
						
						logs = logs + "\n" + dtFormat.format(new Date()) + ": " + msisdn + " SET RATE: " + (rate * 100) + "%";
						
						mBizConfig.setLogs(logs);
						
						mBizConfig.setUpdated_time(new Date());
						
						mBizDAO.saveMBizConfig(mBizConfig);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs for every allowed request, even when no change was made, so the reply always
		// reflects the stored record.
		try {
			MBizConfig mBizConfig = mBizDAO.getMBizConfig();
			
			// With no stored record no body is written.
			if (mBizConfig != null) {
				SharedConstants.MBIZ = mBizConfig.getMbiz();
				SharedConstants.MBIZ_MERCHANTS = mBizConfig.getMbiz_merchants();
				SharedConstants.MBIZ_RATE = mBizConfig.getMbiz_rate();
				
				resp.setContentType("application/json;charset=UTF-8");
				PrintWriter out = resp.getWriter();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status", 1);
				jsonObject.put("sms", "System's status: " + (SharedConstants.MBIZ ? "OFF" : "ON") + "\nSystem's rate: " + (SharedConstants.MBIZ_RATE * 100) + "%");
				jsonObject.put("type", "text");
				out.append(jsonObject.toString());
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	public void destroy() {
		Thread t = worker;
		if (t != null) {
			t.interrupt();
		}
		super.destroy();
	}

	/**
	 * Builds the first record with mbiz true and rate 1.0 (shown as OFF and 100%) and the merchant
	 * list filtered as in doGet.
	 */
	private MBizConfig initMbizConfig(MerchantProfileService merchantProfileService) {
		MBizConfig mBizConfig = new MBizConfig();
		mBizConfig.setKey("mbiz_config_key");
		mBizConfig.setMbiz(true);
		mBizConfig.setMbiz_rate(1.0);
		mBizConfig.setCreated_time(new Date());
		mBizConfig.setUpdated_time(new Date());
		
		int offset = 0;
		int limit = 0;
		List<MerchantContract> merchantContracts = merchantProfileService.findAllMerchantContracts(offset, limit);
		List<String> activedMerchants = new ArrayList<String>();
		
		for (MerchantContract contract : merchantContracts) {
			if (!"A_B2B".equalsIgnoreCase(contract.getContractType()) && !"A_B2C".equalsIgnoreCase(contract.getContractType())) {
				continue;
			}
			
			if (!contract.getMerchant().startsWith("mwork") && contract.getMerchant().indexOf("baila") == -1) {
				activedMerchants.add(contract.getMerchant());
			}
		}
		
		mBizConfig.setMbiz_merchants(activedMerchants.toArray(new String[activedMerchants.size()]));
		
		return mBizConfig;
	}
	
	@Override
	public void init() throws ServletException {
		super.init();
		
		try {
			MerchantProfileService merchantProfileService = ServiceFinder.getContext(getServletContext())
					.getBean("merchantProfileService", MerchantProfileService.class);
			
			MBizDAO mBizDAO = ServiceFinder.getContext(getServletContext())
					.getBean("mbizDAO", MBizDAO.class);
			
			MBizConfig mBizConfig = mBizDAO.getMBizConfig();
			
			// Creates and saves a record only when none exists, so existing settings survive a
			// restart.
			if (mBizConfig == null) {
				mBizConfig = initMbizConfig(merchantProfileService);
				mBizDAO.saveMBizConfig(mBizConfig);
			}
			
			// If loading fails the catch skips publishing, leaving SharedConstants as they were,
			// but the worker still starts.
			SharedConstants.MBIZ = mBizConfig.getMbiz();
			SharedConstants.MBIZ_MERCHANTS = mBizConfig.getMbiz_merchants();
			SharedConstants.MBIZ_RATE = mBizConfig.getMbiz_rate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			worker = new Thread(this);
			worker.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the lowercased text before the first space, e.g. "ABC on" gives "abc"; a message
	 * without spaces is returned whole.
	 */
	public static String getSMSCommandCode(String moMessage) {
		String firstWord = null;
		if (moMessage.contains(" ")) {
			firstWord = moMessage.substring(0, moMessage.indexOf(" "));
		} else {
			firstWord = moMessage;
		}
		return firstWord.trim().toLowerCase();
	}
	
	/**
	 * Strips non-digits and normalises to a "84" prefix: "0123" becomes "84123", "123" becomes
	 * "84123", and "+84123" becomes "84123" unchanged. Input with no digits yields an empty
	 * string, which only matches an allow-list containing "||".
	 */
	public static String getFormatedMsisdn(String msisdn) {
		msisdn = StringUtils.trimToEmpty(msisdn);
		msisdn = StringUtils.trimToEmpty(msisdn.replaceAll("\\D+", ""));
		if (StringUtils.isNotEmpty(msisdn)) {
			if (msisdn.startsWith("84")) {
				return msisdn;
			} else {
				msisdn = "84" + (msisdn.startsWith("0") ? msisdn.substring(1) : msisdn);
			}
		}
		return StringUtils.trimToEmpty(msisdn);
	}

	@Override
	public void run() {
		// periodically refresh the merchant list and the shared settings
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Holds the same lock as doGet so a refresh cannot save over a command's change or
				// the reverse.
				synchronized (obj) {
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(getServletContext())
							.getBean("merchantProfileService", MerchantProfileService.class);
					
					MBizDAO mBizDAO = ServiceFinder.getContext(getServletContext())
							.getBean("mbizDAO", MBizDAO.class);
					
					MBizConfig mBizConfig = mBizDAO.getMBizConfig();
					
					if (mBizConfig != null) {
						int offset = 0;
						int limit = 0;
						List<MerchantContract> merchantContracts = merchantProfileService.findAllMerchantContracts(offset, limit);
						List<String> activedMerchants = new ArrayList<String>();
						
						for (MerchantContract contract : merchantContracts) {
							if (!"A_B2B".equalsIgnoreCase(contract.getContractType()) && !"A_B2C".equalsIgnoreCase(contract.getContractType())) {
								continue;
							}
							
							if (!contract.getMerchant().startsWith("mwork") && contract.getMerchant().indexOf("baila") == -1) {
								activedMerchants.add(contract.getMerchant());
							}
						}
						
						// Only the merchant list is recomputed; mbiz and rate are saved back as
						// read.
						mBizConfig.setMbiz_merchants(activedMerchants.toArray(new String[activedMerchants.size()]));
						
						mBizDAO.saveMBizConfig(mBizConfig);
						
						SharedConstants.MBIZ = mBizConfig.getMbiz();
						SharedConstants.MBIZ_MERCHANTS = mBizConfig.getMbiz_merchants();
						SharedConstants.MBIZ_RATE = mBizConfig.getMbiz_rate();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Waits 300000 ms, five minutes, between refreshes.
				Thread.sleep(300000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Catching InterruptedException clears the interrupt flag, so the loop test would
				// not see destroy's interrupt; returning here ends the thread instead.
				return;
			}
		}
	}
}
