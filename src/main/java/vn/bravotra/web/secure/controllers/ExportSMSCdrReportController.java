/*
 * Builds an Excel download of SMS charging records (CDRs) for the logged-in account. handleRequest
 * works out which merchants, providers and operators the account may see, reads the search filters
 * and a dd/MM/yyyy date range, and asks SmsCdrDAO for up to limit records starting at offset 0,
 * plus a count and amount summary. The records are merged into a bundled JXLS workbook template
 * under the key cdrs. The workbook is written straight to the response, so the method returns null
 * and no view is rendered. smsCdrDAO and limit must be injected through the setters before any
 * request is handled.
 */
package vn.bravotra.web.secure.controllers;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.charging.sms.dao.SmsCdrDAO;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class ExportSMSCdrReportController extends AbstractProtectedController {

  /**
   * Set through setSmsCdrDAO; handleRequest uses it for both the record query and the summary
   * query.
   */
  private SmsCdrDAO smsCdrDAO;
  /**
   * Maximum number of rows fetched. Since offset is always 0 here, the export holds at most this
   * many records.
   */
  private int limit;

  public ExportSMSCdrReportController() {
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
      throws Exception {
    try {
      String chargingService = "SMS";
      // Expects a logged-in account in the session. If there is none, the resulting
      // NullPointerException reaches the outer catch and is answered with a 500.
      Account account = (Account) request.getSession().getAttribute("account_logined");
      // isStaff needs the staff role together with checkRoles over the listed roles. It decides
      // whether the merchant and provider filters may come from the request.
      boolean isStaff = account.checkRole("staff")
          && account.checkRoles(new String[] { "admin", "operation_manager", "reporter", "share_holder",
              "merchant_manager", "biz_supporter", "customer_care" });
      List<String> myOwnMerchants = findMyOwnMerchants(account);
      // Neu admin va MBIZ thi chi lay cac merchant de xem value
      if (account.isAdmin() && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null
          && SharedConstants.MBIZ_MERCHANTS.length > 0 && myOwnMerchants != null) {
        // Keeps only own merchants that match an MBIZ merchant ignoring case, in the order and
        // spelling of myOwnMerchants. For example, own ["abc","Xyz"] with MBIZ ["ABC"] gives
        // ["abc"].
        List<String> myMerchants = new ArrayList<String>();
        for (String mc : myOwnMerchants) {
          for (String activedMerchant : SharedConstants.MBIZ_MERCHANTS)
            if (activedMerchant.equalsIgnoreCase(mc)) {
              myMerchants.add(mc);
              break;
            }
        }
        myOwnMerchants = myMerchants;
      }
      // A merchant selector is offered only when there is more than one merchant to choose from.
      if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
        model.put("merchants", myOwnMerchants);
      }
      // Gated by account.isStaff() rather than the role-based isStaff flag. The SMS provider codes
      // are sorted alphabetically for the form.
      if (account.isStaff()) {
        ProviderProfileManager providerProfileManager = ServiceFinder
            .getContext(request).getBean("providerProfileManager", ProviderProfileManager.class);
        List<ProviderProfile> providerProfiles = providerProfileManager.findProviderProfiles("SMS");
        if (providerProfiles != null && providerProfiles.size() > 0) {
          List<String> providers = new ArrayList<String>();
          for (ProviderProfile profile : providerProfiles)
            providers.add(profile.getProviderCode());
          Collections.sort(providers);
          model.put("providers", providers);
        }
      }
      model.put("isStaff", isStaff);
      model.put("types", mapTelcos);
      model.put("amounts", getAmounts());
      String commandCode = StringUtils.trimToEmpty(request.getParameter("commandCode"));
      String moMessage = StringUtils.trimToEmpty(request.getParameter("moMessage"));
      String mtMessage = StringUtils.trimToEmpty(request.getParameter("mtMessage"));
      String msisdn = StringUtils.trimToEmpty(request.getParameter("msisdn"));
      String status = StringUtils.trimToEmpty(request.getParameter("status"));
      String billingStatus = StringUtils.trimToEmpty(request.getParameter("billingStatus"));
      String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));
      List<Integer> amounts = null;
      // Each selected amount is parsed on its own, and a value that is not an integer is logged
      // and skipped. If every value fails, amounts ends up as an empty list rather than null.
      List<String> arrAmounts = getValues(request, "amount");
      if (arrAmounts != null && arrAmounts.size() > 0) {
        amounts = new ArrayList<Integer>();
        for (String strAmount : arrAmounts)
          try {
            amounts.add(Integer.parseInt(strAmount));
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
      List<String> merchants = null;
      // Staff may pick merchants in the request, and a merchant manager who picks none gets all
      // own merchants. A non-staff account is always limited to its own username.
      if (isStaff) {
        merchants = getValues(request, "merchant");
        if (merchants == null && account.checkRole("merchant_manager")) {
          merchants = myOwnMerchants;
        }
      } else {
        merchants = Arrays.asList(new String[] { account.getUsername() });
      }
      // Non-staff accounts never filter by provider; null passes no provider filter on.
      List<String> providers = isStaff ? getValues(request, "provider") : null;
      List<String> telcos = getValues(request, "type");
      Date reportFromDay = null;
      Date reportToDay = null;
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      try {
        // reservation is expected as "dd/MM/yyyy - dd/MM/yyyy": splitting on '-' yields the two
        // dates, each trimmed and parsed. A missing parameter, a single date or a bad format all
        // fall into the catch. The catch uses today for both ends and puts a today range string in
        // the model for the form.
        String[] dates = request.getParameter("reservation").split("-");
        reportFromDay = sdf.parse(dates[0].trim());
        reportToDay = sdf.parse(dates[1].trim());
      } catch (Exception e) {
        Date today = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        reportFromDay = sdf2.parse(sdf.format(today) + " 00:00:00");
        reportToDay = sdf2.parse(sdf.format(today) + " 00:00:00");

        String todaySt = sdf.format(today);
        model.put("today", todaySt + " - " + todaySt);
      }
      Date fromTime = Utils.getStartOfDay(reportFromDay);
      Date toTime = Utils.getEndOfDay(reportToDay);

      // The export is not paged and always reads from the first record.
      int offset = 0;
      List<SmsCdr> cdrs = null;
      try {
        cdrs = smsCdrDAO.findSmsCdr(account, myOwnMerchants, commandCode, moMessage, mtMessage, msisdn, status,
            billingStatus, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime, offset, limit);
      } catch (Exception e) {
        throw e;
      }
      // summary[0] becomes the total count below. If the summary query fails, the export still
      // goes ahead with zeros.
      Double summary[] = { 0.0, 0.0 };
      try {
        summary = smsCdrDAO.countAndAmountCdr(account, myOwnMerchants, commandCode, moMessage, mtMessage, msisdn,
            status, billingStatus, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
      } catch (Exception e) {
        e.printStackTrace();
        summary = new Double[] { 0.0, 0.0 };
      }
      // These model entries are filled although this method returns null and renders no view.
      model.put("sumary", summary);
      model.put("total", new Integer(summary[0].intValue()));
      model.put("pagesize", limit);
      model.put("offset", offset);
      model.put("list", cdrs);

      // The list is handed to the template transformation under the key cdrs.
      Map beans = new HashMap();
      beans.put("cdrs", cdrs);
      XLSTransformer transformer = new XLSTransformer();

      String inputTemplate = null;

      inputTemplate = "/vn/bravotra/web/jxls/template/sms_cdr_report_template.xls";

      Workbook workbook;
      // try-with-resources closes the template stream once the workbook has been built.
      try (InputStream templateStream = ExportComparisonController.class.getResourceAsStream(inputTemplate)) {
        workbook = transformer.transformXLS(templateStream, beans);
      }
      
      String fileName = "sms_cdr_report_template.xls";

      // The headers are set before the workbook is written, because writing the body commits the
      // response.
      response.setContentType("application/vnd.ms-excel");
      response.setHeader("Content-Disposition", "attachment; filename=" + fileName);


      OutputStream outputStream = response.getOutputStream();
      workbook.write(outputStream);
      outputStream.flush();
      outputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    return null;
  }

  /**
   * Fixed amount choices offered by the form, kept as strings.
   */
  private List<String> getAmounts() {
    String arrAmounts[] = { "500", "1000", "2000", "3000", "4000", "5000", "10000", "15000" };
    return Arrays.asList(arrAmounts);
  }

  /**
   * Returns null rather than an empty list when the parameter is absent or has no values, so
   * callers test for no filter with a null check. Any exception also yields null.
   */
  private List<String> getValues(HttpServletRequest request, String name) {
    try {
      String arr[] = request.getParameterValues(name);
      if (arr == null || arr.length <= 0)
        return null;
      else
        return Arrays.asList(arr);
    } catch (Exception e) {
      return null;
    }
  }

  public void setSmsCdrDAO(SmsCdrDAO smsCdrDAO) {
    this.smsCdrDAO = smsCdrDAO;
  }

  /**
   * LinkedHashMap keeps operators in insertion order, so the form lists them in the order of the
   * arrays below.
   */
  private static Map<String, String> mapTelcos = new LinkedHashMap<String, String>();

  public void setLimit(int limit) {
    this.limit = limit;
  }

  static {
    // Codes and display names are paired by index, so the two arrays must stay the same length.
    String mobileOperators[] = { "VNP", "VMS", "VTM", "SFE", "VNM", "BEL", "UNKNOWN" };
    String mobileOperatorNames[] = { "Vinaphone", "Mobifone", "Viettel", "SFone", "Vietnamobile", "Beeline", "Khác" };
    for (int i = 0; i < mobileOperators.length; i++) {
      String code = mobileOperators[i];
      String name = mobileOperatorNames[i];
      mapTelcos.put(code, name);
    }
  }
}
