/*
 * Drives the console's catalogue and command-code pages end to end through the harness's run and
 * request helpers. Data is seeded straight through DAO beans and read back through them, through
 * the request model, or through Excel exports parsed with POI. The helpers build a staff session,
 * approved command codes, SMS-charged products and multipart forms for the command-code API. Names
 * come from unique, so each test's searches and exact counts see only its own rows even though the
 * database is shared. The revenue test writes a statistic row by JDBC and calls the scheduler bean
 * directly instead of waiting for its schedule.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.crontab.MerchantProductManagerScheduler;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.dao.MerchantProviderAllocationDAO;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.product.model.IacChargingConfig;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.MerchantProviderAllocation;
import vn.bravotra.merchant.product.model.SmsChargingConfig;
import vn.bravotra.merchant.product.model.SmsCommandCode;
import vn.bravotra.sdk.item.model.SdkItem;

/**
 * Jobs of the developer console's catalogue and command codes through the dispatcher: SDK items and categories, the
 * SMS command-code store with its figures and export, its administration (fees, provider files, one code), seeding
 * from the built-in lists, the report of SMS products, service numbers allocated to merchants, and the job that
 * refreshes the codes' estimated revenue.
 */
public class ConsoleCommandCodeJobsTest {

	/**
	 * Looks the DAO bean up on every call; tests use it both to seed codes and to read back what
	 * the console stored.
	 */
	private static SmsCommandCodeDAO codes() {
		return bean("smsCommandCodeDAO", SmsCommandCodeDAO.class);
	}

	/** A staff member who has entered the console, as the console's pages expect. */
	private static MockHttpSession staff() throws Exception {
		// Seeds a fresh account holding several staff roles and signs it in, so each call gets a
		// new account and a new session.
		MockHttpSession session = signedIn(seedAccount(unique("cc"), "0912000002", "staff", "operation_manager", "biz_supporter",
				"staff_manager").getUsername());
		// The response is ignored; only what this visit leaves in the session matters to the
		// requests that follow.
		run("GET", "/console/index.wss", session);
		return session;
	}

	/**
	 * Both status and provider_action are set to approved, and amount is the starting estimated
	 * revenue that the revenue test compares against. The merchant may be null, as for the code
	 * that the provider file later reports as already known.
	 */
	private static SmsCommandCode code(String provider, String command, String merchant, double amount) {
		SmsCommandCode code = new SmsCommandCode();
		code.setProvider(provider);
		code.setCommand_code(command);
		code.setMerchant(merchant);
		code.setStatus("approved");
		code.setProvider_action("approved");
		code.setAmount(amount);
		codes().save(code);
		return code;
	}

	/** An approved product of the merchant with approved SMS charging on the service number. */
	private static MerchantProduct smsProduct(String merchant, String provider, String command, Date created) {
		// The created time is a parameter so that the revenue test can backdate the charging
		// config by three days.
		MerchantProduct product = SandboxJobsTest.product(merchant, unique("AK"), "s", false);
		SmsChargingConfig sms = new SmsChargingConfig();
		sms.setProvider(provider);
		sms.setCommand(command);
		sms.setStatus("approved");
		sms.setShortcodes(new String[] { "8538", "8638" });
		sms.setCreated_time(created);
		product.setSms_charging(sms);
		bean("merchantProductDAO", MerchantProductDAO.class).save(product);
		return product;
	}

	/**
	 * The content type is checked first, so an error page fails here with a clear mismatch rather
	 * than as an unreadable workbook; only the first sheet is returned.
	 */
	private static HSSFSheet workbook(MockHttpServletResponse response) throws Exception {
		assertEquals("application/vnd.ms-excel", response.getContentType());
		return new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
	}

	private static boolean sheetHas(HSSFSheet sheet, String value) {
		// getLastRowNum is the index of the last row, not a count, hence the inclusive bound.
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			// Missing rows and cells, the gaps POI leaves in a sparse sheet, are skipped; a null
			// row ends the column loop at once.
			for (int c = 0; sheet.getRow(r) != null && c < sheet.getRow(r).getLastCellNum(); c++) {
				// Compares each cell's text form exactly, so a match on case or on part of a cell
				// does not count.
				if (sheet.getRow(r).getCell(c) != null && value.equals(sheet.getRow(r).getCell(c).toString())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void managesSdkItemsAndCategoriesOfProduct() throws Exception {
		String user = seedAccount(unique("sdki"), "0912345678", "merchant").getUsername();
		String key = SandboxJobsTest.product(user, unique("AK"), "s", false).getAccess_key();
		MockHttpSession session = signedIn(user);
		// The category call answers with a plain message body rather than a view.
		assertEquals("Cập nhật thành công", run("POST", "/console/sdk-add-or-edit-category", session, "access_key", key, "newCategoryName", "Vật phẩm")
				.getContentAsString());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The icon is a blank 400 by 200 PNG; the assertions below show the stored copy is 200 by
		// 100 and named from the access key and the title.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		// A title of only a space is rejected with a message, while a real title makes the
		// endpoint answer "1".
		assertEquals("Tên hàng hóa không được bỏ trống.", run(item(user, key, " ", png.toByteArray())).getContentAsString());
		assertEquals("1", run(item(user, key, "Kiếm vàng", png.toByteArray())).getContentAsString());
		BufferedImage icon = ImageIO.read(new File(SharedConstants.SDK_ITEM_ICON_FOLDER, key + "_kiem_vang.png"));
		assertEquals(200, icon.getWidth());
		assertEquals(100, icon.getHeight());

		MockHttpServletRequest list = request("GET", "/console/sdk-item-manager.wss", session, "access_key", key);
		assertEquals("/WEB-INF/views/../sdk-item/sdk_item_manager.jsp", run(list).getForwardedUrl());
		List<SdkItem> items = (List<SdkItem>) model(list).get("list");
		assertEquals("Kiếm vàng", items.get(0).getTitle());
		// Categories are read from a request attribute, not from the model that holds the item
		// list.
		assertEquals(List.of("Vật phẩm"), list.getAttribute("categories"));
		String stranger = seedAccount(unique("sdki"), "0912345678", "merchant").getUsername();
		// A different merchant's session cannot delete the item, while the owner's session can.
		assertEquals("Item không hợp lệ", run("GET", "/console/sdk-delete-item.wss", signedIn(stranger), "i", items.get(0).getId()).getContentAsString());
		assertEquals("Xóa thành công", run("GET", "/console/sdk-delete-item.wss", session, "i", items.get(0).getId()).getContentAsString());
		assertEquals("Xóa thành công", run("POST", "/console/sdk-delete-category", session, "access_key", key, "category", "Vật phẩm").getContentAsString());
		MockHttpServletRequest empty = request("GET", "/console/sdk-item-manager.wss", session, "access_key", key);
		run(empty);
		// After both deletions the list page reports a total of zero.
		assertEquals(0, model(empty).get("total"));
	}

	/** The item form of the SDK item list, posted with its icon. */
	private static MockMultipartHttpServletRequest item(String user, String accessKey, String title, byte[] icon) {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setMethod("POST");
		request.setRequestURI("/console/sdk-add-or-edit-item.wss");
		request.setSession(signedIn(user));
		request.addParameter("access_key", accessKey);
		request.addParameter("title", title);
		request.addParameter("category", "vật phẩm");
		request.addParameter("price", "5000");
		request.addParameter("charging_methods", "SMS");
		request.addParameter("status", "approved");
		request.addParameter("btnSubmit", "Lưu");
		request.addFile(new MockMultipartFile("icon", "icon.png", "image/png", icon));
		return request;
	}

	@Test
	public void browsesCommandCodesWithFiguresAndExportsThem() throws Exception {
		// The merchant is only a unique string stored on the code, not a seeded account.
		String merchant = unique("cmdm");
		code("8x77", "brw" + merchant, merchant, 0);
		MockHttpSession staff = staff();
		MockHttpServletRequest figures = request("GET", "/console/sms-command-code-manager.wss", staff);
		assertEquals("/WEB-INF/views/sms_command_code_manager.jsp", run(figures).getForwardedUrl());
		// The figures are lower bounds because the shared store also holds codes from other tests;
		// the statistic map is keyed by "provider_" plus the provider.
		assertTrue((Integer) model(figures).get("totalSms") >= 1);
		assertTrue((Integer) ((Map<String, Object>) model(figures).get("statistic")).get("provider_8x77") >= 1);

		// Filtering the store tab by this merchant isolates exactly the one code seeded above.
		MockHttpServletRequest store = request("GET", "/console/sms-command-code-manager.wss", staff, "tab", "sms_store", "searchMerchant", merchant);
		run(store);
		assertEquals(1, model(store).get("total"));
		// The same search with export set returns the store as Excel, where the command code
		// appears upper-cased.
		HSSFSheet sheet = workbook(run("GET", "/console/sms-command-code-manager.wss", staff, "tab", "sms_store", "searchMerchant", merchant, "export", "true"));
		assertTrue(sheetHas(sheet, ("brw" + merchant).toUpperCase()));

		String user = seedAccount(unique("cmdm"), "0912345678", "merchant").getUsername();
		MockHttpSession outsider = signedIn(user);
		run("GET", "/console/index.wss", outsider);
		// A merchant account that has visited the console is redirected back to the index rather
		// than shown the page.
		assertTrue(run("GET", "/console/sms-command-code-manager.wss", outsider).getRedirectedUrl().startsWith("/console/index.wss"));
	}

	/** A form of the command-code screens, which post to the API as multipart (it takes the provider's file). */
	private static MockMultipartHttpServletRequest apiRequest(MockHttpSession session, String... params) {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setRequestURI("/console/sms-command-code-api");
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	private static String api(MockHttpSession session, String... params) throws Exception {
		return run(apiRequest(session, params)).getContentAsString();
	}

	@Test
	public void administersCommandCodesFeesProviderFileAndOneCode() throws Exception {
		MockHttpSession staff = staff();
		String merchant = seedAccount(unique("fee"), "0912345678", "merchant").getUsername();
		smsProduct(merchant, "8x38", "fee" + merchant, new Date());
		MockHttpServletRequest fees = apiRequest(staff, "a", "sms_command_code_merchant", "merchant", merchant);
		assertEquals("/WEB-INF/views/sms-command-code/include_sms_command_code_merchant_fees.jsp", run(fees).getForwardedUrl());
		// One product carrying two short codes yields a total of twice the creation fee; the 0.1
		// delta allows for the double comparison.
		assertEquals(2 * SharedConstants.SMS_CMD_CODE_CREATE_FEES, ((Map<String, Double>) fees.getAttribute("feesMap")).get("total"), 0.1);

		// the provider's file: title rows, the header at row 4, one code a row, a closing total row
		String known = "old" + merchant, fresh = "new" + merchant;
		// Stored with no merchant, this code is the one the uploaded file should report as already
		// known.
		code("6x86", known, null, 0);
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		String[][] rows = { { "Danh sách mã", "", "", "", "", "" }, { "Nhà cung cấp" }, { "" },
				{ "Mã", "Số dịch vụ", "Nhóm", "Mô tả", "Đăng ký", "Kích hoạt" }, { known.toUpperCase(), "6586", "Games", "", "08:00:00 01-12-2026", "09:00:00 02-12-2026" },
				{ fresh.toUpperCase(), "6586,6686", "Games", "Mới", "08:00:00 01-12-2026", "09:00:00 02-12-2026" }, { "Tổng: 2" } };
		// Every cell is written as text, including the times and the comma-separated service
		// numbers.
		for (int r = 0; r < rows.length; r++) {
			sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				sheet.getRow(r).createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		wb.write(xls);
		MockMultipartHttpServletRequest upload = apiRequest(staff, "a", "sms_command_code_provider_approved", "provider", "6x86");
		upload.addFile(new MockMultipartFile("smsCommandCodeFile", "codes.xls", "application/vnd.ms-excel", xls.toByteArray()));
		run(upload);
		// The parsed file splits its codes: the stored one lands in codeMaps and the new one in
		// codeAvailableMaps. Both are keyed by the strings as built here, though the file holds
		// them upper-cased.
		assertTrue(((Map<String, Object>) upload.getAttribute("codeMaps")).containsKey(known));
		assertTrue(((Map<String, Object>) upload.getAttribute("codeAvailableMaps")).containsKey(fresh));
		// An import without a provider is refused before any code is touched.
		assertEquals("Provider không hợp lệ", api(staff, "a", "sms_command_code_provider_approved", "import", "true", "cmd", fresh));
		// Import fields are named with the code as suffix, one set per code, and the answer is
		// asserted as "1:1:0".
		assertEquals("1:1:0", api(staff, "a", "sms_command_code_provider_approved", "import", "true", "provider", "6x86", "cmd", fresh,
				"short_codes_" + fresh, "6586,6686", "label_" + fresh, "Games", "staff_registered_time_" + fresh, "08:00:00 01-12-2026",
				"provider_actived_time_" + fresh, "09:00:00 02-12-2026"));
		assertEquals("approved", codes().findSmsCommandCode("6x86", fresh).getProvider_action());

		String one = "one" + merchant;
		// With provider 8x38 and service_numbers "x5", the saved code's first short code is
		// asserted to be 8538.
		assertEquals("1", api(staff, "a", "sms_command_code_add_or_edit", "btnSubmit", "1", "commandCode", one, "provider", "8x38",
				"service_numbers", "x5", "status", "approved"));
		SmsCommandCode saved = codes().findSmsCommandCode("8x38", one);
		assertEquals("8538", saved.getShort_codes()[0]);
		// Posting the same provider and code again without an id is rejected as a duplicate.
		assertEquals("Mã lệnh đã tồn tại", api(staff, "a", "sms_command_code_add_or_edit", "btnSubmit", "1", "commandCode", one, "provider", "8x38"));
		// Passing the saved id turns the same post into an edit, so no duplicate error arises and
		// the group changes.
		assertEquals("1", api(staff, "a", "sms_command_code_add_or_edit", "btnSubmit", "1", "i", saved.getId(), "commandCode", one, "provider", "8x38",
				"group", "Games"));
		assertEquals("Games", codes().findSmsCommandCode("8x38", one).getGroup());
	}

	@Test
	public void seedsCommandCodesFromBuiltInLists() throws Exception {
		String user = seedAccount(unique("seed"), "0912345678", "merchant").getUsername();
		MockHttpSession merchant = signedIn(user);
		run("GET", "/console/index.wss", merchant);
		// A plain merchant gets 403 from the import page.
		assertEquals(403, run("GET", "/console/sms-command-code-import", merchant).getStatus());
		MerchantProduct game = SandboxJobsTest.product(user, unique("AK"), "s", false);
		game.setTitle("Cờ vua");
		IacChargingConfig iac = new IacChargingConfig();
		iac.setProvider("mw_9029");
		iac.setGame_code("GAME1");
		iac.setStatus("approved");
		game.setIac_charging(iac);
		// This product's IAC config, provider mw_9029 with game code GAME1, is read back below as
		// code "game1" under provider "9029", bound to this user.
		bean("merchantProductDAO", MerchantProductDAO.class).save(game);

		String page = run("GET", "/console/sms-command-code-import", staff()).getContentAsString();
		// The import is run by a staff session, and its page lists the 8x38 provider.
		assertTrue(page.contains("<div>8x38</div>"));
		SmsCommandCode tai = codes().findSmsCommandCode("8x38", "TAI");
		assertEquals("ứng dụng", tai.getGroup());
		assertEquals("approved", tai.getStatus());
		assertNotNull(codes().findSmsCommandCode("9029", "game2"));
		SmsCommandCode game1 = codes().findSmsCommandCode("9029", "game1");
		assertEquals(user, game1.getMerchant());
		// A code seeded from a product starts with no estimated amount.
		assertEquals("no amount until the revenue job estimates one", 0, game1.getAmount(), 0);
		// A second staff run of the import no longer shows tai as a list item, although tai is
		// already stored from the first run.
		assertTrue(!run("GET", "/console/sms-command-code-import", staff()).getContentAsString().contains("<li>tai</li>"));
	}

	@Test
	public void reportsApprovedSmsProductsAndExportsThem() throws Exception {
		String merchant = seedAccount(unique("rep"), "0912345678", "merchant").getUsername();
		MerchantProduct product = smsProduct(merchant, "8x38", "rep" + merchant, new Date());
		MockHttpSession staff = staff();
		// The same search string, with its trailing "$", goes to both the report and the export,
		// so each is expected to select only this product.
		MockHttpServletRequest report = request("GET", "/console/sms-command-code-report.wss", staff, "searchMerchant", merchant + "$");
		assertEquals("/WEB-INF/views/sms_command_code_report.jsp", run(report).getForwardedUrl());
		assertEquals(1, model(report).get("total"));
		assertEquals(product.getId(), ((List<MerchantProduct>) model(report).get("list")).get(0).getId());
		assertTrue(sheetHas(workbook(run("GET", "/console/export-sms-command-code.wss", staff, "searchMerchant", merchant + "$")), "rep" + merchant));

		MockHttpSession outsider = signedIn(merchant);
		// For a merchant the report redirects to the console index, while the export below answers
		// 403.
		assertEquals("/console/index.wss", run("GET", "/console/sms-command-code-report.wss", outsider).getRedirectedUrl());
		assertEquals(403, run("GET", "/console/export-sms-command-code.wss", outsider).getStatus());
	}

	private static String allocate(MockHttpSession session, String... params) throws Exception {
		return run("POST", "/console/merchant-provider-allocation.wss", session, params).getContentAsString();
	}

	@Test
	public void allocatesServiceNumbersToMerchants() throws Exception {
		String merchant = seedAccount(unique("mpa"), "0912345678", "merchant").getUsername();
		MockHttpSession staff = staff();
		// Missing service numbers are reported before the merchant name is checked.
		assertEquals("Chưa chọn đầu số.", allocate(staff, "action", "insert", "searchMerchant", merchant));
		assertEquals("Tên không có trong danh sách merchant.", allocate(staff, "action", "insert", "searchMerchant", unique("nobody"), "sv_numbers", "8x38"));
		// Two sv_numbers values in one post create two merchant-provider pairs, and the message
		// counts them.
		assertEquals("Có 2 cặp Merchant-Provider được thêm thành công. ", allocate(staff, "action", "insert", "merchant", merchant,
				"sv_numbers", "8x38", "sv_numbers", "6x86", "typemc", "accept", "statussv_number", "approved"));
		// Inserting a pair that already exists is refused with a message saying it exists.
		assertTrue(allocate(staff, "action", "insert", "merchant", merchant, "sv_numbers", "8x38").contains("đã tồn tại"));

		MockHttpServletRequest list = request("GET", "/console/merchant-provider-allocation.wss", staff, "tab", "accept", "searchMerchant", merchant);
		assertEquals("/WEB-INF/views/merchant_provider_allocation.jsp", run(list).getForwardedUrl());
		List<MerchantProviderAllocation> found = (List<MerchantProviderAllocation>) model(list).get("smcs");
		assertEquals(2, found.size());
		MerchantProviderAllocation first = found.get(0);
		// Chooses the provider the first row does not have, so the edit below would collide with
		// the other existing pair.
		String other = "8x38".equals(first.getProvider()) ? "6x86" : "8x38";
		assertTrue(allocate(staff, "action", "edit", "e_id", first.getId(), "ename", merchant, "esv_number", other).contains("đã tồn tại"));
		// Keeping the row's own provider while changing type and status succeeds, and the DAO then
		// shows type reject.
		assertEquals("Cập nhật thành công. ", allocate(staff, "action", "edit", "e_id", first.getId(), "ename", merchant, "esv_number", first.getProvider(),
				"etypemc", "reject", "estatussv_number", "pending"));
		MerchantProviderAllocationDAO allocations = bean("merchantProviderAllocationDAO", MerchantProviderAllocationDAO.class);
		assertEquals("reject", allocations.findMerchantProviderAllocationById(first.getId()).getType());
		// Deletion needs only delete_id, without an action parameter.
		assertEquals("Xóa thành công.", allocate(staff, "delete_id", first.getId()));
		assertNull(allocations.findMerchantProviderAllocationById(first.getId()));

		String user = seedAccount(unique("mpa"), "0912345678", "merchant").getUsername();
		assertEquals(403, run("GET", "/console/merchant-provider-allocation.wss", signedIn(user)).getStatus());
	}

	@Test
	public void refreshesEstimatedRevenueOfCommandCodes() throws Exception {
		// A base-36 timestamp is added to the name so that the statistic rows, keyed by merchant
		// name in a shared table, cannot match rows left by earlier runs.
		String merchant = unique("rev") + Long.toString(System.currentTimeMillis(), 36);
		// Three days is 3 × 24 × 3600 × 1000 = 259,200,000 ms; the long literal keeps the product
		// in long arithmetic.
		Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		MerchantProduct low = smsProduct(merchant, "8x38", "low" + merchant, threeDaysAgo);
		MerchantProduct high = smsProduct(merchant, "8x38", "high" + merchant, threeDaysAgo);
		code("8x38", "low" + merchant, merchant, 0);
		code("8x38", "high" + merchant, merchant, 600000);
		JdbcTemplate jdbc = new JdbcTemplate(bean("dataSource", DataSource.class));
		for (MerchantProduct product : new MerchantProduct[] { low, high }) {
			// Each product gets one SMS revenue row of 125000 for yesterday on 8x38, keyed by its
			// app code.
			jdbc.update("INSERT INTO `1pay`.`merchant_content_statistic_day` (`merchant`, `date`, `content_service`, `charging_service`, `payment_provider`, "
					+ "`total_revenue`) VALUES (?, CURDATE() - INTERVAL 1 DAY, ?, 'SMS', '8x38', 125000)", merchant, product.getApp_code());
		}

		bean("merchantProductManagerScheduler", MerchantProductManagerScheduler.class).updateSmsRevenueForProduct();
		// The code starting at 0 takes the 125000 from its statistic row, while the code already
		// at 600000 keeps that amount rather than dropping to 125000.
		assertEquals(125000, codes().findSmsCommandCode("8x38", "low" + merchant).getAmount(), 0.1);
		assertEquals(600000, codes().findSmsCommandCode("8x38", "high" + merchant).getAmount(), 0.1);
	}
}
