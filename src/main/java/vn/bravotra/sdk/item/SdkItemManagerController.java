/*
 * Serves the merchant console pages and AJAX calls that manage the SDK items of a merchant
 * product: a filtered, paged item list; an add/edit form that also stores an uploaded icon as a
 * PNG of at most 100 pixels on the shorter side; soft deletion of items and categories; and
 * category renaming. Most handlers first pass accountService.checkLogin and read the
 * "account_logined" session attribute, then write a short plain-text reply on the output stream
 * and return null. Three handlers are reached without that login check. One returns a Base64
 * charging config, one returns a JSON list of a merchant's approved products, and one returns a
 * comma list of charging services. The last two identify the merchant by an AES-encrypted
 * parameter. accountService, merchantProductDAO and sdkItemService are inherited.
 */
package vn.bravotra.sdk.item;

import com.google.gson.Gson;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import org.apache.commons.codec.binary.Base64;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.sdk.item.model.SdkItem;
import vn.bravotra.service.SdkService;
import vn.bravotra.utils.AES;
import vn.bravotra.vietnamese.VnUtils;

@Controller
public class SdkItemManagerController extends SdkItemAbstractController {

	/**
	 * Redirect returned when the login check or the session account fails; sdkItemAdd answers a
	 * failed login check with 403 instead.
	 */
	private final static String INDEX_LAYOUT = "redirect:/console/index.wss";

	/**
	 * Used only by sdkChargingConfig.
	 */
	@Autowired
	SdkService sdkService;

	/**
	 * Used only by getProduct, to look up the account named by the decrypted merchant parameter.
	 */
	@Autowired
	AccountDAO accountDAO;

	/**
	 * Renders the item list for one product, 20 rows per page, filtered by name, category,
	 * charging methods and status.
	 */
	@RequestMapping("/console/sdk-item-manager.wss")
	public String sdkItemManager(ModelMap modelMap,
			@RequestParam(value = "access_key", defaultValue = "", required = false) String accessKey,
			HttpServletRequest request, HttpServletResponse response) {

		String layout = "../sdk-item/sdk_item_manager";

		if (!accountService.checkLogin(request, response)) {
			return INDEX_LAYOUT;
		}

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		if (account == null) {
			return INDEX_LAYOUT;
		}

		// Staff roles may open any product; other accounts only products whose merchant matches
		// their username, ignoring case.
		boolean isStaff = (account.isOperator() || account.isBizSupporter() || account
				.isBizStaff());

		// The nested map is registered before it is filled, so later puts still reach the view; on
		// the early return below the view gets it empty.
		ModelMap model = new ModelMap();
		modelMap.put("model", model);

		MerchantProduct merchantProduct = merchantProductDAO
				.findMerchantProductByAccessKey(accessKey);

		if (merchantProduct == null
				|| (!isStaff && !merchantProduct.getMerchant().equalsIgnoreCase(
						account.getUsername()))) {

			return layout;
		}

		model.put("product", merchantProduct);

		model.put("allCharging", getAllChargingMethods(accessKey));

		model.put("status", Arrays.asList("approved", "pending"));

		modelMap.put("categories", sdkItemService.findSdkItemCategories(accessKey));

		try {
			String title = StringUtils.trimToEmpty(request.getParameter("itemName"));
			String category = StringUtils.trimToEmpty(request.getParameter("category"));
			List<String> chargingMethods = null;
			List<String> statuses = null;

			// "approved" filters on that status alone; any other non-blank value widens to init,
			// pending and reject; a blank status leaves the filter null.
			if (!StringUtils.isBlank(request.getParameter("status"))) {
				if ("approved".equalsIgnoreCase(request.getParameter("status"))) {
					statuses = Arrays.asList(StringUtils.trimToEmpty(request.getParameter("status")));
				} else {
					statuses = Arrays.asList("init", "pending", "reject");
				}
			}

			// Blank "ct" values are dropped, so the list can end up empty but not null once any
			// "ct" is sent.
			if ((request.getParameterValues("ct") != null)
					&& (request.getParameterValues("ct").length > 0)) {

				chargingMethods = new ArrayList<String>();
				for (String cm : request.getParameterValues("ct")) {
					if (!StringUtils.isBlank(cm)) {
						chargingMethods.add(cm);
					}
				}

			}

			int limit = 20;
			int offset = 0;

			// The parameter is a 1-based page number: page 3 gives offset (3 - 1) * 20 = 40, while
			// page 0 or 1 keeps offset 0; non-numeric input is ignored.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}

			model.put("offset", offset);
			model.put("limit", limit);

			// Total and page use the same filters, so the count matches the rows being paged
			// through.
			int total = sdkItemService.findTotalSdkItems(accessKey, title, category,
					chargingMethods, statuses);

			List<SdkItem> list = sdkItemService.findSdkItems(accessKey, title, category,
					chargingMethods, statuses, limit, offset);

			model.put("total", total);
			model.put("list", list);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return layout;
	}

	/**
	 * Without btnSubmit it renders the form for a new or existing item; with btnSubmit it
	 * validates and saves, replying "1" on success or the exception message on failure.
	 */
	@RequestMapping("/console/sdk-add-or-edit-item.wss")
	public String sdkItemAdd(
			ModelMap modelMap,
			@RequestParam(value = "i", defaultValue = "", required = false) String id,
			@RequestParam(value = "access_key", defaultValue = "", required = false) String accessKey,
			@RequestParam(value = "title", defaultValue = "", required = false) String title,
			@RequestParam(value = "category", defaultValue = "", required = false) String category,
			@RequestParam(value = "description", defaultValue = "", required = false) String description,
			@RequestParam(value = "charging_methods", defaultValue = "", required = false) String[] chargingMethods,
			@RequestParam(value = "price", defaultValue = "0", required = false) double price,
			@RequestParam(value = "status", defaultValue = "", required = false) String status,
			@RequestParam(value = "icon", required = false) MultipartFile icon,
			HttpServletRequest request, HttpServletResponse response) throws IOException {

		String layout = "../sdk-item/sdk_item_ajax";

		if (!accountService.checkLogin(request, response)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		if (account == null) {
			return INDEX_LAYOUT;
		}

		modelMap.put("allCharging", getAllChargingMethods(accessKey));
		modelMap.put("allStatus", Arrays.asList("approved", "pending"));
		modelMap.put("categories", sdkItemService.findSdkItemCategories(accessKey));

		SdkItem sdkItem = null;

		// A non-blank id edits that item, and an unknown id just shows the empty form; no id
		// starts a new item.
		if (!StringUtils.isBlank(id)) {
			sdkItem = sdkItemService.findById(id);
			if (sdkItem == null) {
				return layout;
			}
		} else {
			sdkItem = new SdkItem();
		}

		modelMap.put("sdkItem", sdkItem);

		if (request.getParameter("btnSubmit") == null) {
			return layout;
		}

		// From here on the reply is plain text written directly, not a rendered view.
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		try {

			if (StringUtils.isBlank(accessKey)) {
				throw new Exception("Access key không hợp lệ.");
			}

			if (StringUtils.isBlank(title)) {
				throw new Exception("Tên hàng hóa không được bỏ trống.");
			}

			if (title.length() > 100) {
				throw new Exception("Tên hàng hóa không được vượt quá 100 ký tự.");
			}

			if (StringUtils.isBlank(category)) {
				throw new Exception("Tên loại hàng hóa không được bỏ trống.");
			}

			if (category.length() > 100) {
				throw new Exception("Tên loại hàng hóa không được vượt quá 100 ký tự.");
			}

			// description defaults to "" when absent, so its length check cannot see null.
			if (description.length() > 255) {
				throw new Exception("Mô tả hàng hóa không được vượt quá 255 ký tự.");
			}

			if (price < 0) {
				throw new Exception("Giá hàng hóa không được nhỏ hơn 0.");
			}

			sdkItem.setAccess_key(accessKey);
			sdkItem.setTitle(title);
			// Upper-cases only the first character, e.g. "food" becomes "Food"; substring(0, 1)
			// cannot fail because a blank category was rejected above.
			category = new StringBuilder(category.substring(0, 1).toUpperCase())
					.append(category.substring(1)).toString();
			sdkItem.setCategory(category);
			sdkItem.setDescription(description);
			sdkItem.setCharging_methods(chargingMethods);
			sdkItem.setPrice(price);
			sdkItem.setStatus(status);

			// Runs after every field is set, so it sees the submitted values; anything it throws
			// becomes the reply text.
			checkSdkItem(account, sdkItem);

			FileOutputStream fos = null;
			InputStream in = null;

			try {
				// The file name is access key, underscore and a slug of the title. For example,
				// "my item!" becomes "my_item" after spaces turn into underscores and other
				// non-alphanumerics are stripped.
				String iconPath = new StringBuilder().append(accessKey).append("_")
						.append(VnUtils.removeTone(title.toLowerCase())
								.replace(" ", "_").replaceAll("[^0-9a-zA-Z_]", ""))
						.append(".png").toString();

				File iconFile = new File(new StringBuilder().append(
						SharedConstants.SDK_ITEM_ICON_FOLDER).append("/")
						.append(iconPath).toString());

				// Creates the icon folder on first use.
				if (!iconFile.getParentFile().exists()) {
					iconFile.getParentFile().mkdirs();
				}

				in = icon.getInputStream();

				// ImageIO.read returns null for an unrecognised format, and a missing upload
				// leaves icon null; both then fail below and land in the fallback catch.
				BufferedImage bImageFromConvert = ImageIO.read(in);

				int newMinSize = 100;

				// Scale down so that the shorter side becomes newMinSize, keeping the aspect ratio
				if (Math.min(
						bImageFromConvert.getWidth(),
						bImageFromConvert.getHeight()) > newMinSize) {
					// Example: 400x200 has shorter side 200 > 100, so newW = 100 * 400 / 200 = 200
					// and newH = 100; a square 300x300 gives 100x100.
					int newW = (bImageFromConvert.getWidth() < bImageFromConvert
							.getHeight() ? newMinSize : (newMinSize * bImageFromConvert
							.getWidth()) / bImageFromConvert.getHeight());
					int newH = (bImageFromConvert.getWidth() > bImageFromConvert
							.getHeight() ? newMinSize : (newMinSize * bImageFromConvert
							.getHeight()) / bImageFromConvert.getWidth());
					bImageFromConvert = resizeImage(bImageFromConvert, newW, newH);
				}

				fos = new FileOutputStream(iconFile);
				ImageIO.write(bImageFromConvert, "png", fos);
				// The path is recorded only after the PNG was written, so a failed write leaves
				// the previous path or the default.
				sdkItem.setIcon_path(iconPath);

			} catch (Exception fne) {
				if (StringUtils.isBlank(sdkItem.getIcon_path())) {
					sdkItem.setIcon_path("default_app_icon.png");
				}
			} finally {
				// Each stream is closed separately so a failure closing one does not skip the
				// other.
				if (in != null) {
					try {
						in.close();
					} catch (Exception erx) {
					}
				}
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (Exception erx) {
					}
				}
			}

			sdkItemService.save(sdkItem);

			// "1" is the success marker; any other reply text is an error message.
			response.getOutputStream().write("1".getBytes());
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				response.getOutputStream().write(e.getMessage().getBytes("UTF-8"));
				return null;
			} catch (Exception erx) {
				return layout;
			}
		}
		
	}

	/**
	 * Draws the whole image scaled into a newW x newH canvas. TYPE_CUSTOM is mapped to
	 * TYPE_INT_ARGB because the BufferedImage constructor rejects TYPE_CUSTOM.
	 */
	private BufferedImage resizeImage(BufferedImage originalImage, int newW, int newH) {
		BufferedImage resizedImage = new BufferedImage(newW, newH,
				originalImage.getType() == BufferedImage.TYPE_CUSTOM
						? BufferedImage.TYPE_INT_ARGB : originalImage.getType());
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, newW, newH, null);
		g.dispose();
		return resizedImage;
	}

	/**
	 * Marks one item deleted and replies with a result message in plain text, never a view, once
	 * logged in.
	 */
	@RequestMapping("/console/sdk-delete-item.wss")
	public String sdkItemDelete(ModelMap modelMap,
			@RequestParam(value = "i", defaultValue = "", required = false) String id,
			HttpServletRequest request, HttpServletResponse response) {

		if (!accountService.checkLogin(request, response)) {
			return INDEX_LAYOUT;
		}

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		if (account == null) {
			return INDEX_LAYOUT;
		}
		
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		try {

			SdkItem sdkItem = sdkItemService.findById(id);

			if (sdkItem == null) {
				throw new Exception("Không có item id = " + id);
			}

			checkSdkItem(account, sdkItem);

			// Soft delete: the row is kept and saved with status "delete".
			sdkItem.setStatus("delete");

			sdkItemService.save(sdkItem);

			response.getOutputStream().write("Xóa thành công".getBytes("UTF-8"));
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				response.getOutputStream().write(e.getMessage().getBytes("UTF-8"));
			} catch (Exception erx) {
			}
			return null;
		}

	}

	/**
	 * Returns the charging config for an access key as Base64 text; only access_key is required.
	 */
	@RequestMapping("/console/sdk-charging-config.wss")
	public void sdkChargingConfig(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		String accessKey = StringUtils.trimToEmpty(req.getParameter("access_key"));

		if (StringUtils.isEmpty(accessKey)) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		try {

			// Any "sdk" value other than "full" gets the lite config.
			String sdkVersion = "lite";

			if ("full".equalsIgnoreCase(req.getParameter("sdk"))) {
				sdkVersion = "full";
			}

			JSONObject jsonObject = sdkService.getChargingConfig(accessKey, sdkVersion);

			// No config for this access key: the answer stays empty, which MerchantProductServlet
			// turns into 403.
			if (jsonObject == null) {
				return;
			}

			try {
				// icon_path is removed from every item before sending; if the JSON has an
				// unexpected shape the stripping stops quietly and the config is still sent.
				if (jsonObject.has("items")) {
					JSONArray items = jsonObject.getJSONArray("items");

					if (items != null && items.length() > 0) {

						for (int i = 0; i < items.length(); i++) {

							JSONObject item = items.getJSONObject(i);

							if (item.has("icon_path")) {
								item.remove("icon_path");
							}
						}
					}
				}
			} catch (Exception erx) {
			}

			resp.setCharacterEncoding("UTF-8");
			resp.setContentType("text/plain");
			PrintWriter out = resp.getWriter();

			Base64 base64Encoder = new Base64();

			// toString(5) indents with 5 spaces. The bytes use the platform default charset before
			// Base64 encoding.
			out.print(base64Encoder.encodeToString((jsonObject.toString(5).getBytes())));

			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
			// A 500 can only be sent while nothing has been committed to the response.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

	}

	/**
	 * Renames a category when it already has items, otherwise creates it through a placeholder
	 * item titled "_default".
	 */
	@RequestMapping("/console/sdk-add-or-edit-category")
	public String sdkAddOrEditCategory(
			@RequestParam(value = "access_key", defaultValue = "", required = false) String accessKey,
			@RequestParam(value = "oldCategoryName", defaultValue = "", required = false) String oldCategoryName,
			@RequestParam(value = "newCategoryName", defaultValue = "", required = false) String newCategoryName,
			HttpServletRequest request, HttpServletResponse response) {

		if (!accountService.checkLogin(request, response)) {
			return INDEX_LAYOUT;
		}

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		if (account == null) {
			return INDEX_LAYOUT;
		}

		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		try {
			newCategoryName = StringUtils.trimToEmpty(newCategoryName);
			if (StringUtils.isBlank(newCategoryName)) {
				throw new Exception(
						"Tên loại hàng hóa không được bỏ trống và không được vượt quá 30 ký tự");
			}

			// Fetches at most one item of the old category, used both to test that the category
			// exists and to run the ownership check.
			List<SdkItem> sdkItems = sdkItemService.findSdkItems(accessKey, null,
					oldCategoryName, null, null, 1, 0);

			if (sdkItems != null && sdkItems.size() > 0) {
				checkSdkItem(account, sdkItems.get(0));
				sdkItemService.renameCategory(accessKey, oldCategoryName, newCategoryName);
			} else {
				// A new category is stored as a placeholder item carrying only access key, title
				// and category, checked the same way as a real item.
				SdkItem sdkItem = new SdkItem();
				sdkItem.setAccess_key(accessKey);
				sdkItem.setTitle("_default");
				sdkItem.setCategory(newCategoryName);
				checkSdkItem(account, sdkItem);
				sdkItemService.save(sdkItem);
			}

			response.getOutputStream().write("Cập nhật thành công".getBytes("UTF-8"));

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				response.getOutputStream().write(e.getMessage().getBytes("UTF-8"));
			} catch (Exception erx) {
			}
			return null;
		}

	}

	/**
	 * Marks every item of a category deleted in one update, with ownership checked against its
	 * first item.
	 */
	@RequestMapping("/console/sdk-delete-category")
	public String sdkDeleteCategory(
			@RequestParam(value = "access_key", defaultValue = "", required = false) String accessKey,
			@RequestParam(value = "category", defaultValue = "", required = false) String category,
			HttpServletRequest request, HttpServletResponse response) {

		if (!accountService.checkLogin(request, response)) {
			return INDEX_LAYOUT;
		}

		Account account = (Account) request.getSession().getAttribute(
				"account_logined");

		if (account == null) {
			return INDEX_LAYOUT;
		}

		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		try {
			
			category = StringUtils.trimToEmpty(category);
			
			if (StringUtils.isBlank(category)) {
				throw new Exception("Tên loại hàng hóa không hợp lệ");
			}
			
			List<SdkItem> sdkItems = sdkItemService.findSdkItems(accessKey, null,
					category, null, null, 1, 0);

			// With no item in the category nothing is changed, yet the success message is still
			// written.
			if (sdkItems != null && sdkItems.size() > 0) {
				checkSdkItem(account, sdkItems.get(0));
				sdkItemService.updateStatusByCategory(accessKey, category, "delete");
			}
			
			response.getOutputStream().write("Xóa thành công".getBytes("UTF-8"));

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				response.getOutputStream().write(e.getMessage().getBytes("UTF-8"));
			} catch (Exception erx) {
			}
			return null;
		}
		
		
	}

	/**
	 * Returns the approved products of the merchant named by the encrypted "merchant" parameter as
	 * a JSON array, or "[]" when there are none.
	 */
	@RequestMapping("/console/get-products.wss")
	public void getProduct(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String clientOrigin = request.getHeader("origin");
		
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		// The CORS allow-origin header echoes whatever Origin the request sent.
		response.setHeader("Access-Control-Allow-Origin", clientOrigin);
		response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
		response.setHeader("Access-Control-Max-Age", "3600");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type");

		String merchant = StringUtils.trimToEmpty(request.getParameter("merchant"));

		if (!StringUtils.isBlank(merchant)) {
			String key = "<AES_KEY>";
			// Only a non-blank parameter is decrypted; a blank one goes to accountDAO.find as an
			// empty string.
			merchant = AES.decrypt(key.getBytes("UTF-8"), merchant);
		}

		Account account = accountDAO.find(merchant);

		if (account == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		int offset = 0;
		int limit = -1;

		// A missing or non-numeric offset stays 0, and a negative one is raised to 0.
		try {
			offset = Integer.parseInt(request.getParameter("offset"));
			if (offset < 0) {
				offset = 0;
			}
		} catch (Exception erx) {
		}

		// limit stays -1 unless the parameter parses.
		try {
			limit = Integer.parseInt(request.getParameter("limit"));
		} catch (Exception erx) {
		}

		// Restricts to the account's own username and to "approved" in all three status lists.
		List<MerchantProduct> products = merchantProductDAO.findMerchantProducts(account,
				Arrays.asList(account.getUsername()), null, null, null,
				Arrays.asList("approved"), Arrays.asList("approved"),
				Arrays.asList("approved"), null, null, null, null, offset, limit);

		if (products != null && products.size() > 0) {
			Gson gson = new Gson();
			String result = gson.toJson(products);
			// Gson output is written with the platform default charset.
			response.getOutputStream().write(result.getBytes());
			return;
		}

		response.getOutputStream().write("[]".getBytes());
	}

	/**
	 * Replies with the comma-separated charging types for which the merchant has a contract, or an
	 * empty body when there is none.
	 */
	@RequestMapping("/console/check-have-charging-contact.wss")
	public void checkHaveChargingContact(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String clientOrigin = request.getHeader("origin");

		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Access-Control-Allow-Origin", clientOrigin);
		response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
		response.setHeader("Access-Control-Max-Age", "3600");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type");

		String merchant = StringUtils.trimToEmpty(request.getParameter("merchant"));

		if (!StringUtils.isBlank(merchant)) {
			String key = "<AES_KEY>";
			merchant = AES.decrypt(key.getBytes("UTF-8"), merchant);
		}

		String chargingServices = "";
		// Each active charging type is tested in order and appended with a trailing comma.
		for (String chargingType : SharedConstants.ALL_ACTIVED_CHARGING_SERVICES) {
			if (isHaveChargingConstract(request, merchant, chargingType)) {
				chargingServices += chargingType + ",";
			}
		}

		// Drops the final comma, e.g. "A,B," becomes "A,B".
		if (chargingServices.endsWith(",")) {
			chargingServices = chargingServices.substring(0, chargingServices.length() - 1);
		}

		response.getOutputStream().write(chargingServices.getBytes());
	}
}
