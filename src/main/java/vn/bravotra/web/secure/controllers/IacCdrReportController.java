/*
 * Shows IAC charging records with filters and paging, or streams them as an Excel file when
 * export=true. handleRequest resolves the merchants the logged-in account may see, including an
 * owner's merchants for a customer-care account. It then reads the filters and a date range, turns
 * the paging parameter into a row offset, and queries IacCdrDAO for the records and a count and
 * amount summary. Without export it returns the web view with the filled model. With export it
 * fills the bundled JXLS template and writes it to the response. iacCdrDAO and limit are injected
 * through the setters.
 */
package vn.bravotra.web.secure.controllers;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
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
import vn.bravotra.charging.iac.dao.IacCdrDAO;
import vn.bravotra.charging.iac.model.IacCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class IacCdrReportController extends AbstractProtectedController {
  public void setIacCdrDAO(IacCdrDAO iacCdrDAO) {
    this.iacCdrDAO = iacCdrDAO;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  @SuppressWarnings("unchecked")
  protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
      throws Exception {
    try {
      String chargingService = "IAC";

      // Expects a logged-in account in the session; without one the NullPointerException is logged
      // and rethrown by the outer catch.
      Account account = (Account) request.getSession().getAttribute("account_logined");
      boolean isStaff = account.checkRole("staff")
          && account.checkRoles(new String[] { "admin", "operation_manager", "reporter", "share_holder",
              "merchant_manager", "biz_supporter", "customer_care" });

      List<String> myOwnMerchants = findMyOwnMerchants(account);
      // Neu admin va MBIZ thi chi lay cac merchant de xem value
      if (account.isAdmin() && SharedConstants.MBIZ && SharedConstants.MBIZ_MERCHANTS != null
          && SharedConstants.MBIZ_MERCHANTS.length > 0) {
        // Keeps only own merchants matching an MBIZ merchant ignoring case. For example, own
        // ["abc","Xyz"] with MBIZ ["ABC"] gives ["abc"].
        if (myOwnMerchants != null) {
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
      }
      //truyen merchant xem lai cdr cho customer care
      else if (!isStaff && account.checkRole("customer_care") && !StringUtils.isBlank(account.getOwner())) {
        // Reached only when the MBIZ branch did not apply. A non-staff customer-care account with
        // an owner takes the owner account's merchants; if the owner is not found, its own list
        // stays.
        Account owner = this.accountDAO.find(account.getOwner());
        if (owner != null)
          myOwnMerchants = findMyOwnMerchants(owner);
      }
      if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
        model.put("merchants", myOwnMerchants);
      }
      // Only staff who also hold admin, operation_manager, reporter or share_holder see the IAC
      // provider list, sorted alphabetically.
      if (isStaff && account.checkRoles(new String[] { "admin", "operation_manager", "reporter", "share_holder" })) {
        ProviderProfileManager providerProfileManager = ServiceFinder.getContext(request)
            .getBean("providerProfileManager", ProviderProfileManager.class);
        List<ProviderProfile> providerProfiles = providerProfileManager.findProviderProfiles(chargingService);
        if (providerProfiles != null && providerProfiles.size() > 0) {
          List<String> providers = new ArrayList<String>();
          for (ProviderProfile profile : providerProfiles) {
            providers.add(profile.getProviderCode());
          }
          Collections.sort(providers);
          model.put("providers", providers);
        }
      }

      model.put("isStaff", isStaff);
      model.put("types", mapTelcos);
      model.put("amounts", getAmounts());

      String gameCode = StringUtils.trimToEmpty(request.getParameter("gameCode"));
      String moMessage = StringUtils.trimToEmpty(request.getParameter("moMessage"));
      String mtMessage = StringUtils.trimToEmpty(request.getParameter("mtMessage"));
      String msisdn = StringUtils.trimToEmpty(request.getParameter("msisdn"));
      String status = StringUtils.trimToEmpty(request.getParameter("status"));
      String billingStatus = StringUtils.trimToEmpty(request.getParameter("billingStatus"));
      String searchMerchant = StringUtils.trimToEmpty(request.getParameter("searchMerchant"));

      List<Integer> amounts = null;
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
      // Staff, merchant managers and customer care may choose merchants in the request; any other
      // account is limited to its own username.
      if (isStaff || account.isMerchantManager() || account.checkRole("customer_care")) {
        merchants = getValues(request, "merchant");
        // Neu la manager thi xem tat ca nhung contract duoi minh
        if (merchants == null) {
          // A merchant manager who picks nothing gets every own merchant. For others, merchants
          // stays null and no merchant filter is passed on.
          if (account.isMerchantManager()) {
            merchants = myOwnMerchants;
          }
        } else {
          // Requested merchants are narrowed to own merchants by exact match, and only when
          // myOwnMerchants is non-empty. For example, requested ["a","b"] with own ["b","c"] gives
          // ["b"].
          if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
            List<String> filterMerchants = new ArrayList<String>();
            for (String mc : merchants) {
              if (myOwnMerchants.contains(mc))
                filterMerchants.add(mc);
            }
            merchants = filterMerchants;
          }
        }
      } else {
        merchants = Arrays.asList(new String[] { account.getUsername() });
      }

      List<String> providers = isStaff ? getValues(request, "provider") : null;
      List<String> telcos = getValues(request, "type");
      Date reportFromDay = getDate(request, "startDate");
      Date reportToDay = getDate(request, "endDate");
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      try {
        // reservation is expected as "dd/MM/yyyy - dd/MM/yyyy". Any failure, including a missing
        // parameter, sets both ends to today and puts a today range string in the model.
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

      int offset = 0;
      // d-49520-p is read as a 1-based page number: with limit 20, page 3 gives offset (3-1)*20 =
      // 40, and page 1 gives 0. Page 0 and a missing or non-numeric value leave offset at 0.
      if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
        offset = Integer.parseInt(request.getParameter("d-49520-p"));
        if (offset > 0)
          offset = (offset - 1) * limit;
      }

      int pagesize = limit;
      // An export starts at the first record and takes up to ten pages at once; for example, limit
      // 20 gives 200 rows. The model's pagesize still reports limit.
      if ("true".equalsIgnoreCase(request.getParameter("export"))) {
        offset = 0;
        pagesize = limit * 10;
      }

      List<IacCdr> cdrs = null;
      try {
        cdrs = iacCdrDAO.findIacCdrs(account, myOwnMerchants, gameCode, moMessage, mtMessage, msisdn, status, billingStatus,
            amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime, offset, pagesize);
      } catch (Exception e) {
        // The failure is logged here, then logged again by the outer catch before it propagates.
        e.printStackTrace();
        throw e;
      }

      // summary[0] becomes the total count used by the view. A failed summary query leaves zeros,
      // so the page still renders.
      Double summary[] = { 0.0, 0.0 };
      try {
        summary = iacCdrDAO.countAndAmountIacCdr(account, myOwnMerchants, gameCode, moMessage, mtMessage, msisdn, status,
            billingStatus, amounts, telcos, searchMerchant, merchants, providers, fromTime, toTime);
      } catch (Exception e) {
        e.printStackTrace();
        summary = new Double[] { 0.0, 0.0 };
      }

      model.put("sumary", summary);
      model.put("total", new Integer(summary[0].intValue()));
      model.put("pagesize", limit);
      model.put("offset", offset);
      model.put("list", cdrs);

      if ("true".equalsIgnoreCase(request.getParameter("export"))) {
        Map<String, List<?>> beans = new HashMap<String, List<?>>();

        beans.put("cdrs", cdrs);
        XLSTransformer transformer = new XLSTransformer();

        String inputTemplate = "/vn/bravotra/web/jxls/template/iac_cdr_report_template.xls";
        // The stream is closed in finally, so it is released even if the transformation throws.
        InputStream templateStream = IacCdrReportController.class.getResourceAsStream(inputTemplate);
        Workbook workbook;
        try {
          workbook = transformer.transformXLS(templateStream, beans);
        } finally {
          if (templateStream != null)
            templateStream.close();
        }

        String fileName = "iac_cdr_report_template.xls";

        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);

        OutputStream outputStream = response.getOutputStream();
        // Renames the first sheet to the file name without its extension, here
        // iac_cdr_report_template.
        workbook.setSheetName(0, fileName.substring(0, fileName.lastIndexOf(".")));
        workbook.write(outputStream);
        outputStream.flush();
        outputStream.close();
        // Returning null tells Spring the response is already complete, so no view is rendered.
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    // Reached when no export was requested; renders the view with the model built above.
    return new ModelAndView(getWebView(), "model", model);
  }

  /**
   * Fixed amount choices offered by the form, kept as strings.
   */
  private List<String> getAmounts() {
    String arrAmounts[] = { "1000", "2000", "3000", "4000", "5000", "10000", "15000", "20000", "30000", "40000", "50000",
        "100000" };
    return Arrays.asList(arrAmounts);
  }

  /**
   * Returns null rather than an empty list for an absent or empty parameter, so callers test for
   * no filter with a null check.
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

  /**
   * Parses a dd/MM/yyyy parameter as midnight. A missing value becomes the text "null 00:00:00",
   * which fails to parse, so it and any malformed value fall back to the current date and time.
   */
  private Date getDate(HttpServletRequest request, String name) {
    try {
      // dtFormat is one shared static SimpleDateFormat, which is not thread-safe, so concurrent
      // requests must parse through it one at a time.
      synchronized (dtFormat) {
        return dtFormat.parse(request.getParameter(name) + " 00:00:00");
      }
    } catch (Exception e) {
      return new Date();
    }
  }

  private IacCdrDAO iacCdrDAO;
  /**
   * Rows per page; also the multiplier for the page offset and, times ten, the export row count.
   */
  private int limit;
  private static Map<String, String> mapTelcos = new LinkedHashMap<String, String>();
  private static DateFormat dtFormat;
  static {
    // Codes and display names are paired by index and inserted in order; the two arrays must stay
    // the same length.
    String mobileOperators[] = { "VNP", "VMS", "VTM" };
    String mobileOperatorNames[] = { "Vinaphone", "Mobifone", "Viettel" };
    for (int i = 0; i < mobileOperators.length; i++) {
      String code = mobileOperators[i];
      String name = mobileOperatorNames[i];
      mapTelcos.put(code, name);
    }
    // HH is the 24-hour field, so the appended 00:00:00 parses as midnight.
    dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  }
}
