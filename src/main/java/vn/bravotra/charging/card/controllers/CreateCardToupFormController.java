/*
 * Prepares a card top-up form page for the logged-in account and builds an embeddable HTML snippet
 * for it. formBackingObject loads the account's products, drops one default product when there are
 * several, picks the first remaining product and builds the snippet from its access key. It caches
 * the product list and the snippet in the HTTP session. referenceData reuses that cached list, or
 * reloads and caches it, and showForm copies the cached snippet into the request for the view. The
 * session keys below are the only state these methods share.
 */
package vn.bravotra.charging.card.controllers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.card.models.CardToupForm;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.web.secure.controllers.AbstractProtectedFormController;

public class CreateCardToupFormController extends AbstractProtectedFormController {

    /**
     * Session key for the product list that formBackingObject writes and referenceData reads back.
     */
    private String SESSION_LIST_PRODUCT = "session_list_product_form_card";
    /**
     * Session key for the HTML snippet that showForm copies into the request as "manhung".
     */
    private String SESSION_MA_NHUNG = "session_ma_nhung";
    /**
     * Used both as the action of the generated HTML form and as a reference value for the view; it
     * is set through setMerchantApiDeposit.
     */
    private String merchantApiDeposit;
    private MerchantProductDAO merchantProductDAO;
    
    public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}

    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        // A logged-in Account must be stored under "account_logined". Without it, the next lines
        // throw NullPointerException.
        Account account = (Account) request.getSession().getAttribute("account_logined");
        CardToupForm cardToupForm = new CardToupForm();
        cardToupForm.setMerchantApiDeposit(this.merchantApiDeposit);
        cardToupForm.setAccessKey(account.getAccess_key());
        cardToupForm.setSecretKey(account.getSecret());
        
        // An empty username gives null instead of a one-element list, and the same value is passed
        // in two filter positions.
        List<String> listUser = StringUtils.isNotEmpty(account.getUsername()) ? Arrays.asList(account.getUsername()) : null;
        // The query differs from the one in referenceData only in its last argument (1 here, 0
        // there).
        List<MerchantProduct> listProduct = merchantProductDAO.findMerchantProducts(
        		account, 
        		listUser, 
        		null, 
        		listUser, 
        		null, 
        		null, 
        		Arrays.asList("approved"), 
        		null, 
        		null, 
        		null, 
        		null,
        		null,
        		0, 
        		1);
        
        if(listProduct != null && listProduct.size() > 0) {
        	
        	// The default product is dropped only when another product exists. For example,
        	// [A(default), B] becomes [B], while [A(default)] stays as it is and A is used.
        	if(listProduct.size() > 1) {
        		for (int i = 0; i < listProduct.size(); i++) {
        			if(listProduct.get(i).getIs_default()) { 
        				// The break is needed because remove shifts later elements left, so the
        				// loop must stop after the first match; at most one default entry is
        				// removed.
        				listProduct.remove(i);
        				break;
        				}
				}
        	}
        	
        	// The first product left after filtering supplies the access key embedded in the
        	// snippet.
        	MerchantProduct product = listProduct.get(0);
        	cardToupForm.setProduct(product.getAccess_key());
            // The same snippet is built again below for the session cache; both calls use
            // identical arguments, so the strings are equal.
            cardToupForm.setMa_nhung(getHTMLCode(cardToupForm.getProduct(), merchantApiDeposit));
            // put cache list product to session
            HttpSession session = request.getSession(true);
            if (session.getAttribute(SESSION_LIST_PRODUCT) != null) {
                session.removeAttribute(SESSION_LIST_PRODUCT);
            }
            session.setAttribute(SESSION_LIST_PRODUCT, listProduct);

            // cache ma nhung ==> xoa session cu roi dat session moi vao
            if (session.getAttribute(SESSION_MA_NHUNG) != null) {
                session.removeAttribute(SESSION_MA_NHUNG);
            }
            session.setAttribute(SESSION_MA_NHUNG, getHTMLCode(cardToupForm.getProduct(), merchantApiDeposit));
        }else {
        	// With no products, neither session key is written, so showForm can still find a
        	// snippet cached by an earlier request.
        	cardToupForm.setMa_nhung("");
        }
        return cardToupForm;
    }

    @Override
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        Map referenceData = new HashMap();
        Account account = (Account) request.getSession().getAttribute("account_logined");
        
        List<MerchantProduct> listProduct = null;
        HttpSession session = request.getSession();
        if (session.getAttribute(SESSION_LIST_PRODUCT) != null) {
            listProduct = (List<MerchantProduct>)session.getAttribute(SESSION_LIST_PRODUCT);
        } else {
	        List<String> listUser = StringUtils.isNotEmpty(account.getUsername()) ? Arrays.asList(account.getUsername()) : null;
	        listProduct = merchantProductDAO.findMerchantProducts(account, listUser, null, 
	        		listUser, null, null, Arrays.asList("approved"), null, null, null, null, null, 0, 0);
	        // The same single-default removal is applied as in formBackingObject. A null list is
	        // cached too, and per the Servlet API, setting null removes the attribute.
	        if(listProduct != null && listProduct.size() > 1) {
	        	for (int i = 0; i < listProduct.size(); i++) {
	        		if(listProduct.get(i).getIs_default()) { 
	        			listProduct.remove(i);
	        			break;
	        			}
	        		}
	        }
	        session.setAttribute(SESSION_LIST_PRODUCT, listProduct);
        }
        // The view receives the product list as "products" and the form action URL as
        // "merchantApiDeposit".
        referenceData.put("products", listProduct);
        referenceData.put("merchantApiDeposit", this.merchantApiDeposit);
        return referenceData;
    }

    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors, Map controlModel) throws Exception {
        HttpSession session = request.getSession();
        // check session khi tra ve thi dua html nhung vao request se dc nhan o
        // trong view
        request.setAttribute("manhung", session.getAttribute(SESSION_MA_NHUNG));
        return super.showForm(request, response, errors, controlModel);
    }

    /**
     * Builds a self-contained HTML form that posts access_key, serial, pin and type to the given
     * URL. These names must match the parameters that MerchantAPIDepositController reads. A null
     * key returns an empty string instead of a form.
     */
    public String getHTMLCode(String access_key, String merchantApiDeposit) {
        if (access_key == null) {
            return "";
        }
        String html = "";
        html += "<form action=\"" + merchantApiDeposit + "\" method=\"post\" id=\"onepayForm\">";
        html += "<input type=\"hidden\" id=\"access_key\" name=\"access_key\" value=\"" + access_key + "\">";
        html += "<div style=\"display: block; border: 1px solid #CCC; border-radius: 5px; padding: 20px; box-shadow: 0px 1px 3px #ccc; font-family: Arial, Helvetica, sans-serif\">";
        html += "<div style=\"padding-bottom: 15px;\">";
        html += "<label for=\"txt_sthe\" style=\"display: block; padding-bottom: 5px; font: 'Arial', Helvetica, sans-serif\"><strong>Serial thẻ:</strong></label>";
        html += "<input id=\"serial\" name=\"serial\"  style=\"margin: 0px; border: 1px solid #ccc; width: 250px; border-radius: 5px; height: 25px; line-height: 25px; padding: 0px 10px; font-size: 14px; -webkit-box-shadow: 0 0 0 #000,inset 0px 3px 3px #eee;box-shadow: 0 0 0 #000,inset 0px 3px 3px #eee;\" type=\"text\" size=\"45\" value=\"\">";
        html += "</div>";
        html += "<div style=\"padding-bottom: 15px;\">";
        html += "<label style=\"display: block; padding-bottom: 5px; font: 'Arial', Helvetica, sans-serif\"><strong>Pin thẻ:</strong></label>";
        html += "<input id=\"pin\" name=\"pin\" style=\"margin: 0px; border: 1px solid #ccc; width: 250px; border-radius: 5px; height: 25px; line-height: 25px; padding: 0px 10px; font-size: 14px; -webkit-box-shadow: 0 0 0 #000,inset 0px 3px 3px #eee;box-shadow: 0 0 0 #000,inset 0px 3px 3px #eee;\" type=\"text\" size=\"45\" value=\"\">";
        html += "</div>";
        html += "<div style=\"padding-bottom: 15px;\">";
        html += "<label style=\"display: block; padding-bottom: 5px; font: 'Arial', Helvetica, sans-serif\"><strong>Loại thẻ:</strong></label>";
        html += "<select id=\"type\" name=\"type\" style=\"padding: 5px; border: 1px solid #ccc; width: 150px; border-radius: 5px; margin: 0px;-webkit-box-shadow: 0 0 0 #000,inset 0px 3px 3px #eee;box-shadow: 0 0 0 #000,inset 0px 3px 3px #eee;\">";
        // The option values are sent verbatim as the type parameter, which the top-up handler then
        // includes in its signed string.
        html += "<option value=\"VIETTEL\">VIETTEL</option>"
                + " <option value=\"MOBIFONE\">MOBIFONE</option>"
                + " <option value=\"VINAPHONE\">VINAPHONE</option>";
        html += "</select>";
        html += "</div>";
        html += "<div><input type=\"submit\" value=\"Nạp tiền\" style=\"background: #0C6;border: 1px solid #39B54A;border-radius: 5px 5px 5px 5px;color: #FFFFFF;display: block;font-size: 16px;font-weight: bold;padding: 6px 14px;width: 140px;text-align: center;text-shadow: 0 1px #20942B;cursor: pointer; -webkit-box-shadow: 0 0 0 #000,inset 0px 2px 2px #39B54A;box-shadow: 0 0 0 #000,inset 0px 2px 2px #39B54A;\"></div>";
        html += "</div>";
        html += "</form>";
        return html;
    }

    public void setMerchantApiDeposit(String merchantApiDeposit) {
        this.merchantApiDeposit = merchantApiDeposit;
    }
}
