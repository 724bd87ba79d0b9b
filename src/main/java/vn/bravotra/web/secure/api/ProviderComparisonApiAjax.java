/*
 * Moves a provider comparison record through a fixed chain of numeric statuses, one AJAX action
 * per step. handleRequest checks the session account, picks a step method from the "a" parameter
 * and turns any exception into a plain-text body. Each step method reads popup_pid, popup_status
 * and submit2, then checks the expected status both in the request and in the stored record, along
 * with the caller's roles. It sets the approved or rejected status, updates the record, inserts a
 * ProviderComparisonLog entry and writes back the new status or "0". The steps run in order: 0 or
 * 1 to 2, 2 to 4, 4 to 6, 6 to 8 and 8 to 10, with rejects landing on 1, 3, 5, 7 and 9; the 6 to 8
 * step also folds the record's charging figures into a per-policy aggregate record, which the 8 to
 * 10 step requires to be at status 10 or higher.
 */
package vn.bravotra.web.secure.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonLogDAO;
import vn.bravotra.provider.comparison.model.ChargingComparisonElement;
import vn.bravotra.provider.comparison.model.ChargingComparisonGroup;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.provider.comparison.model.ProviderComparisonLog;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;

/**
 * Holds no state beyond the two DAOs set through setters before requests arrive; every step method
 * reads and writes through them.
 */
public class ProviderComparisonApiAjax extends AbstractProtectedController {

	/**
	 * Loads, updates and saves comparison records, including the per-policy aggregate built in
	 * provider_confirm_payment.
	 */
	private ProviderComparisonDAO providerComparisonDAO;
	/**
	 * Receives one log row per completed step, inserted after the record update whatever that
	 * update returned.
	 */
	private ProviderComparisonLogDAO providerComparisonLogDAO;

	public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}

	public void setProviderComparisonLogDAO(ProviderComparisonLogDAO providerComparisonLogDAO) {
		this.providerComparisonLogDAO = providerComparisonLogDAO;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {
		response.setCharacterEncoding("UTF-8");
		// The step methods read this same attribute again and dereference it without checking,
		// relying on the early return below for a missing account.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		try {
			if (account == null) {
				response.setCharacterEncoding("UTF-8");
				// Unauthenticated calls get only this text message, and no step method runs.
				response.getOutputStream().write("Chưa đăng nhập".getBytes("UTF-8"));
				return null;
			}

			// Action names match case-insensitively; an unknown or missing action falls through
			// with nothing written to the response.
			String action = request.getParameter("a");
			if ("require_comparison_provider".equalsIgnoreCase(action))
				require_comparison_provider(request, response);
			else if ("comparison_approve".equalsIgnoreCase(action))
				comparison_approve(request, response);
			else if ("provider_confirm_comparisons".equalsIgnoreCase(action))
				provider_confirm_comparisons(request, response);
			else if ("provider_confirm_payment".equalsIgnoreCase(action))
				provider_confirm_payment(request, response);
			else if ("onepay_confirm_payment".equalsIgnoreCase(action))
				onepay_confirm_payment(request, response);

		} catch (Exception e) {
			// Step methods write "0" before throwing their own errors, so a refused request yields
			// "0" followed directly by the message in the same body.
			e.printStackTrace();
			response.setCharacterEncoding("UTF-8");
			// getMessage can be null, for example for a bare NullPointerException, so toString is
			// the fallback that keeps some text in the body.
			response.getOutputStream().write(((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes("UTF-8")));
		}

		// The response body has already been written directly, so no view is built.
		return null;
	}

	/**
	 * First step: a staff account with book_keeper moves a record at status 0 or 1 to 2 on
	 * approve, or to 1 on reject, keeping popup_des as the reason on reject.
	 */
	private void require_comparison_provider(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			// The request must name a record and claim status 0 or 1; the stored status is checked
			// again below because this claim comes from the client.
			if (prodId == null || status == null  || (!"0".equalsIgnoreCase(status) && !"1".equalsIgnoreCase(status)) ) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId + " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			// Both checks must pass: checkRole for staff and checkRoles given book_keeper.
			boolean isStaff = (account.checkRole("staff") && account.checkRoles(new String[] { "book_keeper" }));
			
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}

			// The log entry is filled in as the step proceeds and inserted only after the record
			// update.
			ProviderComparisonLog comparisonLog = new ProviderComparisonLog();

			ProviderComparison prod = providerComparisonDAO.findById(prodId);
			// Only statuses 0 and 1 may move here; for example, a record already at 2 is refused,
			// so a repeated submit is rejected rather than logged twice.
			if (prod == null || (prod.getStatus() != 0 && prod.getStatus() != 1)) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}
			// The status before any change is captured first, so the log records the full
			// transition.
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			// submit2 picks the branch; the update and log insert below run after either branch.
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(2);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_REQUIRE_COMPARISON_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setDescription(comparisonLog.getUsername() + " đề nghị đối soát Provider "
						+ prod.getProvider());
			}

			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(1);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_REQUIRE_COMPARISON_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy đề nghị duyệt đối soát Provider " + prod.getProvider());
			}
			// The record is updated before the log insert, and the log is inserted whether or not
			// update reports success.
			prod.setUpdated_time(new Date());
			boolean ok = providerComparisonDAO.update(prod);
			comparisonLog.setSubject(prod.getTitle());
			comparisonLog.setComparison_id(prodId);
			comparisonLog.setCreated_time(new Date());
			// Only this step sets is_alert; the later steps leave it at whatever the new log
			// object starts with.
			comparisonLog.setIs_alert(false);
			providerComparisonLogDAO.insert(comparisonLog);

			// On success the body is the new status, for example "2" after approve; "0" is written
			// when update returns false.
			response.getOutputStream().write((ok ? Integer.toString(prod.getStatus()) : "0").getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Second step: a staff account with book_keeper moves a record from 2 to 4 on approve, or to 3
	 * on reject.
	 */
	private void comparison_approve(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			// Only a claimed status of 2 is accepted, matching the stored-status check below.
			if (prodId == null || status == null  || (!"2".equalsIgnoreCase(status))) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId + " Hoặc Request không hợp lệ");
			}

			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = (account.checkRole("staff") && account.checkRoles(new String[] { "book_keeper" }));
			
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}

			ProviderComparisonLog comparisonLog = new ProviderComparisonLog();

			ProviderComparison prod = providerComparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != 2) {
				response.getOutputStream().write("0".getBytes());
				
				throw new Exception("Không có đối soát id = " + prodId);
			}
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());
			if ("approve".equalsIgnoreCase(submit2)) {
				
				prod.setStatus(4);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_COMPARISON_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setDescription(comparisonLog.getUsername() + " duyệt đối soát Provider "
						+ prod.getProvider());
			}

			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(3);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_COMPARISON_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()	+ " hủy duyệt đối soát Provider " + prod.getProvider());
				// On reject, rejectLog gets a readable line built from the username, the action
				// label returned by getActionLog and the reason taken from popup_des.
				prod.setRejectLog(comparisonLog.getUsername() + " đã " + ProviderComparisonLog.getActionLog(comparisonLog.getAction()) + " với lý do: " + comparisonLog.getReason());
			}
			prod.setUpdated_time(new Date());
			boolean ok = providerComparisonDAO.update(prod);
			comparisonLog.setComparison_id(prodId);
			comparisonLog.setCreated_time(new Date());
			
			providerComparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write((ok ? Integer.toString(prod.getStatus()) : "0").getBytes());

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Third step: moves a record from 4 to 6 on approve, or to 5 on reject; the acting account may
	 * be the record's own provider or a staff account.
	 */
	private void provider_confirm_comparisons(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null || (!"4".equalsIgnoreCase(status))) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId + " Hoặc Request không hợp lệ");
			}

			ProviderComparisonLog comparisonLog = new ProviderComparisonLog();

			// Unlike the other steps, the record is loaded before the permission check, because
			// that check compares the record's provider with the caller.
			ProviderComparison prod = providerComparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != 4) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// The provider match ignores case, so provider "abc" and username "ABC" pass without
			// any role; any other account needs staff plus what checkRoles decides for book_keeper
			// and operation_manager.
			if(!prod.getProvider().equalsIgnoreCase(account.getUsername())){
				boolean isStaff = (account.checkRole("staff") && account.checkRoles(new String[] { "book_keeper", "operation_manager" }));
				if(!isStaff){
					response.getOutputStream().write("0".getBytes());
					throw new Exception("Không có quyền thực thi");
				}
			}
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(6);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_PROVIDER_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				// Unlike the first two approvals, approval here also stores popup_des as the
				// reason.
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " xác nhận đối soát cho Provider " + prod.getProvider());
			}

			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(5);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_PROVIDER_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
						+ " hủy xác nhận đối soát cho Provider " + prod.getProvider());
				prod.setRejectLog(comparisonLog.getUsername() + " đã " + ProviderComparisonLog.getActionLog(comparisonLog.getAction()) + " với lý do: " + comparisonLog.getReason());
			}
			prod.setUpdated_time(new Date());
			boolean ok = providerComparisonDAO.update(prod);
			comparisonLog.setComparison_id(prodId);
			comparisonLog.setCreated_time(new Date());
			
			providerComparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write((ok ? Integer.toString(prod.getStatus()) : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Fourth step: a staff account with operation_manager moves a record from 6 to 8 on approve,
	 * or to 7 on reject. Approving a B1_B2B, B1_B2C or B2_CN record whose payment policy maps to a
	 * merchant code also merges its charging groups into that merchant's aggregate comparison for
	 * the same period, and saves the aggregate before the record itself is updated.
	 */
	private void provider_confirm_payment(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null || (!"6".equalsIgnoreCase(status))) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = (account.checkRole("staff") && account.checkRoles(new String[] { "operation_manager" }));
			
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}

			ProviderComparisonLog comparisonLog = new ProviderComparisonLog();

			ProviderComparison prod = providerComparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != 6) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());
			if ("approve".equalsIgnoreCase(submit2)) {
				prod.setStatus(8);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_PROVIDER_PAYMENT_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername() + " xác nhận hoàn thành thanh toán Provider " + prod.getProvider());
				// Contract types are compared case-insensitively; any other type, including null,
				// skips the aggregate work and only changes the status.
				if("B1_B2B".equalsIgnoreCase(prod.getContract_type()) || "B1_B2C".equalsIgnoreCase(prod.getContract_type())
						|| "B2_CN".equalsIgnoreCase(prod.getContract_type())) {
					String baMerchant = "";
					// The payment policy picks the aggregate's merchant code; a policy other than
					// 15_1, 30_1 or 30_15 leaves the code empty, so nothing is aggregated.
					if("15_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_15_1_ba";
					} else if("30_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_1_ba";
					} else if("30_15".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_15_ba";
					}
					
					if(StringUtils.isNotEmpty(baMerchant)) {
					// The profile manager is looked up from the application context on each
					// request rather than injected like the DAOs.
					ProviderProfileManager providerProfileManager = ServiceFinder.getContext(request)
							.getBean("providerProfileManager", ProviderProfileManager.class);
					// The lookup passes 1 as its second argument; when it finds nothing, the
					// default active profile is used instead, and that profile's codes and rates
					// then apply to the aggregate.
					ProviderProfile baProviderProfile = providerProfileManager.getProviderProfile(baMerchant, 1);
					if(baProviderProfile==null)
					{
						baProviderProfile = providerProfileManager.getDefaultProviderActivedProfile();
					}

					// An aggregate is identified by merchant code, policy, billing cycle, c_month
					// and c_year, so each record approved here with the same values adds to the
					// same aggregate.
					ProviderComparison baComparisonInfo  = providerComparisonDAO.findComparisonInfo(baMerchant, prod.getPayment_policy(),
							prod.getBilling_cycle(), prod.getC_month(), prod.getC_year());
					
					// With no aggregate yet, a fresh one starts at status 0; its group list is
					// then null, so the merge below starts from an empty map.
					if(baComparisonInfo == null){
						baComparisonInfo = new ProviderComparison();
						baComparisonInfo.setStatus(0);
					}
					// The title is rebuilt from prod each time; the cycle part is added only when
					// billing_cycle is above 0 and the policy contains 15_1, so policy 30_1 with
					// cycle 2 gets no cycle part.
					String title = "Đối soát thanh toán chu kỳ " + prod.getPayment_policy();
					if (prod.getBilling_cycle() > 0 && prod.getPayment_policy().indexOf("15_1") != -1)
						title += " kỳ " + prod.getBilling_cycle();
					title += " tháng " + prod.getC_month() + " năm " + prod.getC_year();
					
					baComparisonInfo.setTitle(title);
					// Provider and contract fields come from the chosen profile, while period
					// fields such as comparison_start and comparison_end take the values of the
					// record approved most recently.
					baComparisonInfo.setProvider(baProviderProfile.getProviderCode());
					baComparisonInfo.setProvider_name(baProviderProfile.getProviderName());
					baComparisonInfo.setContract_no(baProviderProfile.getContractNo());
					baComparisonInfo.setContract_date(baProviderProfile.getContractDate());
					baComparisonInfo.setContract_type(baProviderProfile.getContractType());
					
					baComparisonInfo.setComparison_start(prod.getComparison_start());
					baComparisonInfo.setComparison_end(prod.getComparison_end());
					baComparisonInfo.setC_month(prod.getC_month());
					baComparisonInfo.setC_year(prod.getC_year());
					baComparisonInfo.setMonth(prod.getMonth());
					baComparisonInfo.setYear(prod.getYear());
					baComparisonInfo.setPayment_policy(prod.getPayment_policy());
					baComparisonInfo.setBilling_cycle(prod.getBilling_cycle());
					
					
					// Existing aggregate groups are indexed by charging service; if two share a
					// service, the later one replaces the earlier in this map.
					Map<String, ChargingComparisonGroup> mapChargingComparisonGroups = new HashMap<String, ChargingComparisonGroup>();
					if(baComparisonInfo.getChargingComparisonGroups() != null){
						for(ChargingComparisonGroup chargingComparisonGroup : baComparisonInfo.getChargingComparisonGroups()){
							mapChargingComparisonGroups.put(chargingComparisonGroup.getChargingService(), chargingComparisonGroup);
						}
					}
					
					// Each group of prod is merged into the aggregate. A service the aggregate
					// lacks adds a copy of prod's group. A service it already has gets its
					// elements merged by service and telco, a missing element as a copy.
					if(prod.getChargingComparisonGroups() != null){
						for(ChargingComparisonGroup prodChargingComparisonGroup : prod.getChargingComparisonGroups()){
							String groupKey =  prodChargingComparisonGroup.getChargingService();
							if(!mapChargingComparisonGroups.containsKey(groupKey)){
								mapChargingComparisonGroups.put(groupKey, (ChargingComparisonGroup) SerializationUtils.clone(prodChargingComparisonGroup));
							} else {
								ChargingComparisonGroup chargingComparisonGroup = mapChargingComparisonGroups.get(prodChargingComparisonGroup.getChargingService());
								Map<String, ChargingComparisonElement> mapChargingComparisonElement = new HashMap<String, ChargingComparisonElement>();
								// Elements already in the matched aggregate group are keyed by
								// charging service and telco joined with an underscore.
								for(ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()) {
									String elementKey = chargingComparisonElement.getChargingService() + "_" + chargingComparisonElement.getTelco();
									mapChargingComparisonElement.put(elementKey, chargingComparisonElement);
								}
								
								for(ChargingComparisonElement prodChargingComparisonElement : prodChargingComparisonGroup.getChargingComparisonElements()) {
									String elementKey = prodChargingComparisonElement.getChargingService() + "_" + prodChargingComparisonElement.getTelco();
									if(!mapChargingComparisonElement.containsKey(elementKey)){
										mapChargingComparisonElement.put(elementKey, (ChargingComparisonElement) SerializationUtils.clone(prodChargingComparisonElement));
									} else {
										ChargingComparisonElement chargingComparisonElement =  mapChargingComparisonElement.get(elementKey);
										// Amount and revenue are added together; for example, an
										// aggregate element at amount 200 and revenue 80, merged
										// with prod's 100 and 50, ends at 300 and 130. The
										// aggregate's own element object is changed in place.
										chargingComparisonElement.setAmount(chargingComparisonElement.getAmount() + prodChargingComparisonElement.getAmount());
										chargingComparisonElement.setRevenue(chargingComparisonElement.getRevenue() + prodChargingComparisonElement.getRevenue());
										mapChargingComparisonElement.put(elementKey, chargingComparisonElement);
									}
								}
								
								// Keys are sorted so elements come out in ascending key order, for
								// example x_a before x_b, instead of hash order.
								List<ChargingComparisonElement> chargingComparisonElements = new ArrayList<ChargingComparisonElement>();
								List<String> keys = new LinkedList<String>(mapChargingComparisonElement.keySet());
								Collections.sort(keys);
								for(String key : keys) {
									chargingComparisonElements.add(mapChargingComparisonElement.get(key));
								}
								
								chargingComparisonGroup.setChargingComparisonElements(chargingComparisonElements);
								mapChargingComparisonGroups.put(groupKey, chargingComparisonGroup);
							}
						}
					}
					
					// Groups are rebuilt in ascending charging-service order in the same way,
					// replacing the aggregate's previous list.
					List<String> keys = new LinkedList<String>(mapChargingComparisonGroups.keySet());
					Collections.sort(keys);
					List<ChargingComparisonGroup> chargingComparisonGroups = new ArrayList<ChargingComparisonGroup>();
					for(String key : keys) {
						chargingComparisonGroups.add(mapChargingComparisonGroups.get(key));
					}
					
					baComparisonInfo.setChargingComparisonGroups(chargingComparisonGroups);
					
					// Groups and elements taken from prod are copies, so the rate and the aggregate
					// code set below leave prod as it is.
					if(baComparisonInfo.getChargingComparisonGroups() != null){
						for(ChargingComparisonGroup chargingComparisonGroup : baComparisonInfo.getChargingComparisonGroups()){
							for(ChargingComparisonElement chargingComparisonElement : chargingComparisonGroup.getChargingComparisonElements()){
								// Each element's rate is recomputed from the chosen profile using
								// its amount, service and telco, so a merged element is rated on
								// its summed amount.
								double rate = providerProfileManager.getOrginalCharingRateOfProviderProfile(baProviderProfile,
										chargingComparisonElement.getAmount(), chargingComparisonElement.getChargingService(),
										chargingComparisonElement.getTelco());
								chargingComparisonElement.setRate(rate);
								chargingComparisonElement.setProvider(baMerchant);
							}
							// Groups and elements carry the merchant code as provider, while the
							// aggregate's own provider field holds the profile's provider code.
							chargingComparisonGroup.setProvider(baMerchant);
						}	
					}
					
					// save is called whether the aggregate was loaded or newly created; it runs
					// before prod is updated, so a failure after this point leaves the aggregate
					// already saved.
					providerComparisonDAO.save(baComparisonInfo);
					}
				}
				
			}

			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(7);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_PROVIDER_PAYMENT_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername() + " hủy xác nhận thanh toán Provider "
						+ prod.getProvider());
				prod.setRejectLog(comparisonLog.getUsername() + " đã " + ProviderComparisonLog.getActionLog(comparisonLog.getAction()) + " với lý do: " + comparisonLog.getReason());
			}
			
			prod.setUpdated_time(new Date());
			boolean ok = providerComparisonDAO.update(prod);
			comparisonLog.setComparison_id(prodId);
			comparisonLog.setCreated_time(new Date());
			
			providerComparisonLogDAO.insert(comparisonLog);

			response.getOutputStream().write((ok ? Integer.toString(prod.getStatus()) : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Final step: a staff account with billing moves a record from 8 to 10 on approve, or to 9 on
	 * reject. For the same contract types and policies as the previous step, approval is refused
	 * until the matching aggregate exists at status 10 or higher.
	 */
	private void onepay_confirm_payment(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			String submit2 = request.getParameter("submit2");
			String prodId = request.getParameter("popup_pid");
			String status = request.getParameter("popup_status");

			if (prodId == null || status == null || (!"8".equalsIgnoreCase(status))) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId + " Hoặc Request không hợp lệ");
			}
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = (account.checkRole("staff") && account.checkRoles(new String[] { "billing" }));
			
			if (!isStaff) {
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Request không hợp lệ");
			}
			
			

			ProviderComparisonLog comparisonLog = new ProviderComparisonLog();

			ProviderComparison prod = providerComparisonDAO.findById(prodId);
			if (prod == null || prod.getStatus() != 8) {
				
				response.getOutputStream().write("0".getBytes());
				throw new Exception("Không có đối soát id = " + prodId);
			}
			
			comparisonLog.setStatus_before(prod.getStatus());
			comparisonLog.setUsername(account.getUsername());
			comparisonLog.setSubject(prod.getTitle());
			if ("approve".equalsIgnoreCase(submit2)) {
				if("B1_B2B".equalsIgnoreCase(prod.getContract_type()) || "B1_B2C".equalsIgnoreCase(prod.getContract_type())
						|| "B2_CN".equalsIgnoreCase(prod.getContract_type())) {
					String baMerchant = "";
					if("15_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_15_1_ba";
					} else if("30_1".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_1_ba";
					} else if("30_15".equalsIgnoreCase(prod.getPayment_policy())) {
						baMerchant = "mwork_30_15_ba";
					}
					if(StringUtils.isNotEmpty(baMerchant)) {
						// Uses the same lookup key as provider_confirm_payment, so it finds the
						// aggregate that step saved.
						ProviderComparison comparisonInfo =  providerComparisonDAO.findComparisonInfo(baMerchant, prod.getPayment_policy(),
								prod.getBilling_cycle(), prod.getC_month(), prod.getC_year());
						
						// A missing aggregate and one below status 10 both throw before any status
						// change, so the record stays at 8 and no log row is written.
						if(comparisonInfo == null){
							throw new Exception("Không thể xác nhận khi chưa hoàn thành thanh toán cho " + baMerchant);
						} else if(comparisonInfo != null  && comparisonInfo.getStatus() < 10){
							throw new Exception("Không thể xác nhận khi chưa hoàn thành thanh toán cho " + baMerchant);
						}
					}
				}
				// This point is reached directly when the contract type or the policy does not map
				// to a merchant code.
				prod.setStatus(10);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_1PAY_PAYMENT_SUBMIT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername()
					+ " xác nhận 1PAY đã nhận được thanh toán của Provider " + prod.getProvider());
			}

			if ("reject".equalsIgnoreCase(submit2)) {
				prod.setStatus(9);
				comparisonLog.setAction(ProviderComparisonLog.ACTION_1PAY_PAYMENT_REJECT);
				comparisonLog.setStatus_after(prod.getStatus());
				comparisonLog.setReason(request.getParameter("popup_des"));
				comparisonLog.setDescription(comparisonLog.getUsername() + " hủy 1PAY đã nhận được thanh toán của Provider "
						+ prod.getProvider());
				prod.setRejectLog(comparisonLog.getUsername() + " đã " + ProviderComparisonLog.getActionLog(comparisonLog.getAction()) + " với lý do: " + comparisonLog.getReason());
			}
			prod.setUpdated_time(new Date());
			boolean ok = providerComparisonDAO.update(prod);
			comparisonLog.setComparison_id(prodId);
			comparisonLog.setCreated_time(new Date());
			
			providerComparisonLogDAO.insert(comparisonLog);
			
			response.getOutputStream().write((ok ? Integer.toString(prod.getStatus()) : "0").getBytes());
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Returns labels for statuses 0 through 6; any other value, including 7 to 10 set by the step
	 * methods, returns an empty string.
	 */
	String getStatusMessage(int status) {
		String result = "";
		switch (status) {
		case 0:
			result = "0: Chờ đối soát đề nghị(Mới khởi tạo)";
			break;
		case 1:
			result = "1: Đối soát đã hủy";
			break;
		case 2:
			result = "2: Đối soát đã đề nghị-Chờ điều hành duyệt";
			break;
		case 3:
			result = "3: Đã hủy bởi điều hành";
			break;
		case 4:
			result = "4: Điều hành đã duyệt chờ Kế toán duyệt";
			break;
		case 5:
			result = "5: Đã hủy bởi Kế toán";
			break;
		case 6:
			result = "6: Kế toán đã duyệt(Đã thanh toán)";
			break;
		default:
			break;
		}
		return result;
	}
}
