/*
 * Scheduled jobs over merchant profiles. run activates rate-approved profiles whose effective date
 * has passed and destroys the merchant's other approved profiles. It then has the listed endpoints
 * clear their caches when the query returned any profile, and it always ends by repairing charging
 * rates. scan destroys all but one active profile per merchant, keeping the higher version.
 * alertHardCopy prints merchants whose charging services this month lack a hard-copy contract. The
 * DAOs are injected by setters and must be set before a job runs. All three methods are
 * synchronized on the instance, so they never overlap on one scheduler.
 */
package vn.bravotra.merchant.crontab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.BookingDAO;
import vn.bravotra.comparison.model.ChargingComparisonGroup;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.dao.MerchantChargingRateDAO;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.tools.ApiLayerCacheCleaner;
import vn.bravotra.utils.Utils;

public class MerchantProfileActivationScheduler {

    private static Logger logger = Logger.getLogger(MerchantProfileActivationScheduler.class);

    /**
     * Username of the account that is looked up and passed to each DAO update and to
     * fixAllInvalidChargingRate. The default is opsmanager, and the setter can replace it.
     */
    private String operatorManager = "opsmanager";

    private AccountDAO accountDAO;
    private BookingDAO bookingDAO;
    private MerchantProfileDAO merchantProfileDAO;
    private MerchantChargingRateDAO merchantChargingRateDAO;
    /**
     * Endpoints handed to ApiLayerCacheCleaner after profiles change. The setter can replace the
     * default list.
     */
    private List<String> clearAPICacheUrls = Arrays.asList("http://203.0.113.10:6666/cardgw/clear_cache.jsp",
            "http://203.0.113.11:6666/cardgw/clear_cache.jsp");

    public void setOperatorManager(String operatorManager) {
        this.operatorManager = operatorManager;
    }

    public void setAccountDAO(AccountDAO accountDAO) {
        this.accountDAO = accountDAO;
    }

    public void setBookingDAO(BookingDAO bookingDAO) {
        this.bookingDAO = bookingDAO;
    }

    public void setMerchantProfileDAO(MerchantProfileDAO merchantProfileDAO) {
        this.merchantProfileDAO = merchantProfileDAO;
    }

    public void setMerchantChargingRateDAO(MerchantChargingRateDAO merchantChargingRateDAO) {
        this.merchantChargingRateDAO = merchantChargingRateDAO;
    }

    public void setClearAPICacheUrls(List<String> clearAPICacheUrls) {
        this.clearAPICacheUrls = clearAPICacheUrls;
    }

    public synchronized void run() {
        // Looked up once per run, and the result is passed to the DAO calls as it is.
        Account account = accountDAO.find(operatorManager);
        List<MerchantProfile> pendingMerchantProfiles = merchantProfileDAO.findMerchantProfile4ActivationScheduler();
        if (pendingMerchantProfiles != null && pendingMerchantProfiles.size() > 0) {
            for (MerchantProfile pendingProfile : pendingMerchantProfiles) {
                // Only profiles whose review reached STATUS_RATE_APPROVED (10) are activated. Any
                // other profile the query returns is left unchanged.
                if (pendingProfile.getStatus() == MerchantProfileConstant.STATUS_RATE_APPROVED) {
                    // The check is strictly before now, so a profile whose effective date lies in
                    // the future waits for a later run.
                    if (pendingProfile.getEffectiveDate().before(new Date())) {
                        try {
                            // Both dates come from the same unchanged Calendar, so the destroyed
                            // profiles get equal modified and expiry times. getTime returns a new
                            // Date each call, so the later add of a year does not alter them.
                            Calendar cal = Calendar.getInstance();
                            Date modifiedTime = cal.getTime();

                            Date expiredTime = cal.getTime();

                            // set status in destroy of current running profile
                            List<MerchantProfile> currentRunningProfiles = merchantProfileDAO
                                    .findByMerchant(pendingProfile.getMerchant(), pendingProfile.getStatus(), MerchantProfileConstant.ACTIVATE_APPROVED);
                            if (currentRunningProfiles != null && currentRunningProfiles.size() > 0) {
                                for (MerchantProfile currentRunningProfile : currentRunningProfiles) {
                                    // Ids are compared ignoring case, so the profile being
                                    // activated is not destroyed when the query also returns it.
                                    if (!currentRunningProfile.getId().equalsIgnoreCase(pendingProfile.getId())) {
                                        // Each superseded profile is set to destroy, and because
                                        // both of its timestamps are now, it expires at once.
                                        merchantProfileDAO.update(account, currentRunningProfile.getId(),
                                                new String[]{"activate", "modified_time", "expiredDate"},
                                                new Object[]{MerchantProfileConstant.ACTIVATE_DESTROY, Utils.convertToMongoDBTime(expiredTime),
                                                        Utils.convertToMongoDBTime(modifiedTime)});
                                    }
                                }
                            }

                            // Adding a year after modifiedTime was taken gives a one-year term: a
                            // profile activated now expires at the same clock time next year.
                            cal.add(Calendar.YEAR, 1);
                            expiredTime = cal.getTime();
                            // Written only after the other approved profiles are destroyed. If an
                            // earlier update throws, this update is skipped and the profile keeps
                            // its activate value.
                            merchantProfileDAO.update(account, pendingProfile.getId(),
                                    new String[]{"activate", "modified_time", "expiredDate"},
                                    new Object[]{MerchantProfileConstant.ACTIVATE_APPROVED, Utils.convertToMongoDBTime(modifiedTime), Utils.convertToMongoDBTime(expiredTime)});
                        } catch (Exception e) {
                            // A failure on one profile is printed, and the loop continues with the
                            // next profile.
                            e.printStackTrace();
                        }

                    }
                }

            }

            // Runs once whenever the query returned any profile, even if this pass activated none.
            ApiLayerCacheCleaner apiLayerCacheCleaner = new ApiLayerCacheCleaner();
            apiLayerCacheCleaner.run(this.clearAPICacheUrls);
        }

        // Fix invalid chargingrate

        merchantChargingRateDAO.fixAllInvalidChargingRate(account);

    }

    /**
     * Resolves merchants with more than one active profile. The surviving profile for each
     * merchant stays in the map as the one later profiles are compared with.
     */
    public synchronized void scan() {
        // The same operator account used by run, passed to each destroy update.
        Account account = accountDAO.find(operatorManager);

        List<MerchantProfile> merchantActivedProfiles = merchantProfileDAO.findAllMerchantActivedProfiles();
        if (merchantActivedProfiles != null && merchantActivedProfiles.size() > 0) {
            // Keyed by the merchant string with an exact, case-sensitive match, and holding the
            // profile currently kept for that merchant.
            Map<String, MerchantProfile> mapProfile = new HashMap<String, MerchantProfile>();
            // Set once any profile is destroyed, so caches are cleared at most once per scan and
            // only when something changed.
            boolean blnClearCache = false;
            for (MerchantProfile merchantProfile : merchantActivedProfiles) {
                try {
                    String merchant = merchantProfile.getMerchant();

                    // The first profile seen for a merchant is kept with no version check.
                    if (!mapProfile.containsKey(merchant)) {
                        mapProfile.put(merchant, merchantProfile);
                    } else {
                        logger.error("Merchant " + merchant + " has conflict actived profile");
                        // The lower version loses, and on a tie the profile already kept loses.
                        // Kept v3 against new v5 destroys v3; kept v5 against new v3 destroys the
                        // new v3; kept v4 against new v4 destroys the kept v4.
                        MerchantProfile inActivedProfile = (mapProfile.get(merchant).getVersion() <= merchantProfile.getVersion()) ? mapProfile.get(merchant)
                                : merchantProfile;

                        Calendar cal = Calendar.getInstance();
                        Date modifiedTime = cal.getTime();

                        Date expiredTime = cal.getTime();

                        // set status in destroy of the older conflicting profile
                        merchantProfileDAO.update(account, inActivedProfile.getId(),
                                new String[]{"activate", "modified_time", "expiredDate"},
                                new Object[]{MerchantProfileConstant.ACTIVATE_DESTROY, Utils.convertToMongoDBTime(expiredTime),
                                        Utils.convertToMongoDBTime(modifiedTime)});

                        // A reference comparison: the map changes only when the kept profile was
                        // the one destroyed, so the newcomer becomes the profile that later ones
                        // are compared with.
                        if (inActivedProfile != merchantProfile) {
                            mapProfile.put(merchant, merchantProfile);
                        }

                        // Reached only if the update succeeded. If the update throws, the catch
                        // skips both this flag and the map change.
                        blnClearCache = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (blnClearCache) {
                ApiLayerCacheCleaner apiLayerCacheCleaner = new ApiLayerCacheCleaner();
                apiLayerCacheCleaner.run(this.clearAPICacheUrls);
            }
        }
    }

    public synchronized void alertHardCopy() {
        System.out.println("START");
        // The window runs from the start of the current month, as Utils.getStartOfMonth computes
        // it, up to now.
        Calendar cal = Calendar.getInstance();
        Date fromDate = Utils.getStartOfMonth(cal.getTime());
        Date endDate = cal.getTime();

        Map<String, List<String>> mapMerchantWarningServices = new HashMap<String, List<String>>();

        List<ComparisonInfo> comparisonInfos = bookingDAO.findComparisonInfo(null, fromDate, endDate);
        if (comparisonInfos != null && comparisonInfos.size() > 0) {
            for (ComparisonInfo comparisonInfo : comparisonInfos) {
                // Only comparison records whose final received amount is at least 500000 are
                // checked; a record with 499999 is skipped.
                if (comparisonInfo.getAmount_merchant_final_received() >= 500000) {
                    // check hardcopy here
                    String merchant = comparisonInfo.getMerchant();
                    MerchantContract merchantContract = null;
                    // Uses the profile active at endDate, falling back to the default active
                    // profile. If neither exists, merchantContract stays null and every service of
                    // the merchant is reported.
                    MerchantProfile merchantProfile = merchantProfileDAO.findMerchantActivedProfile(merchant, endDate);
                    if (merchantProfile == null) {
                        // get default
                        merchantProfile = merchantProfileDAO.findDefaultMerchantActivedProfile();
                    }

                    if (merchantProfile != null) {
                        merchantContract = merchantProfile.getContractInfo();
                    }
                    List<ChargingComparisonGroup> chargingComparisonGroups = comparisonInfo.getChargingComparisonGroups();

                    if (chargingComparisonGroups != null && chargingComparisonGroups.size() > 0) {
                        for (ChargingComparisonGroup chargingComparisonGroup : chargingComparisonGroups) {
                            // Trimmed and upper-cased, so " sms " becomes SMS and a null name
                            // becomes an empty string before the hard-copy check and the duplicate
                            // test.
                            String chargingService = StringUtils.trimToEmpty(chargingComparisonGroup.getChargingService()).toUpperCase();
                            // A service is reported when there is no contract or when
                            // checkHardCopy returns false for it.
                            if (merchantContract == null || !merchantContract.checkHardCopy(chargingService)) {
                                List<String> merchantWarningServices = mapMerchantWarningServices.get(merchant);
                                if (merchantWarningServices == null) {
                                    merchantWarningServices = new ArrayList<String>();
                                }
                                if (!merchantWarningServices.contains(chargingService)) {
                                    merchantWarningServices.add(chargingService);
                                }
                                // Sorting after every insert keeps each list alphabetical. The put
                                // is needed because a new list is created when the merchant has
                                // none yet.
                                Collections.sort(merchantWarningServices);
                                mapMerchantWarningServices.put(merchant, merchantWarningServices);
                            }
                        }
                    }
                }
            }
        }

        if (mapMerchantWarningServices != null && mapMerchantWarningServices.size() > 0) {
            // Merchant order follows HashMap iteration and is unspecified. Each line reads
            // merchant|SVC1| SVC2| ; for example, merchant m1 missing CARD and SMS prints m1|CARD|
            // SMS| .
            for (String merchant : mapMerchantWarningServices.keySet()) {
                System.out.print(merchant + "|");
                for (String chargingService : mapMerchantWarningServices.get(merchant)) {
                    System.out.print(chargingService + "| ");
                }
                System.out.println();
            }
        }
    }

}
