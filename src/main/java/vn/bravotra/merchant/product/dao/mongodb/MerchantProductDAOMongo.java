/*
 * Stores and queries merchant product documents in one MongoDB collection through an injected
 * MongoTemplate. The single-document lookups and the SMS and full listings read the raw collection
 * by name and map each result with MerchantProduct.dbObjectToPojo. Any exception in those lookups
 * becomes a printed stack trace and a null result. The filtered listings and their counts share
 * two private getQuery overloads. Each overload limits the merchants a caller may see by role,
 * adds optional filters, and ANDs everything together. Dates are converted to storage form through
 * Utils before saving and before range filters, and back to display form after saving and after
 * the MongoTemplate listings.
 */
package vn.bravotra.merchant.product.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.CardChargingConfig;
import vn.bravotra.merchant.product.model.IacChargingConfig;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsChargingConfig;
import vn.bravotra.merchant.product.model.WapChargingConfig;
import vn.bravotra.utils.Utils;

public class MerchantProductDAOMongo implements MerchantProductDAO {

    /**
     * Used for save, for count and find with MerchantProduct.class, and to fetch the raw
     * collection for the findOne and cursor lookups.
     */
    private MongoTemplate mongoTemplate;

    /**
     * Collection read by the raw DBCollection lookups. The MongoTemplate save, count and find
     * calls use the collection mapped for MerchantProduct instead, so both paths see the same data
     * only when this name matches that mapping.
     */
    private String mongoCollection;

    /**
     * Must be set before use. With no template, the lookups catch the resulting
     * NullPointerException and return null, while save and the count methods let it escape.
     */
    public void setMongoTemplate(MongoTemplate mongoTemplate){
        this.mongoTemplate = mongoTemplate;
    }

    public void setMongoCollection(String mongoCollection){
        this.mongoCollection = mongoCollection;
    }


    /**
     * Upserts by access key, so at most one document per key is written through this path. The
     * product's times are briefly switched to storage form around the write.
     */
    @Override
    public void save(MerchantProduct merchantProduct) {

        // Reusing the stored id makes MongoTemplate.save replace that document instead of
        // inserting a second one with the same key. If the key is new, or the lookup fails and
        // returns null, the product keeps the id it already has, and a null id means insert.
        // Example: key "k1" is already stored under id X, so this product gets id X and overwrites
        // X.
        MerchantProduct temp = this.findMerchantProductByAccessKey(merchantProduct.getAccess_key());
        if(temp != null){
            merchantProduct.setId(temp.getId());
        }

        // Times are converted in place on the caller's object for the save and put back after it.
        convertTimes(merchantProduct, Utils::convertToMongoDBTime);
        try {
            // The finally block converts the times back even when the write throws, so a caller
            // that catches the error does not keep an object holding storage-form times.
            mongoTemplate.save(merchantProduct);
        } finally {
            convertTimes(merchantProduct, Utils::mongoDbTimeToDisplayTime);
        }
    }

    /**
     * Applies the conversion to the product's times. Sub-configs only have created and actived
     * times converted.
     */
    private static void convertTimes(MerchantProduct merchantProduct, UnaryOperator<Date> conversion) {
        // Each time, null or not, is passed to the operator, so the operator decides what a
        // missing date becomes.
        merchantProduct.setCreated_time(conversion.apply(merchantProduct.getCreated_time()));
        merchantProduct.setUpdated_time(conversion.apply(merchantProduct.getUpdated_time()));
        merchantProduct.setActived_time(conversion.apply(merchantProduct.getActived_time()));

        CardChargingConfig cardChargingConfig = merchantProduct.getCard_charging();
        if(cardChargingConfig != null){
            cardChargingConfig.setCreated_time(conversion.apply(cardChargingConfig.getCreated_time()));
            cardChargingConfig.setActived_time(conversion.apply(cardChargingConfig.getActived_time()));
            merchantProduct.setCard_charging(cardChargingConfig);
        }
        SmsChargingConfig smsChargingConfig = merchantProduct.getSms_charging();
        if(smsChargingConfig != null){
            smsChargingConfig.setCreated_time(conversion.apply(smsChargingConfig.getCreated_time()));
            smsChargingConfig.setActived_time(conversion.apply(smsChargingConfig.getActived_time()));
            merchantProduct.setSms_charging(smsChargingConfig);
        }
        WapChargingConfig wapChargingConfig = merchantProduct.getWap_charging();
        if(wapChargingConfig != null){
            wapChargingConfig.setCreated_time(conversion.apply(wapChargingConfig.getCreated_time()));
            wapChargingConfig.setActived_time(conversion.apply(wapChargingConfig.getActived_time()));
            merchantProduct.setWap_charging(wapChargingConfig);
        }
        IacChargingConfig iacChargingConfig = merchantProduct.getIac_charging();
        if(iacChargingConfig != null){
            iacChargingConfig.setActived_time(conversion.apply(iacChargingConfig.getActived_time()));
            iacChargingConfig.setCreated_time(conversion.apply(iacChargingConfig.getCreated_time()));
            merchantProduct.setIac_charging(iacChargingConfig);
        }
    }

    /**
     * Looks up one document by its ObjectId string. It returns null both when nothing matches and
     * when anything fails.
     */
    @Override
    public MerchantProduct findMerchantProductById(String id) {

        try {
            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            BasicDBObject query = new BasicDBObject();
            // new ObjectId throws for any string that is not a valid 24-hex-digit id, including
            // the empty string a null id trims to. The catch below turns that into null, the same
            // result as a missing document.
            query.put( "_id", new ObjectId(StringUtils.trimToEmpty(id)) );
            DBObject obj = collection.findOne( query );
            if(obj == null) return null;
            MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
            return product;
        }catch(Exception ex){
            // Every failure, from a malformed id to a lost connection, is printed and reported as
            // null. Callers therefore cannot tell an error from an absent product.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Looks a product up by the app_code field. If several documents share a code, findOne returns
     * the first one the server finds.
     */
    @Override
    public MerchantProduct findMerchantProductByCode(String productCode) {
        try {
            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            BasicDBObject query = new BasicDBObject();
            // Exact, case-sensitive equality after trimming the surrounding whitespace of the
            // argument only; stored values are compared as they are.
            query.put( "app_code"  , StringUtils.trimToEmpty(productCode));
            DBObject obj = collection.findOne( query );
            if(obj == null) return null;
            MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
            return product;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Exact-key lookup that save relies on to find the document it should overwrite.
     */
    @Override
    public MerchantProduct findMerchantProductByAccessKey(String access_key) {
        try {
            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            BasicDBObject query = new BasicDBObject();
            // Trimming lets " k1 " find the stored key "k1", but a stored key with spaces would
            // never match a trimmed argument.
            query.put( "access_key"  , StringUtils.trimToEmpty(access_key));
            DBObject obj = collection.findOne( query );
            if(obj == null) return null;
            MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
            return product;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the approved product whose approved SMS config has the given provider and command. A
     * null smsServiceId throws at the first indexOf, and the catch turns that into null.
     */
    @Override
    public MerchantProduct findMerchantProductBySMSConfig(String smsServiceId, String smsCommandCode) {

        try {
            // service numbers are stored by their short prefix
            if(smsServiceId.indexOf("6x86") != -1) smsServiceId = "6x86";
            if(smsServiceId.indexOf("7x69") != -1) smsServiceId = "7x69";

            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            BasicDBObject query = new BasicDBObject();
            // All four keys in one filter document are ANDed, so both the product and its SMS
            // config must have status approved.
            query.put( "status" , "approved");
            query.put( "sms_charging.provider"  , StringUtils.trimToEmpty(smsServiceId));
            // Whole-string, case-insensitive command match. Quoting makes regex characters literal
            // and the anchors stop partial matches, so "ab" matches a stored "AB" but not "abc".
            query.put( "sms_charging.command"   , Pattern.compile( "^"+Pattern.quote(StringUtils.trimToEmpty(smsCommandCode).toLowerCase())+"$", Pattern.CASE_INSENSITIVE ) );
            query.put( "sms_charging.status"  ,  "approved");
            // Prints the filter to standard output on every call.
            System.out.println(query.toString());
            DBObject obj = collection.findOne( query );
            if(obj == null) return null;
            MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
            return product;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same pattern as the SMS lookup for in-app charging. The provider is matched exactly after
     * trimming, and the game code is matched as a whole string ignoring case.
     */
    @Override
    public MerchantProduct findMerchantProductByIACGameCode(String provider, String gameCode) {

        try {
            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            BasicDBObject query = new BasicDBObject();
            query.put( "status" , "approved");
            query.put( "iac_charging.provider"  , StringUtils.trimToEmpty(provider));
            // Quoting means a game code such as "a.b" matches only the literal text "a.b", not
            // "axb".
            query.put( "iac_charging.game_code"   , Pattern.compile( "^"+Pattern.quote(StringUtils.trimToEmpty(gameCode))+"$", Pattern.CASE_INSENSITIVE ) );
            query.put( "iac_charging.status"  ,  "approved");
            System.out.println(query.toString());
            DBObject obj = collection.findOne( query );
            if(obj == null) return null;
            MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
            return product;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Lists products by SMS config with optional filters, paging and the same sort as
     * findMerchantProducts. It returns null on any failure and an empty list when nothing matches.
     */
    @Override
    public List<MerchantProduct> findMerchantProductsBySMSConfig(String serviceNumber,String commandCode, List<String> chargingStatus, int offset, int limit) {
        try {

            // Unlike the single lookup, a null service number is allowed and simply leaves the
            // provider unfiltered. The same prefix folding applies otherwise.
            if(serviceNumber != null && serviceNumber.indexOf("6x86") != -1) serviceNumber = "6x86";
            if(serviceNumber != null && serviceNumber.indexOf("7x69") != -1) serviceNumber = "7x69";

            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            BasicDBObject query = new BasicDBObject();
            // Each filter is added only when its input is given, so with no inputs every document
            // in the collection is a candidate.
            if(StringUtils.isNotEmpty(serviceNumber)){
                query.put( "sms_charging.provider"  , StringUtils.trimToEmpty(serviceNumber));
            }

            if(StringUtils.isNotEmpty(commandCode)){
                // This command match is not lowercased first, but CASE_INSENSITIVE still makes it
                // ignore case.
                query.put( "sms_charging.command"   , Pattern.compile( "^"+Pattern.quote(StringUtils.trimToEmpty(commandCode))+"$", Pattern.CASE_INSENSITIVE ) );
            }

            // One status is compared by equality and several through $in; both match documents
            // whose sms_charging.status equals any listed value. Null or empty adds no status
            // filter.
            if(chargingStatus != null && chargingStatus.size() > 0){
                if(chargingStatus.size() > 1){
                    query.put( "sms_charging.status"  , new BasicDBObject("$in", chargingStatus));
                }else{
                    query.put( "sms_charging.status"  , chargingStatus.get(0) );
                }
            }
            System.out.println(query.toString());

            // Newest updated_time first, then newest created_time, then merchant ascending to
            // break remaining ties.
            BasicDBObject orderBy = new BasicDBObject().append("updated_time", -1).append("created_time", -1).append("merchant", 1);

            DBCursor cursor = collection.find( query );
            cursor.sort(orderBy);
            // Skip and limit apply only when positive, and the limit counts after the skip.
            // Example: offset 20 with limit 10 returns the 21st to 30th documents.
            if(offset > 0){
                cursor.skip(offset);
            }
            if(limit > 0){
                cursor.limit(limit);
            }

            List<MerchantProduct> products = new ArrayList<MerchantProduct>();
            try{
                while (cursor.hasNext()) {
                    DBObject obj = cursor.next();
                    MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
                    // Products without an SMS config are dropped after paging. When no filter
                    // touches sms_charging, such documents still use up skip and limit slots, so a
                    // page can hold fewer than limit items.
                    if(product != null && product.getSms_charging() != null){
                        products.add(product);
                    }
                }
            }  finally {
                // Closing in finally releases the server cursor even if mapping a document throws.
                cursor.close();
            }

            return products;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every product page by page, newest update first. It returns null on failure.
     */
    @Override
    public List<MerchantProduct> findAllMerchantProduct(int offset,int limit) {

        try {
            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            // Sorted on updated_time alone, so documents with equal times have no defined relative
            // order across pages.
            BasicDBObject orderBy = new BasicDBObject("updated_time", -1);

            DBCursor cursor = collection.find();
            cursor.sort(orderBy);

            // Values of 0 or less are ignored, so limit 0 returns every document. limit counts
            // after the skip: offset 10 with limit 30 yields documents 11 to 40.
            if(offset > 0){
                cursor.skip(offset);
            }
            if(limit > 0){
                cursor.limit(limit);
            }

            List<MerchantProduct> products = new ArrayList<MerchantProduct>();
            try{
                while (cursor.hasNext()) {
                    DBObject obj = cursor.next();
                    MerchantProduct product = MerchantProduct.dbObjectToPojo(obj);
                    // Documents that dbObjectToPojo maps to null are skipped, which can also leave
                    // a page short.
                    if(product != null){
                        products.add(product);
                    }
                }
            }  finally {
                cursor.close();
            }

            return products;
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }



    /**
     * Counts what findMerchantProducts would list for the same arguments, because both build their
     * filter with the same getQuery.
     */
    @Override
    public int findTotalMerchantProducts(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> chargingServices ,List<String> chargingStatus, List<String> staffActionStatus, List<String> merchantActionStatus, String productName, List<String> productStatus, Date fromTime, Date toTime){
        Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, chargingServices, chargingStatus, staffActionStatus, merchantActionStatus, productName, productStatus, fromTime, toTime);
        // A null query means the caller may see nothing: there is no account, or a non-admin has
        // no allowed merchants or asked only for merchants outside that set. The total is then 0,
        // not a count of everything.
        if(query == null) return 0;

        // The count runs before any skip or limit is set, so it covers all matches.
        return (int)mongoTemplate.count(query, MerchantProduct.class);
    }

    /**
     * Lists products visible to the account, sorted and paged, with every time converted to
     * display form. It returns null rather than an empty list when the account may see nothing.
     */
    @Override
    public List<MerchantProduct> findMerchantProducts(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> chargingServices ,List<String> chargingStatus, List<String> staffActionStatus, List<String> merchantActionStatus, String productName, List<String> productStatus, Date fromTime, Date toTime, int offset, int limit) {
        Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, chargingServices, chargingStatus, staffActionStatus, merchantActionStatus, productName, productStatus, fromTime, toTime);
        if(query == null) return null;

        // Same three-key order as the SMS listing: updated_time descending, created_time
        // descending, merchant ascending.
        Sort orderBy = (new Sort(Sort.Direction.DESC, new String[]{"updated_time"})).and(new Sort(Sort.Direction.DESC, new String[]{"created_time"})).and(new Sort(Sort.Direction.ASC, new String[]{"merchant"}));
        query.with(orderBy);
        if(offset > 0){
            query.skip(offset);
        }
        if(limit > 0){
            query.limit(limit);
        }

        System.out.println(query);
        // Conversion happens in place on the mapped objects. Unlike convertTimes, it also converts
        // the SMS config's update_provider_status_time and update_time.
        List<MerchantProduct> results = mongoTemplate.find(query, MerchantProduct.class);
        if(results != null && results.size() > 0){
            for(MerchantProduct merchantProduct : results){
                CardChargingConfig cardChargingConfig = merchantProduct.getCard_charging();
                if(cardChargingConfig != null){
                    cardChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(cardChargingConfig.getActived_time()));
                    cardChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(cardChargingConfig.getCreated_time()));
                    merchantProduct.setCard_charging(cardChargingConfig);
                }
                SmsChargingConfig smsChargingConfig = merchantProduct.getSms_charging();
                if(smsChargingConfig != null){
                    smsChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getActived_time()));
                    smsChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getCreated_time()));
                    smsChargingConfig.setUpdate_provider_status_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getUpdate_provider_status_time()));
                    smsChargingConfig.setUpdate_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getUpdate_time()));
                    merchantProduct.setSms_charging(smsChargingConfig);
                }
                WapChargingConfig wapChargingConfig = merchantProduct.getWap_charging();
                if(wapChargingConfig != null){
                    wapChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(wapChargingConfig.getActived_time()));
                    wapChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(wapChargingConfig.getCreated_time()));
                    merchantProduct.setWap_charging(wapChargingConfig);
                }
                IacChargingConfig iacChargingConfig = merchantProduct.getIac_charging();
                if(iacChargingConfig != null){
                    iacChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(iacChargingConfig.getActived_time()));
                    iacChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(iacChargingConfig.getCreated_time()));
                    merchantProduct.setIac_charging(iacChargingConfig);
                }

                merchantProduct.setActived_time(Utils.mongoDbTimeToDisplayTime(merchantProduct.getActived_time()));
                merchantProduct.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProduct.getCreated_time()));
                merchantProduct.setUpdated_time(Utils.mongoDbTimeToDisplayTime(merchantProduct.getUpdated_time()));

            }
        }
        return results;
    }

    /**
     * Builds the filter for the merchant product listing and count. Each condition is collected in
     * searchCriteria and ANDed at the end. Null is returned when the account may not see any
     * product.
     */
    private Query getQuery(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> chargingServices ,List<String> chargingStatus, List<String> staffActionStatus, List<String> merchantActionStatus, String productName, List<String> productStatus, Date fromTime, Date toTime){
        if(account == null) return null;

        // Admin status needs the staff role together with what checkRoles reports for the three
        // named roles. Only admins may search across merchants without a restriction list.
        boolean isAdmin = account.checkRole("staff") &&  account.checkRoles(new String[]{"admin", "operation_manager", "biz_supporter"});

        Query query = new Query();
        List<Criteria> searchCriteria = new ArrayList<Criteria>();
        if( StringUtils.isNotEmpty(searchMerchant) ){
            // Case-insensitive substring match on the merchant name, with regex characters made
            // literal. It is ANDed with the permission filter, so it can only narrow the result.
            searchCriteria.add (Criteria.where("merchant").regex(Pattern.quote(searchMerchant), "i"));
        }

        if(!isAdmin ) {  // not is admin user
            if(restrictedMerchants == null || restrictedMerchants.isEmpty()){ // merchant_list is empty --> don't have permission --> return
                return null;
            }

            // Requested merchants are intersected with the allowed ones. Example: allowed [A, B]
            // and requested [B, C] gives [B]. Requested [C] alone gives an empty set and a null
            // query, so asking only for other merchants returns nothing rather than every allowed
            // merchant.
            List<String> filterMerchants = new ArrayList<String>();
            if(merchants != null && merchants.size() > 0){ // merchant_list is not empty --> check
                for (String merchant : merchants ){
                    if(restrictedMerchants.contains(merchant)){
                        filterMerchants.add(merchant);
                    }
                }

                if( filterMerchants.size() == 0 ){
                    return null;
                }
            }

            // With no request, the filter falls back to all allowed merchants. One value uses
            // equality and several use $in; both match the same documents.
            if( filterMerchants.size() > 0 ){
                if( filterMerchants.size() > 1){
                    searchCriteria.add (Criteria.where("merchant").in(filterMerchants));
                }else{
                    searchCriteria.add (Criteria.where("merchant").is(filterMerchants.get(0)));
                }
            }else{
                if( restrictedMerchants.size() > 1){
                    searchCriteria.add (Criteria.where("merchant").in(restrictedMerchants));
                }else{
                    searchCriteria.add (Criteria.where("merchant").is(restrictedMerchants.get(0)));
                }
            }

        }else{

            // check merchants
            if(merchants != null && merchants.size() > 0){ // merchant_list is not empty --> check

                if( merchants.size() > 1){
                    searchCriteria.add (Criteria.where("merchant").in(merchants));
                }else{
                    searchCriteria.add (Criteria.where("merchant").is(merchants.get(0)));
                }
            }
        }

        //check charging_service
        if(chargingServices != null && chargingServices.size() > 0 && ( !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)) ) ){
            Criteria searchChargingCriteria = null;

            // For each service, the test is: its config status is in chargingStatus, or, when
            // "init" is requested, its config is absent. With no statuses, the test is simply that
            // the config exists. The services' tests are ORed. Example: services [sms, card] with
            // statuses [init] gives sms_charging.status in [init] OR sms_charging missing OR
            // card_charging.status in [init] OR card_charging missing, built as nested two-way
            // ORs.
            for(String charging: chargingServices){
                if(chargingStatus != null && chargingStatus .size() > 0){
                    if(searchChargingCriteria == null){
                        searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus);
                    }else{
                        searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus));
                    }

                    if(chargingStatus.contains("init")){
                        if(searchChargingCriteria == null){
                            searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging").exists(false);
                        }else{
                            searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging").exists(false));
                        }
                    }

                }else{
                    if(searchChargingCriteria  != null){
                        searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging").exists(true));
                    }else{
                        searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging").exists(true);
                    }
                }
             }
            if(searchChargingCriteria != null){
                searchCriteria.add(searchChargingCriteria);
            }

        }

        // Applies when services are null or cover every active service but statuses are given. The
        // same status-or-missing test is then ORed across all active services, so a product
        // matches if any one of its configs qualifies.
        if((chargingServices == null || (chargingServices != null && chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)) ) )
                && chargingStatus != null && chargingStatus.size() > 0){
            Criteria chargingStatusCriteria = null;
            for(String charging: SharedConstants.ALL_ACTIVED_CHARGING_SERVICES){
                if(chargingStatusCriteria == null){
                    chargingStatusCriteria = Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus);
                }else{
                    chargingStatusCriteria = new Criteria().orOperator(chargingStatusCriteria, Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus));
                }

                if(chargingStatus.contains("init")){
                    if(chargingStatusCriteria == null){
                        chargingStatusCriteria = Criteria.where(charging.toLowerCase() + "_charging").exists(false);
                    }else{
                        chargingStatusCriteria = new Criteria().orOperator(chargingStatusCriteria, Criteria.where(charging.toLowerCase() + "_charging").exists(false));
                    }
                }
            }
            if(chargingStatusCriteria != null){
                searchCriteria.add(chargingStatusCriteria);
            }
        }



        //check staff_action_status
        if( staffActionStatus != null && staffActionStatus.size() > 0 ){
            // Each action-status list matches by $in and is skipped when null or empty.
            searchCriteria.add (Criteria.where("staff_action").in(staffActionStatus));
        }

        //check merchant_action_status
        if( merchantActionStatus != null && merchantActionStatus.size() > 0 ){
            searchCriteria.add (Criteria.where("merchant_action").in(merchantActionStatus));
        }
        if(!StringUtils.isBlank(productName)){
            // Blank names are ignored; otherwise this is a case-insensitive substring match on
            // title, like the merchant search.
            searchCriteria.add (Criteria.where("title").regex(Pattern.quote(productName), "i"));
        }
        // Added on every call, so searchCriteria is never empty when it is combined below.
        // Products must have is_default stored as false; a document missing the field does not
        // match.
        searchCriteria.add( Criteria.where("is_default").is(false));


        // A one-sided range is completed: a missing start becomes the epoch and a missing end
        // becomes the current time. Example: only toTime given yields epoch through toTime. If the
        // start is after the end, no time filter is added at all.
        if(fromTime != null || toTime != null ){
            if(fromTime == null) fromTime = new Date(0);
            if(toTime == null )  toTime = new Date();
            if(fromTime.getTime() <= toTime.getTime()){
                // Bounds go through convertToMongoDBTime so they compare against times in the same
                // storage form that save writes.
                searchCriteria.add(Criteria.where("updated_time").gte(Utils.convertToMongoDBTime(fromTime)));
                searchCriteria.add(Criteria.where("updated_time").lte(Utils.convertToMongoDBTime(toTime)));
            }
        }

        if(searchCriteria != null){
            if(searchCriteria.size() > 1){
                // Several conditions are combined with one $and; a lone condition, which can only
                // be the is_default test, is added directly.
                query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
            }else{
                query.addCriteria(searchCriteria.get(0));
            }
        }

        return query;
    }


    /**
     * Counts what findProductVerifies would list, using the verify overload of getQuery.
     */
    @Override
    public int findTotalProductVerifies(Account account, List<String> restrictedMerchants, List<String> merchants, List<String> chargingServices ,List<String> chargingStatus, String productName, List<Integer> verifyStatus, Date fromTime, Date toTime) {
        Query query = getQuery(account, restrictedMerchants, merchants, chargingServices, chargingStatus, productName, verifyStatus, fromTime, toTime);
        if(query == null) return 0;

        return (int)mongoTemplate.count(query, MerchantProduct.class);
    }

    @Override
    public List<MerchantProduct> findProductVerifies(Account account, List<String> restrictedMerchants, List<String> merchants, List<String> chargingServices , List<String> chargingStatus, String productName, List<Integer> verifyStatus, Date fromTime, Date toTime, int offset, int limit) {
        // A null query means no access; the list result is then null, and the matching count is 0.
        Query query = getQuery(account, restrictedMerchants, merchants, chargingServices, chargingStatus, productName, verifyStatus, fromTime, toTime);
        if(query == null) return null;

        Sort orderBy = (new Sort(Sort.Direction.DESC, new String[]{"updated_time"})).and(new Sort(Sort.Direction.DESC, new String[]{"created_time"})).and(new Sort(Sort.Direction.ASC, new String[]{"merchant"}));
        query.with(orderBy);
        if(offset > 0){
            query.skip(offset);
        }
        if(limit > 0){
            query.limit(limit);
        }

        // Results get the same in-place conversion to display form as in findMerchantProducts,
        // including the SMS config's two update times.
        List<MerchantProduct> results = mongoTemplate.find(query, MerchantProduct.class);
        if(results != null && results.size() > 0){
            for(MerchantProduct merchantProduct : results){
                CardChargingConfig cardChargingConfig = merchantProduct.getCard_charging();
                if(cardChargingConfig != null){
                    cardChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(cardChargingConfig.getActived_time()));
                    cardChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(cardChargingConfig.getCreated_time()));
                    merchantProduct.setCard_charging(cardChargingConfig);
                }
                SmsChargingConfig smsChargingConfig = merchantProduct.getSms_charging();
                if(smsChargingConfig != null){
                    smsChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getActived_time()));
                    smsChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getCreated_time()));
                    smsChargingConfig.setUpdate_provider_status_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getUpdate_provider_status_time()));
                    smsChargingConfig.setUpdate_time(Utils.mongoDbTimeToDisplayTime(smsChargingConfig.getUpdate_time()));
                    merchantProduct.setSms_charging(smsChargingConfig);
                }
                WapChargingConfig wapChargingConfig = merchantProduct.getWap_charging();
                if(wapChargingConfig != null){
                    wapChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(wapChargingConfig.getActived_time()));
                    wapChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(wapChargingConfig.getCreated_time()));
                    merchantProduct.setWap_charging(wapChargingConfig);
                }
                IacChargingConfig iacChargingConfig = merchantProduct.getIac_charging();
                if(iacChargingConfig != null){
                    iacChargingConfig.setActived_time(Utils.mongoDbTimeToDisplayTime(iacChargingConfig.getActived_time()));
                    iacChargingConfig.setCreated_time(Utils.mongoDbTimeToDisplayTime(iacChargingConfig.getCreated_time()));
                    merchantProduct.setIac_charging(iacChargingConfig);
                }
                merchantProduct.setActived_time(Utils.mongoDbTimeToDisplayTime(merchantProduct.getActived_time()));
                merchantProduct.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProduct.getCreated_time()));
                merchantProduct.setUpdated_time(Utils.mongoDbTimeToDisplayTime(merchantProduct.getUpdated_time()));

            }
        }
        return results;
    }


    /**
     * Same merchant scoping, service and status logic, title search, is_default rule and time
     * range as the listing overload. It has no merchant-name or action-status filters and adds a
     * verify_status filter.
     */
    private Query getQuery(Account account, List<String> restrictedMerchants, List<String> merchants, List<String> chargingServices ,List<String> chargingStatus, String productName, List<Integer> verifyStatus, Date fromTime, Date toTime){
        if(account == null ) return null;

        boolean isAdmin =  account.checkRole("staff") &&  account.checkRoles(new String[]{"admin", "operation_manager", "biz_supporter"});

        Query query = new Query();
        List<Criteria> searchCriteria = new ArrayList<Criteria>();

        // A non-admin needs a non-empty allowed list and at least one requested merchant inside
        // it. Otherwise null is returned and the caller gets no results.
        if(!isAdmin ) {
            if(restrictedMerchants == null || restrictedMerchants.isEmpty()){
                return null;
            }

            List<String> filterMerchants = new ArrayList<String>();
            if(merchants != null && merchants.size() > 0){
                for (String merchant : merchants ){
                    if(restrictedMerchants.contains(merchant)){
                        filterMerchants.add(merchant);
                    }
                }

                if( filterMerchants.size() == 0 ){
                    return null;
                }
            }

            if( filterMerchants.size() > 0 ){
                if( filterMerchants.size() > 1){
                    searchCriteria.add (Criteria.where("merchant").in(filterMerchants));
                }else{
                    searchCriteria.add (Criteria.where("merchant").is(filterMerchants.get(0)));
                }
            }else{
                if( restrictedMerchants.size() > 1){
                    searchCriteria.add (Criteria.where("merchant").in(restrictedMerchants));
                }else{
                    searchCriteria.add (Criteria.where("merchant").is(restrictedMerchants.get(0)));
                }
            }
        }else{
            if(merchants != null && merchants.size() > 0){
                if( merchants.size() > 1){
                    searchCriteria.add (Criteria.where("merchant").in(merchants));
                }else{
                    searchCriteria.add (Criteria.where("merchant").is(merchants.get(0)));
                }
            }
        }


        // The service and status tests below are the same as in the listing overload:
        // status-or-missing for each chosen service, or across all active services when none or
        // all are chosen.
        if(chargingServices != null && chargingServices.size() > 0 && ( !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)) ) ){
            Criteria searchChargingCriteria = null;

            for(String charging: chargingServices){
                if(chargingStatus != null && chargingStatus .size() > 0){
                    if(searchChargingCriteria == null){
                        searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus);
                    }else{
                        searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus));
                    }

                    if(chargingStatus.contains("init")){
                        if(searchChargingCriteria == null){
                            searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging").exists(false);
                        }else{
                            searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging").exists(false));
                        }
                    }

                }else{
                    if(searchChargingCriteria  != null){
                        searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging").exists(true));
                    }else{
                        searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging").exists(true);
                    }
                }
            }
            if(searchChargingCriteria != null){
                searchCriteria.add(searchChargingCriteria);
            }

        }

        if((chargingServices == null || (chargingServices != null && chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)) ) )
                && chargingStatus != null && chargingStatus.size() > 0){
            Criteria chargingStatusCriteria = null;
            for(String charging: SharedConstants.ALL_ACTIVED_CHARGING_SERVICES){
                if(chargingStatusCriteria == null){
                    chargingStatusCriteria = Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus);
                }else{
                    chargingStatusCriteria = new Criteria().orOperator(chargingStatusCriteria, Criteria.where(charging.toLowerCase() + "_charging.status").in(chargingStatus));
                }

                if(chargingStatus.contains("init")){
                    if(chargingStatusCriteria == null){
                        chargingStatusCriteria = Criteria.where(charging.toLowerCase() + "_charging").exists(false);
                    }else{
                        chargingStatusCriteria = new Criteria().orOperator(chargingStatusCriteria, Criteria.where(charging.toLowerCase() + "_charging").exists(false));
                    }
                }
            }
            if(chargingStatusCriteria != null){
                searchCriteria.add(chargingStatusCriteria);
            }
        }


        // Blank names add no title filter.
        if(!StringUtils.isBlank(productName)){
            searchCriteria.add (Criteria.where("title").regex(Pattern.quote(productName), "i"));
        }
        searchCriteria.add( Criteria.where("is_default").is(false));
        // verify_status is filtered only when every chosen service is an active service, compared
        // case-sensitively, and, inside the loop, only when chargingStatus is also non-empty. Each
        // service's verify_status in verifyStatus is ORed. Example: services [sms], statuses
        // [approved], verify [1] adds sms_charging.verify_status in [1].
        if(verifyStatus != null && verifyStatus.size() > 0 && chargingServices != null && chargingServices.size() > 0 && Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES).containsAll(chargingServices) ){
            Criteria searchChargingCriteria = null;
            for(String charging: chargingServices){
                if(chargingStatus != null && chargingStatus .size() > 0){
                    if(searchChargingCriteria == null){
                        searchChargingCriteria = Criteria.where(charging.toLowerCase() + "_charging.verify_status").in(verifyStatus);
                    }else{
                        searchChargingCriteria = new Criteria().orOperator(searchChargingCriteria, Criteria.where(charging.toLowerCase() + "_charging.verify_status").in(verifyStatus));
                    }
                }
            }
            if(searchChargingCriteria != null){
                searchCriteria.add(searchChargingCriteria);
            }
        }
        // Same range rule as the listing overload: an open end is filled with the epoch or the
        // current time, and an inverted range adds no filter.
        if(fromTime != null || toTime != null ){
            if(fromTime == null) fromTime = new Date(0);
            if(toTime == null )  toTime = new Date();
            if(fromTime.getTime() <= toTime.getTime()){
                searchCriteria.add(Criteria.where("updated_time").gte(Utils.convertToMongoDBTime(fromTime)));
                searchCriteria.add(Criteria.where("updated_time").lte(Utils.convertToMongoDBTime(toTime)));
            }
        }

        if(searchCriteria != null){
            if(searchCriteria.size() > 1){
                // is_default is always present, so a single condition here means no other filter
                // applied.
                query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
            }else{
                query.addCriteria(searchCriteria.get(0));
            }
        }

        return query;
    }

}
