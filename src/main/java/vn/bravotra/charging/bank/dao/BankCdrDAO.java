/*
 * Contract for storing, updating and querying bank charging records (BankCdr). It covers saving,
 * updating by id one field or several, lookup by id or by access key plus merchant reference, and
 * a paged batch for extraction. It also offers a filtered, paged search and a count-and-amount
 * total over the same filters.
 */
package vn.bravotra.charging.bank.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.bank.model.BankCdr;

public interface BankCdrDAO {
  public static final String BEAN_NAME = "bankCdrDAO";

  void save(BankCdr bankCdr);

  void update(String id, String[] fields, Object[] values);

  public BankCdr findById(String id);

  BankCdr findByMerchTxnRef(String access_key, String merchant_trans_ref);

  boolean update(String id, String field, Object value);

  List<BankCdr> findBank4CdrExtractor(List<String> providers, int offset, int limit);

  List<BankCdr> findBankCdrs(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> providers, String orderId, String orderInfo, List<String> cardTypes,
                             List<String> respCodes, List<String> txnStatus, Date fromTime, Date toTime, int offset, int limit);

  /**
   * Takes the same filters as findBankCdrs but no paging. In the Mongo implementation both go
   * through one query builder, so the totals cover the whole set that the search pages through.
   */
  public Double[] countAndAmount(Account account, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, List<String> providers, String orderId, String orderInfo, List<String> cardTypes,
                                 List<String> respCodes, List<String> txnStatus, Date fromTime, Date toTime);
}
