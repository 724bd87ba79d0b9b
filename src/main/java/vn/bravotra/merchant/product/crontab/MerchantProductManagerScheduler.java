/*
 * Refreshes the stored amount on SMS command codes from dashboard revenue. The job method loads
 * merchant products whose SMS charging status is approved. For each product it finds the command
 * code by provider and command. For codes not over the limit, it replaces the amount with the
 * total SMS revenue since the product's charging config was created. All three DAOs are injected
 * through setters and must be set before the job runs.
 */
package vn.bravotra.merchant.product.crontab;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import vn.bravotra.dashboard.dao.DashBoardDAO;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsCommandCode;

public class MerchantProductManagerScheduler {
	/**
	 * Set only through the setters below; the job method dereferences each of them without a null
	 * check.
	 */
	private DashBoardDAO dashBoardDAO;
	private MerchantProductDAO merchantProductDAO;
	private SmsCommandCodeDAO smsCommandCodeDAO;

	public MerchantProductManagerScheduler() {
	}

	public void setDashBoardDAO(DashBoardDAO dashBoardDAO) {
		this.dashBoardDAO = dashBoardDAO;
	}

	public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}

	public void setSmsCommandCodeDAO(SmsCommandCodeDAO smsCommandCodeDAO) {
		this.smsCommandCodeDAO = smsCommandCodeDAO;
	}

	public void updateSmsRevenueForProduct() {
		int offset = 0;
		int limit = 0;
		String serviceNumber = null;
		String commandCode = null;
		List<String> chargingStatus = Arrays.asList(new String[] { "approved" });
		// Null service number and command code, offset 0 and limit 0 are passed through as they
		// are, so the approved status is the only filter this caller supplies.
		List<MerchantProduct> merchantProducts = merchantProductDAO.findMerchantProductsBySMSConfig(serviceNumber,
				commandCode, chargingStatus, offset, limit);
		if (merchantProducts == null || merchantProducts.size() <= 0) {
			return;
		}

		for (MerchantProduct merchantProduct : merchantProducts) {
			String chargingService = "SMS";
			String merchant = merchantProduct.getMerchant();
			String provider = merchantProduct.getSms_charging().getProvider();
			String command = merchantProduct.getSms_charging().getCommand();
			String contentService = merchantProduct.getApp_code();

			Date fromDate = merchantProduct.getSms_charging().getCreated_time();
			Date endDate = new Date();

			SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(provider, command);
			if (smsCommandCode == null) {
				continue;
			}
			// only command codes whose amount is still at or below the estimation limit are refreshed
			if (smsCommandCode.getAmount() > 500000.0) {
				continue;
			}

			// The total overwrites the amount instead of adding to it. A code at 200000 with
			// 350000 revenue since creation is saved as 350000. Once a later run saves 600000, the
			// limit check skips that code on every following run.
			double amount = dashBoardDAO.findTotalRevenue(chargingService, provider, merchant, contentService, fromDate,
					endDate);
			if (amount > 0) {
				smsCommandCode.setAmount(amount);
				smsCommandCodeDAO.save(smsCommandCode);
			}
		}
	}

}
