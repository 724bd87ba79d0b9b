/*
 * Stores and queries merchant profile documents in MongoDB through a MongoTemplate that must be
 * injected with setMongoTemplate before any call. Writes are gated by role checks on the given
 * Account. save converts the profile's date fields with Utils.convertToMongoDBTime and marks
 * low-status profiles "ready", and the two update methods set raw fields on the document matched
 * by _id. Each method that returns profiles converts the dates of the profile and of its embedded
 * contract back with Utils.mongoDbTimeToDisplayTime, editing the returned objects in place. The
 * paged listing and its count share getQuery, which narrows non-admin accounts to their restricted
 * merchants and always excludes default profiles.
 */
package vn.bravotra.merchant.dao.mongodb;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.utils.Utils;

/**
 * Implements MerchantProfileDAO and holds no state beyond the template reference.
 */
public class MerchantProfileDAOMongo implements MerchantProfileDAO {

    /**
     * Package-private and assigned only through setMongoTemplate. Until it is set, every method
     * that reaches the database fails with a NullPointerException, which save and the update
     * methods catch and turn into false.
     */
    MongoTemplate mongoTemplate;

    /**
     * Must be called before any other method, since nothing else assigns the template.
     */
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }
    /**
     * Persists the profile for two kinds of account: a "staff" account that also passes checkRoles
     * for the three listed manager names, or the account whose username equals the profile's
     * merchant ignoring case. A null account returns false before anything else is read.
     */
    @Override
    public boolean save(Account account, MerchantProfile merchantProfile) {
        if (account == null) {
            return false;
        }


        // Staff standing needs both checks. An account with role "staff" that fails checkRoles for
        // these names is treated like any other account and may only save its own merchant's
        // profile. Example: username "ShopA" may save a profile whose merchant is "shopa".
        boolean isStaff = (account.checkRole("staff") && account.checkRoles(new String[]{"operation_manager", "merchant_manager", "biz_supporter"}));
        if (isStaff || account.getUsername().equalsIgnoreCase(merchantProfile.getMerchant())) {
            try {
                // Dates are rewritten in place on the caller's object, so after the call the
                // passed profile holds times in the stored form made by
                // Utils.convertToMongoDBTime, not the display form the finders return. Null dates
                // are left untouched.
                if (merchantProfile.getCreated_time() != null) {
                    merchantProfile.setCreated_time(Utils.convertToMongoDBTime(merchantProfile.getCreated_time()));
                }
                if (merchantProfile.getModified_time() != null) {
                    merchantProfile.setModified_time(Utils.convertToMongoDBTime(merchantProfile.getModified_time()));
                }
                if (merchantProfile.getStartDate() != null) {
                    merchantProfile.setStartDate(Utils.convertToMongoDBTime(merchantProfile.getStartDate()));
                }
                if (merchantProfile.getProposedDate() != null) {
                    merchantProfile.setProposedDate(Utils.convertToMongoDBTime(merchantProfile.getProposedDate()));
                }
                if (merchantProfile.getEffectiveDate() != null) {
                    merchantProfile.setEffectiveDate(Utils.convertToMongoDBTime(merchantProfile.getEffectiveDate()));
                }

                if (merchantProfile.getExpiredDate() != null) {
                    merchantProfile.setExpiredDate(Utils.convertToMongoDBTime(merchantProfile.getExpiredDate()));
                }

                // profiles not yet activated are marked ready for approval
                if (merchantProfile.getStatus() < 10) {
                    // Status 10 is the value every activation query in this class filters on. A
                    // profile saved with status 10 or above keeps whatever activate value it
                    // already carries.
                    merchantProfile.setActivate("ready");
                }

                // MongoTemplate.save inserts when the object has no id and otherwise replaces the
                // whole stored document with that id. Fields absent from the object are therefore
                // not kept from the earlier stored version.
                mongoTemplate.save(merchantProfile);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    /**
     * Sets one field, named as it is stored in the document, on the profile whose _id equals id.
     * Only staff accounts that also pass checkRoles for the three listed names may do this; the
     * merchant-owner path allowed by save does not apply here.
     */
    @Override
    public boolean update(Account account, String id, String field, Object value) {

        if (account == null
                || !account.checkRole("staff") || !account.checkRoles(new String[]{"operation_manager", "merchant_manager", "biz_supporter"}) )
        {
            return false;
        }
        try {
            Query query = new Query();
            // Matches on _id with the id exactly as given, without the trimming the finders apply
            // to their keys.
            query.addCriteria(where("_id").is(id));
            Update update = new Update();
            // The value is written as given. No date conversion happens here, so a date set this
            // way does not pass through Utils.convertToMongoDBTime as it would in save.
            update.set(field, value);
            // The updateFirst result is not inspected. True comes back whenever no exception is
            // thrown, even when no document has that _id.
            mongoTemplate.updateFirst(query, update, MerchantProfile.class);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets several fields in one update on the profile with that _id, pairing fields[i] with
     * values[i]. It uses the same role gate as the single-field update.
     */
    @Override
    public boolean update(Account account, String id, String[] fields, Object[] values) {
        if (account == null
                || !account.checkRole("staff") || !account.checkRoles(new String[]{"operation_manager", "merchant_manager", "biz_supporter"}) )
        {
            return false;
        }
        // Null or empty arrays return false without touching the database.
        if (fields == null || fields.length == 0 || values == null || values.length == 0) {
                return false;
        }
        try {
            Query query = new Query();
            query.addCriteria(where("_id").is(id));
            Update update = new Update();
            // The loop runs over fields.length, so extra entries in values are ignored. A values
            // array shorter than fields throws an index exception inside the try, which is printed
            // and returned as false before any write is sent.
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                Object value = values[i];
                update.set(field, value);
            }
            // All pairs go into a single updateFirst, so they are applied together to the one
            // matched document.
            mongoTemplate.updateFirst(query, update, MerchantProfile.class);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the highest-version profile flagged is_default that has status 10, activate
     * "approved" and an effectiveDate at or before now. Returns null when none qualifies.
     */
    @Override
    public MerchantProfile findDefaultMerchantActivedProfile() {

        Query query = new Query();
        query.addCriteria(where("is_default").is(true));
        query.addCriteria(where("status").is(10));
        query.addCriteria(where("activate").is(StringUtils.trimToEmpty("approved")));
        // The current time is converted with the same Utils.convertToMongoDBTime that save
        // applies, so the comparison runs against effectiveDate values in their stored form.
        query.addCriteria(where("effectiveDate").lte(Utils.convertToMongoDBTime(new Date())));
        // findOne returns the first document of the sorted result, so the newest qualifying
        // version wins. Example: with approved default versions 2 and 3 both already effective,
        // version 3 is returned.
        query.with(new Sort(Sort.Direction.DESC,"version"));
        MerchantProfile merchantProfile = mongoTemplate.findOne(query, MerchantProfile.class);
        if (merchantProfile != null) {
            // Each date is turned back into display form in place; a null date stays null.
            if (merchantProfile.getCreated_time() != null) {
                merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
            }
            if (merchantProfile.getModified_time() != null) {
                merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
            }
            if (merchantProfile.getStartDate() != null) {
                merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
            }
            if (merchantProfile.getProposedDate() != null) {
                merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
            }
            if (merchantProfile.getEffectiveDate() != null) {
                merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
            }

            if (merchantProfile.getExpiredDate() != null) {
                merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
            }

            // The embedded contract's four dates get the same treatment. setContractInfo then sets
            // back the same object that was edited in place.
            MerchantContract merchantContract = merchantProfile.getContractInfo();
            if (merchantContract != null) {
                if (merchantContract.getContractDate() != null) {
                    merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                }
                if (merchantContract.getExpiredDate() != null) {
                    merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                }
                if (merchantContract.getCreated_time() != null) {
                    merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                }
                if (merchantContract.getModified_time() != null) {
                    merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                }
            }
            merchantProfile.setContractInfo(merchantContract);
        }
        return merchantProfile;
    }

    /**
     * Looks up one profile by its id property and returns null when nothing matches. A null id is
     * turned into an empty string by trimToEmpty before the query is sent.
     */
    @Override
    public MerchantProfile findById(String id) {
        Query query = new Query();
        query.addCriteria(where("id").is(StringUtils.trimToEmpty(id)));

        MerchantProfile merchantProfile = mongoTemplate.findOne(query, MerchantProfile.class);
        if (merchantProfile != null) {
            if (merchantProfile.getCreated_time() != null) {
                merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
            }
            if (merchantProfile.getModified_time() != null) {
                merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
            }
            if (merchantProfile.getStartDate() != null) {
                merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
            }
            if (merchantProfile.getProposedDate() != null) {
                merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
            }
            if (merchantProfile.getEffectiveDate() != null) {
                merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
            }

            if (merchantProfile.getExpiredDate() != null) {
                merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
            }

            MerchantContract merchantContract = merchantProfile.getContractInfo();
            if (merchantContract != null) {
                if (merchantContract.getContractDate() != null) {
                    merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                }
                if (merchantContract.getExpiredDate() != null) {
                    merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                }
                if (merchantContract.getCreated_time() != null) {
                    merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                }
                if (merchantContract.getModified_time() != null) {
                    merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                }
            }
            merchantProfile.setContractInfo(merchantContract);
        }
        return merchantProfile;
    }

    /**
     * Returns a profile whose profileCode equals the trimmed code. No sort is applied, so when
     * several profiles share a code, which one comes back follows the server's natural order.
     */
    @Override
    public MerchantProfile findByCode(String profileCode) {
        Query query = new Query();
        query.addCriteria(where("profileCode").is(StringUtils.trimToEmpty(profileCode)));

        MerchantProfile merchantProfile = mongoTemplate.findOne(query, MerchantProfile.class);
        if (merchantProfile != null) {
            if (merchantProfile.getCreated_time() != null) {
                merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
            }
            if (merchantProfile.getModified_time() != null) {
                merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
            }
            if (merchantProfile.getStartDate() != null) {
                merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
            }
            if (merchantProfile.getProposedDate() != null) {
                merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
            }
            if (merchantProfile.getEffectiveDate() != null) {
                merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
            }

            if (merchantProfile.getExpiredDate() != null) {
                merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
            }

            MerchantContract merchantContract = merchantProfile.getContractInfo();
            if (merchantContract != null) {
                if (merchantContract.getContractDate() != null) {
                    merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                }
                if (merchantContract.getExpiredDate() != null) {
                    merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                }
                if (merchantContract.getCreated_time() != null) {
                    merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                }
                if (merchantContract.getModified_time() != null) {
                    merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                }
            }
            merchantProfile.setContractInfo(merchantContract);
        }
        return merchantProfile;
    }

    /**
     * Lists every profile of one merchant with the given status, newest version first, with dates
     * in display form.
     */
    @Override
    public List<MerchantProfile> findByMerchant(String merchant, int status) {
        Query query = new Query();
        query.addCriteria(where("merchant").is(StringUtils.trimToEmpty(merchant)));
        query.addCriteria(where("status").is(status));
        query.with(new Sort(Sort.Direction.DESC, "version"));
        List<MerchantProfile> merchantProfiles = mongoTemplate.find(query, MerchantProfile.class);
        // The loop only rewrites dates. Both return statements hand back the same list object,
        // including when it is empty.
        if (merchantProfiles != null && merchantProfiles.size() > 0) {
            for (MerchantProfile merchantProfile: merchantProfiles) {
                if (merchantProfile.getCreated_time() != null) {
                    merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
                }
                if (merchantProfile.getModified_time() != null) {
                    merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
                }
                if (merchantProfile.getStartDate() != null) {
                    merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
                }
                if (merchantProfile.getProposedDate() != null) {
                    merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
                }
                if (merchantProfile.getEffectiveDate() != null) {
                    merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
                }

                if (merchantProfile.getExpiredDate() != null) {
                    merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
                }
                MerchantContract merchantContract = merchantProfile.getContractInfo();
                if (merchantContract != null) {
                    if (merchantContract.getContractDate() != null) {
                        merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                    }
                    if (merchantContract.getExpiredDate() != null) {
                        merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                    }
                    if (merchantContract.getCreated_time() != null) {
                        merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                    }
                    if (merchantContract.getModified_time() != null) {
                        merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                    }
                }
                merchantProfile.setContractInfo(merchantContract);
            }
            return merchantProfiles;
        }
        return merchantProfiles;
    }

    /**
     * Works like the two-argument form but also requires activate to equal the trimmed
     * activatedStatus. A null activatedStatus becomes an empty string and is filtered on as such.
     */
    @Override
    public List<MerchantProfile> findByMerchant(String merchant, int status, String activatedStatus) {
        Query query = new Query();
        query.addCriteria(where("merchant").is(StringUtils.trimToEmpty(merchant)));
        query.addCriteria(where("status").is(status));
        query.addCriteria(where("activate").is(StringUtils.trimToEmpty(activatedStatus)));
        query.with(new Sort(Sort.Direction.DESC, "version"));
        List<MerchantProfile> merchantProfiles = mongoTemplate.find(query, MerchantProfile.class);
        if (merchantProfiles != null && merchantProfiles.size() > 0) {
            for (MerchantProfile merchantProfile: merchantProfiles) {
                if (merchantProfile.getCreated_time() != null) {
                    merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
                }
                if (merchantProfile.getModified_time() != null) {
                    merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
                }
                if (merchantProfile.getStartDate() != null) {
                    merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
                }
                if (merchantProfile.getProposedDate() != null) {
                    merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
                }
                if (merchantProfile.getEffectiveDate() != null) {
                    merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
                }

                if (merchantProfile.getExpiredDate() != null) {
                    merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
                }
                MerchantContract merchantContract = merchantProfile.getContractInfo();
                if (merchantContract != null) {
                    if (merchantContract.getContractDate() != null) {
                        merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                    }
                    if (merchantContract.getExpiredDate() != null) {
                        merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                    }
                    if (merchantContract.getCreated_time() != null) {
                        merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                    }
                    if (merchantContract.getModified_time() != null) {
                        merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                    }
                }
                merchantProfile.setContractInfo(merchantContract);
            }
            return merchantProfiles;
        }
        return merchantProfiles;
    }

    /**
     * Reports whether any profile exists for the merchant name, in any status or activation state
     * and including default ones. Null or empty names return false without a query.
     */
    @Override
    public boolean checkExistedMerchantProfile(String merchant) {
        if (StringUtils.isNotEmpty(merchant)) {
            Query query = new Query();
            // The name is not trimmed here, unlike in the finders, so " ShopA" and "ShopA" are
            // looked up as different merchants.
            query.addCriteria(where("merchant").is(merchant));
            // The count is narrowed to int; only whether it is above zero is used.
            int count = (int) mongoTemplate.count(query, MerchantProfile.class);
            return count > 0;
        }
        return false;
    }
    /**
     * Returns every approved, status-10 profile whose effectiveDate has been reached, with no sort
     * and no is_default filter. A merchant with several such versions appears once per version,
     * and default profiles meeting the same conditions are included.
     */
    @Override
    public List<MerchantProfile> findAllMerchantActivedProfiles() {
        Query query = new Query();
        query.addCriteria(where("status").is(10));
        query.addCriteria(where("activate").is(StringUtils.trimToEmpty("approved")));
        query.addCriteria(where("effectiveDate").lte(Utils.convertToMongoDBTime(new Date())));
        List<MerchantProfile> rs = mongoTemplate.find(query, MerchantProfile.class);
        if (rs != null && rs.size() > 0) {
            for (MerchantProfile merchantProfile: rs) {
                // Null entries in the result are skipped rather than dereferenced.
                if (merchantProfile != null) {
                    if (merchantProfile.getCreated_time() != null) {
                        merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
                    }
                    if (merchantProfile.getModified_time() != null) {
                        merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
                    }
                    if (merchantProfile.getStartDate() != null) {
                        merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
                    }
                    if (merchantProfile.getProposedDate() != null) {
                        merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
                    }
                    if (merchantProfile.getEffectiveDate() != null) {
                        merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
                    }

                    if (merchantProfile.getExpiredDate() != null) {
                        merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
                    }
                    MerchantContract merchantContract = merchantProfile.getContractInfo();
                    if (merchantContract != null) {
                        if (merchantContract.getContractDate() != null) {
                            merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                        }
                        if (merchantContract.getExpiredDate() != null) {
                            merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                        }
                        if (merchantContract.getCreated_time() != null) {
                            merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                        }
                        if (merchantContract.getModified_time() != null) {
                            merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                        }
                    }
                    merchantProfile.setContractInfo(merchantContract);
                }
            }
            return rs;
        }
        return rs;
    }

    /**
     * Selects status-10 profiles still marked activate "pending" whose effectiveDate is at or
     * before now. No sort is applied, so the order is not defined.
     */
    @Override
    public List<MerchantProfile> findMerchantProfile4ActivationScheduler() {
        Query query = new Query();
        query.addCriteria(where("status").is(10));
        query.addCriteria(where("activate").is(StringUtils.trimToEmpty("pending")));
        query.addCriteria(where("effectiveDate").lte(Utils.convertToMongoDBTime(new Date())));
        List<MerchantProfile> rs = mongoTemplate.find(query, MerchantProfile.class);
        if (rs != null && rs.size() > 0) {
            // Profiles come back with display-form dates. Passing one to save converts those dates
            // back to stored form.
            for (MerchantProfile merchantProfile: rs) {
                if (merchantProfile != null) {
                    if (merchantProfile.getCreated_time() != null) {
                        merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
                    }
                    if (merchantProfile.getModified_time() != null) {
                        merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
                    }
                    if (merchantProfile.getStartDate() != null) {
                        merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
                    }
                    if (merchantProfile.getProposedDate() != null) {
                        merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
                    }
                    if (merchantProfile.getEffectiveDate() != null) {
                        merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
                    }

                    if (merchantProfile.getExpiredDate() != null) {
                        merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
                    }
                    MerchantContract merchantContract = merchantProfile.getContractInfo();
                    if (merchantContract != null) {
                        if (merchantContract.getContractDate() != null) {
                            merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                        }
                        if (merchantContract.getExpiredDate() != null) {
                            merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                        }
                        if (merchantContract.getCreated_time() != null) {
                            merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                        }
                        if (merchantContract.getModified_time() != null) {
                            merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                        }
                    }
                    merchantProfile.setContractInfo(merchantContract);
                }
            }
            return rs;
        }
        return rs;
    }

    /**
     * Pages through one merchant's status-10 profiles marked activate "destroy" that took effect
     * at or before effectiveDate, optionally within an expiry window. An empty or null merchant
     * returns null rather than an empty list.
     */
    @Override
    public List<MerchantProfile> findMerchantInActivedProfile(String merchant, Date effectiveDate,
                                                              Date fromExpiredDate, Date toExpiredDate,
                                                              int offset, int limit) {
        if (StringUtils.isEmpty(merchant)) {
            return null;
        }
        Query query = new Query();
        List<Criteria> searchCriteria = new ArrayList<Criteria>();
        searchCriteria.add(where("merchant").is(StringUtils.trimToEmpty(merchant)));
        searchCriteria.add(where("status").is(Integer.valueOf(10)));
        searchCriteria.add(where("activate").is("destroy"));
        searchCriteria.add(where("effectiveDate").lte(Utils.convertToMongoDBTime(effectiveDate)));
        // The expiry window applies only when at least one bound is given. A missing lower bound
        // becomes the epoch (Date(0)) and a missing upper bound becomes now. Example: with only
        // toExpiredDate given, every profile whose expiredDate is at or before that date
        // qualifies.
        if (fromExpiredDate != null || toExpiredDate != null) {
            if (fromExpiredDate == null) {
                fromExpiredDate = new Date(0l);
            }
            if (toExpiredDate == null) {
                toExpiredDate = new Date();
            }
            // When the lower bound is later than the upper one, no expiry condition is added at
            // all. The window is then ignored rather than matching nothing.
            if (fromExpiredDate.getTime() <= toExpiredDate.getTime()) {
                // Both bounds are converted to stored form like effectiveDate. The two expiredDate
                // conditions are collected in the list rather than added to the query one by one,
                // because Query.addCriteria rejects a second criterion on the same key.
                searchCriteria.add(where("expiredDate").gte(Utils.convertToMongoDBTime(fromExpiredDate)));
                searchCriteria.add(where("expiredDate").lte(Utils.convertToMongoDBTime(toExpiredDate)));
            }
        }

        if (searchCriteria != null) {
            if (searchCriteria.size() > 1) {
                // andOperator joins all collected conditions into a single $and on one criteria
                // object.
                query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
            }
            else {
                query.addCriteria(searchCriteria.get(0));
            }
        }

        // Results run from the latest effectiveDate down; among equal effectiveDate values, the
        // highest version comes first.
        Sort orderBy = new Sort(Sort.Direction.DESC, "effectiveDate").and(new Sort(Sort.Direction.DESC, "version"));
        query.with(orderBy);

        // A non-positive offset or limit leaves that bound off, so limit 0 returns every match
        // after the offset.
        if (offset > 0){
            query.skip(offset);
        }
        if (limit > 0 ) {
            query.limit(limit);
        }
        System.out.println(query.toString());
        List<MerchantProfile> merchantProfiles = mongoTemplate.find(query, MerchantProfile.class);
        if (merchantProfiles != null && merchantProfiles.size() > 0) {
            for (MerchantProfile merchantProfile: merchantProfiles) {
                if (merchantProfile.getCreated_time() != null) {
                    merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
                }
                if (merchantProfile.getModified_time() != null) {
                    merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
                }
                if (merchantProfile.getStartDate() != null) {
                    merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
                }
                if (merchantProfile.getProposedDate() != null) {
                    merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
                }
                if (merchantProfile.getEffectiveDate() != null) {
                    merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
                }

                if (merchantProfile.getExpiredDate() != null) {
                    merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
                }
                MerchantContract merchantContract = merchantProfile.getContractInfo();
                if (merchantContract != null) {
                    if (merchantContract.getContractDate() != null) {
                        merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                    }
                    if (merchantContract.getExpiredDate() != null) {
                        merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                    }
                    if (merchantContract.getCreated_time() != null) {
                        merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                    }
                    if (merchantContract.getModified_time() != null) {
                        merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                    }
                }
                merchantProfile.setContractInfo(merchantContract);
            }
            return merchantProfiles;
        }
        return merchantProfiles;
    }

    @Override
    public MerchantProfile findMerchantActivedProfile(String merchant) {
        // Uses the current time as the effective date.
        return findMerchantActivedProfile(merchant, new Date());
    }
    /**
     * Returns the merchant's approved, status-10 profile with the highest version among those
     * effective at or before effectiveDate, or null. Example: with version 2 effective last month
     * and version 3 effective next week, a query for today yields version 2, and once version 3
     * takes effect it yields 3.
     */
    @Override
    public MerchantProfile findMerchantActivedProfile(String merchant, Date effectiveDate) {
        if (StringUtils.isEmpty(merchant)) {
            return null;
        }
        Query query = new Query();
        query.addCriteria(where("merchant").is(StringUtils.trimToEmpty(merchant)));
        query.addCriteria(where("status").is(10));
        query.addCriteria(where("activate").is(StringUtils.trimToEmpty("approved")));
        // The date is converted to stored form. A past date shows which version was effective
        // then, among versions whose activate value is still "approved".
        query.addCriteria(where("effectiveDate").lte(Utils.convertToMongoDBTime(effectiveDate)));
        query.with(new Sort(Sort.Direction.DESC, "version"));
        MerchantProfile merchantProfile = mongoTemplate.findOne(query, MerchantProfile.class);
        if (merchantProfile != null) {
            if (merchantProfile.getCreated_time() != null) {
                merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
            }
            if (merchantProfile.getModified_time() != null) {
                merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
            }
            if (merchantProfile.getStartDate() != null) {
                merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
            }
            if (merchantProfile.getProposedDate() != null) {
                merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
            }
            if (merchantProfile.getEffectiveDate() != null) {
                merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
            }

            if (merchantProfile.getExpiredDate() != null) {
                merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
            }

            MerchantContract merchantContract = merchantProfile.getContractInfo();
            if (merchantContract != null) {
                if (merchantContract.getContractDate() != null) {
                    merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                }
                if (merchantContract.getExpiredDate() != null) {
                    merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                }
                if (merchantContract.getCreated_time() != null) {
                    merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                }
                if (merchantContract.getModified_time() != null) {
                    merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                }
            }
            merchantProfile.setContractInfo(merchantContract);
        }
        return merchantProfile;
    }

    /**
     * Counts the profiles that the listing with the same filters would page through. A null query
     * from getQuery, meaning no account or nothing the account may see, counts as 0.
     */
    @Override
    public int findTotalMerchantProfiles(Account account,
                                         List<String> restrictedMerchants,
                                         String searchMerchant,
                                         List<String> merchants,
                                         List<MerchantContract> contracts,
                                         List<MerchantChargingRate> chargingRates,
                                         List<Integer> status,
                                         List<Integer> restrictedStatus,
                                         List<String> activedStatus) {
        Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, contracts, chargingRates, status, restrictedStatus, activedStatus);
        if (query == null) {
            return 0;
        }
        return (int) mongoTemplate.count(query, MerchantProfile.class);
    }

    /**
     * Returns one page of profiles matching getQuery's filters, sorted by orderByFields or by a
     * default order. Where getQuery gives null, the result is a new empty list.
     */
    @Override
    public List<MerchantProfile> findMerchantProfiles(Account account,
                                                      List<String> restrictedMerchants,
                                                      String searchMerchant,
                                                      List<String> merchants,
                                                      List<MerchantContract> contracts,
                                                      List<MerchantChargingRate> chargingRates,
                                                      List<Integer> status,
                                                      List<Integer> restrictedStatus,
                                                      List<String> activedStatus,
                                                      List<String> orderByFields,
                                                      int offset,
                                                      int limit) {
        Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, contracts, chargingRates, status, restrictedStatus, activedStatus);
        if (query == null) {
            return new ArrayList<MerchantProfile>();
        }
        Sort orderBy = null;
        if (orderByFields != null && orderByFields.size() > 0) {
            // each entry has the form "field:direction"
            for (String orderByField : orderByFields) {
                // Entries that do not split into exactly two parts are skipped, e.g. "version" or
                // "a:b:c". Only "desc", in any case, gives descending, so "version:down" sorts
                // ascending. Example: ["merchant:asc", "version:DESC"] sorts by merchant, then by
                // version descending.
                String[] params = orderByField.split(":");
                if (params.length == 2) {
                    String sortField = StringUtils.trimToEmpty(params[0]);
                    Sort.Direction sortDirection = ("desc".equalsIgnoreCase(StringUtils.trimToEmpty(params[1]))) ? Sort.Direction.DESC : Sort.Direction.ASC;
                    // The first valid entry is the primary sort key, and later ones are appended
                    // with and as tie-breakers. If no entry is valid, orderBy stays null and no
                    // sort is applied.
                    if (orderBy == null) {
                        orderBy = new Sort(sortDirection, sortField);
                    }
                    else {
                        orderBy = orderBy.and(new Sort(sortDirection, sortField));
                    }
                }
            }
        }
        else {
            // The default order is newest created_time first, then merchant name ascending, then
            // highest version, then lowest status.
            orderBy = new Sort(Sort.Direction.DESC, "created_time").and(new Sort(Sort.Direction.ASC, "merchant")).and(new Sort(Sort.Direction.DESC, "version")).and(new Sort(Sort.Direction.ASC, "status"));
        }

        if (orderBy != null) {
            query.with(orderBy);
        }

        // Skip and limit are applied only for positive values, so offset 0 with limit 0 fetches
        // every matching profile.
        if (offset > 0){
            query.skip(offset);
        }
        if (limit > 0 ) {
            query.limit(limit);
        }
        System.out.println(query);
        List<MerchantProfile> profiles = mongoTemplate.find(query, MerchantProfile.class);
        if (profiles!= null && profiles.size() > 0) {
            // Dates are converted after paging, on the returned page only.
            for (MerchantProfile merchantProfile: profiles) {
                if (merchantProfile.getCreated_time() != null) {
                    merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
                }
                if (merchantProfile.getModified_time() != null) {
                    merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
                }
                if (merchantProfile.getStartDate() != null) {
                    merchantProfile.setStartDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getStartDate()));
                }
                if (merchantProfile.getProposedDate() != null) {
                    merchantProfile.setProposedDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getProposedDate()));
                }
                if (merchantProfile.getEffectiveDate() != null) {
                    merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
                }

                if (merchantProfile.getExpiredDate() != null) {
                    merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
                }

                MerchantContract merchantContract = merchantProfile.getContractInfo();
                if (merchantContract != null) {
                    if (merchantContract.getContractDate() != null) {
                        merchantContract.setContractDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getContractDate()));
                    }
                    if (merchantContract.getExpiredDate() != null) {
                        merchantContract.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantContract.getExpiredDate()));
                    }
                    if (merchantContract.getCreated_time() != null) {
                        merchantContract.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getCreated_time()));
                    }
                    if (merchantContract.getModified_time() != null) {
                        merchantContract.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantContract.getModified_time()));
                    }
                }
                merchantProfile.setContractInfo(merchantContract);

            }
           return profiles;
        }
        return profiles;
    }

    /**
     * Builds the filter shared by findMerchantProfiles and findTotalMerchantProfiles. It returns
     * null, which both callers treat as no results, when the account is null, or when a non-admin
     * account has no restricted merchants or asks only for merchants outside them.
     */
    public Query getQuery(Account account,
                          List<String> restrictedMerchants,
                          String searchMerchant,
                          List<String> merchants,
                          List<MerchantContract> contracts,
                          List<MerchantChargingRate> chargingRates,
                          List<Integer> status,
                          List<Integer> restrictedStatus,
                          List<String> activedStatus) {
        if (account == null) {
            return null;
        }
        // Passing checkRoles with these six names lifts the merchant restriction. All other
        // accounts, including staff that fail it, are limited to restrictedMerchants.
        boolean isAdmin = account.checkRoles(new String[]{"admin", "operation_manager", "book_keeper", "billing", "biz_supporter", "customer_care"});
        Query query = new Query();
        Criteria searchMerchantCriteria = null;
        if (StringUtils.isNotEmpty(searchMerchant)) {
            // Pattern.quote makes the search text literal, and the "i" option makes the match
            // case-insensitive anywhere in the name. For example, "shop." matches names containing
            // "Shop." but not "shopX".
            searchMerchantCriteria = where("merchant").regex(Pattern.quote(searchMerchant), "i");
        }

        // non-admin accounts are limited to their restricted merchants
        if (!isAdmin) {
            if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
                return null;
            }
            // filterMerchants is the intersection of the requested merchants with the allowed
            // ones, in request order, and disallowed names are dropped. Example: restricted [a, b]
            // and requested [b, c] give [b].
            List<String> filterMerchants = new ArrayList<String>();
            if (merchants != null && merchants.size() > 0) {
                for (String merchant : merchants) {
                    if (restrictedMerchants.contains(merchant)) {
                        filterMerchants.add(merchant);
                    }
                }
                // If merchants were requested but none is allowed, the query is abandoned rather
                // than falling back to every allowed merchant.
                if (filterMerchants.size() == 0) {
                    return null;
                }
            }
            // A single merchant uses is and several use in. When a search pattern is also present,
            // andOperator attaches the membership condition to it so that both must hold.
            if (filterMerchants.size() > 0) {
                if (filterMerchants.size() > 1) {
                    if (searchMerchantCriteria != null) {
                        searchMerchantCriteria = searchMerchantCriteria.andOperator(where("merchant").in(filterMerchants));
                    }
                    else {
                        searchMerchantCriteria = where("merchant").in(filterMerchants);
                    }
                }
                else {
                    if (searchMerchantCriteria != null) {
                        searchMerchantCriteria = searchMerchantCriteria.andOperator(where("merchant").is(filterMerchants.get(0)));
                    }
                    else {
                        searchMerchantCriteria = where("merchant").is(filterMerchants.get(0));
                    }
                }
            }
            else {
                // When no merchants were requested, the account sees all of its restricted
                // merchants.
                if (restrictedMerchants.size() > 1) {
                    if (searchMerchantCriteria != null) {
                        searchMerchantCriteria = searchMerchantCriteria.andOperator(where("merchant").in(restrictedMerchants));
                    }
                    else {
                        searchMerchantCriteria = where("merchant").in(restrictedMerchants);
                    }
                }
                else {
                    if (searchMerchantCriteria != null) {
                        searchMerchantCriteria = searchMerchantCriteria.andOperator(where("merchant").is(restrictedMerchants.get(0)));
                    }
                    else {
                        searchMerchantCriteria = where("merchant").is(restrictedMerchants.get(0));
                    }
                }
            }
        } else {
            // Admins get a merchant filter only when merchants were requested. restrictedMerchants
            // does not affect the merchant filter here, but it still changes how status is
            // filtered below.
            if (merchants != null && merchants.size() > 0) {
                if (merchants.size() > 1) {
                    if (searchMerchantCriteria != null) {
                        searchMerchantCriteria = searchMerchantCriteria.andOperator(where("merchant").in(merchants));
                    }
                    else {
                        searchMerchantCriteria = where("merchant").in(merchants);
                    }
                } else {
                    if (searchMerchantCriteria != null) {
                        searchMerchantCriteria = searchMerchantCriteria.andOperator(where("merchant").is(merchants.get(0)));
                    }
                    else {
                        searchMerchantCriteria = where("merchant").is(merchants.get(0));
                    }
                }
            }
        }

        if (searchMerchantCriteria != null) {
            // All merchant conditions live in one criteria chain keyed on merchant and are added
            // once, since the query would reject a second criterion on merchant.
            query.addCriteria(searchMerchantCriteria);
        }

        // Contract and charging-rate filters match profiles whose embedded value equals one of the
        // given objects as a whole, not on individual fields.
        if (contracts != null && contracts.size() > 0) {
            query.addCriteria(where("contractInfo").in(contracts));
        }

        if (chargingRates != null && chargingRates.size() > 0) {
            query.addCriteria(where("merchantChargingRate").in(chargingRates));
        }

        List<Integer> filterStatus = new ArrayList<Integer>();
        if (status != null && status.size() > 0) {
            // With restricted merchants present, the requested statuses are narrowed to those also
            // in restrictedStatus. If none remain, a status criterion on the empty list is added
            // so nothing matches. Without restricted merchants, the requested list is taken as is.
            if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
                for (Integer st: status) {
                    // restrictedStatus must be non-null whenever status and restrictedMerchants
                    // are both non-empty, because contains is called on it directly.
                    if (restrictedStatus.contains(st)) {
                        filterStatus.add(st);
                    }
                }
                if (filterStatus.isEmpty()) {
                    // The block further down handles only non-empty lists. In this case, this is
                    // the only status criterion added, so the key is never added twice.
                    query.addCriteria(where("status").in(filterStatus));
                }
            }
            else {
                // Only admin accounts reach this branch, since a non-admin without restricted
                // merchants has already returned null.
                filterStatus = status;
            }
        } else if (restrictedStatus != null && restrictedStatus.size() > 0) {
            // With no statuses requested, restrictedStatus, when present, becomes the filter for
            // admin and non-admin accounts alike.
            filterStatus = restrictedStatus;
        }

        if (filterStatus != null && filterStatus.size() > 0) {
            // If the chosen statuses include every value in
            // MerchantProfileConstant.PROFILE_STATUS, no status criterion is added, so documents
            // with any status value match.
            if (!filterStatus.containsAll(MerchantProfileConstant.PROFILE_STATUS)) {
                // One status uses is and several use in; the single-value form keeps the stored
                // query simpler.
                if (filterStatus.size() > 1) {
                    query.addCriteria(where("status").in(filterStatus));
                }
                else {
                    query.addCriteria(where("status").is(filterStatus.get(0)));
                }
            }
        }

        // Activation states are taken as given, with no role-based narrowing. Null or empty means
        // any state.
        List<String> filterActivate = new ArrayList<String>();
        if (activedStatus != null && activedStatus.size() > 0) {
            filterActivate = activedStatus;
        }
        if (filterActivate != null && filterActivate.size() > 0) {
            if (filterActivate.size() > 1) {
                query.addCriteria(where("activate").in(filterActivate));
            }
            else {
                query.addCriteria(where("activate").is(filterActivate.get(0)));
            }
        }

        // Default profiles are always left out of listings and counts. In this class they are read
        // through findDefaultMerchantActivedProfile.
        query.addCriteria(where("is_default").is(false));

        System.out.println(query.toString());
        // The returned query carries filters only; findMerchantProfiles adds sort, skip and limit
        // to this same object.
        return query;
    }
}
