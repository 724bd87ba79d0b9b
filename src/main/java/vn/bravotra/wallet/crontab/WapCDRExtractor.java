/*
 * Batch job that loads up to 10000 WAP charge records through the DAO's extractor query, hands
 * each record to the wallet service with the injected charging method, and marks extractStatus
 * true on the records the service reports as extracted. Its collaborators are injected through the
 * setters, which must run before run.
 */
package vn.bravotra.wallet.crontab;

import java.util.List;

import vn.bravotra.charging.method.ChargingMethod;
import vn.bravotra.charging.wap.dao.WapCdrDAO;
import vn.bravotra.charging.wap.model.WapCdr;
import vn.bravotra.wallet.service.WalletScheduledService;

public class WapCDRExtractor {

	private WapCdrDAO wapCdrDAO;
	private WalletScheduledService walletScheduledService;
	private ChargingMethod chargingMethod;

	public void setWapCdrDAO(WapCdrDAO wapCdrDAO) {
		this.wapCdrDAO = wapCdrDAO;
	}

	public void setWalletScheduledService(
			WalletScheduledService walletScheduledService) {
		this.walletScheduledService = walletScheduledService;
	}

	public void setChargingMethod(ChargingMethod chargingMethod) {
		this.chargingMethod = chargingMethod;
	}

	/**
	 * Static, so the busy state is common to all instances; a second run during a pass returns
	 * without work.
	 */
	public static boolean blnProcessing = false;

	public synchronized void run() {
		if (blnProcessing) {
			return;
		}
		blnProcessing = true;// Status: ON
		int offset = 0;
		int limit = 10000;
		try {
			List<WapCdr> cdrs = wapCdrDAO.findWap4CdrExtractor(null, 0, 10000);
			if (cdrs != null && cdrs.size() > 0) {
				for (WapCdr cdr : cdrs) {
					// An exception here affects only this record: it is printed and the loop
					// continues.
					try {
						boolean isExtracted = walletScheduledService
								.extractWapCDR(cdr, chargingMethod);
						if (isExtracted) {
							// update extract status to DB
							wapCdrDAO
									.update(cdr.getId(), "extractStatus", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Turn status to OFF
		blnProcessing = false;
	}
}
