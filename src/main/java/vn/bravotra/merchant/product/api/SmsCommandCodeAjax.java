/*
 * Spring MVC controller for console endpoints that list, import and edit SMS command codes, open
 * only to a session account that is staff and also an operator, biz supporter or biz staff. The
 * api method chooses one of three handlers by the "a" parameter. Each handler either fills the
 * model for the shared view or writes the response body itself, in which case api returns null.
 * api puts the account's service numbers into the model as "providers" before dispatching, and the
 * add-or-edit handler reads that entry back to validate the provider. A separate import endpoint
 * bulk-creates command codes from the injected importer's content and writes an HTML summary.
 */
package vn.bravotra.merchant.product.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsCommandCode;

@Controller
public class SmsCommandCodeAjax
{
	@Autowired
	private SmsCommandCodeDAO smsCommandCodeDAO;

	/**
	 * View rendered by api whenever the chosen handler has not already written the response.
	 */
	private final String apiLayout = "sms-command-code/include_sms_command_code_merchant_fees";

	@Autowired
	MerchantProductDAO merchantProductDAO;

	@Autowired
	SmsCommandCodeImporter smsCommandCodeImporter;

	/**
	 * Returns null only when a handler has written the body directly, so no view is rendered; an
	 * unknown or empty action renders the layout with just the providers list.
	 */
	@RequestMapping("/console/sms-command-code-api")
	public String api(
		@RequestParam(value = "a", defaultValue = "") String action,
		@RequestParam(value = "merchant", defaultValue = "", required = false) String merchantName,
		@RequestParam(value = "smsCommandCodeFile", required = false) MultipartFile smsCommandCodeFile,
		ModelMap model, HttpServletRequest request, HttpServletResponse response)
	{
		// get providers
		Account account = (Account) request.getSession().getAttribute("account_logined");
		// Loaded before the role check because smsCommandCodeAddOrEdit validates the submitted
		// provider against this list taken from the model.
		List<String> providers = smsCommandCodeDAO.getAllServiceNumbers(account);
		model.put("providers", providers);

		// Both conditions must hold: the staff flag alone is not enough without one of the three
		// roles.
		boolean isStaff = account.isStaff() // account is staff
			&&
			(account.isOperator() || account.isBizSupporter() || account.isBizStaff());

		if (!isStaff)
		{
			try
			{
				// sendError commits a 403 response; the method then falls through to the final
				// return.
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// action
			if ("sms_command_code_merchant".equalsIgnoreCase(action))
			{
				smsCommandCodeMerchant(model, merchantName, request, response);
			}
			else if ("sms_command_code_provider_approved".equalsIgnoreCase(action))
			{
				smsCommandCodeProviderApproved(model, smsCommandCodeFile,
					request, response);

				// import command codes directly
				if ("true".equalsIgnoreCase(request.getParameter("import")))
				{
					// The import branch has already written a "1:ok:err" text body, so no view may
					// be rendered on top of it.
					return null;
				}
			}
			else if ("sms_command_code_add_or_edit".equalsIgnoreCase(action))
			{
				smsCommandCodeAddOrEdit(request, response, model);

				// submitted via ajax: the response is written directly
				if (request.getParameter("btnSubmit") != null)
				{
					// A submitted form gets "1" or an error message as the raw body; without
					// btnSubmit the form view is rendered with the loaded record.
					return null;
				}
			}
		}

		return apiLayout;
	}

	/**
	 * DV thu phi bao tri
	 */
	private void smsCommandCodeMerchant(ModelMap model, String merchantName,
		HttpServletRequest request, HttpServletResponse response)
	{
		// The window runs from the epoch to now, so products are not limited by time.
		Date fromTime = new Date(0);

		Date toTime = new Date();

		// list merchant product
		List<MerchantProduct> merchantProducts = smsCommandCodeDAO.findMerchantProductSmsCommandCodes(fromTime, toTime,
			null, null, Arrays.asList(merchantName), Arrays.asList(merchantName),
			Arrays.asList("approved"), 0, 0);

		// On a null or empty result nothing is added to the model.
		if (merchantProducts != null && merchantProducts.size() > 0)
		{
			// tap hop chi phi giu ma cho tung merchant product
			double total = 0;
			model.put("lists", merchantProducts);
			// Page size, limit and total all equal the list size and offset is 0, so the view
			// shows every product as one page.
			model.put("pagesize", merchantProducts.size());
			model.put("limit", merchantProducts.size());
			model.put("offset", 0);
			model.put("total", merchantProducts.size());

			// map quan ly chi phi
			Map<String, Double> feesMap = new HashMap<>();
			for (MerchantProduct merchantProduct : merchantProducts)
			{
				// Fee per product is the per-code fee for its SMS charging creation time times the
				// number of short codes, e.g. two short codes with a per-code fee F give 2F.
				double fees = maintenanceFees(merchantProduct.getSms_charging()
					.getCreated_time())
					* merchantProduct.getSms_charging().getShortcodes().length;

				feesMap.put(merchantProduct.getId(), fees);
				total += fees;
			}
			// The grand total is kept in the same map under the key "total", next to the
			// per-product entries keyed by product id.
			feesMap.put("total", total); // tong chi phi
			model.put("feesMap", feesMap);
		}
	}

	/**
	 * import danh sach ma do provider tra ve
	 */
	private void smsCommandCodeProviderApproved(ModelMap model,
		MultipartFile smsCommandCodeFile,
		HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Trimmed to empty, so a missing parameter and a blank one are both rejected below.
			String provider = StringUtils.trimToEmpty(request.getParameter("provider"));

			// With import=true the rows confirmed in the preview form are saved and a plain text
			// result is written; otherwise the uploaded spreadsheet is parsed into a preview
			// model.
			if ("true".equalsIgnoreCase(request.getParameter("import")))
			{ // import danh sach
				Account account = (Account) (request.getSession()
					.getAttribute("account_logined"));
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/html");

				if (StringUtils.isBlank(provider))
				{
					response.getOutputStream().write("Provider không hợp lệ".getBytes(StandardCharsets.UTF_8));
					return;
				}

				// The form posts one cmd value per row; that row's other fields are named with a
				// suffix equal to the lowercased code, e.g. short_codes_abc for cmd "ABC".
				String[] cmds = request.getParameterValues("cmd");
				if (cmds == null || cmds.length == 0)
				{
					response.getOutputStream().write("Không có mã mới nào được nhập".getBytes(StandardCharsets.UTF_8));
					return;
				}

				// success command codes
				int totalSmsOk = 0;
				int totalSmsErr = 0;

				// Both time fields must match this pattern exactly; an empty or malformed value
				// throws ParseException, and the row is counted as an error.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
				for (String cmd : cmds)
				{
					try
					{
						if (!StringUtils.isBlank(cmd))
						{
							// Lowercased before building field names, so the form's field suffixes
							// must use the lowercase code.
							cmd = cmd.toLowerCase();
							// If this parameter is missing, the null split throws, and the row is
							// counted in totalSmsErr without being saved.
							String[] short_codes = request.getParameter("short_codes_" + cmd).split(",");
							for (int k = 0; k < short_codes.length; k++)
							{
								if (!StringUtils.isBlank(short_codes[k]))
								{
									// Only non-blank entries are trimmed; blank entries stay in
									// the array as they are.
									short_codes[k] = short_codes[k].trim();
								}
							}

							String label = StringUtils.trimToEmpty(request.getParameter("label_" + cmd));
							if (label.length() == 0)
							{
								label = "Mã có sẵn";
							}
							String description = StringUtils.trimToEmpty(request.getParameter("description_" + cmd));
							Date staff_registered_time = sdf.parse(StringUtils.trimToEmpty(request.getParameter("staff_registered_time_"
								+ cmd)));
							Date provider_actived_time = sdf.parse(StringUtils.trimToEmpty(request.getParameter("provider_actived_time_"
								+ cmd)));
							Date now = new Date();

							SmsCommandCode smsCommandCode = new SmsCommandCode();
							smsCommandCode.setCommand_code(cmd);
							smsCommandCode.setCreated_account(account.getUsername());
							smsCommandCode.setCreated_time(now);
							smsCommandCode.setDescription(description);
							smsCommandCode.setGroup(label);
							smsCommandCode.setProvider(provider);
							smsCommandCode.setProvider_action("approved");
							smsCommandCode.setProvider_actived_time(provider_actived_time);
							smsCommandCode.setPublisher("1PAY");
							smsCommandCode.setShort_codes(short_codes);
							smsCommandCode.setStaff_registered_time(staff_registered_time);
							smsCommandCode.setUpdate_account(account.getUsername());
							smsCommandCode.setUpdated_time(now);

							// Each row is saved on its own, so rows saved earlier stay saved when
							// a later row fails.
							smsCommandCodeDAO.save(smsCommandCode);

							totalSmsOk++;
						}
					}
					catch (Exception e)
					{
						// failed command codes
						totalSmsErr++;
					}
				}
				System.out.println("1:" + totalSmsOk + ":" + totalSmsErr);
				// Body is "1:ok:err", e.g. five codes with one bad date give "1:4:1"; blank cmd
				// values count in neither total.
				response.getOutputStream().write(("1:" + totalSmsOk + ":" + totalSmsErr).getBytes());
			}
			else
			{
				// Preview mode: a blank provider leaves only an error in the model and skips the
				// file.
				if (StringUtils.isBlank(provider))
				{
					model.put("error", "Provider không hợp lệ");
					return;
				}

				model.put("provider", provider);

				// codeMaps maps lowercased codes already stored for this provider to the stored
				// record; codeAvailableMaps maps new codes to their cell row; codeDupplicateMaps
				// maps repeated codes to a marker string.
				Map<String, Object> codeMaps = new HashMap<>();
				Map<String, Object> codeAvailableMaps = new HashMap<>();
				Map<String, Object> codeDupplicateMaps = new HashMap<>();

				// WorkbookFactory detects the spreadsheet format from the stream, so both xls and
				// xlsx uploads are accepted.
				Workbook wb = WorkbookFactory.create(smsCommandCodeFile.getInputStream());
				List<Cell[][]> sheets = new ArrayList<>();

				for (int i = 0; i < wb.getNumberOfSheets(); i++)
				{
					try
					{
						Sheet sheet = wb.getSheetAt(i);

						// Data is read from sheet row index 3 on, and the array holds physical
						// rows minus 4 rows; e.g. 10 physical rows give 6 rows, read from sheet
						// rows 3 to 8. Fewer than 4 rows give a negative size, which throws, and
						// that sheet is skipped.
						int rowCount = sheet.getPhysicalNumberOfRows() - 1;
						int startRow = 3; // row index

						Cell[][] sheetRows = new Cell[rowCount - startRow][sheet.getRow(startRow)
							.getPhysicalNumberOfCells()];

						int validRow = 0;
						for (int row = 0; row < sheetRows.length; row++)
						{
							try
							{
								Row currentRow = sheet.getRow(row + startRow);
								for (int col = 0; col < sheet.getRow(0).getPhysicalNumberOfCells(); col++)
								{

									sheetRows[row][col] = currentRow.getCell(col);

									// Only the command code column (0) is looked up, and the first
									// copied row (sheet row 3) is skipped as a header.
									if (row > 0 && col == 0)
									{
										String commandCode = currentRow.getCell(col).getStringCellValue();
										SmsCommandCode smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(provider,
											commandCode);

										if (smsCommandCode != null)
										{
											codeMaps.put(commandCode.toLowerCase(), smsCommandCode);
										}
										else if (!StringUtils.isBlank(commandCode))
										{
											codeAvailableMaps.put(commandCode.toLowerCase(), sheetRows[row]);
										}
									}
								}
								// Compacts in place: each row that copied without an exception
								// moves down to index validRow, so failed rows are dropped and
								// later rows close the gap.
								sheetRows[validRow++] = sheetRows[row];
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						// Copies the rows into an array of exactly validRow entries so the view
						// sees no trailing empty rows.
						Cell[][] sheetTmp = new Cell[validRow][sheet.getRow(startRow).getPhysicalNumberOfCells()];
						for (int row = 0; row < validRow; row++)
						{
							sheetTmp[row] = sheetRows[row];
						}

						// A sheet that throws is left out entirely, so positions in sheets may not
						// match workbook sheet indexes.
						sheets.add(sheetTmp);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// sapxep de tim mac co roi
				if (sheets.size() > 0)
				{
					// Sorting and duplicate detection look only at the first parsed sheet.
					Cell[][] cells = sheets.get(0);
					// Starting at 1 keeps the header row in place; for each position i, every
					// later row whose code is already stored is swapped into i, which moves stored
					// codes toward the top.
					for (int i = 1; i < cells.length - 1; i++)
					{
						for (int j = i + 1; j < cells.length; j++)
						{
							if (codeMaps.containsKey(cells[j][0]
								.getStringCellValue().toLowerCase()))
							{
								Cell[] cell = cells[i];
								cells[i] = cells[j];
								cells[j] = cell;
							}
						}
					}

					// tim mac trung` de dua ra dupplicate
					for (int i = 1; i < cells.length - 1; i++)
					{
						for (int j = i + 1; j < cells.length; j++)
						{
							// Codes are compared trimmed and case-insensitively; the stored marker
							// is "dupplicate_exist" when the code is also already stored, and
							// plain "dupplicate" otherwise.
							if (cells[i][0].getStringCellValue().trim()
								.equalsIgnoreCase(cells[j][0].getStringCellValue().trim()))
							{
								String dupplicate = "dupplicate";
								String commandCode = cells[i][0].getStringCellValue().toLowerCase();

								if (codeMaps.containsKey(commandCode))
								{
									dupplicate += "_exist";
								}
								codeDupplicateMaps.put(commandCode, dupplicate);
							}
						}
					}
				}

				model.put("sheets", sheets);
				model.put("codeMaps", codeMaps);
				model.put("codeAvailableMaps", codeAvailableMaps);
				model.put("codeDupplicateMaps", codeDupplicateMaps);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure outside the per-sheet and per-row handling, such as an upload that is
			// not a workbook, ends preview mode with a file format error in the model.
			model.put("error", "File excel không đúng định dạng");
		}
	}

	// tinh chi phi giu ma lenh
	private double maintenanceFees(Date createdTime)
	{
		// Result is the creation fee plus the maintenance fee for each whole calendar month
		// between the creation month and now; days are ignored.
		double fees = SharedConstants.SMS_CMD_CODE_CREATE_FEES;

		try
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(createdTime);

			int deltaMonth = (Calendar.getInstance().get(Calendar.MONTH) - cal.get(Calendar.MONTH));
			int deltaYear = (Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR));
			// Months across years, e.g. created in November and now February of the next year
			// gives 1 * 12 + (1 - 10) = 3 months; a future creation time gives a negative count,
			// and only the creation fee is charged.
			deltaMonth = deltaYear * 12 + deltaMonth;

			if (deltaMonth > 0)
			{
				fees += deltaMonth * SharedConstants.SMS_CMD_CODE_MAINTENANCE_FEES;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Clamped so a negative fee from the shared constants is returned as 0.
		return fees > 0 ? fees : 0;
	}

	/**
	 * Creates any code listed by the importer or by approved merchant products that is not yet
	 * stored for its service number, and writes nested HTML lists of service numbers, labels and
	 * the codes created.
	 */
	@RequestMapping("/console/sms-command-code-import")
	public void smsCmdCodeImport(
		HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
		Account account = (Account) request.getSession().getAttribute("account_logined");

		boolean isStaff = (account.isStaff()) // account is staff
			&&
			(account.isOperator() || account.isBizSupporter() || account.isBizStaff());

		if (!isStaff)
		{
			try
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}

		// Service number to a map from label to that label's list of command codes.
		Map<String, Map<String, Object>> allSvs = smsCommandCodeImporter.getAllServiceContent
			(account);
		List<String> allSvNums = smsCommandCodeImporter.getAllServiceNumbers(account);

		StringBuilder sb = new StringBuilder();

		for (String serviceNumber : allSvNums)
		{
			System.out.println(serviceNumber);

			sb.append("<div>" + serviceNumber + "</div>");
			sb.append("<ul>");

			Map<String, Object> cmds = allSvs.get(serviceNumber);
			for (String lb : smsCommandCodeImporter.getLabel(serviceNumber))
			{
				System.out.println("\t" + lb);

				sb.append("<li>" + lb.replace("cmd ", "") + "</li>");
				sb.append("<ul>");

				@SuppressWarnings("unchecked")
				List<String> cmdCodes = new ArrayList<>((List<String>) cmds
					.get(lb));

				// Approved merchant products for this service number; those in "txtCmd" mode add
				// their command when it is not already listed, and are remembered in extCmds so
				// their group can be set below.
				List<MerchantProduct> cmdsExt = merchantProductDAO
					.findMerchantProductsBySMSConfig(serviceNumber, null,
						Arrays.asList("approved"), 0, -1);

				List<String> extCmds = new ArrayList<>();

				if (cmdsExt != null && cmdsExt.size() > 0)
				{
					for (MerchantProduct mc : cmdsExt)
					{
						if ("txtCmd".equalsIgnoreCase(mc.getSms_charging().getRadio_cmd())
							&& !cmdCodes.contains(mc.getSms_charging().getCommand()))
						{
							cmdCodes.add(mc.getSms_charging().getCommand());
							extCmds.add(mc.getSms_charging().getCommand());
						}
					}
				}

				// sort de loai bo ma command lap lai
				if (cmdCodes != null && cmdCodes.size() > 0)
				{
					// After sorting, neighbouring equal codes are removed walking backwards, so
					// each removal does not shift indexes still to be visited.
					Collections.sort(cmdCodes);
					// loai bo ma trung
					for (int k = cmdCodes.size() - 1; k > 0; k--)
					{
						if (cmdCodes.get(k).equalsIgnoreCase(cmdCodes.get(k - 1)))
						{
							cmdCodes.remove(k);
						}
					}
				}

				for (String cmd : cmdCodes)
				{
					// neu mac da co trong he thong (provider, command_code) thi bo qua
					if (smsCommandCodeDAO.findSmsCommandCode(serviceNumber, cmd) == null)
					{
						System.out.println("\t\t" + cmd);
						sb.append("<li>" + cmd + "</li>");

						// tao smscommand tu provider
						{
							Date now = new Date();
							SmsCommandCode smsCmdCode = new SmsCommandCode();
							smsCmdCode.setId(null);
							smsCmdCode.setCommand_code(cmd.toLowerCase());
							smsCmdCode.setCreated_account(account.getUsername());
							smsCmdCode.setDescription(null);
							// Group is the label without its "cmd " prefix; commands taken from
							// merchant products get the default group instead.
							smsCmdCode.setGroup(lb.replace("cmd ", ""));
							if (extCmds.contains(cmd))
							{
								smsCmdCode.setGroup("Mã có sẵn");
							}
							smsCmdCode.setProvider(serviceNumber);
							smsCmdCode.setProvider_action("approved");
							smsCmdCode.setProvider_actived_time(now);
							smsCmdCode.setStaff_action("approved");
							smsCmdCode.setStatus("approved");
							smsCmdCode.setUpdate_account(account.getUsername());
							smsCmdCode.setUpdated_time(now);

							MerchantProduct prod = null;
							// This one service number is matched by IAC game code with a fixed
							// prefix; every other number is matched by its SMS config.
							if (serviceNumber.equals("9029"))
							{
								prod = merchantProductDAO.findMerchantProductByIACGameCode("mw_9029",
									cmd.toLowerCase());

								if ((prod != null) && (prod.getIac_charging() != null))
								{
									smsCmdCode.setMerchant(prod.getMerchant());
									smsCmdCode.setMerchant_registered_time(prod.getIac_charging()
										.getCreated_time());
									smsCmdCode.setStaff_actived_time(prod.getUpdated_time());
								}
							}
							else
							{
								prod = merchantProductDAO.findMerchantProductBySMSConfig(serviceNumber,
									cmd.toLowerCase());

								if ((prod != null) && (prod.getSms_charging() != null))
								{
									smsCmdCode.setMerchant(prod.getMerchant());

									String[] short_codes = prod.getSms_charging()
										.getShortcodes();
									for (int ii = 0; ii < short_codes.length; ii++)
									{
										String code = short_codes[ii];
										// The digit at index 1 of the short code selects the
										// replacement; for the two table providers it indexes the
										// 8-entry arrays, so a digit above 7 throws out of range.
										int price = Integer.parseInt(code.charAt(1) + "");

										if ("8xx8".equalsIgnoreCase(smsCmdCode.getProvider()))
										{
											String[] codes = { "8008", "8118",
													"8228", "8338", "8448",
													"8558", "8658", "8758" };
											code = codes[price];
										}
										else if ("8x38".equalsIgnoreCase(smsCmdCode.getProvider()))
										{
											String[] codes = { "8038", "8138",
													"8238", "8328", "8438",
													"8538", "8638", "8738" };
											code = codes[price];
										}
										else
										{
											// For any other provider the code becomes the
											// provider's first character, the short code's second
											// character, then the provider from index 2, e.g.
											// provider "7x55" and code "7255" give "7255".
											code = smsCmdCode.getProvider().substring(0, 1)
												+ code.substring(1, 2)
												+ smsCmdCode.getProvider().substring(2);
										}

										short_codes[ii] = code;
									}
									smsCmdCode.setShort_codes(short_codes);

									smsCmdCode.setAmount(prod.getSms_charging().getAmount());
									smsCmdCode.setMerchant_registered_time(prod.getSms_charging()
										.getCreated_time());
									smsCmdCode.setStaff_actived_time(prod.getSms_charging()
										.getUpdate_time());
								}
							}

							// Saved even when no matching merchant product is found, in which case
							// there is no merchant, short code or amount.
							smsCommandCodeDAO.save(smsCmdCode);
						}
					}
				}
				sb.append("</ul>");
			}
			sb.append("</ul>");
		}
		response.getOutputStream().write(sb.toString().getBytes());
	}

	/**
	 * Status choices offered by the add or edit form.
	 */
	final String[] allStatus = new String[]
	{
		"pending", "approved"
	};

	/**
	 * Loads the record named by "i", or a new one. Without btnSubmit it only exposes the record to
	 * the form. With btnSubmit it validates, normalizes and saves the record, then writes "1" or
	 * the error text as the body.
	 */
	public void smsCommandCodeAddOrEdit(HttpServletRequest request,
		HttpServletResponse response, ModelMap model)
	{
		model.put("allStatus", allStatus);

		String id = StringUtils.trimToEmpty(request.getParameter("i"));
		SmsCommandCode smsCommandCode = null;
		if (id.length() > 0)
		{
			smsCommandCode = smsCommandCodeDAO.findSmsCommandCode(id);
			// An id that is no longer found is treated as a new record.
			if (smsCommandCode == null)
			{
				// da xoa khi thuc hien request
				smsCommandCode = new SmsCommandCode();
			}
		}
		else
		{
			smsCommandCode = new SmsCommandCode();
		}

		if (request.getParameter("btnSubmit") != null)
		{
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/html");
			try
			{
				String commandCode = StringUtils.trimToEmpty(request.getParameter("commandCode"));
				String provider = StringUtils.trimToEmpty(request.getParameter("provider"));
				String[] short_codes = request.getParameterValues("service_numbers");
				String group = StringUtils.trimToEmpty(request.getParameter("group"));
				String description = StringUtils.trimToEmpty(request.getParameter("description"));
				String publisher = StringUtils.trimToEmpty(request.getParameter("publisher"));
				String merchant = StringUtils.trimToEmpty(request.getParameter("merchant"));
				String providerStatus = StringUtils.trimToEmpty(request.getParameter("providerStatus"));
				String status = StringUtils.trimToEmpty(request.getParameter("status"));

				if (commandCode.length() == 0)
				{
					throw new Exception("Mã lệnh không hợp lệ");
				}

				@SuppressWarnings("unchecked")
				List<String> providers = (List<String>) model.get("providers");
				// Reads the "providers" entry that api put into the model, so the provider must be
				// one of the account's service numbers.
				if (provider.length() == 0 || !providers.contains(provider))
				{
					throw new Exception("Provider không hợp lệ");
				}

				SmsCommandCode smsCmd = smsCommandCodeDAO.findSmsCommandCode(provider, commandCode);
				// A matching code may exist only when it is this same record; for a new record the
				// id is null, so any existing match is rejected.
				if (smsCmd != null
					&& !smsCmd.getId().equalsIgnoreCase(smsCommandCode.getId()))
				{
					throw new Exception("Mã lệnh đã tồn tại");
				}

				// A first entry that is blank means no short codes, and null is stored.
				if (short_codes != null && short_codes.length != 0
					&& !StringUtils.isBlank(short_codes[0]))
				{
					for (int ii = 0; ii < short_codes.length; ii++)
					{
						String code = short_codes[ii];
						// The same remapping as in the bulk import: digit index 1 selects a table
						// entry for the two table providers, otherwise the provider pattern is
						// filled with that digit.
						int price = Integer.parseInt(code.charAt(1) + "");

						if ("8xx8".equalsIgnoreCase(provider))
						{
							String[] codes = { "8008", "8118", "8228",
									"8338", "8448", "8558", "8658", "8758" };
							code = codes[price];
						}
						else if ("8x38".equalsIgnoreCase(provider))
						{
							String[] codes = { "8038", "8138", "8238",
									"8328", "8438", "8538", "8638", "8738" };
							code = codes[price];
						}
						else
						{
							code = provider.substring(0, 1)
								+ code.substring(1, 2)
								+ provider.substring(2);
						}

						short_codes[ii] = code;
					}
				}
				else
				{
					short_codes = null;
				}

				if (StringUtils.isBlank(group))
				{
					group = "Mã có sẵn";
				}

				if (StringUtils.isBlank(merchant))
				{
					merchant = null;
				}

				if (StringUtils.isBlank(providerStatus))
				{
					providerStatus = "init";
				}

				if (StringUtils.isBlank(status))
				{
					status = "init";
				}

				Date now = new Date();

				// update command code
				smsCommandCode.setCommand_code(commandCode.toLowerCase());
				smsCommandCode.setProvider(provider);
				smsCommandCode.setShort_codes(short_codes);
				smsCommandCode.setGroup(group);
				smsCommandCode.setDescription(description);
				smsCommandCode.setMerchant(merchant);
				smsCommandCode.setPublisher(publisher);
				// The activation time is set only when the status changes to approved, so saving
				// an already approved record again keeps its original time.
				if ("approved".equalsIgnoreCase(providerStatus)
					&& !"approved".equalsIgnoreCase(smsCommandCode.getProvider_action()))
				{
					smsCommandCode.setProvider_actived_time(now);
				}
				smsCommandCode.setProvider_action(providerStatus);
				smsCommandCode.setStatus(status);
				// A blank id marks a new record, so the registration time is set once, on first
				// save.
				if (StringUtils.isBlank(smsCommandCode.getId()))
				{
					smsCommandCode.setStaff_registered_time(now);
				}
				Account account = (Account) (request.getSession()
					.getAttribute("account_logined"));
				smsCommandCode.setUpdate_account(account.getUsername());
				smsCommandCode.setUpdated_time(now);

				smsCommandCodeDAO.save(smsCommandCode);

				response.getOutputStream().write("1".getBytes());
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try
				{
					// The messages thrown above are written as the body for the ajax caller; a
					// parse failure with no message falls back to the exception's toString.
					response.getOutputStream().write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(StandardCharsets.UTF_8));
				}
				catch (Exception e1)
				{
				}
				return;
			}
		}

		// Reached only when the form is displayed, not submitted.
		model.put("smsCommandCode", smsCommandCode);
	}
}
