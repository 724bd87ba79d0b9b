/*
 * Handles the form a merchant uses to register a new product. The form object starts with the
 * session account as merchant, and the binder turns an uploaded file into the icon bytes. On
 * submit it checks terms acceptance, generates access and secret keys, checks or generates the
 * product code, and stores a scaled PNG icon on disk. It then saves the product and awards
 * one-time experience for a first product. Any failure redisplays the form with a generic error.
 */
package vn.bravotra.merchant.product.controllers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.multipart.support.ByteArrayMultipartFileEditor;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.GeneratorUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.counter.dao.CounterDAO;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.vietnamese.VnUtils;

public class ProductRegisterController extends
		AbstractConsoleManagerFormController {

	private CounterDAO counterDAO;

	public void setCounterDAO(CounterDAO counterDAO) {
		this.counterDAO = counterDAO;
	}

	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		MerchantProduct prod = new MerchantProduct();
		prod.setMerchant(account.getUsername());
		return prod;
	}

	@Override
	protected Map<String, Object> referenceData(HttpServletRequest request)
			throws Exception {
		ModelMap model = new ModelMap();
		model.put("categories", SharedConstants.PRODUCT_CATEGORIES);
		return model;
	}

	@Override
	protected void initBinder(HttpServletRequest request,
			ServletRequestDataBinder binder) throws Exception {
		// Multipart uploads bound to byte[] fields, such as the icon, arrive as their raw file
		// bytes.
		binder.registerCustomEditor(byte[].class,
				new ByteArrayMultipartFileEditor());
		super.initBinder(request, binder);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// checkLogin runs before the form workflow, so a request without a login is handled there
		// first.
		checkLogin(request, response);
		return super.handleRequest(request, response);
	}

	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		try {
			if (!"agree".equals(request.getParameter("tos_agree"))) {
				errors.reject("registration.agree",
						"Bạn chưa chọn đồng ý các điều khoản của 1pay");
				return showForm(request, errors, getFormView());
			}
			Account account = (Account) request.getSession().getAttribute(
					"account_logined");
			MerchantProduct prod = (MerchantProduct) command;
			// Clearing the id makes save insert a new row, so a submitted id cannot overwrite an
			// existing product.
			prod.setId(null);// set id = null for add new
			// The merchant always comes from the session, so a value posted in the form is
			// ignored.
			prod.setMerchant(account.getUsername());
			Date now = new Date();
			prod.setCreated_time(now);
			prod.setUpdated_time(now);

			// generate access key
			String accessKey = GeneratorUtil.generateAccessKey();
			prod.setAccess_key(accessKey);

			// generate secret key
			String secrey = GeneratorUtil.generateSecret();
			prod.setSecret(secrey);

			// A code the merchant supplies must not match any existing product; an empty code is
			// replaced by one taken from the "seq_product_app_code" counter.
			if (StringUtils.isNotEmpty(prod.getApp_code())) {
				int countProdCode = (merchantProductDAO
						.findMerchantProductByCode(prod.getApp_code()) != null) ? 1
						: 0;
				if (countProdCode > 0) {
					errors.reject("product.productCode.invalid",
							"Mã sản phẩm đã tồn tại");
					return showForm(request, errors, getFormView());
				}
			} else {
				prod.setApp_code(GeneratorUtil.generateProductCode(counterDAO,
						"seq_product_app_code"));
			}

			// An icon is written only when bytes were uploaded and no icon path is set yet; when
			// bytes are present but a path is already set, that path is kept.
			if (prod.getIcon() != null && prod.getIcon().length > 0) {
				if (prod.getIcon() != null && prod.getIcon().length > 0
						&& StringUtils.isBlank(prod.getIcon_path())) {
					FileOutputStream fos = null;
					try {
						// Every piece is stripped to letters, digits and underscores; for example
						// merchant "shop.a" gives the folder "shopa", and the file name is code,
						// "_", then the title with spaces turned into underscores, plus ".png".
						String iconPath = prod.getMerchant().replaceAll(
								"[^0-9a-zA-Z_]", "")
								+ "/"
								+ VnUtils
										.removeTone(
												StringUtils.trimToEmpty(prod
														.getApp_code()))
										.toLowerCase()
										.replaceAll("[^0-9a-zA-Z_]", "")
								+ "_"
								+ VnUtils
										.removeTone(
												prod.getTitle().toLowerCase())
										.replace(" ", "_")
										.replaceAll("[^0-9a-zA-Z_]", "") + ".png";
						File iconFile = new File(
								SharedConstants.PRODUCT_ICON_FOLDER + "/"
										+ iconPath);
						if (!iconFile.getParentFile().exists()) {
							iconFile.getParentFile().mkdirs();
						}
						fos = new FileOutputStream(iconFile);

						// write input file to outputFile.

						InputStream in = new ByteArrayInputStream(
								prod.getIcon());

						// ImageIO.read returns null for bytes it cannot decode, and the next line
						// then throws; the catch below then falls back to the default icon.
						BufferedImage bImageFromConvert = ImageIO.read(in);
						int newMinSize = 100;
						// Only images whose shorter side exceeds 100 are scaled, so that this side
						// becomes 100 and the aspect ratio is kept by integer division. For
						// 400x200, newW = 100*400/200 = 200 and newH = 100; a square 300x300
						// becomes 100x100.
						if (Math.min(bImageFromConvert.getWidth(),
								bImageFromConvert.getHeight()) > newMinSize) {
							int newW = (bImageFromConvert.getWidth() < bImageFromConvert
									.getHeight()) ? newMinSize
									: (newMinSize * bImageFromConvert
											.getWidth())
											/ bImageFromConvert.getHeight();
							int newH = (bImageFromConvert.getWidth() > bImageFromConvert
									.getHeight()) ? newMinSize
									: (newMinSize * bImageFromConvert
											.getHeight())
											/ bImageFromConvert.getWidth();
							bImageFromConvert = resizeImage(bImageFromConvert,
									newW, newH);
						}
						ImageIO.write(bImageFromConvert, "png", fos);
						prod.setIcon_path(iconPath);
					} catch (Exception ex) {
						ex.printStackTrace();
						// neu loi thi gan mac dinh icon path
						prod.setIcon_path("default_app_icon.png");
					} finally {
						// The stream is flushed and closed even after a failed write, and errors
						// while closing are ignored.
						if (fos != null)
							try {
								fos.flush();
								fos.close();
							} catch (Exception e) {
							}
					}
				}
			} else {
				// neu ko ton tai icon thi gan mac dinh icon path
				prod.setIcon_path("default_app_icon.png");
			}

			// Makes sure the merchant contract is cached in the session; a lookup error is printed
			// and does not stop the save.
			MerchantContract merchantContract = (MerchantContract) request
					.getSession().getAttribute("merchant_contract_session");
			try {
				if (merchantContract == null) {
					MerchantProfileService merchantProfileService = ServiceFinder
							.getContext(request).getBean(
									"merchantProfileService",
									MerchantProfileService.class);
					merchantContract = merchantProfileService
							.findMerchantContractByMerchant(account
									.getUsername());
					if (merchantContract != null) {
						request.getSession().setAttribute(
								"merchant_contract_session", merchantContract);
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			merchantProductDAO.save(prod);
			System.out.println("Save product is ok!");
			
			//exp log for created product first time
			ExpLog expLog = gamificationService.findExpLog(account.getUsername(),ExpLog.FIRST_CREATED_PRODUCT_REASON);
			if(expLog == null){
				gamificationService.incExp(account.getUsername(), 50, ExpLog.FIRST_CREATED_PRODUCT_REASON);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			errors.reject("product.unknownError",
					"Lỗi không đăng ký được sản phẩm");
			return showForm(request, errors, getFormView());
		}
		return new ModelAndView("redirect:" + getSuccessView());
	}

	private BufferedImage resizeImage(BufferedImage originalImage, int newW,
			int newH) {
		// The new image keeps the source image type, and drawImage scales the whole source into
		// the newW by newH area.
		BufferedImage resizedImage = new BufferedImage(newW, newH,
				originalImage.getType());
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, newW, newH, null);
		g.dispose();
		return resizedImage;
	}
}
