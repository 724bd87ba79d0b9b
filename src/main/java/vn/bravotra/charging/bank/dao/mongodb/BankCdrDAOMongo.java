/*
 * Stores and queries BankCdr records in MongoDB through Spring's MongoTemplate. Times go into
 * storage form through Utils before a save, and each record read back has its times turned into
 * display form. findBankCdrs and countAndAmount share getQuery. It ANDs the caller's filters with
 * merchant limits that depend on the account's roles, and returns null when the account may see
 * nothing. countAndAmount runs a server-side group on the collection named by mongoCollection. The
 * other methods let the template choose the collection from the BankCdr mapping.
 */
package vn.bravotra.charging.bank.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.GroupCommand;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.bank.dao.BankCdrDAO;
import vn.bravotra.charging.bank.model.BankCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.Utils;

public class BankCdrDAOMongo implements BankCdrDAO {
  private MongoTemplate mongoTemplate;
  /**
   * Only countAndAmount reads this name; it sets which collection the group total is run on.
   */
  private String mongoCollection;

  public void setMongoTemplate(MongoTemplate mongoTemplate) {
    this.mongoTemplate = mongoTemplate;
  }

  public void setMongoCollection(String mongoCollection) {
    this.mongoCollection = mongoCollection;
  }

  /**
   * Converts the times on the passed object itself, so after the call the caller's object holds
   * storage-form times, not display form.
   */
  @Override
  public void save(BankCdr bankCdr) {
    if (bankCdr.getRequest_time() != null) {
      bankCdr.setRequest_time(Utils.convertToMongoDBTime(bankCdr.getRequest_time()));
    }
    if (bankCdr.getResponse_time() != null) {
      bankCdr.setResponse_time(Utils.convertToMongoDBTime(bankCdr.getResponse_time()));
    }

    mongoTemplate.save(bankCdr);
  }

  /**
   * Does nothing when fields is null or empty. values is read by the same index as fields, so it
   * must be at least as long, or an ArrayIndexOutOfBoundsException is thrown. Values are written
   * as given, with no time conversion, and only the first matching record changes.
   */
  @Override
  public void update(String id, String[] fields, Object[] values) {
    if (fields == null || fields.length <= 0) {
      return;
    }

    Query query = new Query();
    query.addCriteria(Criteria.where("id").is(id));

    Update update = new Update();

    for (int i = 0; i < fields.length; i++) {
      String field = fields[i];
      Object value = values[i];

      update.set(field, value);
    }

    mongoTemplate.updateFirst(query, update, BankCdr.class);
  }

  /**
   * Returns null when nothing matches; otherwise the returned object has its times in display
   * form.
   */
  @Override
  public BankCdr findById(String id) {
    Query query = new Query();
    query.addCriteria(Criteria.where("id").is(id));

    BankCdr bankCdr = this.mongoTemplate.findOne(query, BankCdr.class);
    if (bankCdr != null) {
      if (bankCdr.getRequest_time() != null) {
        bankCdr.setRequest_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getRequest_time()));
      }
      if (bankCdr.getResponse_time() != null) {
        bankCdr.setResponse_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getResponse_time()));
      }
    }
    return bankCdr;
  }

  /**
   * Both keys must match; if several records do, findOne returns only one of them.
   */
  @Override
  public BankCdr findByMerchTxnRef(String access_key, String merchant_trans_ref) {
    Query query = new Query();
    query.addCriteria(Criteria.where("access_key").is(access_key));
    query.addCriteria(Criteria.where("merchant_trans_ref").is(merchant_trans_ref));

    BankCdr bankCdr = this.mongoTemplate.findOne(query, BankCdr.class);
    if (bankCdr != null) {
      if (bankCdr.getRequest_time() != null) {
        bankCdr.setRequest_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getRequest_time()));
      }
      if (bankCdr.getResponse_time() != null) {
        bankCdr.setResponse_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getResponse_time()));
      }
    }
    return bankCdr;
  }

  /**
   * Returns true whenever no exception is thrown, even if no record had this _id, because the
   * updateFirst result is not checked. Any exception is printed and gives false.
   */
  @Override
  public boolean update(String id, String field, Object value) {
    try {
      Query query = new Query();
      query.addCriteria(Criteria.where("_id").is(id));

      Update update = new Update();
      update.set(field, value);

      this.mongoTemplate.updateFirst(query, update, BankCdr.class);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Picks records not yet extracted: extractStatus absent, null or false. Each must also have a
   * response_code, order_type ND and a status other than init, optionally limited to the given
   * providers. offset and limit apply only when positive, so 0 means no skip and no cap.
   */
  @Override
  public List<BankCdr> findBank4CdrExtractor(List<String> providers, int offset, int limit) {
    Query query = new Query();

    List<Criteria> searchCriteria = new ArrayList<Criteria>();

    searchCriteria.add(Criteria.where("extractStatus").exists(false));
    searchCriteria.add(Criteria.where("extractStatus").is(null));
    searchCriteria.add(Criteria.where("extractStatus").is(false));

    // The three extractStatus tests are ORed so that any one qualifies; every later addCriteria is
    // ANDed with this group.
    query.addCriteria(new Criteria().orOperator(searchCriteria.toArray(new Criteria[0])));

    if (providers != null && providers.size() > 0) {
      query.addCriteria(Criteria.where("provider").in(providers));
    }
    query.addCriteria(Criteria.where("response_code").exists(true));

    // ND transactions only
    query.addCriteria(Criteria.where("order_type").is("ND"));

    query.addCriteria(Criteria.where("status").ne("init"));

    // Paging runs after the sort, so offset 0 and limit 50 give the 50 most recent qualifying
    // records.
    Sort orderBy = new Sort(Sort.Direction.DESC, "request_time");
    query.with(orderBy);

    if (offset > 0) {
      query.skip(offset);
    }
    if (limit > 0) {
      query.limit(limit);
    }
    List<BankCdr> bankCdrs = this.mongoTemplate.find(query, BankCdr.class);
    if (bankCdrs != null && bankCdrs.size() > 0) {
      for (BankCdr bankCdr : bankCdrs) {
        if (bankCdr.getRequest_time() != null) {
          bankCdr.setRequest_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getRequest_time()));
        }
        if (bankCdr.getResponse_time() != null) {
          bankCdr.setResponse_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getResponse_time()));
        }
      }

      return bankCdrs;
    }

    return bankCdrs;
  }

  /**
   * A null account gives null, while a null query gives {0, 0}. The group has no key, so every
   * matching record folds into one result, with count incremented and amount summed. For example,
   * 40 records totalling 2000000 give {40.0, 2000000.0}. With a rate of 0.5 and an admin caller,
   * they give {20.0, 1000000.0}.
   */
  @Override
  public Double[] countAndAmount(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> providers, String orderId, String orderInfo, List<String> cardTypes,
                                 List<String> respCodes, List<String> txnStatus, Date fromTime, Date toTime) {
    if (account == null) {
      return null;
    }

    // This admin test needs staff plus one of six roles. It differs from the one in getQuery and
    // decides only the rate scaling.
    boolean isAdmin = (account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager", "biz_supporter", "reporter", "share_holder", "customer_care"}));


    Double count = 0D;
    Double amount = 0D;

    DBCollection collection = this.mongoTemplate.getCollection(mongoCollection);

    Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, providers, orderId, orderInfo,
      cardTypes, respCodes, txnStatus, fromTime, toTime);

    if (query == null) {
      return new Double[]{count, amount};
    }

    try {
      // Start values for the single group; the reduce function adds each record to them.
      BasicDBObject initial = new BasicDBObject("count", 0);
      initial.put("amount", 0);

      GroupCommand cmd = new GroupCommand(collection,
        null, // groupBy
        query.getQueryObject(),
        initial,
        "function(obj,prev) {prev.count++; prev.amount += obj.amount;}",
        null);

      DBObject obj = collection.group(cmd);

      JSONObject jsonObject = null;
      // A keyless group yields a one-element list, and toMap() keys its items by index, so the
      // only group sits under "0". If no record matches there is no "0", get() throws, and the
      // catch leaves both totals at 0.
      jsonObject = new JSONObject(JSON.serialize(obj.toMap()));

      count = ((JSONObject) jsonObject.get("0")).getDouble("count");
      amount = ((JSONObject) jsonObject.get("0")).getDouble("amount");

      // The scaling applies only for a rate strictly between 0 and 1; any other rate leaves the
      // totals unscaled.
      if (isAdmin && SharedConstants.MBIZ_RATE > 0 && SharedConstants.MBIZ_RATE < 1) {
        count = count * SharedConstants.MBIZ_RATE;
        amount = amount * SharedConstants.MBIZ_RATE;
      }

    } catch (Exception e) {

    }

    return new Double[]{count, amount};
  }

  /**
   * Returns null, not an empty list, when getQuery gives null: a null account, or a non-admin with
   * no permitted merchant. Results come newest request first, with offset and limit applied only
   * when positive.
   */
  @Override
  public List<BankCdr> findBankCdrs(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> providers, String orderId, String orderInfo,
                                    List<String> cardType,
                                    List<String> respCodes, List<String> txnStatus, Date fromTime, Date toTime, int offset, int limit) {
    Query query = getQuery(account, restrictedMerchants, searchMerchant, merchants, providers, orderId, orderInfo,
      cardType, respCodes, txnStatus, fromTime, toTime);

    if (query == null) {
      return null;
    }

    Sort orderBy = new Sort(Sort.Direction.DESC, "request_time");
    query.with(orderBy);

    if (offset > 0) {
      query.skip(offset);
    }
    if (limit > 0) {
      query.limit(limit);
    }
    List<BankCdr> bankCdrs = this.mongoTemplate.find(query, BankCdr.class);

    if (bankCdrs != null && bankCdrs.size() > 0) {
      for (BankCdr bankCdr : bankCdrs) {
        if (bankCdr.getRequest_time() != null) {
          bankCdr.setRequest_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getRequest_time()));
        }
        if (bankCdr.getResponse_time() != null) {
          bankCdr.setResponse_time(Utils.mongoDbTimeToDisplayTime(bankCdr.getResponse_time()));
        }
      }

      return bankCdrs;
    }

    return bankCdrs;
  }

  /**
   * Here admin means isAdmin(), or staff with biz_supporter or customer_care. It returns null for
   * a null account. For a non-admin it also returns null with no restricted merchants, or when all
   * the requested merchants lie outside them. Otherwise it returns one query whose criteria are
   * ANDed together.
   */
  private Query getQuery(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> providers, String orderId, String orderInfo, List<String> cardTypes,
                         List<String> respCodes, List<String> txnStatus, Date fromTime, Date toTime) {
    if (account == null) {
      return null;
    }

    boolean isAdmin = (account.isAdmin() || (account.isStaff() && account.checkRoles(new String[]{"biz_supporter", "customer_care"})));

    Query query = new Query();

    List<Criteria> searchCriteria = new ArrayList<Criteria>();
    // The text is used as a case-insensitive regex, as is, so regex characters keep their meaning.
    // For MBIZ admins it is added only if it is a substring of some MBIZ merchant: with merchants
    // [shopA], "sho" adds the filter and "xyz" adds nothing.
    if (StringUtils.isNotEmpty(searchMerchant)) {
      if (isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0) {

        for (String mbizMerchant : SharedConstants.MBIZ_MERCHANTS) {

          if (mbizMerchant.indexOf(searchMerchant) != -1) {
            searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
            break;
          }
        }

      } else {

        searchCriteria.add(Criteria.where("merchant").regex(searchMerchant, "i"));
      }
    }


    // Admins may ask for any merchants: one becomes an equality test and several become an in
    // list.
    if (isAdmin) {

      if (merchants != null && merchants.size() > 0) {

        if (merchants.size() > 1) {
          searchCriteria.add(Criteria.where("merchant").in(merchants));
        } else {
          searchCriteria.add(Criteria.where("merchant").is(merchants.get(0)));
        }
      }

    } else {
      // Non-admins see only restricted merchants. With restricted [A, B]: asking for [B, C]
      // filters on B; asking for [C] returns null; asking for nothing filters on A or B.
      if (restrictedMerchants == null || restrictedMerchants.isEmpty()) {
        return null;
      }
      List<String> filterMerchants = new ArrayList<String>();

      if (merchants != null && merchants.size() > 0) {
        for (String merchant : merchants) {
          if (restrictedMerchants.contains(merchant)) {
            filterMerchants.add(merchant);
          }
        }

        if (filterMerchants.size() == 0) {
          return null;
        }
      }

      if (filterMerchants.size() > 0) {

        if (filterMerchants.size() > 1) {
          searchCriteria.add(Criteria.where("merchant").in(filterMerchants));
        } else {
          searchCriteria.add(Criteria.where("merchant").is(filterMerchants.get(0)));
        }

      } else {

        if (restrictedMerchants.size() > 1) {
          searchCriteria.add(Criteria.where("merchant").in(restrictedMerchants));
        } else {
          searchCriteria.add(Criteria.where("merchant").is(restrictedMerchants.get(0)));
        }
      }
    }

    // The MBIZ merchant limit is added for MBIZ admins whatever other criteria exist. customer_care
    // and biz_supporter are exempt.
    if (searchCriteria != null && isAdmin && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null && SharedConstants.MBIZ_MERCHANTS.length > 0 && !account.checkRole("customer_care") && !account.checkRole("biz_supporter")) {
      // Because all criteria are ANDed, this narrows any merchant filter above to MBIZ merchants
      // rather than replacing it.
      searchCriteria.add(Criteria.where("merchant").in(Arrays.asList(SharedConstants.MBIZ_MERCHANTS)));
    }

    if (StringUtils.isNotEmpty(orderId)) {
      // Compiled as a case-insensitive regex and matched anywhere in order_id, so a part of an id
      // is enough.
      searchCriteria.add(Criteria.where("order_id").regex(Pattern.compile(orderId, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
    }

    if (StringUtils.isNotEmpty(orderInfo)) {
      searchCriteria.add(Criteria.where("order_info").regex(Pattern.compile(orderInfo, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
    }

    if (cardTypes != null && cardTypes.size() > 0) {

      if (cardTypes.size() > 1) {
        searchCriteria.add(Criteria.where("card_type").in(cardTypes));
      } else {
        searchCriteria.add(Criteria.where("card_type").is(cardTypes.get(0)));
      }
    }

    if (txnStatus != null && txnStatus.size() > 0) {

      if (txnStatus.size() > 1) {
        searchCriteria.add(Criteria.where("status").in(txnStatus));
      } else {
        searchCriteria.add(Criteria.where("status").is(txnStatus.get(0)));
      }
    }

    if (respCodes != null && respCodes.size() > 0) {

      if (respCodes.size() > 1) {
        searchCriteria.add(Criteria.where("response_code").in(respCodes));
      } else {
        searchCriteria.add(Criteria.where("response_code").is(respCodes.get(0)));
      }
    }

    if (providers != null && providers.size() > 0) {

      if (providers.size() > 1) {
        searchCriteria.add(Criteria.where("provider").in(providers));
      } else {
        searchCriteria.add(Criteria.where("provider").is(providers.get(0)));
      }
    }

    // A missing bound becomes the epoch or now. If from is after to, for example from = 2000 ms
    // and to = 1000 ms, no time filter is added at all.
    if (fromTime != null || toTime != null) {
      if (fromTime == null) {
        fromTime = new Date(0);
      }
      if (toTime == null) {
        toTime = new Date();
      }

      if (fromTime.getTime() <= toTime.getTime()) {
        // Both bounds are inclusive and use the same storage form as save().
        searchCriteria.add(Criteria.where("request_time").gte(Utils.convertToMongoDBTime(fromTime)));
        searchCriteria.add(Criteria.where("request_time").lte(Utils.convertToMongoDBTime(toTime)));
      }
    }

    // One andOperator lets several criteria on the same field, such as two merchant or two
    // request_time tests, sit in one query. With no criteria the query matches every record.
    if (searchCriteria != null) {
      if (searchCriteria.size() > 1) {
        query.addCriteria(new Criteria().andOperator(searchCriteria.toArray(new Criteria[0])));
      } else if (searchCriteria.size() == 1) {
        query.addCriteria(searchCriteria.get(0));
      }
    }

    return query;
  }
}
