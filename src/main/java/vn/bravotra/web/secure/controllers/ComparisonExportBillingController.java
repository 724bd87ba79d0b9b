/*
 * Serves the billing comparison list page and, when the export parameter is 1, a spreadsheet
 * download of the same filtered rows. handleRequest checks the session account's role, reads
 * filters and the page number from the request, and narrows the merchants. It then queries
 * ComparisonDAO once for a count and once for the rows, and stores the filters in the session
 * under PARAM_EXPORT_PARAM. In export mode it builds one workbook per payment policy from a
 * classpath template, with one sheet per contract type, writes them to a per-request temp folder,
 * zips them, streams the result and deletes the folder. Otherwise it fills the model with rows,
 * billing info, status icon maps and totals.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.common.MyZipUtil;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonExporter;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.utils.CheckRolesAction;
import vn.bravotra.comparison.utils.StatusIcon;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.ComparisionBillExport;
import vn.bravotra.web.models.ComparisionParamExport;

/**
 * Collaborators arrive through setters, plus autowiring for myZipUtil; accountDAO,
 * findMyOwnMerchants and getWebView come from AbstractProtectedController.
 */
public class ComparisonExportBillingController extends AbstractProtectedController {

	public static final String PARAM_EXPORT_PARAM = "param_export_comparision";

	private ComparisonDAO comparisonDAO;
	private BillingInformationDAO billingInformationDAO;
	/**
	 * Rows per page of the list view, and the multiplier that turns the page parameter into a row
	 * offset.
	 */
	private int limit;
	@Autowired
	MyZipUtil myZipUtil;

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		// Any exception outside the export block is printed and caught at the end, and the view is
		// still rendered with whatever the model holds so far.
		try {
			Account account = (Account) request.getSession().getAttribute(
					"account_logined");
			// Only operator, billing and book-keeper accounts may use this page; any other account
			// gets a redirect and no view.
			boolean isExportRole = (account.isOperator()
					|| account.isBilling() || account.isBookKeeper());
			if (!isExportRole) {
				response.sendRedirect("");
				return null;
			}
			boolean isStaff = CheckRolesAction.isRoleComparision(account);
			model.put("isStaff", isStaff);
			model.put("status", ComparisonInfo.COMPARISON_STATUS);
			int total = 0;
			int offset = 0;
			List<ComparisonInfo> comparisonInfos = null;
			String searchMerchant = request.getParameter("searchMerchant");
			// Staff may pick merchants through repeated merchant parameters, which give null when
			// absent; any other account is pinned to its own username.
			String[] merchants = (isStaff ? request
					.getParameterValues("merchant")
					: new String[] { account.getUsername() });
			List<Integer> status = null;
			// A missing, empty or non-numeric status leaves status null; a valid one becomes a
			// one-element list.
			try {
				if (request.getParameter("status") != null
						&& !"".equalsIgnoreCase(request.getParameter("status"))) {
					status = Arrays.asList(Integer.parseInt(request
							.getParameter("status")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each multi-value filter becomes a list, or stays null when the parameter is absent;
			// every DAO call below receives it in that same null-or-list form.
			List<String> paymentPolicies = (request.getParameterValues("paymentPolicy") != null ? Arrays
					.asList(request.getParameterValues("paymentPolicy"))
					: null);
			String[] chargingServices = request
					.getParameterValues("chargingService_");
			String[] contractType = request.getParameterValues("contractType");
			Calendar calendar = Calendar.getInstance();
			int month = Utils.monthOfDay(calendar.getTime());
			int year = Utils.yearOfDay(calendar.getTime());
			// Month and year default to the current ones, and an unparsable value falls back to
			// the current value again.
			try {
				if (request.getParameter("month") != null) {
					month = Integer.parseInt(request.getParameter("month"));
				}
			} catch (Exception e) {
				month = Utils.monthOfDay(calendar.getTime());
			}
			try {
				if (request.getParameter("year") != null) {
					year = Integer.parseInt(request.getParameter("year"));
				}
			} catch (Exception e) {
				year = Utils.yearOfDay(calendar.getTime());
			}
			model.put("month", month);
			model.put("year", year);
			// The page parameter is 1-based: with limit 20, page 3 gives offset (3 - 1) * 20 = 40,
			// while page 0 or 1 gives offset 0; a non-numeric value keeps offset 0.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}
			List<String> restrictedMerchants = new ArrayList<String>();
			// For staff, the allowed merchants are those from findMyOwnMerchants that also have
			// comparisons in the chosen month and year, e.g. own [a, b, c] and existing [b, c, d]
			// give [b, c].
			if (isStaff) {
				List<String> comparisonMerchants = comparisonDAO
						.findMerchantOfExistedComparisons(month, year);
				List<String> myOwnMerchants = findMyOwnMerchants(account);
				if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
					for (String myMerchant : myOwnMerchants) {
						if (comparisonMerchants != null
								&& comparisonMerchants.contains(myMerchant)) {
							restrictedMerchants.add(myMerchant);
						}
					}
				}
			} else {
				restrictedMerchants = Arrays.asList(account.getUsername());
			}
			// The merchant choice list goes into the model only when it is non-empty.
			if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
				model.put("merchants", restrictedMerchants);
			}
			int pagesize = limit;
			// Export requests pass offset 0 and page size 0 to the DAO instead of the current
			// page.
			if ("1".equalsIgnoreCase(request.getParameter("export"))) {
				offset = 0;
				pagesize = 0;
			}
			// The count and the row query take identical filters, so total matches the rows the
			// pager steps through.
			total = this.comparisonDAO.findTotalBillingComparisons(account,
					restrictedMerchants, searchMerchant, (merchants != null ? Arrays
							.asList(merchants) : null), month, year,
					paymentPolicies, (contractType != null ? Arrays
							.asList(contractType) : null),
					(chargingServices != null ? Arrays.asList(chargingServices)
							: null), status,
					ComparisonInfo.COMPARISON_STATUS_EXPORT);
			comparisonInfos =  this.comparisonDAO.findBillingComparisons(account, restrictedMerchants,
					searchMerchant, (merchants != null ? Arrays
							.asList(merchants) : null), month, year,
					paymentPolicies, (contractType != null ? Arrays
							.asList(contractType) : null),
					(chargingServices != null ? Arrays.asList(chargingServices)
							: null), status,
					ComparisonInfo.COMPARISON_STATUS_EXPORT, offset, pagesize);
			// The filter set is saved in the session on every request, export or not; for
			// paymentPolicy only the first value is kept, trimmed and empty when absent, since
			// getParameter returns the first of repeated values.
			request.getSession().setAttribute(PARAM_EXPORT_PARAM, new ComparisionParamExport(restrictedMerchants, searchMerchant,
					(merchants != null ? Arrays.asList(merchants) : null), month, year, StringUtils.trimToEmpty(request.getParameter("paymentPolicy")), 1,
					(contractType != null ? Arrays.asList(contractType) : null), (chargingServices != null ? Arrays.asList(chargingServices) : null),
					status, offset, pagesize));
			if ("1".equalsIgnoreCase(request.getParameter("export"))) {
				try {
					// Each row is paired with its account and, when a merchant profile exists for
					// its profile code, with that profile's identity and billing information.
					List<ComparisonExporter> comparisonExporters = new ArrayList<ComparisonExporter>();
					MerchantProfileDAO merchantProfileDAO = ServiceFinder
							.getContext(request).getBean("merchantProfileDAO",
									MerchantProfileDAO.class);
					for (ComparisonInfo com : comparisonInfos) {
						ComparisonExporter comparisonExporter = new ComparisonExporter();
						comparisonExporter.setCom(com);
						comparisonExporter.setAccount(this.accountDAO
								.find(com.getMerchant()));
						MerchantProfile mcp = merchantProfileDAO
								.findByCode(com.getMerchant_profile_code());
						if (mcp != null) {
							comparisonExporter.setIdentity(mcp.getIdentity());
							comparisonExporter.setBillingInfo(mcp
									.getBillingInformation());
						}
						comparisonExporters.add(comparisonExporter);
					}
					// These fixed lists decide which workbooks and sheets can be produced and in
					// what order; rows whose policy or contract type is not listed do not appear
					// in the export.
					String[] allPaymentPolicy = new String[] { "15_1_1",
							"15_1_2", "30_1", "30_15" };
					String[] allContractType = new String[] { "A_B2B", "A_B2C",
							"B1_B2B", "B1_B2C", "B2_CN", "C_CN" };
					// A random UUID gives each export its own folder under download/temp, so
					// concurrent exports do not write into each other's files.
					String tmpFolder = request.getSession()
							.getServletContext().getRealPath("/download/")
							+ "/temp/" + UUID.randomUUID();
					File tmpFile = new File(tmpFolder);
					if (!tmpFile.exists()) {
						tmpFile.mkdirs();
					}
					List<File> listFiles = new ArrayList<File>();
					// One workbook per payment policy; inside it, one sheet per contract type that
					// has matching rows.
					for (String pp : allPaymentPolicy) {
						List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
						List<String> sheetNames = new ArrayList<String>();
						for (String ct : allContractType) {
							int index = 0;
							List<ComparisonExporter> ces = new ArrayList<ComparisonExporter>();
							for (ComparisonExporter com : comparisonExporters) {
								// Rows stored with policy 15_1 are split by billing cycle, so
								// policy 15_1 with cycle 2 becomes 15_1_2 and lands in that
								// workbook; matching ignores case.
								String comPP = com.getCom().getPayment_policy();
								if (comPP.equalsIgnoreCase("15_1")) {
									comPP += "_" + com.getCom().getBilling_cycle();
								}
								if (pp.equalsIgnoreCase(comPP)
										&& com.getCom().getContract_type()
												.equalsIgnoreCase(ct)) {
									// The billing type is rewritten for the sheet: wire_transfer
									// becomes CK and any other value TM, while rows without
									// billing info are left as they are.
									if (com.getBillingInfo() != null) {
										if ("wire_transfer"
												.equalsIgnoreCase(com
														.getBillingInfo()
														.getBilling_type())) {
											com.getBillingInfo()
													.setBilling_type("CK");
										} else {
											com.getBillingInfo()
													.setBilling_type("TM");
										}
									}
									// index numbers rows 1, 2, 3 within one sheet and restarts for
									// every contract type.
									index++;
									com.setIndex(index);
									ces.add(com);
								}
							}
							if (ces.size() > 0) {
								// month and year are taken from the group's first row and
								// overwrite the request values, so the file and zip names below
								// use the last values set here.
								month = ces.get(0).getCom().getC_month();
								year = ces.get(0).getCom().getC_year();
								double total1 = 0;// tong
								// sau
								// ck
								double total2 = 0;// tong tra mc
								for (ComparisonExporter com : ces) {
									total1 += com.getCom().getSum_total();
									total2 += com.getCom()
											.getAmount_merchant_final_received();
								}
								Map<String, Object> beans = new HashMap<String, Object>();
								beans.put("comparisonExporter", ces);
								beans.put("year", year);
								// Months below 10 are zero-padded, e.g. 3 becomes "03", while the
								// year stays a number.
								beans.put("month", month < 10 ? "0" + month
										: month);
								beans.put("contractType", ct);
								beans.put("paymentPolicy", pp);
								beans.put("total1", total1);
								beans.put("total2", total2);
								// The calendar is set to day 1 before the month so that a current
								// day such as 31 cannot roll into the next month; getActualMaximum
								// then gives that month's length, e.g. 29 for month 2 of a leap
								// year.
								Calendar cal = Calendar.getInstance();
								cal.set(Calendar.DAY_OF_MONTH, 1);
								cal.set(Calendar.MONTH, month - 1);
								cal.set(Calendar.YEAR, year);
								String firstDay = "01";
								String lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH) + "";
								// Half-month policies cover part of the month: 15_1_1 spans days
								// 01 to 15 and 15_1_2 spans day 16 to the last day, while every
								// other policy spans the whole month.
								if (pp.startsWith("15_")) {
									if (pp.equalsIgnoreCase("15_1_1")) {
										lastDay = "15";
									} else {
										firstDay = "16";
									}
								}
								beans.put("firstDay", firstDay);
								beans.put("lastDay", lastDay);
								dataList.add(beans);
								sheetNames.add(ct);
							}
						}
						// Each map in dataList fills one copy of the template's first sheet, is
						// exposed to it as mySheet, and is named by the matching entry of
						// sheetNames; a policy with no rows produces no file.
						if (dataList.size() > 0) {
							XLSTransformer transformer = new XLSTransformer();
							String inputTemplate = "/vn/bravotra/comparison/jxls/template/comparison_export_template.xls";
							Workbook workbook = transformer
									.transformMultipleSheetsList(
											ComparisonExportBillingController.class.getResourceAsStream(inputTemplate),
											dataList,
											sheetNames, "mySheet", null, 0);
							// Names follow the pattern policy-month_year, and the month is not
							// zero-padded here.
							String fileName = "1PAY_Tong_hop_thanh_toan-" + pp
									+ "-" + month + "_" + year + "";
							fileName += ".xls";
							File xslFile = new File(tmpFolder + "/" + fileName);
							FileOutputStream outputStream = new FileOutputStream(
									xslFile);
							workbook.write(outputStream);
							outputStream.flush();
							outputStream.close();
							listFiles.add(xslFile);
						}
					}
					// The zip is built whenever any workbook exists, but it is sent only for two
					// or more files; a single workbook is sent as it is, with the Excel content
					// type.
					if (listFiles.size() > 0) {
						String zipFilePath = tmpFolder
								+ "/1PAY_Tong_hop_thanh_toan-" + month + "_"
								+ year + ".zip";
						myZipUtil.compressFiles(listFiles, zipFilePath);
						File output = new File(zipFilePath);
						if (listFiles.size() > 1) {
							response.setContentType("application/zip");
						} else {
							response.setContentType("application/vnd.ms-excel");
						}
						response.setHeader(
								"Content-Disposition",
								"attachment;filename="
										+ (listFiles.size() > 1 ? output
												.getName() : listFiles.get(0)
												.getName()));
						// The chosen file is copied to the response in 2000-byte chunks, and the
						// length header is taken from that same file, cast to int.
						int buffer = 2000;
						byte[] bytesIn = new byte[buffer];
						int read = 0;
						response.setContentLength((int) (listFiles.size() > 1 ? output
								.length() : listFiles.get(0).length()));
						InputStream is = new BufferedInputStream(
								new FileInputStream(
										listFiles.size() > 1 ? output
												: listFiles.get(0)), buffer);
						try {
							ServletOutputStream out = response.getOutputStream();
							while ((read = is.read(bytesIn)) > 0) {
								out.write(bytesIn, 0, read);
							}
							out.flush();
							out.close();
						} finally {
							is.close();
						}
						// The temp folder is deleted after the download; when no workbook was
						// produced it is deleted too, and the browser is sent back to the list
						// page.
						FileUtils.deleteDirectory(tmpFile);
						return null;
					} else {
						FileUtils.deleteDirectory(tmpFile);
						return new ModelAndView(
								"redirect:comparison_export_billing.html");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An error status can be sent only while nothing has been written to the
					// response yet.
					if (!response.isCommitted()) {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
				// After an export failure nothing is rendered; an error status is sent if the response is not yet committed.
				return null;
			}
			// From here on the list view is built, and pagesize, offset and total drive its pager.
			model.put("pagesize", pagesize);
			model.put("offset", offset);
			model.put("total", total);
			List<ComparisionBillExport> comparisionBillExports = null;
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				comparisionBillExports = new ArrayList<ComparisionBillExport>();
				// All billing information is loaded once and matched to each row by merchant
				// username through getBillInfo.
				List<BillingInformation> billInfos = billingInformationDAO.findAll();
				for (ComparisonInfo pc : comparisonInfos) {
					ComparisionBillExport ce = new ComparisionBillExport(pc);
					ce.setBillingInformation(getBillInfo(billInfos,
							pc.getMerchant()));
					comparisionBillExports.add(ce);
					System.out.println(ce.getMerchant());
				}
			}
			model.put("list", comparisionBillExports);
			// kiem tra hien thi Icon tuong ung thanh cong (da ket thuc)
			// accouting confirm status
			java.util.Hashtable chargingStatusIcon = new java.util.Hashtable();
			java.lang.String value;
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon.getIconStatusAccouting(pc.getStatus());
					chargingStatusIcon.put("card" + pc.getId(), value);
				}
				model.put("chargingStatusIcon", chargingStatusIcon);
			}
			// check dang ky y kien hien thi Icon tuong ung
			java.util.Hashtable requirePreliminaryStatusIcon = new java.util.Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon
							.getIconStatusRequirePreliminary(pc.getStatus());
					requirePreliminaryStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("requirePreliminaryStatusIcon",
						requirePreliminaryStatusIcon);
			}
			// title statusRequirePreliminary
			model.put("statusRequirePreliminaryIcon",
					StatusIcon.getIconTitleStatusRequirePrelimanary());
			// check tap y kien khong Icon tuong ung
			java.util.Hashtable primaryStatusIcon = new java.util.Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon.getIconStatusComPrimary(pc.getStatus());
					primaryStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			// title primary
			model.put("statusTitlePrimary",
					StatusIcon.getIconTitleStatusComPrimary());
			// chechk mc confirm status
			java.util.Hashtable merchantConfirmStatusIcon = new java.util.Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon
							.getIconStatusMerchantConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon",
						merchantConfirmStatusIcon);
			}
			// title merchant confirm
			model.put("statusTitleMerchantConfirm",
					StatusIcon.getIconTitleStatusMerchantConfirm());
			// check official status
			java.util.Hashtable officalStatusIcon = new java.util.Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon.getIconStatusOffical(pc.getStatus());
					officalStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			// title official
			model.put("statusTitleOffical",
					StatusIcon.getIconTitleStatusOffical());
			java.util.Hashtable billingStatusIcon = new java.util.Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			// title billing
			model.put("statusTitleBilling",
					StatusIcon.getIconTitleStatusBilling());
			java.util.Hashtable merchantConfirmBillStatusIcon = new java.util.Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					value = "invi";
					value = StatusIcon.getIconStatusMerchantConfirmBill(pc
							.getStatus());
					merchantConfirmBillStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmBillStatusIcon",
						merchantConfirmBillStatusIcon);
			}
			// title merchant confirm bill
			model.put("statusTitleMerchantConfirmBill",
					StatusIcon.getIconTitleStatusMerchantConfirmBill());
			request.setAttribute("monthComparison", "11");

			// enable button preliminary approve for multi comparisons
			Hashtable checkPreliminaryApproval = new Hashtable();
			// A row is enabled for bulk preliminary approval only when its status is 2.
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				boolean value2;
				for (ComparisonInfo pc : comparisonInfos) {
					value2 = false;
					if (pc.getStatus() == 2) {
						value2 = true;
					}
					checkPreliminaryApproval.put("com" + pc.getId(), value2);
				}
				model.put("checkPreliminaryApproval", checkPreliminaryApproval);
			}
			// These totals cover every matching row, not just this page: the query is repeated
			// with offset 0 and page size 0, and the sums of sum_total and of the final merchant
			// amount go to the model. If that query throws, both stay 0.
			double totalMcReceived = 0;
			double finalTotalMcReceived = 0;
			try {
				List<ComparisonInfo> _comparisonInfos = this.comparisonDAO.findBillingComparisons(account, restrictedMerchants,
						searchMerchant, (merchants != null ? Arrays
								.asList(merchants) : null), month, year,
						paymentPolicies, (contractType != null ? Arrays
								.asList(contractType) : null),
						(chargingServices != null ? Arrays
								.asList(chargingServices) : null), status,
						ComparisonInfo.COMPARISON_STATUS_EXPORT, 0, 0);
				for (ComparisonInfo com : _comparisonInfos) {
					totalMcReceived += com.getSum_total();
					finalTotalMcReceived += com
							.getAmount_merchant_final_received();
				}
			} catch (Exception e) {
			}
			model.put("totalMcReceived", totalMcReceived);
			model.put("finalTotalMcReceived", finalTotalMcReceived);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The model is passed to the view from getWebView under the name model.
		return new ModelAndView(this.getWebView(), "model", model);
	}

	/**
	 * Returns the first entry whose username equals merchant ignoring case, or null when the list
	 * is null, empty or has no match. Before returning, it replaces the entry's billing type code
	 * with the name from MerchantProfileUtil, which changes the shared object inside billInfos.
	 */
	BillingInformation getBillInfo(List<BillingInformation> billInfos,
			String merchant) {
		if (billInfos != null && billInfos.size() > 0) {
			for (BillingInformation billingInformation : billInfos) {
				if (billingInformation.getUsername().equalsIgnoreCase(merchant)) {
					billingInformation
							.setBilling_type(MerchantProfileUtil
									.getBillingTypeNameByCode(billingInformation
											.getBilling_type()));
					return billingInformation;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the page size used both for the list view and for the offset calculation.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

	public void setBillingInformationDAO(
			BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}
}
