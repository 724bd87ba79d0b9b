/*
 * Declares the data operations for fuzzy CDR records: fetching one by id, saving, writing several
 * columns by id, listing card types, and filtering by account and many criteria, with a second
 * query over the same filters.
 */
package vn.bravotra.card.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.card.model.FuzzyCdr;

public interface FuzzyCdrDAO {
	public static final String BEAN_NAME = "fuzzyCdrDAO";

	public FuzzyCdr getFuzzyCdr(String id);
	
	public void save(FuzzyCdr fc);
	
	/**
	 * Column names and values come in two separate arrays, unlike CardCdrDAO.update, which takes
	 * one column and one value.
	 */
	public void update(String id, String[] cols, Object[] vals);
	
	public List<String> findAllCardTypes();

	/**
	 * Takes the same filters as findFuzzyCdrs, without startPage and maxResult, and returns a
	 * Double array instead of records.
	 */
	public Double[] countAndAmount(Account account, List<String> cardTypes, String cardCode, String transactionCode,
			List<String> providers, List<Integer> responseCodes, List<String> currencies, String cardSerial,
			List<String> errorCodes, List<String> senders, Date fromDate, Date toDate);

	public List<FuzzyCdr> findFuzzyCdrs(Account account, List<String> cardTypes, String cardCode, String transactionCode,
			List<String> providers, List<Integer> responseCodes, List<String> currencies, String cardSerial,
			List<String> errorCodes, List<String> senders, Date fromDate, Date toDate,
			int startPage, int maxResult);
}
