/*
 * Drives the refund API and the refund page through the dispatcher as signed-in staff, checking
 * the answer code of each action and the stored state behind it. A class-level setup saves one
 * provider profile and two staff accounts that both tests share. Each test seeds its own merchant
 * and lists by that merchant, so the tests do not see each other's refunds. ajax posts an action
 * to API and returns the body as a string code, and list reads one tab's refunds from the page
 * model. The order of calls inside each test follows the status flow the controller enforces.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.card.dao.FuzzyCdrDAO;
import vn.bravotra.card.model.FuzzyCdr;
import vn.bravotra.merchant.refund.dao.MerchantRefundDAO;
import vn.bravotra.merchant.refund.dao.MerchantRefundLogDAO;
import vn.bravotra.merchant.refund.model.MerchantRefund;

/**
 * Customer-care refunds through the dispatcher: recorded, moved through their statuses by the
 * roles allowed, listed by tab, exported to Excel, edited and deleted.
 */
public class RefundJobsTest {

	/**
	 * Every refund action is a POST to this one path, told apart by the action parameter that ajax
	 * appends after the other fields.
	 */
	private static final String API = "/protected/api/merchant-refund.html";
	private static String care;
	private static String manager;

	/**
	 * Runs once for the class. care holds only customer_care, while manager holds biz_supporter
	 * and staff_manager, which is why the manager's approval later succeeds where care's is
	 * refused.
	 */
	@BeforeClass
	public static void providerAndStaff() {
		ProviderProfile provider = new ProviderProfile();
		provider.setProviderCode("cardgw");
		provider.setChargingRates(Collections.singletonMap("CARD",
				Collections.singletonMap("DEFAULT", Collections.singletonMap(0L, 80.0))));
		bean("mongoTemplate", MongoTemplate.class).save(provider);
		care = unique("care");
		seedAccount(care, null, "staff", "customer_care");
		manager = unique("bsm");
		seedAccount(manager, null, "staff", "biz_supporter", "staff_manager");
	}

	@Test
	public void recordsApprovesAndExportsRefundResolvingTheCardRecord() throws Exception {
		String merchant = unique("mer");
		seedAccount(merchant, null, "merchant");
		// A card record owned by the merchant; its generated id links the refund to it and lets
		// the test check that it becomes resolved.
		FuzzyCdr card = new FuzzyCdr();
		card.setMerchant(merchant);
		FuzzyCdrDAO cards = bean("fuzzyCdrDAO", FuzzyCdrDAO.class);
		cards.save(card);

		// The empty title is the only difference from the next call, so 9 is the answer for that
		// field alone.
		assertEquals("9", ajax(care, "ADD_EDIT", "merchant", merchant, "service", "CARD", "telco", "VTM", "amount", "50000",
				"type", "2", "title", "", "provider", "cardgw", "description", "Thẻ bị trừ tiền", "cardFuzzyID", card.getId()));
		assertEquals("1", ajax(care, "ADD_EDIT", "merchant", merchant, "service", "CARD", "telco", "VTM", "amount", "50000",
				"type", "2", "title", "Hoàn thẻ lỗi", "provider", "cardgw", "description", "Thẻ bị trừ tiền", "cardFuzzyID", card.getId()));
		// After the save, the card record is marked resolved and its resolved_ref holds the new
		// refund's id.
		MerchantRefund refund = list(care, "all", merchant).get(0);
		assertTrue(cards.getFuzzyCdr(card.getId()).getResolved_status());
		assertEquals(refund.getId(), cards.getFuzzyCdr(card.getId()).getResolved_ref());
		// A second refund on the same card record, now resolved, is refused with 13.
		assertEquals("13", ajax(care, "ADD_EDIT", "merchant", merchant, "service", "CARD", "telco", "VTM", "amount", "50000",
				"type", "2", "title", "Lần nữa", "provider", "cardgw", "description", "x", "cardFuzzyID", card.getId()));

		// Care may move the refund to status 2, which puts it under the requesting tab, but care's
		// attempt at status 4 is refused with 3 and only the manager's succeeds.
		assertEquals("1", ajax(care, "UPDATE_STATUS", "id", refund.getId(), "status", "2", "amount", "50000"));
		assertEquals(refund.getId(), list(care, "requesting", merchant).get(0).getId());
		assertEquals("3", ajax(care, "UPDATE_STATUS", "id", refund.getId(), "status", "4", "amount", "50000"));
		assertEquals("1", ajax(manager, "UPDATE_STATUS", "id", refund.getId(), "status", "4", "amount", "50000"));
		// Three log entries follow the create and the two status changes, with the manager's
		// approval listed first.
		MerchantRefund approved = list(care, "completed", merchant).get(0);
		assertEquals(3, approved.getLogs().size());
		assertEquals(manager, approved.getLogs().get(0).getAccount());

		assertEquals("/WEB-INF/views/merchant_refund.jsp", run("GET", "/protected/tra-cuu.html", signedIn(care)).getForwardedUrl()); // care's landing
		MockHttpServletResponse export = run("GET", "/protected/merchant-refund.html", signedIn(care), "merchant", merchant, "action", "export");
		assertEquals("application/vnd.ms-excel", export.getContentType());
		// The Excel bytes are parsed back as an old-format workbook; row 4 column 1 holds the
		// title and row 5 column 8 the amount.
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(export.getContentAsByteArray())).getSheetAt(0);
		assertEquals("Hoàn thẻ lỗi", sheet.getRow(4).getCell(1).getStringCellValue());
		assertEquals(50000, sheet.getRow(5).getCell(8).getNumericCellValue(), 0);
	}

	@Test
	public void editsRejectsAndDeletesRefundsAsTheirStatusAllows() throws Exception {
		String merchant = unique("mer");
		seedAccount(merchant, null, "merchant");
		// Name-value pairs shared by the calls below; index 7 is the amount value, which the clone
		// overrides.
		String[] fields = { "merchant", merchant, "service", "CARD", "telco", "VNP", "amount", "20000", "type", "1",
				"provider", "cardgw", "description", "Bồi thường" };
		assertEquals("1", ajax(care, "ADD_EDIT", with(fields, "title", "Bồi thường")));
		MerchantRefund refund = list(care, "all", merchant).get(0);
		// The clone keeps fields at 20000 for the later calls; editing to 12345 against the saved
		// 20000 is refused with 8.
		String[] badAmount = fields.clone();
		badAmount[7] = "12345";
		assertEquals("8", ajax(care, "ADD_EDIT", with(badAmount, "title", "Sửa", "id", refund.getId())));
		assertEquals("1", ajax(care, "ADD_EDIT", with(fields, "title", "Bồi thường sửa", "id", refund.getId())));
		assertEquals("Bồi thường sửa", list(care, "all", merchant).get(0).getTitle());

		// Rejecting to status 1 needs a reason: without one the manager gets 5, and with one the
		// call succeeds and the reason is stored on the refund.
		assertEquals("5", ajax(manager, "UPDATE_STATUS", "id", refund.getId(), "status", "1", "amount", "20000"));
		assertEquals("1", ajax(manager, "UPDATE_STATUS", "id", refund.getId(), "status", "1", "amount", "20000", "reason", "Sai mệnh giá"));
		assertEquals("Sai mệnh giá", list(care, "rejected", merchant).get(0).getReject_reason());
		// Once rejected, a delete answers 0 and the refund stays; a new refund still in its first
		// status deletes with 1, and its logs go with it.
		assertEquals("0", ajax(care, "DELETE", "id", refund.getId()));

		assertEquals("1", ajax(care, "ADD_EDIT", with(fields, "title", "Xóa đi")));
		MerchantRefund fresh = list(care, "all", merchant).get(0);
		assertEquals("1", ajax(care, "DELETE", "id", fresh.getId()));
		assertNull(bean("merchantRefundDAO", MerchantRefundDAO.class).getMerchantRefund(fresh.getId()));
		assertTrue(bean("merchantRefundLogDAO", MerchantRefundLogDAO.class).getMerchantRefundLogs(fresh.getId(), "", null, null, null).isEmpty());
	}

	/**
	 * Concatenates two name-value arrays into a new array, base pairs first, leaving both inputs
	 * untouched.
	 */
	private static String[] with(String[] fields, String... more) {
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return all;
	}

	/** The answer code of the refund API for the action. */
	private static String ajax(String user, String action, String... params) throws Exception {
		return run(request("POST", API, signedIn(user), with(params, "action", action))).getContentAsString();
	}

	/** The refunds of the merchant under the tab, newest first. */
	private static List<MerchantRefund> list(String user, String tab, String merchant) throws Exception {
		MockHttpServletRequest list = request("GET", "/protected/merchant-refund.html", signedIn(user), "tab", tab, "merchant", merchant);
		assertEquals("/WEB-INF/views/merchant_refund.jsp", run(list).getForwardedUrl());
		@SuppressWarnings("unchecked")
		List<MerchantRefund> refunds = (List<MerchantRefund>) model(list).get("list");
		// Reverses the model's own list in place before returning it.
		Collections.reverse(refunds);
		return refunds;
	}
}
