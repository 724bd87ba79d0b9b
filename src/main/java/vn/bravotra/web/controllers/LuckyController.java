/*
 * Builds the results page of a lucky draw: the winning card entries and the first winning
 * galaxy_s3 entry, each joined with its gift code and the merchant account that owns that code.
 * Admins also get the outcome of a just-made draw echoed from the request parameters.
 */
package vn.bravotra.web.controllers;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.model.GiftCode;
import vn.bravotra.gamification.model.LuckyItem;
import vn.bravotra.gamification.web.model.LuckyRow;

public class LuckyController extends AbstractController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {
		
		Account account = (Account)request.getSession().getAttribute("account_logined");
		boolean isAdmin = false;
		if(account != null && account.checkRole("admin")){
			isAdmin = true;
			String type = request.getParameter("t");
			String merchant = request.getParameter("u");
			String giftCode = request.getParameter("c");
			
			// The t, u and c parameters are echoed only when all three are non-empty, and only
			// then is done set.
			if(StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(merchant) && StringUtils.isNotEmpty(giftCode)) {
				model.put("lucky_type", type);
				model.put("lucky_merchant", merchant);
				model.put("lucky_gift_code", giftCode);
				model.put("done", true);
			}
			
		}
		model.put("isAdmin", isAdmin);
		
		// Status 2 is the value LuckyDrawController writes on a drawn item, so only completed
		// draws are listed.
		List<LuckyItem> cardItems = gamificationService.findLuckyItems("MOMO2407", "card", 2);
			
		List<LuckyRow> rows = new ArrayList<LuckyRow>();
		if(cardItems != null && cardItems.size() > 0){
			
			for(LuckyItem luckyItem : cardItems){
				// A failure for one item, such as a missing gift code or merchant lookup error, is
				// logged and skips that row without stopping the loop.
				try{
					GiftCode giftCode = gamificationService.getGiftCode(luckyItem.getGiftCode());
					
					Account merchant = accountDAO.find(giftCode.getUserName());
					
					LuckyRow row = new LuckyRow(luckyItem.getId(), luckyItem, giftCode, merchant);
					rows.add(row);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		}
		// Paging values are fixed to a first page of 10 while the whole list is passed; list is
		// null rather than empty when no row was built.
		model.put("total", rows.size());
        model.put("pagesize", 10);
        model.put("offset", 0);

        model.put("list", (rows.size() > 0) ? rows : null);
        
        List<LuckyItem> galaxyItems = gamificationService.findLuckyItems("MOMO2407", "galaxy_s3", 2);
		
		List<LuckyRow> galaxyRows = new ArrayList<LuckyRow>();
		if(galaxyItems != null && galaxyItems.size() > 0){
			
			for(LuckyItem luckyItem : galaxyItems){
				try{
					GiftCode giftCode = gamificationService.getGiftCode(luckyItem.getGiftCode());
					
					Account merchant = accountDAO.find(giftCode.getUserName());
					
					LuckyRow row = new LuckyRow(luckyItem.getId(), luckyItem, giftCode, merchant);
					galaxyRows.add(row);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			// Only the first galaxy_s3 row is shown; lucky_galaxy is absent when none was built.
			if(galaxyRows.size() > 0){
				model.put("lucky_galaxy", galaxyRows.get(0));
			}
		}
		return new ModelAndView(getWebView(), "model", model);
	}

}
