/*
 * Batch job that loads up to 10000 card charge records through the DAO's extractor query. It
 * passes each record to the wallet service with the injected charging method, and sets that
 * record's extractStatus to true only when the service returns true. The DAO, the service and the
 * charging method must be injected through the setters before run is called.
 */
package vn.bravotra.wallet.crontab;

import java.util.List;

import vn.bravotra.card.dao.CardCdrDAO;
import vn.bravotra.card.model.CardCdr;
import vn.bravotra.charging.method.ChargingMethod;
import vn.bravotra.wallet.service.WalletScheduledService;

public class CardCDRExtractor {

	CardCdrDAO cardCdrDAO;

	WalletScheduledService walletScheduledService;

	ChargingMethod chargingMethod;

	public void setCardCdrDAO(CardCdrDAO cardCdrDAO) {
		this.cardCdrDAO = cardCdrDAO;
	}

	public void setWalletScheduledService(
			WalletScheduledService walletScheduledService) {
		this.walletScheduledService = walletScheduledService;
	}

	public void setChargingMethod(ChargingMethod chargingMethod) {
		this.chargingMethod = chargingMethod;
	}

	final String[] OLD_PROVIDER = { "abc", "nganluong", "home_direct_1",
			"home_direct_2", "home_direct_3", "home_direct_4",
			"home_direct_5", "1pay_home_direct_3", "1pay_home_direct_4",
			"1pay_home_direct_5", "viettel_telecom", "zopost", "zopost_1",
			"zopost_2", "fpt", "vtc" };

	final String[] NEW_PROVIDER = { "abc_a_15_1", "abc_a_30_1",
			"homedirect_a_15_1", "homedirect_a_30_1", "homedirect_a_30_15",
			"ahha_c_15_1", "ahha_c_30_1", "ahha_c_30_15", "nganluong_a_15_1",
			"mw_nganluong_a_15_1", "nganluong_a_30_1", "nganluong_c_30_1",
			"epay_a_15_1", "epay_a_30_1", "epay_a_30_15", "epay_c_15_1",
			"epay_c_30_1", "epay_c_30_15", "digicash_a_15_1",
			"digicash_c_15_1", "mw_viettel_a_30_15", "zing_a_30_15" };

	/**
	 * Static busy flag shared by every instance: a run that finds it true returns at once, so two
	 * passes do not overlap.
	 */
	static public boolean blnProcessing = false;

	public synchronized void run() {
		if (blnProcessing) {
			return;
		}
		blnProcessing = true;// Status: BUSY
		int offset = 0;
		int limit = 10000;
		try {
			List<CardCdr> cdrs = cardCdrDAO.findCard4CdrExtractor(null, 0,
					10000);
			if (cdrs != null && cdrs.size() > 0) {
				for (CardCdr cdr : cdrs) {
					// Per-record try: a failing record is printed and skipped, and the rest of the
					// batch still runs.
					try {
						boolean isExtracted = walletScheduledService
								.extractCardCDR(cdr, chargingMethod);
						// A false result leaves the record's extractStatus untouched.
						if (isExtracted) {
							// update extract status to DB
							cardCdrDAO.update(cdr.getId(), "extractStatus", true);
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
