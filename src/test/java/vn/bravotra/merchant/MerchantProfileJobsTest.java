/*
 * Drives the merchant contract and profile screens through the shared dispatcher as accounts of
 * different roles. The results are checked in the store, in the model handed to the view, and in
 * mails, exported sheets and stub logs. A @BeforeClass step makes sure the operations-manager
 * account and an approved default profile exist, and an @After step empties the service's cache so
 * that a relabelled default does not leak into the next test. Helpers create a profile through the
 * create screen, post workflow actions to the profile API and open sessions the way a browser
 * does; the scheduled jobs and the MBiz servlet are called directly.
 */
package vn.bravotra.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;

import vn.bravotra.account.model.Account;
import vn.bravotra.admin.dao.MBizDAO;
import vn.bravotra.admin.servlets.MBizServlet;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.dao.MerchantChargingRateDAO;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.models.EditMerchantContractCommand;
import vn.bravotra.web.util.ConvertDateUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * The merchant contract and profile back office through the dispatcher, as staff of each role use it, on a
 * store holding the default profile that the program falls back to.
 */
public class MerchantProfileJobsTest {

	/**
	 * Shared by all tests: found by name or seeded once with roles staff and operation_manager;
	 * the workflow steps posted by ops run as this account.
	 */
	static Account operator;
	static MerchantProfileService profiles;

	@BeforeClass
	public static void defaultProfile() {
		profiles = bean("merchantProfileService", MerchantProfileService.class);
		// The store outlives a test class within the JVM run, so an earlier class may already have
		// created this account and the default profile.
		operator = bean("accountDAO", vn.bravotra.account.dao.AccountDAO.class).find("opsmanager");
		if (operator == null) {
			operator = seedAccount("opsmanager", null, "staff", "operation_manager");
		}
		// Only one default is created per store; later runs of this method return here.
		if (profiles.findDefaultMerchantActivedProfile() != null) {
			return;
		}
		// Contract, rate and profile all carry merchant default and is_default; the rate is saved
		// through its DAO before the profile that refers to it.
		MerchantContract contract = new MerchantContract("default");
		contract.setIs_default(true);
		contract.setContractType("A_B2C");
		contract.setPaymentPolicy("30_1");
		MerchantChargingRate rate = new MerchantChargingRate();
		rate.setMerchant("default");
		rate.setIs_default(true);
		// A flat 0.8 on every service and telco, e.g. CARD on VTT is 0.8 from 0.
		rate.setChargingRates(rates(0.8));
		bean("merchantChargingRateDAO", MerchantChargingRateDAO.class).save(operator, rate);
		MerchantProfile profile = new MerchantProfile();
		profile.setMerchant("default");
		profile.setIs_default(true);
		// Status 10, activate approved and an effective date at epoch 0: the same state the
		// activation test below expects of a running profile.
		profile.setStatus(10);
		profile.setActivate("approved");
		profile.setEffectiveDate(new Date(0));
		profile.setContractInfo(contract);
		profile.setMerchantChargingRate(rate);
		assertTrue(profiles.saveMerchantProfile(operator, profile, true, false));
	}

	static Map<String, Map<String, Map<Long, Double>>> rates(double rate) {
		// Builds service to telco to tier maps with a single tier at 0, for CARD and SMS on VTT
		// and VMS, so every lookup gets the same rate.
		Map<String, Map<String, Map<Long, Double>>> rates = new TreeMap<String, Map<String, Map<Long, Double>>>();
		for (String service : new String[] { "CARD", "SMS" }) {
			Map<String, Map<Long, Double>> telcos = new TreeMap<String, Map<Long, Double>>();
			for (String telco : new String[] { "VTT", "VMS" }) {
				Map<Long, Double> range = new TreeMap<Long, Double>();
				range.put(0L, rate);
				telcos.put(telco, range);
			}
			rates.put(service, telcos);
		}
		return rates;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> model(MockHttpServletRequest request) {
		// Views are JSPs reached by forward, so the model map the controller returns under the
		// name model is exposed as a request attribute and read back here.
		return (Map<String, Object>) request.getAttribute("model");
	}

	static String staff(String prefix, String... roles) {
		String name = unique(prefix);
		seedAccount(name, null, roles);
		return name;
	}

	@Test
	public void createsEditsBrowsesExportsAndShowsContract() throws Exception {
		String support = staff("sup", "staff", "biz_supporter");
		String merchant = staff("mer", "merchant");
		MockHttpSession session = signedIn(support);
		// The create form posts a contract for a new merchant; success redirects to the manager
		// list, and the stored contract is then read back by merchant.
		assertEquals("/protected/merchant_contract_manager.html", run("POST", "/protected/create_merchant_contract.html", session,
				"merchant", merchant, "merchantName", "Shop A", "contractNo", "HD-1", "contract_date_fmt", "01/02/2024",
				"contractType", "A_B2B", "paymentPolicy", "30_1", "status", "0").getRedirectedUrl());
		MerchantContract contract = profiles.findMerchantContractByMerchant(merchant);
		assertEquals("HD-1", contract.getContractNo());

		// Editing accepts uploads, so the post is a multipart request; the same request object is
		// posted twice, first with a bad date.
		MockMultipartHttpServletRequest edit = new MockMultipartHttpServletRequest();
		edit.setMethod("POST");
		edit.setRequestURI("/protected/edit_merchant_contract.html");
		edit.setSession(session);
		edit.addParameter("id", contract.getId());
		edit.addParameter("merchantName", "Shop A2");
		// February has no 31st, so the date is rejected and the form is shown again instead of
		// being saved.
		edit.addParameter("contract_date_fmt", "31/02/2024");
		assertEquals("/WEB-INF/views/merchant_contract_form.jsp", run(edit).getForwardedUrl());
		// setParameter replaces the bad value; the uploaded file's original name becomes the
		// contract's identity image.
		edit.setParameter("contract_date_fmt", "01/03/2024");
		edit.addFile(new MockMultipartFile("file_icon", "cmnd.png", "image/png", new byte[] { 1, 2, 3 }));
		assertEquals("/protected/merchant_contract_manager.html", run(edit).getRedirectedUrl());
		contract = profiles.findMerchantContractByMerchant(merchant);
		assertEquals("Shop A2", contract.getMerchantName());
		assertEquals("cmnd.png", contract.getIdentityImage());

		MockHttpServletRequest list = request("GET", "/protected/merchant_contract_manager.html", session, "searchMerchant", merchant);
		assertEquals("/WEB-INF/views/merchant_contract_manager.jsp", run(list).getForwardedUrl());
		// searchMerchant narrows the list to the one merchant, so it holds exactly one row.
		assertEquals(1, ((List<?>) model(list).get("list")).size());
		MockHttpServletResponse excel = run("GET", "/protected/export_contract.html", session, "type", "operator");
		assertEquals("application/vnd.ms-excel", excel.getContentType());
		// The export is read back as an HSSF workbook, and the test expects this merchant in the
		// first column of row index 1.
		org.apache.poi.ss.usermodel.Sheet sheet = new org.apache.poi.hssf.usermodel.HSSFWorkbook(
				new java.io.ByteArrayInputStream(excel.getContentAsByteArray())).getSheetAt(0);
		assertEquals(merchant, sheet.getRow(1).getCell(0).getStringCellValue());

		MockHttpServletRequest detail = request("GET", "/protected/merchant_contract_detail.html", session, "id", contract.getId());
		assertEquals("/WEB-INF/views/merchant_contract_detail.jsp", run(detail).getForwardedUrl());
		assertEquals("Shop A2", ((MerchantContract) model(detail).get("merchantContract")).getMerchantName());
	}

	@Test
	public void editsContractUnchangedKeepingEveryStoredValue() throws Exception {
		// Every field of the contract is set, so a value lost in the edit round trip shows up in
		// the comparison at the end.
		MerchantContract contract = new MerchantContract(unique("mer"));
		contract.setMerchantName("Shop B");
		contract.setMerchantDesc("Ban le");
		contract.setEmail("shopb@mail.test");
		contract.setPhone("0912345678");
		contract.setIdentity("012345678901");
		contract.setContractNo("HD-2");
		contract.setContractDate(ConvertDateUtil.convertStringToDate("01/02/2024"));
		contract.setContractType("B1_B2C");
		contract.setPaymentPolicy("15_1");
		contract.setPaymentInfo("CK 0011223344");
		contract.setAutoExtendedContract(true);
		contract.setStatus(1);
		assertTrue(profiles.saveMerchantContract(operator, contract));
		String id = profiles.findMerchantContractByMerchant(contract.getMerchant()).getId();
		DBObject query = new BasicDBObject("_id", new ObjectId(id));
		// The raw Mongo document taken before the edit is the reference for the equality check at
		// the end.
		DBObject before = bean("mongoTemplate", MongoTemplate.class).getCollection("MerchantContracts").findOne(query);

		MockHttpSession session = signedIn(operator.getUsername());
		MockHttpServletRequest shown = request("GET", "/protected/edit_merchant_contract.html", session, "id", id);
		assertEquals("/WEB-INF/views/merchant_contract_form.jsp", run(shown).getForwardedUrl());
		// The edit page leaves the command and the stored contract as request attributes, and the
		// repost below takes its values from them.
		EditMerchantContractCommand command = (EditMerchantContractCommand) shown.getAttribute("command");
		MerchantContract info = (MerchantContract) shown.getAttribute("contractInfo");
		// what merchant_contract_form.jsp posts unchanged: the command, but description, e-mail, phone and ID number of contractInfo
		String[] form = { "merchantName", command.getMerchantName(), "merchantDesc", info.getMerchantDesc(), "email", info.getEmail(),
				"phone", info.getPhone(), "identity", info.getIdentity(), "contractNo", command.getContractNo(), "contract_date_fmt",
				command.getContract_date_fmt(), "contractType", command.getContractType(), "paymentPolicy", command.getPaymentPolicy(),
				"paymentInfo", command.getPaymentInfo(), "autoExtendedContract", String.valueOf(command.isAutoExtendedContract()),
				"_autoExtendedContract", "on", "status", String.valueOf(command.getStatus()) };
		// Posted as multipart, as the form posts, but without a file.
		MockMultipartHttpServletRequest edit = new MockMultipartHttpServletRequest();
		edit.setMethod("POST");
		edit.setRequestURI("/protected/edit_merchant_contract.html");
		edit.setSession(session);
		edit.addParameter("id", id);
		for (int i = 0; i < form.length; i += 2) {
			edit.addParameter(form[i], form[i + 1]);
		}
		// The stored document must equal the earlier one field for field: posting the form
		// unchanged must not alter anything, dates and flags included.
		assertEquals("/protected/merchant_contract_manager.html", run(edit).getRedirectedUrl());
		assertEquals(before, bean("mongoTemplate", MongoTemplate.class).getCollection("MerchantContracts").findOne(query));
	}

	/** A profile of the merchant at status 0, created on the create screen with its own card rates; returns it. */
	static MerchantProfile createProfile(MockHttpSession staff, String merchant) throws Exception {
		// Telco and range fields repeat and pair up by position: VTT goes with 0:0.7-100000:0.75,
		// meaning 0.7 from 0 and 0.75 from 100000, and VMS with a flat 0.72.
		assertEquals("/protected/merchant_profile_manager.html", run("POST", "/protected/create_merchant_profile.html", staff,
				"merchant", merchant, "merchantName", "Shop " + merchant, "contractNo", "HD-" + merchant, "contractDate", "01/02/2024",
				"contractType", "A_B2B", "paymentPolicy", "30_1", "usingDefaultRate", "no",
				"hd_nhamang_card", "VTT", "hd_khoangtyle_card", "0:0.7-100000:0.75", "hd_nhamang_card", "VMS", "hd_khoangtyle_card", "0:0.72")
				.getRedirectedUrl());
		// Takes the first profile of the merchant at status 0; callers that create several
		// profiles move each one to another status before the next create, so this is always the
		// new one.
		return profiles.findMerchantProfileByMerchant(merchant, 0).get(0);
	}

	static String act(MockHttpSession session, String action, MerchantProfile profile, String... params) throws Exception {
		// Every action posts the profile id, its status as last read and submit2=approve, and the
		// body of the answer is returned.
		MockHttpServletRequest request = request("POST", "/protected/merchant_profile_api.html", session, params);
		request.addParameter("a", action);
		request.addParameter("popup_pid", profile.getId());
		request.addParameter("popup_status", String.valueOf(profile.getStatus()));
		request.addParameter("submit2", "approve");
		String answer = run(request).getContentAsString();
		// Reloads the status from the store so that the next call posts the status the profile now
		// has.
		profile.setStatus(profiles.findMerchantProfileById(profile.getId()).getStatus());
		return answer;
	}

	/** Opens a page first, as a browser does, so that the session holds the signed-in account. */
	static MockHttpSession opened(String user) throws Exception {
		MockHttpSession session = signedIn(user);
		run("GET", "/protected/merchant_profile_manager.html", session);
		return session;
	}

	@Test
	public void createsProfileWithRatesEditsItWithUploadsAndShowsIt() throws Exception {
		String support = staff("sup", "staff", "biz_supporter");
		String merchant = staff("mer", "merchant");
		MockHttpSession session = signedIn(support);
		MockHttpServletRequest form = request("GET", "/protected/create_merchant_profile.html", session);
		// A GET shows the empty create form.
		assertEquals("/WEB-INF/views/merchant_profile_form.jsp", run(form).getForwardedUrl());
		MerchantProfile profile = createProfile(session, merchant);
		// The VTT tier from 100000 holds 0.75, parsed from the range string posted in
		// createProfile.
		assertEquals(Double.valueOf(0.75), profile.getMerchantChargingRate().getChargingRates().get("CARD").get("VTT").get(100000L));
		// The contract date comes back in the same dd/MM/yyyy form in which it was posted.
		assertEquals("01/02/2024", ConvertDateUtil.toDateVN(profile.getContractInfo().getContractDate()));

		MockMultipartHttpServletRequest edit = new MockMultipartHttpServletRequest();
		edit.setMethod("POST");
		edit.setRequestURI("/protected/edit_merchant_profile.html");
		edit.setSession(session);
		// The edit page is opened before posting, as a browser would open it.
		run("GET", "/protected/edit_merchant_profile.html", session, "id", profile.getId());
		// The posted rates (0.65 for DEFAULT, 0.6 for VTT) differ from the stored ones, so the
		// rate assertion below shows whether they were taken.
		String[] fields = { "id", profile.getId(), "merchantName", "Shop B", "contractNo", "HD-9", "contractDate", "01/02/2024",
				"expiry_date", "01/02/2030", "contractType", "A_B2B", "paymentPolicy", "30_1", "usingDefaultRate", "no",
				"usingDefaultRateCard", "no", "hd_nhamang_card", "DEFAULT", "hd_khoangtyle_card", "0:0.65", "hd_nhamang_card", "VTT", "hd_khoangtyle_card", "0:0.6", "billing_type", "bank",
				"bank_account_holder", "Nguyen Van A", "bank_account_number", "0011223344", "bank_name", "VCB", "bank_city", "HN",
				"bank_branch", "Ba Dinh", "identity", "012345678", "placeOfIssue", "Ha Noi", "dateOfIssue", "01/01/2015", "hasHardCopy", "true" };
		for (int i = 0; i < fields.length; i += 2) {
			edit.addParameter(fields[i], fields[i + 1]);
		}
		edit.addFile(new MockMultipartFile("identity_file", "id.png", "image/png", new byte[] { 1 }));
		edit.addFile(new MockMultipartFile("hard_contract_file", "hd.pdf", "application/pdf", new byte[] { 2 }));
		// Both uploads are sent in one post together with the bank billing, identity and hard-copy
		// fields.
		assertEquals("/protected/merchant_profile_manager.html", run(edit).getRedirectedUrl());
		MerchantProfile edited = profiles.findMerchantProfileById(profile.getId());
		assertEquals("HD-9", edited.getContractInfo().getContractNo());
		// rates are edited only at statuses 4, 6 and 8
		assertEquals(Double.valueOf(0.7), edited.getMerchantChargingRate().getChargingRates().get("CARD").get("VTT").get(0L));
		// The identity number and bank account posted in the same request are stored, although the
		// rates are not.
		assertEquals("012345678", edited.getIdentity().getIdentity());
		assertEquals("0011223344", edited.getBillingInformation().getBank_account_number());
		assertTrue(edited.getContractInfo().getHasHardCopy());
		assertNotNull(edited.getContractInfo().getHardContractFile());

		MockHttpServletRequest detail = request("GET", "/protected/merchant_profile_detail.html", session, "id", profile.getId());
		assertEquals("/WEB-INF/views/merchant_profile_detail.jsp", run(detail).getForwardedUrl());
		assertEquals(profile.getId(), ((MerchantProfile) model(detail).get("merchantProfile")).getId());
		MockHttpServletRequest log = request("GET", "/protected/merchant_profile_log.html", session, "id", profile.getId());
		assertEquals("/WEB-INF/views/merchant_profile_log.jsp", run(log).getForwardedUrl());
		// This merchant has no active profile yet, so the running profile shown is the default
		// one.
		MockHttpServletRequest running = request("GET", "/protected/merchant_running_profile.html", session, "merchant", merchant);
		assertEquals("/WEB-INF/views/merchant_running_profile.jsp", run(running).getForwardedUrl());
		assertEquals("default", ((MerchantProfile) model(running).get("merchantProfile")).getContractInfo().getMerchant());
	}

	/**
	 * Returns the current time plus the given minutes, in the given pattern; the workflow steps
	 * below need a time two minutes ahead, split over day, hour and minute fields.
	 */
	static String inMinutes(int minutes, String pattern) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return new java.text.SimpleDateFormat(pattern).format(time.getTime());
	}

	@Test
	public void movesProfileThroughApprovalsToActiveAndProposesNewOne() throws Exception {
		String support = staff("sup", "staff", "biz_supporter");
		String merchant = staff("mer", "merchant");
		MockHttpSession supporter = opened(support);
		MockHttpSession ops = opened(operator.getUsername());
		MerchantProfile profile = createProfile(supporter, merchant);

		// A merchant posting the supporter's step gets an answer starting with 0, and the status
		// stays at 0.
		assertTrue(act(opened(merchant), "require_support_submit", profile).startsWith("0"));
		// Each accepted step answers with the new status: 0 to 2 by the supporter, then 4, 6, 8
		// and 10 by operations and the merchant in turn.
		assertEquals("2", act(supporter, "require_support_submit", profile));
		assertEquals("4", act(ops, "operator_profile_info_submit", profile));
		// The manager's rate step needs a proposed time, and the merchant confirms it in the next
		// step.
		assertEquals("6", act(ops, "manager_profile_rate_submit", profile, "popup_proposed_date", inMinutes(2, "dd/MM/yyyy"),
				"popup_proposed_time", inMinutes(2, "HH"), "popup_proposed_time_minute", inMinutes(2, "mm")));
		assertEquals("8", act(opened(merchant), "manager_profile_merchant_confirm", profile));
		assertEquals("10", act(ops, "operator_profile_rate_submit", profile, "popup_effective_date_submit", inMinutes(2, "dd/MM/yyyy"),
				"popup_effective_time_submit", inMinutes(2, "HH"), "popup_effective_time_minute_submit", inMinutes(2, "mm")));
		// At status 10, with its effective time still ahead, the profile waits as pending.
		assertEquals("pending", profiles.findMerchantProfileById(profile.getId()).getActivate());
		// One log entry for each accepted step: five steps lead from 0 to 10, and the merchant's
		// refused attempt is not counted.
		assertEquals(5, bean("merchantProfileLogDAO", vn.bravotra.merchant.dao.MerchantProfileLogDAO.class)
				.findLogOfMerchantProfile(profile.getId()).size());

		// the effective time has come: the activation job makes the profile the running one
		bean("merchantProfileDAO", MerchantProfileDAO.class).update(operator, profile.getId(), "effectiveDate",
				vn.bravotra.utils.Utils.convertToMongoDBTime(new Date(System.currentTimeMillis() - 60000)));
		// With the effective date moved a minute into the past, one run of the activation job
		// makes the pending profile the merchant's running, approved one.
		bean("merchantProfileActivationScheduler", vn.bravotra.merchant.crontab.MerchantProfileActivationScheduler.class).run();
		MerchantProfile running = profiles.findMerchantActivedProfile(merchant);
		assertEquals(profile.getId(), running.getId());
		assertEquals("approved", running.getActivate());
		// the merchant opens its running profile by name and sees the profile's log
		MockHttpServletRequest own = request("GET", "/protected/merchant_profile_detail.html", opened(merchant), "merchant", merchant);
		run(own);
		// The model carries the profile's log, which already holds the workflow entries.
		assertFalse(((List<?>) model(own).get("merchantProfileLogs")).isEmpty());

		MockHttpServletRequest upgrade = request("GET", "/protected/merchant_profile_upgrate_user.html", ops, "searchMerchant", merchant);
		assertEquals("/WEB-INF/views/merchant_profile_upgrate_user.jsp", run(upgrade).getForwardedUrl());
		// The upgrade page maps merchants to their running profiles, and this merchant is now
		// among them.
		assertTrue(((Map<?, ?>) model(upgrade).get("mapMerchantActivedProfiles")).containsKey(merchant));
		// Here popup_pid carries the merchant's name, not a profile id; the answer is the status
		// of the new proposal.
		MockHttpServletRequest propose = request("POST", "/protected/merchant_profile_api.html", ops, "a", "proposal_profile",
				"popup_pid", merchant, "popup_status", "0", "popup_puser", merchant, "submit2", "approve");
		assertEquals("2", run(propose).getContentAsString());
		List<MerchantProfile> proposed = profiles.findMerchantProfileByMerchant(merchant, 2);
		assertEquals(1, proposed.size());
		// The proposal is a second profile of the merchant, at status 2 with activate ready.
		assertEquals("ready", proposed.get(0).getActivate());
	}

	/**
	 * Screens that fall back to the default profile relabel the instance that the service caches; the next test
	 * starts from the stored default again.
	 */
	@After
	public void reloadDefaultProfile() throws Exception {
		// The cache is reached by its field name through reflection; clearing it makes the next
		// read load the default from the store.
		java.lang.reflect.Field cache = profiles.getClass().getDeclaredField("passiveDynaCache");
		cache.setAccessible(true);
		((vn.bravotra.cache.dynacache.PassiveDynaCache) cache.get(profiles)).clearCache();
	}

	@Test
	public void browsesProfilesByState() throws Exception {
		String merchant = staff("mer", "merchant");
		MockHttpSession ops = signedIn(operator.getUsername());
		MerchantProfile profile = createProfile(ops, merchant);
		// Each row holds a list-page suffix, a status and an activate value. The profile is put in
		// that state and must then be the only row the tab shows, e.g. the _pending tab needs
		// status 10 with activate pending.
		Object[][] tabs = { { "", 0, "ready" }, { "_reject", 1, "ready" }, { "_active", 4, "ready" }, { "_ready", 10, "ready" },
				{ "_pending", 10, "pending" }, { "_approved", 10, "approved" } };
		for (Object[] tab : tabs) {
			bean("merchantProfileDAO", MerchantProfileDAO.class).update(operator, profile.getId(), new String[] { "status", "activate" },
					new Object[] { tab[1], tab[2] });
			MockHttpServletRequest list = request("GET", "/protected/merchant_profile_manager" + tab[0] + ".html", ops, "searchMerchant", merchant);
			assertEquals("/WEB-INF/views/merchant_profile_manager.jsp", run(list).getForwardedUrl());
			List<?> shown = (List<?>) model(list).get("list");
			assertEquals("tab " + tab[0], 1, shown.size());
			assertEquals(profile.getId(), ((MerchantProfile) shown.get(0)).getId());
		}
		// Status 0 with activate still approved from the last row: the approved tab now shows
		// nothing, so it needs status 10 as well.
		bean("merchantProfileDAO", MerchantProfileDAO.class).update(operator, profile.getId(), "status", 0);
		MockHttpServletRequest approved = request("GET", "/protected/merchant_profile_manager_approved.html", ops, "searchMerchant", merchant);
		run(approved);
		assertTrue(((List<?>) model(approved).get("list")).isEmpty());
	}

	@Test
	public void backFillsMissingProfilesAndAssignsMerchantsToManager() throws Exception {
		String merchant = staff("mer", "merchant");
		String other = staff("mer", "merchant");
		MockHttpSession ops = signedIn(operator.getUsername());
		// A biz_supporter gets one answer text and the operations manager another; only the second
		// run fills in the profiles.
		assertTrue(run("GET", "/protected/process_missing_merchant_profile.html", signedIn(staff("sup", "staff", "biz_supporter")))
				.getContentAsString().contains("khong du quyen"));
		assertTrue(run("GET", "/protected/process_missing_merchant_profile.html", ops).getContentAsString().contains("Da hoan thanh"));
		// Both merchants, which had no profile before, now have one at status 0 with activate
		// ready, and its contract e-mail is taken from the account.
		assertTrue(profiles.checkExistedMerchantProfile(merchant));
		assertEquals("ready", profiles.findMerchantProfileByMerchant(merchant, 0).get(0).getActivate());
		assertEquals(other + "@mail.test", profiles.findMerchantProfileByMerchant(other, 0).get(0).getContractInfo().getEmail());
		// each merchant's profile is a copy: the default itself stays as it was
		assertEquals("default", profiles.findDefaultMerchantActivedProfile().getMerchant());

		// The new owner holds merchant_manager among its roles.
		String manager = staff("bm", "staff", "merchant_manager", "staff_manager");
		// opened straight from the sign-in, as the first page of its session
		MockHttpServletRequest form = request("GET", "/protected/assign_merchant.html", signedIn(operator.getUsername()));
		assertEquals("/WEB-INF/views/assign_merchant.jsp", run(form).getForwardedUrl());
		// The owner is posted as depertment; afterwards the merchant's owner field is the manager,
		// and a mail has gone to the manager's address.
		MockHttpServletRequest assign = request("POST", "/protected/assign_merchant.html", ops, "merchant", merchant, "depertment", manager);
		assertEquals("/WEB-INF/views/assign_merchant_done.jsp", run(assign).getForwardedUrl());
		assertEquals(manager, bean("accountDAO", vn.bravotra.account.dao.AccountDAO.class).find(merchant).getOwner());
		assertNotNull(vn.bravotra.AppHarness.mailTo(manager + "@mail.test"));
	}

	@Test
	public void scheduledJobsResolveDoubleActivesCheckHardCopiesAndSyncEcontracts() throws Exception {
		String merchant = staff("mer", "merchant");
		MockHttpSession ops = signedIn(operator.getUsername());
		MerchantProfileDAO dao = bean("merchantProfileDAO", MerchantProfileDAO.class);
		Object past = vn.bravotra.utils.Utils.convertToMongoDBTime(new Date(System.currentTimeMillis() - 3600000));
		String[] ids = new String[3];
		// Three profiles of one merchant, versions 1 to 3, all at status 10 with an effective date
		// an hour in the past; only version 1 starts approved.
		for (int version = 1; version <= 3; version++) {
			MerchantProfile profile = createProfile(ops, merchant);
			ids[version - 1] = profile.getId();
			dao.update(operator, profile.getId(), new String[] { "status", "activate", "version", "effectiveDate" },
					new Object[] { 10, version == 1 ? "approved" : "ready", version, past });
		}
		// Now all three profiles are approved at once, the state scan() is expected to resolve.
		dao.update(operator, ids[1], "activate", "approved");
		dao.update(operator, ids[2], "activate", "approved");
		vn.bravotra.merchant.crontab.MerchantProfileActivationScheduler jobs = bean("merchantProfileActivationScheduler",
				vn.bravotra.merchant.crontab.MerchantProfileActivationScheduler.class);
		// scan() keeps the highest version (3) as the running profile and marks versions 1 and 2
		// destroy; it also calls the card gateway's clear-cache URL on the payment stub.
		jobs.scan();
		assertEquals("destroy", profiles.findMerchantProfileById(ids[0]).getActivate());
		assertEquals("destroy", profiles.findMerchantProfileById(ids[1]).getActivate());
		assertEquals(ids[2], profiles.findMerchantActivedProfile(merchant, new Date()).getId());
		assertTrue(vn.bravotra.AppHarness.paymentRequests().contains("/cardgw/clear_cache.jsp"));

		// A CARD revenue row for today (2,000,000 in total, 1,600,000 to the merchant) gives
		// alertHardCopy something to report for this merchant.
		new org.springframework.jdbc.core.JdbcTemplate(bean("dataSource", javax.sql.DataSource.class)).update(
				"INSERT INTO `1pay`.`merchant_telco_statistic_day` (`merchant`, `date`, `telco`, `charging_service`, `total_revenue`, `total_merchant_revenue`) VALUES (?, CURDATE(), 'VTT', 'CARD', 2000000, 1600000)",
				merchant);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// alertHardCopy writes its report to standard output, so the output is captured here and
		// restored in finally, even if the job throws.
		System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
		try {
			jobs.alertHardCopy();
		} finally {
			System.setOut(out);
		}
		// The captured output must hold the merchant's name, then |CARD| and a space.
		assertTrue(printed.toString("UTF-8").contains(merchant + "|CARD| "));

		vn.bravotra.account.model.AccountProperty property = new vn.bravotra.account.model.AccountProperty();
		property.setUsername(merchant);
		property.setParam("card_charging_has_econtract");
		property.setValue("true");
		// The property card_charging_has_econtract=true is what the sync job acts on; afterwards
		// the contract's CARD entry holds the name merchant_merchant_card_contract_content.
		bean("accountPropertyDAO", vn.bravotra.account.property.dao.AccountPropertyDAO.class).save(property);
		bean("merchantProfileSynchronizeEcontractScheduler", vn.bravotra.merchant.crontab.MerchantProfileSynchronizeEcontractScheduler.class).run();
		assertEquals(merchant + "_merchant_card_contract_content", bean("merchantContractDAO", vn.bravotra.merchant.dao.MerchantContractDAO.class)
				.findByMerchant(merchant, null).getChargingServices().get("CARD"));
	}

	@Test
	public void switchesMbizAndRateBySmsFromAllowedPhone() throws Exception {
		// Allow lists are written as |value| in the init parameters; the servlet is built and
		// initialised by hand, outside the dispatcher.
		MockServletConfig config = new MockServletConfig(vn.bravotra.AppHarness.SERVLET_CONTEXT, "MBizServlet");
		config.addInitParameter("allow-phone", "|84900000001|");
		config.addInitParameter("allow-command", "|mbiz|");
		config.addInitParameter("allow-address", "|127.0.0.1|");
		MBizServlet servlet = new MBizServlet();
		// The shared static switch is saved before the test changes it and is put back in finally.
		boolean mbiz = SharedConstants.MBIZ;
		try {
			servlet.init(config);
			MBizDAO configs = bean("mbizDAO", MBizDAO.class);
			assertNotNull(configs.getMBizConfig());
			MockHttpServletResponse refused = new MockHttpServletResponse();
			// A phone missing from the allow list is refused with 403.
			servlet.service(sms("0900000002", "MBIZ ON 0.5"), refused);
			assertEquals(403, refused.getStatus());
			MockHttpServletRequest elsewhere = sms("0900000001", "MBIZ ON 0.5");
			// The right phone is refused too when it comes from an address outside allow-address;
			// requests built by sms() keep the mock's default remote address, which is on the
			// list.
			elsewhere.setRemoteAddr("203.0.113.7");
			MockHttpServletResponse notGateway = new MockHttpServletResponse();
			servlet.service(elsewhere, notGateway);
			assertEquals("an allowed phone from outside the gateway's addresses", 403, notGateway.getStatus());

			MockHttpServletResponse answer = new MockHttpServletResponse();
			// 0900000001 is matched as 84900000001, the form that also appears in the logs; MBIZ
			// ON 0.5 sets the stored rate to 0.5.
			servlet.service(sms("0900000001", "MBIZ ON 0.5"), answer);
			assertTrue(answer.getContentAsString().contains("System's status: ON"));
			assertEquals(0.5, configs.getMBizConfig().getMbiz_rate(), 0);
			assertTrue(configs.getMBizConfig().getLogs().contains("84900000001 DO ON"));
			// After MBIZ OFF the test still expects the shared switch to read true.
			servlet.service(sms("0900000001", "MBIZ OFF"), new MockHttpServletResponse());
			assertTrue(SharedConstants.MBIZ);
		} finally {
			// back to the switch other tests expect, stored too, as the servlet's refresh reads it back
			servlet.service(sms("0900000001", "MBIZ ON 1"), new MockHttpServletResponse());
			// The command above stores ON at rate 1, and the statics are reset by hand as well.
			SharedConstants.MBIZ = mbiz;
			SharedConstants.MBIZ_RATE = 1.0;
		}
	}

	static MockHttpServletRequest sms(String msisdn, String text) {
		// A GET to /mbiz that carries the sender's number in msisdn and the message text in
		// mo_message.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/mbiz");
		request.addParameter("msisdn", msisdn);
		request.addParameter("mo_message", text);
		return request;
	}
}
