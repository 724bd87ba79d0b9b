/*
 * Builds a zip download for an SDK console and streams it back. The request is keyed by
 * access_key, and the action parameter picks what gets built. Action 1 is a generated config
 * bundle, actions 2 and 5 are prebuilt archives copied as they are, and actions 3 and 4 unpack a
 * full or lite SDK archive, patch in config and repack it. All work happens in a per-key temporary
 * folder under the SDK folder, which is deleted once the zip has been copied to the response.
 * Generation runs under one lock shared by every request to this instance.
 */
package vn.bravotra.merchant.product.api;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.apache.commons.codec.binary.Base64;

import vn.bravotra.common.MyZipUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.common.XmlDocumentUtils;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.service.SdkService;

@Controller
public class MerchantProductApi
{
	@Autowired
	SdkService sdkService;
	@Autowired
	MerchantProductDAO merchantProductDAO;
	@Autowired
	MyZipUtil myZipUtil;

	/**
	 * Root that holds the prebuilt archives; temporary work goes under its temp subfolder.
	 */
	private String sdkFolder = SharedConstants.SDK_FOLDER;

	final String defaultLogo = "logo.png";
	/**
	 * Used both as the annotation default, which must be a constant, and as the fallback for a
	 * blank parameter.
	 */
	final String defaultMainTitle = "Sản phẩm";
	final String defaultConfirmTitle = "Bạn có đồng ý thanh toán?";
	

	/**
	 * One lock for the whole generation block, so requests for different keys also wait on each
	 * other.
	 */
	final Object obj = new Object();

	/**
	 * Ham lay file cau hinh full
	 * 
	 * @param logo
	 *            logo cua mercant
	 * @param mainBg
	 *            background chinh
	 * @param language
	 *            ngon ngu can support mac dinh
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/console/product-api")
	public void sdkFull(
			@RequestParam(value = "a", defaultValue = "1", required = false) String action,
			@RequestParam(value = "logo", required = false) MultipartFile logo,
			@RequestParam(value = "mainTitle", defaultValue = defaultMainTitle, required = false) String mainTitle,
			@RequestParam(value = "confirmTitle", defaultValue = defaultConfirmTitle, required = false) String confirmTitle,
			@RequestParam(value = "mainBg", defaultValue = "#39b54a", required = false) String mainBg,
			@RequestParam(value = "language", defaultValue = "vi", required = false) String language,
			HttpServletRequest request, HttpServletResponse response)
	{
		response.setCharacterEncoding("UTF-8");
		
		// The annotation default only covers a missing or empty value; this also catches
		// whitespace-only input, so "   " becomes the default title.
		if (StringUtils.isBlank(mainTitle)) {
			mainTitle = defaultMainTitle;
		}
		if (StringUtils.isBlank(confirmTitle)) {
			confirmTitle = defaultConfirmTitle;
		}
		
		// Read straight from the request and trimmed; an empty key goes to the error branch at the
		// end.
		String accessKey = StringUtils.trimToEmpty(request.getParameter("access_key"));
		
		if(accessKey.length()>0)
		{
			synchronized (obj)
			{
				// Set only after the path check passes, so the finally block deletes nothing
				// outside the temp folder.
				File cleanupFolder = null;
				try
				{
					// Actions 2 and 5 copy fixed archives, so they skip the title length checks;
					// every other action is rejected if the titles are too long.
					if(!"2".equals(action) && !"5".equals(action))
					{
						if(mainTitle.length()>30)
						{
							throw new Exception("Tiêu đề SDK không vượt quá 30 ký tự");
						}
						if(confirmTitle.length()>50)
						{
							throw new Exception("Chuỗi xác nhận không vượt quá 50 ký tự");
						}
					}
					
				
					//file cau hinh giao dien
					JSONObject themeConfig = new JSONObject();
					themeConfig.put("default_language", language);
					themeConfig.put("main_background", mainBg);
					themeConfig.put("default_payment_method", "sms");
					
					//lay version
					String sdkVersion = "4".equals(action)?"lite":"full";
					// Used to Base64-encode the charging config before it is written into each
					// bundle.
					Base64 base64Encoder = new Base64();
					
					//lay file charging config
					JSONObject chargingConfig = sdkService.getChargingConfig(accessKey,sdkVersion);
					// A missing config stops the request before any folder exists, so there is
					// nothing to clean up.
					if(chargingConfig==null)
					{
						throw new Exception("Không tạo được file cấu hình SDK");
					}
					
					//khoi tao thu muc tam va file export
					String tempFolder = sdkFolder + "/temp/" + accessKey;
					File tempFile = new File(tempFolder);
					// A key of "../x" resolves to sdkFolder/x and is rejected; a key of "."
					// resolves to the temp folder itself, which also fails because a trailing
					// separator is required.
					if (!isInsideFolder(new File(sdkFolder + "/temp"), tempFile)) {
						throw new Exception("Access key không hợp lệ");
					}
					cleanupFolder = tempFile;
					if (!tempFile.exists()) {
						tempFile.mkdirs();
					}
					// Default name for action 1; other known actions replace it. An unknown action
					// writes no file, so opening it below fails and the error branch runs.
					String fileName = "1PaySDK-config.zip";
					
					//tao file export tuy theo gia tri version
					if("1".equals(action))
					{
						String folder = tempFolder + "/1PaySDK-config";
						
						List<File> listFiles = new ArrayList<File>();
						
						//file cau hinh payment
						File ccf = new File(folder + "/charging_config.txt");
						// Stored as Base64 of the JSON text pretty-printed with a five-space
						// indent.
						FileUtils.writeStringToFile(ccf, base64Encoder.encodeToString(chargingConfig.toString(5).getBytes()),"UTF-8");
						listFiles.add(ccf);
						
						//file cau hinh giao dien 
						File tcf = new File(folder + "/config_theme.txt");
						// Unlike the charging config, the theme config is written as plain JSON.
						FileUtils.writeStringToFile(tcf, themeConfig.toString(5), "UTF-8");
						listFiles.add(tcf);
						
						//file ghi chu
						File rmf = new File(folder + "/huong_dan.txt");
						FileUtils.writeStringToFile(rmf, "Copy 2 file vào thư mục res/raw của project 1PaySDK. Done!", "UTF-8");
						listFiles.add(rmf);
						
						myZipUtil.compressFiles(listFiles, tempFolder +"/"+ fileName);
					}
					else if("2".equals(action))
					{
						fileName = "1PaySDK-Demo.zip";
						
						// Copied into the temp folder so the shared streaming code below reads
						// every action's output from the same place.
						FileUtils.copyFile(new File(sdkFolder + "/" + fileName), new File(tempFolder +"/"+ fileName));
					}
					else if("3".equals(action))
					{
						fileName="1PaySDK-Full.zip";
						String folder = tempFolder + "/sdk_full";
						String configFolder = "res/raw";
						String imageFolder = "res/drawable";
						
						// The paths below assume the archive holds a top-level folder named after
						// the archive minus ".zip", i.e. "1PaySDK-Full".
						myZipUtil.decompressFile(sdkFolder + "/" + fileName, folder);
						
						//file cau hinh payment
						File ccf = new File(folder + "/"+fileName.replace(".zip", "")+"/"+configFolder+"/charging_config.txt");
						//file icon item
						try
						{
							// Each icon is copied into res/drawable and res/drawable-en under the
							// name given in "icon". charging_config.txt is written after this, so
							// removed icon_path entries stay out of it. Any
							// failure here is swallowed, and the remaining items are skipped.
							if(chargingConfig.has("items"))
							{
								JSONArray items = chargingConfig.getJSONArray("items");
								if(items!=null&&items.length()>0)
								{
									for(int i=0;i<items.length();i++)
									{
										JSONObject item = items.getJSONObject(i);
										
										if(item.has("icon_path"))
										{
											File itemIcon = new File(SharedConstants.SDK_ITEM_ICON_FOLDER+"/"+item.getString("icon_path"));
											// The target file name comes from the item's "icon"
											// field, while the source is looked up by "icon_path"
											// in the item icon folder.
											FileUtils.copyFile(itemIcon, new File(folder + "/"+fileName.replace(".zip", "")+"/"+imageFolder+"/"+item.getString("icon")));
											FileUtils.copyFile(itemIcon, new File(folder + "/"+fileName.replace(".zip", "")+"/"+imageFolder+"-en/"+item.getString("icon")));
											
											item.remove("icon_path");
										}
									}
									
								}
							
							}
						}
						catch (Exception e) {
						}
						
						//file cau hinh giao dien
						File tcf = new File(folder + "/"+fileName.replace(".zip", "")+"/"+configFolder+"/config_theme.txt");
						// The theme config is written after the icon step, so it is written even
						// if that step failed.
						FileUtils.writeStringToFile(tcf, themeConfig.toString(5), "UTF-8");
						
						// The charging config is serialised only here, after icon_path entries
						// have been removed from the same items.
						FileUtils.writeStringToFile(ccf, base64Encoder.encodeToString(chargingConfig.toString(5).getBytes()),"UTF-8");
						
						//file text main title
						String textFolder = "res/values";
						// The default and English string resources both get the same titles.
						saveTextFileConfig(folder + "/"+fileName.replace(".zip", "")+"/"+textFolder+"/strings.xml",mainTitle,confirmTitle);
						saveTextFileConfig(folder + "/"+fileName.replace(".zip", "")+"/"+textFolder+"-en/strings.xml",mainTitle,confirmTitle);
						
						//logo
						if(logo!=null&&logo.getSize()>0&&logo.getContentType().contains("image"))
						{
							try
							{
								// Decoding and re-encoding stores the logo as PNG whatever format
								// was uploaded; any decode or write error is ignored and the build
								// goes on.
								BufferedImage bImageFromConvert = ImageIO.read(logo.getInputStream());
								ImageIO.write(bImageFromConvert, "png", new File(folder + "/"+fileName.replace(".zip", "")+"/"+imageFolder+"/logo.png"));
								ImageIO.write(bImageFromConvert, "png", new File(folder + "/"+fileName.replace(".zip", "")+"/"+imageFolder+"-en/logo.png"));							
							}
							catch (Exception e) {
							}
						}
						
						// The repacked zip is written next to sdk_full, not inside it, and takes
						// sdk_full's top-level entries.
						myZipUtil.compressFiles(Arrays.asList(new File(folder).listFiles()), tempFolder +"/"+ fileName);
					}
					else if("4".equals(action))
					{
						fileName="1PaySDK-Lite.zip";
						String folder = tempFolder + "/sdk_lite";
						String configFolder = "res/raw";
						
						// The lite build patches only the two config files: no icons, titles or
						// logo.
						myZipUtil.decompressFile(sdkFolder + "/" + fileName, folder);
						
						//file cau hinh payment
						File ccf = new File(folder + "/"+fileName.replace(".zip", "")+"/"+configFolder+"/charging_config.txt");
						FileUtils.writeStringToFile(ccf, base64Encoder.encodeToString(chargingConfig.toString(5).getBytes()),"UTF-8");
						//file cau hinh giao dien
						File tcf = new File(folder + "/"+fileName.replace(".zip", "")+"/"+configFolder+"/config_theme.txt");
						FileUtils.writeStringToFile(tcf, themeConfig.toString(5), "UTF-8");

						myZipUtil.compressFiles(Arrays.asList(new File(folder).listFiles()), tempFolder +"/"+ fileName);

					}
					else if("5".equals(action))
					{
						fileName = "1PaySDK-documents.zip";
						
						FileUtils.copyFile(new File(sdkFolder + "/" + fileName), new File(tempFolder +"/"+ fileName));
					}

					// Streaming is shared by all actions and reads the file named by fileName in
					// the temp folder.
					response.setContentType("application/zip");
					response.setHeader("Content-Disposition", "attachment;filename="+fileName);
					int buffer = 2000;
					byte[] bytesIn = new byte[buffer];
					int read = 0;
					File output = new File(tempFolder +"/"+ fileName);
					// Length is taken from the file on disk before it is opened.
					response.setContentLength((int) output.length());
					InputStream is = new BufferedInputStream(new FileInputStream(output),buffer);
					try {
					ServletOutputStream out = response.getOutputStream();
					// A read of -1 at end of file stops the loop.
					while((read=is.read(bytesIn))>0) {
	                    out.write(bytesIn, 0, read);
	                }
					out.flush();
					out.close();
					} finally {
						// The input file is closed before the directory holding it is deleted.
						is.close();
					}
					
				
					//xoa thu muc tam
					FileUtils.deleteDirectory(tempFile);
					
					
	 
				}catch(Exception e)
				{
					e.printStackTrace();
					try{
						response.setContentType("text/html");
						// Any failure here, including from the redirect, is ignored.
						response.getOutputStream().write(("error:"+e.getMessage()).getBytes());
						response.sendRedirect("manager.wss");
					}catch(Exception err){}
				}
				finally
				{
					// On success the folder is already gone; commons-io deleteDirectory simply
					// returns when the directory does not exist.
					if(cleanupFolder!=null)
					{
						try{
							FileUtils.deleteDirectory(cleanupFolder);
						}catch(IOException err){}
					}
				}
			}
		}else
		{
			try{
				response.setContentType("text/html");
				// Reached only when access_key is missing or blank after trimming.
				response.getOutputStream().write("error:Access key không hợp lệ".getBytes());
				response.sendRedirect("manager.wss");
			}catch(Exception e){}
		}
		
		
	}
	



	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Requiring the trailing
	 * separator stops a sibling from matching by prefix: with base /sdk/temp, "/sdk/temp2/x" fails
	 * because it does not start with "/sdk/temp/".
	 */
	private boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	//ghi file xml cau hinh text
	private void saveTextFileConfig(String filePath,String mainTitle,String confirmTitle)
	{
		try
		{
			// Rewrites only the string elements whose name attribute matches, ignoring case; all
			// other entries keep their text.
			File textFile = new File(filePath);
			Document textDoc = XmlDocumentUtils.readingXMLFromFile(textFile);
			Element textRootE = (Element) XmlDocumentUtils.getRootElement(textDoc);
			for (Node node : XmlDocumentUtils.getChildElementsByName(textRootE, "string")) 
			{
				Element e = (Element) node;
				if("title_main".equalsIgnoreCase(e.getAttribute("name")))
				{
					node.setTextContent(mainTitle);
				}
				else if("sms_confirm_content".equalsIgnoreCase(e.getAttribute("name")))
				{
					node.setTextContent(confirmTitle);
				}
			}
			
			// The file is written once, after all edits; if reading or editing fails first, the
			// error is printed and the file is left as shipped.
			XmlDocumentUtils.writeXMLToFile(textDoc, textFile);
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
