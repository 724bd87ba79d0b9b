/*
 * Runs one prize draw per admin request. The action parameter picks the card or galaxy_s3
 * category. The next open lucky item (status 0) is filled with a gift code chosen at random from
 * codes of status 0 or 1 in a fixed period, skipping users who already won in that category. The
 * item and the chosen code are both saved with status 2. For a card draw a prepaid card is
 * reserved by the winner's mobile operator, then the winner is told by SMS and email; failures in
 * these notifications are logged and do not undo the draw.
 */
package vn.bravotra.web.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.gamification.model.CardItem;
import vn.bravotra.gamification.model.GiftCode;
import vn.bravotra.gamification.model.LuckyItem;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.sms.service.SmsBrandNameService;
import vn.bravotra.utils.Utils;

public class LuckyDrawController extends AbstractController {

	private SmsBrandNameService smsBrandNameService;

	public void setSmsBrandNameService(SmsBrandNameService smsBrandNameService) {
		this.smsBrandNameService = smsBrandNameService;
	}
	
	private String onepaySkype = "";
	private String onepayYahoo = "";
	
	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}


	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}


	//dd/MM/yyyy HH:mm:ss
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {
		Account account = (Account)request.getSession().getAttribute("account_logined");
		// Non-admins, and admins sending any other action, get the view with an unchanged model.
		if(account != null && account.checkRole("admin")){
			String action = request.getParameter("action");
			System.out.println(action);
			if("card".equalsIgnoreCase(action) || "galaxy".equalsIgnoreCase(action)) {
				boolean isDrawCard = ("card".equalsIgnoreCase(action));
				
				boolean isDone = false;
				// Items already drawn (status 2) in this category; their usernames are excluded
				// from the pool below.
				List<LuckyItem> drawedItems = gamificationService.findLuckyItems("MOMO2407", "card".equalsIgnoreCase(action) ? "card" : "galaxy_s3", 2);
				
				// The open slot to fill (status 0); when there is none, nothing is drawn and done
				// stays false.
				LuckyItem luckyItem = gamificationService.getLuckyItem("MOMO2407", "card".equalsIgnoreCase(action) ? "card" : "galaxy_s3", 0);
				if(luckyItem != null){
					
					Date fromTime = null;
					Date toTime = null;
					try{
						// The formatter is static and shared between requests, and
						// SimpleDateFormat is not thread-safe, hence the lock; if parsing fails,
						// both bounds stay null and are still passed on.
						synchronized (dtFormat) {
							fromTime = dtFormat.parse("18/07/2013 00:00:00");
							toTime = dtFormat.parse("27/07/2013 00:00:00");
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					List<GiftCode> initGiftCodes = gamificationService.findGiftCodes("MOMO2407", 0, fromTime, toTime);
					List<GiftCode> visitedGiftCodes = gamificationService.findGiftCodes("MOMO2407", 1, fromTime, toTime);
					List<GiftCode> allGiftCodes = new ArrayList<GiftCode>();
					if(initGiftCodes != null){
						allGiftCodes.addAll(initGiftCodes);
					}
					if(visitedGiftCodes != null){
						allGiftCodes.addAll(visitedGiftCodes);
					}
					
					List<GiftCode> drawGiftCodes = new ArrayList<GiftCode>();
					
					// A code is dropped when its non-empty username equals a previous winner's,
					// and codes with an empty username are always kept. For example, a pool of 5
					// codes where 2 belong to an earlier winner leaves 3.
					if(allGiftCodes != null && allGiftCodes.size() > 0){
						if(drawedItems != null && drawedItems.size() > 0){
							for(GiftCode giftCode : allGiftCodes){
								boolean isDulicated = false;
								for(LuckyItem drawedItem : drawedItems){
									if(StringUtils.isNotEmpty(drawedItem.getUserName()) && StringUtils.isNotEmpty(giftCode.getUserName()) && giftCode.getUserName().equals(drawedItem.getUserName())){
										isDulicated = true;
										break;
									}
								}
								
								if(!isDulicated){
									drawGiftCodes.add(giftCode);
								}
							}
						}else{
							// With no previous winners, the whole pool is eligible.
							drawGiftCodes = allGiftCodes;
						}
					}
					if(drawGiftCodes != null && drawGiftCodes.size() > 0){
						// The body sets isDone unconditionally, so it runs exactly once.
						while(!isDone){
							Random random = new Random();
	
							// nextInt(size) gives an index from 0 to size-1, e.g. 0 to 2 for 3
							// eligible codes, each equally likely.
							int rand = random.nextInt(drawGiftCodes.size());
							System.out.println(drawGiftCodes.size()+"|"+rand);
							GiftCode giftCode = drawGiftCodes.get(rand);
							
							luckyItem.setGiftCode(giftCode.getGiftCode());
							luckyItem.setUserName(giftCode.getUserName());
							luckyItem.setStatus(2);
							luckyItem.setUpdatedTime(new Date());
							
							// The lucky item is saved before the gift code; an exception from
							// either save is not caught and leaves handleRequest.
							gamificationService.saveLuckyItem(luckyItem);
							
							giftCode.setStatus(2);
							giftCode.setUpdatedTime(new Date());
							gamificationService.saveGiftCode(giftCode);
							
							model.put("lucky_merchant", giftCode.getUserName());
							model.put("lucky_gift_code", giftCode.getGiftCode());
							isDone = true;
							
							// A failed or empty lookup leaves phone null, which means the default
							// operator code for the card and no SMS.
							String phone = null;
							try{
								Account merchant = accountDAO.find(giftCode.getUserName());
								if(merchant != null && StringUtils.isNotEmpty(merchant.getPhone())) {
									phone = merchant.getPhone();
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							
							CardItem cardItem = null;
							if(isDrawCard){
								try {
									// The operator code derived from the phone picks an unused
									// card of that operator; without a phone or a known operator
									// the fixed default code is used. If no card of that operator
									// is left, any unused card is taken. A taken card is marked
									// used; if none exists, cardItem stays null and card details
									// are left out of the SMS and email.
									String telco = "VTM";
									if(StringUtils.isNotEmpty(phone)) {
										telco = Utils.findMobileOperatorCode(phone);
										if(telco == null){
											telco = "VTM";
										}
									}
									
									cardItem = gamificationService.getCardItem(telco, CardItem.INIT_STATUS);
									if(cardItem == null){
										cardItem = gamificationService.getCardItem(CardItem.INIT_STATUS);
									}
									if(cardItem != null){
										cardItem.setStatus(CardItem.USED_STATUS);
										gamificationService.saveCardItem(cardItem);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							try{
								if(StringUtils.isNotEmpty(phone)){
									String telco = Utils.findMobileOperatorCode(phone);
									// The SMS is sent only when the phone maps to a known operator
									// code.
									if(telco != null){
										String mobileNumber =  phone;
										// A leading 0 is replaced by the 84 prefix, e.g. "0912..."
										// becomes "84912..."; other numbers pass through
										// unchanged.
										if(mobileNumber.startsWith("0")){
											mobileNumber = new StringBuilder("84").append(mobileNumber.substring(1)).toString();
										}
										String smsContent = "";
										if(isDrawCard){
											smsContent = new StringBuilder("Ban da trung 01 the cao tri gia 100.000 VND voi ma du thuong ").append(giftCode.getGiftCode()).append(".\n").toString();
											if(cardItem != null) {
												smsContent = new StringBuilder(smsContent).append("Loai the: ").append(cardItem!=null?cardItem.getTelco():"").append("\n").toString();
												smsContent = new StringBuilder(smsContent).append("Serial: ").append(cardItem!=null?cardItem.getSerial():"").append("\n").toString();
												smsContent = new StringBuilder(smsContent).append("Pin: ").append(cardItem!=null?cardItem.getPin():"").append("\n").toString();
												smsContent = new StringBuilder(smsContent).append("Menh gia: ").append(cardItem!=null?cardItem.getPrice():"").append(" VND\n").toString();
											}
											smsContent = new StringBuilder(smsContent).append("Moi thac mac xin lien he sdt 0900000000").toString();
										}else {
											smsContent = new StringBuilder("Chuc mung ban trung phan thuong la 01 chiec dien thoai Galaxy S3 voi ma du thuong ").append(giftCode.getGiftCode()).append(".\n").toString();
											smsContent = new StringBuilder(smsContent).append("Moi ban lien he 0900000000 de duoc trao thuong.").toString();
										}
										smsBrandNameService.sendSMSMessageToMerchant(Utils.getFormatedMsisdn(mobileNumber), smsContent);
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							
							try{
								Account merchant = accountDAO.find(giftCode.getUserName());
								if(merchant != null && StringUtils.isNotEmpty(merchant.getEmail())){
									// The merchant is looked up again here; the template path
									// depends on the category (email_card_... or
									// email_galaxy_...), and its lines are joined without
									// newlines.
									BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream(new StringBuilder("/vn/bravotra/mail/template/email_").append(isDrawCard? "card" : "galaxy").append("_lucky_draw_template.html").toString()), "UTF-8"));
									StringBuffer content = new StringBuffer();
									try {
										String line = null;
										while( (line = reader.readLine()) != null ){
											content.append(line);
										}
									} finally {
										reader.close();
									}
									String body = content.toString();
									body = body.replace("${merchant}", merchant.getUsername());
									body = body.replace("${gift_code}", giftCode.getGiftCode());
									// Without a reserved card, the card placeholders are left in
									// the body as written.
									if(cardItem != null) {
										body = body.replace("${telco}", cardItem.getTelco());
										body = body.replace("${serial}", cardItem.getSerial());
										body = body.replace("${pin}", cardItem.getPin());
										body = body.replace("${price}", new StringBuilder(String.valueOf(cardItem.getPrice())).toString());
									}
									body = body.replace("${1pay_skype}", onepaySkype);
									body = body.replace("${1pay_yahoo}", onepayYahoo);
									try{
										String from = "portal.example - The simplest mobile payment platform <noreply@portal.example>";
										String replyTo = "noreply@portal.example";
										String to = merchant.getEmail();
										String cc = null;
										String bcc = null;
										String subject = "[portal.example] Chuc mung ngoi choi may man trung thuong!";
										// A send failure here is only logged.
										EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
										emailService.sendEmail("portal.example - The simplest mobile payment platform <noreply@portal.example>", "noreply@portal.example", to, cc, bcc, "[portal.example] Chuc mung ngoi choi may man trung thuong!", body);
									}catch (Exception e) {
										e.printStackTrace();
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}
				}
				
				// type echoes the action as sent, in its original case; done is true only when a
				// draw was saved.
				model.put("type", action);
				model.put("done", isDone);
			}
		}
		return new ModelAndView(getWebView(), "model", model);
	}

}
