/*
 * Copies each row of console.product into a MerchantProduct through MerchantProductDAO, reusing
 * the record found by access key or starting a new one. For every product it derives the merchant
 * action, staff action and status from the two-digit active code, and writes a non-default icon
 * blob out as a PNG under the product icon folder. It then reads that product's product_charging
 * rows on a second statement and attaches SMS, card, WAP and IAC charging configs before saving.
 * The HTTP handler runs the whole export synchronously on the request thread, and only for staff
 * accounts that also pass the admin/operation_manager role check. Both dataSource and
 * merchantProductDAO must be injected before run is called.
 */
package vn.bravotra.merchant.product.cronjob;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.CardChargingConfig;
import vn.bravotra.merchant.product.model.IacChargingConfig;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsChargingConfig;
import vn.bravotra.merchant.product.model.WapChargingConfig;
import vn.bravotra.vietnamese.VnUtils;

public class MerchantProductExporter implements Controller {

	/** The data source. */
	private DataSource dataSource;

	/**
	 * Used to look up the stored product by access key and to save the merged result; run
	 * dereferences it without a null check.
	 */
	private MerchantProductDAO merchantProductDAO;

	/**
	 * Sets the data source.
	 * 
	 * @param dataSource the new data source
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}

	/**
	 * One connection with two statements: stmt streams the product rows while cstmt runs the
	 * per-product charging query, because executing a new query on stmt would close the product
	 * ResultSet still being iterated.
	 */
	public void run() {
		System.out.println("Start ....");
		long t1 = System.currentTimeMillis();
		Connection conn = null;
		Statement stmt = null, cstmt = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();

			stmt = conn.createStatement();
			cstmt = conn.createStatement();

			String strSQL = "SELECT id AS `app_id`, `product_name` AS `title`, `product_code` AS `app_code`, `merchant`, `secret_key` AS `secret`, "
					+ "`access_key`, `active`, `time_created` AS `created_time`, `time_modified` AS `updated_time`, `actived_time` AS `actived_time`, "
					+ "`is_default`, `icon` FROM `console`.`product`;";
			rs = stmt.executeQuery(strSQL);
			while (rs.next()) {
				// trimToEmpty turns a null access_key into an empty string, so neither the lookup
				// nor the setter receives null.
				String access_key = StringUtils.trimToEmpty(rs.getString("access_key"));
				/** Find Merchant Product by access key. */
				MerchantProduct merchantProduct = merchantProductDAO.findMerchantProductByAccessKey(access_key);
				// With no stored match a fresh product is built; with a match its fields are
				// overwritten below, so a rerun reuses the stored record.
				if (merchantProduct == null) {
					merchantProduct = new MerchantProduct();
				}

				merchantProduct.setApp_id(rs.getLong("app_id"));
				merchantProduct.setApp_code(rs.getString("app_code"));
				merchantProduct.setTitle(rs.getString("title"));
				merchantProduct.setCategory("Thể loại mặc định");
				merchantProduct.setMerchant(rs.getString("merchant"));
				merchantProduct.setAccess_key(access_key);
				merchantProduct.setSecret(rs.getString("secret"));
				merchantProduct.setIs_default(rs.getBoolean("is_default"));
				merchantProduct.setStatus("pending");
				merchantProduct.setCreated_time(rs.getTimestamp("created_time"));
				merchantProduct.setUpdated_time(rs.getTimestamp("updated_time"));
				merchantProduct.setActived_time(rs.getTimestamp("actived_time"));

				// Times fall back in a chain: created to now, updated to created, actived to
				// updated; when all three columns are null, all three end up as the current time.
				if (merchantProduct.getCreated_time() == null) {
					merchantProduct.setCreated_time(new Date());
				}

				if (merchantProduct.getUpdated_time() == null) {
					merchantProduct.setUpdated_time(merchantProduct.getCreated_time());
				}

				if (merchantProduct.getActived_time() == null) {
					merchantProduct.setActived_time(merchantProduct.getUpdated_time());
				}

				// The active code is read as two digits, tens for the merchant and units for the
				// staff: 12 gives merchant "init" and staff "approved", 21 gives "approved" and
				// "reject"; any tens digit other than 1 counts as approved.
				int merchantAction = rs.getInt("active") / 10;
				int staffAction = rs.getInt("active") % 10;

				merchantProduct.setMerchant_action(merchantAction == 1 ? "init" : "approved");
				merchantProduct.setStaff_action(staffAction == 1 ? "reject" : "approved");

				// Only 12 and 22 give status "approved"; every other code, including 11 and 21,
				// gives "init".
				if (12 == rs.getInt("active") || 22 == rs.getInt("active")) {
					merchantProduct.setStatus("approved");
				} else {
					merchantProduct.setStatus("init");
				}

				Blob iconBlob = rs.getBlob("icon");
				// Blob positions are 1-based, so this reads the whole icon. A null icon column or
				// a length beyond int range throws here and ends the whole export in the outer
				// catch.
				byte[] iconArr = iconBlob.getBytes(1, Integer.valueOf(iconBlob.length() + ""));
				// An icon identical to the shared default bytes writes no file and just gets the
				// default path.
				if (!Arrays.equals(SharedConstants.DEFAULT_ICON_BYTE_ARRAY, iconArr)) {
					FileOutputStream fos = null;
					try {
						// Builds merchant/appcode_title.png with every character outside
						// [0-9a-zA-Z_] stripped, e.g. merchant "acme-01" becomes folder "acme01";
						// title spaces become underscores before stripping, so they survive.
						String iconPath = merchantProduct.getMerchant().replaceAll("[^0-9a-zA-Z_]", "")
								+ "/"
								+ VnUtils.removeTone(merchantProduct.getApp_code().toLowerCase()).replaceAll("[^0-9a-zA-Z_]", "")
								+ "_"
								+ VnUtils.removeTone(merchantProduct.getTitle().toLowerCase()).replace(" ", "_")
												.replaceAll("[^0-9a-zA-Z_]", "") + ".png";
						File iconFile = new File(SharedConstants.PRODUCT_ICON_FOLDER + "/" + iconPath);
						// An existing file is never overwritten, but its path is still recorded,
						// so reruns reuse earlier icons.
						if (!iconFile.exists()) {
							if (!iconFile.getParentFile().exists()) {
								iconFile.getParentFile().mkdirs();
							}

							InputStream in = new ByteArrayInputStream(iconArr);
							BufferedImage bImageFromConvert = ImageIO.read(in);
							// ImageIO.read returns null when no reader recognises the bytes;
							// throwing routes that case to the default-icon fallback.
							if (bImageFromConvert == null) {
								throw new IOException("Unreadable icon");
							}
							fos = new FileOutputStream(iconFile);
							// Re-encodes to PNG whatever the stored format was.
							ImageIO.write(bImageFromConvert, "png", fos);
						}
						merchantProduct.setIcon_path(iconPath);
						System.err.println(merchantProduct.getTitle() + ": " + merchantProduct.getIcon_path());
					} catch (Exception ex) {
						// Any failure while naming, creating folders, decoding or writing falls
						// back to the default icon; the product is still saved.
						merchantProduct.setIcon_path("default_app_icon.png");
					} finally {
						if (fos != null) {
							try {
								fos.flush();
								fos.close();
							} catch (Exception e) {
							}
						}
					}
				} else {
					merchantProduct.setIcon_path("default_app_icon.png");
				}

				// Reads app_id again from the product row; rows with null charging_data are
				// excluded by the query.
				strSQL = "SELECT c.charging_type, c.charging_status, c.charging_data AS charging_config, c.product_id AS app_id, "
						+ "c.created_time, c.modified_time, c.submited_time, c.approved_time "
						+ "FROM `console`.`product_charging` c WHERE c.product_id = "
						+ rs.getLong("app_id")
						+ " AND c.charging_data IS NOT NULL;";
				ResultSet crs = cstmt.executeQuery(strSQL);

				// The per-row try lets a malformed JSON config skip only that charging row; a
				// later row of the same type replaces the earlier config because the setters
				// overwrite.
				while (crs.next()) {
					try {
						String chargingType = crs.getString("charging_type");
						int charging_status = crs.getInt("charging_status");
						JSONObject chargingConfig = new JSONObject(crs.getString("charging_config"));
						String status = "pending";

						// charging_status 4 maps to approved, 2 to reject, anything else stays
						// pending.
						if (charging_status == 4) {
							status = "approved";
						}
						if (charging_status == 2) {
							status = "reject";
						}

						Date created_time = crs.getTimestamp("created_time");
						Date modified_time = crs.getTimestamp("modified_time");
						Date submited_time = crs.getTimestamp("submited_time");
						Date approved_time = crs.getTimestamp("approved_time");

						// Types match case-insensitively and unknown types are ignored; the
						// provider set here must precede the service_numbers rewrite, which reads
						// it.
						if ("SMS".equalsIgnoreCase(chargingType)) {
							SmsChargingConfig smsChargingConfig = new SmsChargingConfig();
							smsChargingConfig.setStatus(status);
							if (chargingConfig.has("service_number")) {
								smsChargingConfig.setProvider(chargingConfig.getString("service_number").toLowerCase()
										.trim());
							}
							if (chargingConfig.has("service_code")) {
								smsChargingConfig.setCommand(chargingConfig.getString("service_code").toLowerCase()
										.trim());
							}
							if (chargingConfig.has("radio_cmd")) {
								smsChargingConfig.setRadio_cmd(chargingConfig.getString("radio_cmd"));
							}

							if (chargingConfig.has("service_numbers")) {
								JSONArray jsonShortCodes = chargingConfig.getJSONArray("service_numbers");
								String[] shortcodes = new String[jsonShortCodes.length()];
								for (int i = 0; i < jsonShortCodes.length(); i++) {
									String code = jsonShortCodes.getString(i);
									// The second character of each code is read as a price digit,
									// e.g. "8538" gives 5; a non-digit throws
									// NumberFormatException, which this catch does not handle, so
									// the whole export stops.
									int price = Integer.parseInt(code.charAt(1) + "");

									// For provider "8xx8" the digit indexes the fixed table (5
									// gives "8558"); digits 8 and 9 fall outside its eight entries
									// and also stop the export.
									if ("8xx8".equalsIgnoreCase(smsChargingConfig.getProvider())) {
										String[] codes = {"8008", "8118", "8228", "8338", "8448", "8558", "8658",
												"8758"};
										code = codes[price];
									} else {
										// Otherwise keeps the code's first two characters and
										// appends the provider from its third, e.g. code "8599"
										// with provider "8x99" gives "85" + "99".
										code = code.substring(0, 2) + smsChargingConfig.getProvider().substring(2);
									}
									shortcodes[i] = code;
								}
								smsChargingConfig.setShortcodes(shortcodes);
							}

							if (chargingConfig.has("mo_receive_url")) {
								smsChargingConfig.setEndpoint(chargingConfig.getString("mo_receive_url").trim());
							}
							if (chargingConfig.has("mo")) {
								smsChargingConfig.setDefault_mo(chargingConfig.getString("mo").trim());
							}
							if (chargingConfig.has("mt")) {
								smsChargingConfig.setDefault_mt(chargingConfig.getString("mt").trim());
							}
							if (chargingConfig.has("mt_type")) {
								smsChargingConfig.setMt_type(chargingConfig.getString("mt_type").trim());
							}

							// Created and actived times fall back to the product's
							// already-resolved times when the charging row lacks them.
							smsChargingConfig.setCreated_time(created_time != null ? created_time : merchantProduct
									.getCreated_time());
							smsChargingConfig.setActived_time(approved_time != null ? approved_time : merchantProduct
									.getActived_time());
							merchantProduct.setSms_charging(smsChargingConfig);
						}

						// Card, WAP and IAC configs copy only the keys present in the JSON and
						// leave the rest unset.
						if ("CARD".equalsIgnoreCase(chargingType)) {
							CardChargingConfig cardChargingConfig = new CardChargingConfig();
							cardChargingConfig.setStatus(status);
							if (chargingConfig.has("access_key")) {
								cardChargingConfig.setAccess_key(chargingConfig.getString("access_key"));
							}

							if (chargingConfig.has("secret_key")) {
								cardChargingConfig.setSecret_key(chargingConfig.getString("secret_key"));
							}

							cardChargingConfig.setCreated_time(created_time != null ? created_time : merchantProduct
									.getCreated_time());
							cardChargingConfig.setActived_time(approved_time != null ? approved_time : merchantProduct
									.getActived_time());

							merchantProduct.setCard_charging(cardChargingConfig);
						}

						if ("WAP".equalsIgnoreCase(chargingType)) {
							WapChargingConfig wapChargingConfig = new WapChargingConfig();
							wapChargingConfig.setStatus(status);
							if (chargingConfig.has("access_key")) {
								wapChargingConfig.setAccess_key(chargingConfig.getString("access_key"));
							}

							if (chargingConfig.has("secret_key")) {
								wapChargingConfig.setSecret_key(chargingConfig.getString("secret_key"));
							}

							if (chargingConfig.has("back_url")) {
								wapChargingConfig.setBack_url(chargingConfig.getString("back_url"));
							}
							if (chargingConfig.has("error_url")) {
								wapChargingConfig.setError_url(chargingConfig.getString("error_url"));
							}

							wapChargingConfig.setCreated_time(created_time != null ? created_time : merchantProduct
									.getCreated_time());
							wapChargingConfig.setActived_time(approved_time != null ? approved_time : merchantProduct
									.getActived_time());

							merchantProduct.setWap_charging(wapChargingConfig);
						}

						if ("IAC".equalsIgnoreCase(chargingType)) {
							IacChargingConfig iacChargingConfig = new IacChargingConfig();
							iacChargingConfig.setStatus(status);

							if (chargingConfig.has("access_key")) {
								iacChargingConfig.setAccess_key(chargingConfig.getString("access_key"));
							}

							if (chargingConfig.has("secret_key")) {
								iacChargingConfig.setSecret_key(chargingConfig.getString("secret_key"));
							}
							if (chargingConfig.has("notify_url")) {
								iacChargingConfig.setNotify_url(chargingConfig.getString("notify_url"));
							}
							if (chargingConfig.has("game_code")) {
								iacChargingConfig.setGame_code(chargingConfig.getString("game_code"));
							}
							if (chargingConfig.has("mo_vms")) {
								iacChargingConfig.setMo_vms(chargingConfig.getString("mo_vms"));
							}
							if (chargingConfig.has("mo_vtm")) {
								iacChargingConfig.setMo_vtm(chargingConfig.getString("mo_vtm"));
							}
							if (chargingConfig.has("mt")) {
								iacChargingConfig.setMt(chargingConfig.getString("mt"));
							}

							iacChargingConfig.setCreated_time(created_time != null ? created_time : merchantProduct
									.getCreated_time());
							iacChargingConfig.setActived_time(approved_time != null ? approved_time : merchantProduct
									.getActived_time());

							merchantProduct.setIac_charging(iacChargingConfig);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Saved once per product after all its charging rows, including products that have
				// no charging rows.
				merchantProductDAO.save(merchantProduct);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each close has its own try, so one failing close does not skip the others.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (cstmt != null) {
					cstmt.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}

		// Integer division truncates, e.g. 2999 ms prints 2s.
		System.out.println("Finished! Time process: " + (System.currentTimeMillis() - t1) / 1000 + "s");
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// A missing session attribute makes the next line throw a NullPointerException out of
		// handleRequest.
		Account account = (Account) request.getSession().getAttribute("account_logined");

		boolean execPermiss = account.checkRole("staff")
				&& account.checkRoles(new String[] {"admin", "operation_manager"});

		if (!execPermiss) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		// run swallows its own errors, so the completion message is written even after a failed
		// export; returning null renders no view.
		run();
		response.getOutputStream().write("Export is complete!".getBytes());
		return null;
	}
}
