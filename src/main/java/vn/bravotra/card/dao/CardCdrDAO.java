/*
 * Declares the data operations for card CDR records: listing card types, writing one column of one
 * record by id, paging records for extraction by card type, and filtering by account and many
 * criteria, with a second query over the same filters.
 */
package vn.bravotra.card.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.card.model.CardCdr;

public interface CardCdrDAO {
	public static final String BEAN_NAME = "cardCdrDAO";

	public List<String> findAllCardTypes();

	/**
	 * The column is named as a plain string and the value is untyped, so the caller picks which
	 * single field to write.
	 */
	public boolean update(String cdrId, String column, Object value);

	public List<CardCdr> findCard4CdrExtractor(List<String> cardTypes, int startPage, int maxResult);

	public List<CardCdr> findCardCdr(Account account, List<String> cardTypes, String cardCode, String transactionCode, List<String> providers, List<Integer> responseCodes,
			List<String> currencies, String cardSerial, List<String> errorCodes, List<String> senders, Date fromDate, Date toDate, int startPage,
			int maxResult);

	/**
	 * Takes the same filters as findCardCdr, without the paging pair, and returns a Double array
	 * instead of records.
	 */
	public Double[] countAndAmountCdr(Account account, List<String> cardTypes, String cardCode, String transactionCode, List<String> providers, List<Integer> responseCodes,
			List<String> currencies, String cardSerial, List<String> errorCodes, List<String> senders, Date fromDate, Date toDate);
}
