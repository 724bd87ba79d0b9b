/*
 * Declares the data-access contract behind a merchant dashboard: statistics rows plus lookups of
 * merchants, providers, revenue totals and department staff. Each statistic kind (content, price,
 * telco, provider) has a day variant bounded by fromDate and toDate and an hour variant bounded by
 * one date. Every hour variant also has an overload that adds page and size. Most statistic
 * methods take the logged-in Account first and a status string last, with the filter strings in
 * between.
 */
package vn.bravotra.dashboard.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.dashboard.bean.MerchantStatistic;
import vn.bravotra.pojos.MerchantContentStatisticDay;
import vn.bravotra.pojos.MerchantContentStatisticHour;
import vn.bravotra.pojos.MerchantPriceStatisticDay;
import vn.bravotra.pojos.MerchantPriceStatisticHour;
import vn.bravotra.pojos.MerchantProviderStatisticDay;
import vn.bravotra.pojos.MerchantProviderStatisticHour;
import vn.bravotra.pojos.MerchantTelcoStatisticDay;
import vn.bravotra.pojos.MerchantTelcoStatisticHour;

public interface DashBoardDAO {
	/**
	 * Keeps the bean name as a constant on the interface, so every reference to it comes from this
	 * one definition.
	 */
	public static final String BEAN_NAME = "dashBoardDAO";

	/**
	 * Returns merchant identifiers as plain strings rather than entities; findMyOwnMerchants takes
	 * no department while findMyOwnProviders does, so the caller picks the scope by choosing the
	 * method.
	 */
	public List<String> findMerchantsOfDepartment(final Account account, final String department);

	public List<String> findMyOwnMerchants(final Account account);

	public List<String> findMyOwnProviders(final Account account, final String department);

	/**
	 * Day variant bounded by fromDate and toDate; the hour variants below keep the same filter
	 * strings and status but replace the range with one date.
	 */
	public List<MerchantContentStatisticDay> getMcContDays(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String assetIdSelected, final String platform, final Date fromDate, final Date toDate, final String status);

	public List<MerchantContentStatisticHour> getMcContHours(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String assetIdSelected, final String platform, final Date date, final String status);

	/**
	 * Paged overload: the same filters as the one above, with page and size placed just before
	 * status.
	 */
	public List<MerchantContentStatisticHour> getMcContHours(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String assetIdSelected, final String platform, final Date date, final int page, final int size,
			final String status);

	/**
	 * Price variants have no assetIdSelected; instead they take an int priceSelected after
	 * platform, so price statistics cannot be narrowed by asset id through this contract.
	 */
	public List<MerchantPriceStatisticDay> getMcPriceDays(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String platform, final int priceSelected, final Date fromDate,
			final Date toDate, final String status);

	public List<MerchantPriceStatisticHour> getMcPriceHours(final Account loginAccount,
			final String departmentSelected, final String contentManagerSelected, final String carrierSelected,
			final String merchantSelected, final String accessbilling, final String categorySelected,
			final String currencySelected, final String platform,
			final int priceSelected, final Date date, final String status);

	public List<MerchantPriceStatisticHour> getMcPriceHours(final Account loginAccount,
			final String departmentSelected, final String contentManagerSelected, final String carrierSelected,
			final String merchantSelected, final String accessbilling, final String categorySelected,
			final String currencySelected, final String platform,
			final int priceSelected, final Date date, final int page, final int size, final String status);

	public List<MerchantTelcoStatisticDay> getMcTelcoDays(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String assetIdSelected, final String platform, final Date fromDate, final Date toDate, final String status);

	public List<MerchantTelcoStatisticHour> getMcTelcoHours(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String assetIdSelected, final String platform, final Date date, final String status);

	public List<MerchantTelcoStatisticHour> getMcTelcoHours(final Account loginAccount, final String departmentSelected,
			final String contentManagerSelected, final String carrierSelected, final String merchantSelected,
			final String accessbilling, final String categorySelected, final String currencySelected,
			final String assetIdSelected, final String platform, final Date date, final int page, final int size,
			final String status);

	/**
	 * Provider statistics use their own filters (merchant, department, owner, provider,
	 * content_category, content, service, telco) in place of the carrier, currency and platform
	 * filters above, but keep the same day-range, single-date and paged shapes.
	 */
	public List<MerchantProviderStatisticDay> getMerchantProviderStatisticDays(final Account account,
			final String merchant, final String department, final String owner, final String provider,
			final String content_category, final String content, final String service, final String telco,
			final Date fromDate, final Date toDate, final String status);

	public List<MerchantProviderStatisticHour> getMerchantProviderStatisticHours(final Account account,
			final String merchant, final String department, final String owner, final String provider,
			final String content_category, final String content, final String service, final String telco, final Date date,
			final String status);

	public List<MerchantProviderStatisticHour> getMerchantProviderStatisticHours(final Account account,
			final String merchant, final String department, final String owner, final String provider,
			final String content_category, final String content, final String service, final String telco, final Date date,
			final int page, final int size, final String status);

	/**
	 * Takes only department, content manager, a date range and status besides the Account, and
	 * returns dashboard beans rather than statistic entities.
	 */
	public List<MerchantStatistic> getMerchantStatistic(final Account loginAccount, final String departmentSelected,
			final String contentManager, final Date fromDate, final Date toDate, final String status);

	/**
	 * These totals take no Account parameter; department and the date range are their only inputs.
	 */
	public long findTotalBillableMerchants(final String department, final Date fromDate, final Date toDate);

	public double findTotalRevenue(final String department, final Date fromDate, final Date toDate);

	/**
	 * Wider revenue overload adds carrier and merchant filters, plus a date passed as a String
	 * next to the fromDate/toDate pair.
	 */
	public double findTotalRevenue(final String carrier, final String merchant, final String department, final String date,
			final Date fromDate, final Date toDate);

	public String findDepartmentOfMerchant(final String merchant);

	/**
	 * Returns one Account for the department, while the two methods below return lists of
	 * accounts.
	 */
	public Account findChefManagerOfDepartment(final String department);

	public List<Account> findStaffOfDepartment(final String department);

	public List<Account> findMerchantManagerOfDepartment(final String department);
}
