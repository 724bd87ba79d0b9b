/*
 * Handles merchant self-registration: on a valid submit it creates an inactive merchant account,
 * seeds a default contract and merchant profile and a default payment app, then emails an
 * activation link to the merchant and a notice to fixed internal addresses. handleRequest runs
 * first on every request: it sends users who are already signed in to the success view and
 * switches between the .html and .mobi registration pages by device, then hands off to the form
 * workflow. onSubmit stops at the first failed check, and only the account checks and insert can
 * end in the form being shown again with an error.
 */
package vn.bravotra.web.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.validation.Assertion;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.GeneratorUtil;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.counter.dao.CounterDAO;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.Utils;
import vn.bravotra.wap.UAgentInfo;
import vn.bravotra.web.models.RegistrationAccount;

public class RegisterController extends AbstractFormController {
    /**
     * Base URL of the activation link. If it is never set, String.valueOf turns null into the text
     * "null" at the start of the link.
     */
    private String activeLink;
    /**
     * Defaults to "" rather than null because String.replace throws on a null replacement, and
     * this value fills the ${1pay_skype} placeholder in both email templates.
     */
    private String onepaySkype = "";
    private String onepayYahoo = "";
    public void setActiveLink(String activeLink) {
        this.activeLink = activeLink;
    }
    
    public void setOnepaySkype(String onepaySkype) {
        this.onepaySkype = onepaySkype;
    }

    public void setOnepayYahoo(String onepayYahoo) {
        this.onepayYahoo = onepayYahoo;
    }

    /**
     * LinkedHashMap keeps insertion order, so the view lists the referer options REF_01 to REF_08
     * and the languages vi then en in exactly this order.
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Map referenceData(HttpServletRequest request) throws Exception {
        Map referenceData = new HashMap();
        Map<String, String> referers = new LinkedHashMap<String, String>();
        referers.put("REF_01", "Tele-Sale");
        referers.put("REF_02", "Bạn bè giới thiệu");
        referers.put("REF_03", "Các mạng xã hội ( Facebook, Twitter, Linkedin,...)");
        referers.put("REF_04", "Báo chí");
        referers.put("REF_05", "Chương trình Mobile Monday");
        referers.put("REF_06", "Chương trình Vietnam Mobile Day");
        referers.put("REF_07", "Chương trình Mobile Hackathon");
        referers.put("REF_08", "Các nguồn khác");
        referenceData.put("referers", referers);
        
        Map<String, String> languages = new LinkedHashMap<String, String>();
        languages.put("vi", "Tiếng Việt");
        languages.put("en", "English");
        referenceData.put("languages", languages);
        return referenceData;
    }

    /**
     * Each form display gets a new, empty command object, so no values are pre-filled.
     */
    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        RegistrationAccount ra = new RegistrationAccount();
        return ra;
    }
    
    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        try {
            RegistrationAccount regAccountForm = (RegistrationAccount) command; 
            // The same trimmed username is stored on the new account, so this duplicate check and
            // the later insert compare the same value.
            Account regAccount  = accountDAO.find(StringUtils.trimToEmpty(regAccountForm.getUserName()));
            if (regAccount != null) {
                errors.rejectValue("userName", "account.username.exist", "Tài khoản đã tồn tại.");
                return showForm(request, errors, getFormView());
            } else {
                // A clash on the email is also reported against the userName field, so it appears
                // next to the username input.
                regAccount  = accountDAO.findByEmail(StringUtils.trimToEmpty(regAccountForm.getEmail()));
                if (regAccount != null) {
                    errors.rejectValue("userName", "account.username.exist", "Email này đã được dùng để đăng ký tài khoản, xin mời sử dụng email khác.");
                    return showForm(request, errors, getFormView());
                }
            }
            
            //check agreed
            if (!"agree".equals(request.getParameter("tos_agree"))) {
                errors.reject("registration.agree", "Bạn chưa chọn đồng ý các điều khoản của PaySite");
                return showForm(request, errors, getFormView());
            }
            
            //init new account
            String accessKey = Utils.generateAccountAccessKey();
            String secret = Utils.generateAccountSecret();
            String salt = Utils.generateAccountSalt();
            // The hash is built from the trimmed password and the new salt; the salt is stored
            // with the account so that the hash can be computed again later.
            String hashedPassword = Utils.getAccountHashedPassword(StringUtils.trimToEmpty(regAccountForm.getPassword()), salt);
            
            regAccount = new Account();
            regAccount.setUsername(StringUtils.trimToEmpty(regAccountForm.getUserName()));
            regAccount.setEmail(StringUtils.trimToEmpty(regAccountForm.getEmail()));
            regAccount.setLanguage(regAccountForm.getLanguage());
            regAccount.setPhone(StringUtils.trimToEmpty(regAccountForm.getPhone()));
            regAccount.setFull_name(StringUtils.trimToEmpty(regAccountForm.getFullName()));
            regAccount.setRaw_password(StringUtils.trimToEmpty(regAccountForm.getPassword()));
            regAccount.setPassword(hashedPassword);
            regAccount.setAccess_key(accessKey);
            regAccount.setSecret(secret);
            regAccount.setSalt(salt);
            // The account starts unactivated, and the emailed activation link is what is meant to
            // change this.
            regAccount.setStatus("unactived");
            regAccount.setRoles(new String[] {"merchant"});
            regAccount.setOwner("salesowner"); //nhan vien phu trach merchant 
            regAccount.setTags(new String[] {"SU0"});
            regAccount.setReferer(StringUtils.trimToEmpty(regAccountForm.getReferer()));
            regAccount.setCreated_time(new Date());
            regAccount.setUpdated_time(new Date());
            // From this point the account stays stored even if a later step throws into the outer
            // catch; a second submit with the same username is then rejected by the check above.
            accountDAO.insert(regAccount);
            
            //khoi tao cau hinh default cho contract
            MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
            MerchantContract merchantContract = merchantProfileService.findMerchantContractByMerchant(regAccount.getUsername());
            MerchantChargingRate defaultMerchantChargingRate = merchantProfileService.findDefaultMerchantChargingRate();
            
            // The contract, and the profile below, are set up only when no contract exists yet for
            // this username.
            if (merchantContract == null) {
                merchantContract = new MerchantContract(regAccount.getUsername());
                merchantContract.setMerchantName(StringUtils.trimToEmpty(regAccountForm.getFullName()));
                merchantContract.setEmail(regAccount.getEmail());
                merchantContract.setPhone(regAccount.getPhone());            
                
                if (!merchantProfileService.checkExistedMerchantProfile(regAccountForm.getUserName())) {
                    MerchantProfile merchantProfile = null;
                    // The profile expires one year after the moment of registration.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.YEAR, 1);                
                    // For example, username "shop1" gives profile code "shop1_merchant_profile",
                    // which also names the counter sequence used for the version.
                    String profileCode = new StringBuilder(StringUtils.trimToEmpty(regAccount.getUsername())).append("_merchant_profile").toString();
                    merchantProfile = new MerchantProfile();
                    merchantProfile.setProfileCode(profileCode);
                    merchantProfile.setMerchant(regAccount.getUsername());
                    merchantProfile.setCreated_time(Utils.convertToMongoDBTime(new Date()));
                    merchantProfile.setModified_time(Utils.convertToMongoDBTime(new Date()));
                    merchantProfile.setExpiredDate(Utils.convertToMongoDBTime(cal.getTime()));
                    
                    // Version 1 is the fallback if the counter bean or sequence lookup throws;
                    // otherwise the next value of the per-profile sequence is cast to int.
                    int version = 1;
                    try {
                        CounterDAO counterDAO = ServiceFinder.getContext(request).getBean("counterDAO",CounterDAO.class);
                        version = (int) counterDAO.getNextSequence(profileCode);
                    } catch (Exception ex) {
                    }
                    merchantProfile.setVersion(version);
                    
                    merchantProfile.setMerchantChargingRate(defaultMerchantChargingRate);
                    merchantProfile.setContractInfo(merchantContract);
                    merchantProfileService.saveMerchantProfile(regAccount, merchantProfile, true, false); 
                } //end if                
            }
            // The trimmed username is what gets encrypted into the activation link.
            String userName = StringUtils.trimToEmpty(regAccountForm.getUserName());
            
            //tao app mac dinh
            initDefaultApp(regAccount, request);
            
            //send email thong bao kich hoat.
            try {
                // The same millisecond timestamp goes into the link twice, once as plain text in v
                // and once encrypted in t; the username goes only in encrypted form in un, and all
                // of them use LINK_KEY.
                String value = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
                Map<String, String> params = new HashMap<String, String>();
                params.put("a", "active");
                params.put("un", AES.encrypt(SharedConstants.LINK_KEY.getBytes(), userName));
                params.put("t", AES.encrypt(SharedConstants.LINK_KEY.getBytes(), value));
                params.put("v", value);
                String aLink = new StringBuilder(String.valueOf(activeLink)).append("?").append(MapUtil.mapToHttpQueryString(params)).toString();
                
                // The template is read from the classpath as UTF-8. readLine drops line endings,
                // so the lines are joined with nothing between them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_account_register_template.html"), "UTF-8"));
                StringBuffer content = new StringBuffer();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                } finally {
                    reader.close();
                }
                String body = content.toString();
                // String.replace swaps the literal placeholder text, so the "$" and braces need no
                // regex escaping.
                body = body.replace("${actived_link}", aLink);
                body = body.replace("${username}", regAccount.getUsername());
                // "(?s)" lets "." also match line breaks, so every character becomes x; for
                // example "abc12" becomes "xxxxx" and only the length of the password is shown.
                body = body.replace("${password}", regAccount.getRaw_password().replaceAll("(?s).", "x"));
                body = body.replace("${1pay_skype}", onepaySkype);
                body = body.replace("${1pay_yahoo}", onepayYahoo);               
                
                
                //Sending email
                try {
                    String from = "PaySite.example - The simplest mobile payment platform <noreply@paysite.example>";
                    String replyTo = "noreply@paysite.example";
                    String to = regAccount.getEmail();
                    String cc = null;
                    String bcc = null;
                    String subject = "[PaySite.example] Kích hoạt tài khoản.";
                    EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
                    emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);
                } catch (Exception exp) {
                    exp.printStackTrace();
                } //end try
            } catch (Exception ex) {
                ex.printStackTrace();
            } //end try (kich hoat qua email)
            
            // send email thong bao cho onepay
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_account_register_notify_template.html"), "UTF-8"));
                StringBuffer content = new StringBuffer();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                } finally {
                    reader.close();
                }
                String body = content.toString();
                body = body.replace("${username}", regAccount.getUsername());
                // Full name, email and phone were all set through trimToEmpty, so they are
                // non-null here, which String.replace requires.
                body = body.replace("${full_name}", regAccount.getFull_name());
                body = body.replace("${email}", regAccount.getEmail());
                body = body.replace("${phone}", regAccount.getPhone());
                body = body.replace("${1pay_skype}", onepaySkype);
                body = body.replace("${1pay_yahoo}", onepayYahoo);
                
                //Sending email
                try {
                    String from = "PaySite.example - The simplest mobile payment platform <noreply@paysite.example>";
                    String replyTo = "noreply@paysite.example";
                    List<String> to = Arrays.asList("info@paysite.example", "support@paysite.example");
                    List<String> cc = null;
                    List<String> bcc = null;
                    String subject = new StringBuilder("[PaySite.example] Thông bao có merchant ").append(regAccount.getUsername()).append(" đăng ký tài khoản.").toString();
                    EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
                    emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);
                } catch (Exception exp) {
                    exp.printStackTrace();
                } //end try
            } catch (Exception ex) {
                ex.printStackTrace();
            } //end try
        } catch (Exception ex) {
            ex.printStackTrace();
            errors.reject("registration.error", "Có lỗi xảy ra trong quá trình đăng ký tài khoản, xin vui lòng thử lại sau.");
            return showForm(request, errors, getFormView());
        }
        return new ModelAndView("redirect:" + getSuccessView());
    }
    
    /**
     * A session account or a CAS assertion counts as signed in, and the CAS principal name wins
     * when both exist. Either one sends the user to the success view without showing the form.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String userName = null;
        Account account = (Account) request.getSession().getAttribute("account_logined");
        
        if (account != null) {
            userName = account.getUsername();
        }
        Assertion assertion = (Assertion) request.getSession().getAttribute("_const_cas_assertion_");
        if (assertion != null) {
            userName = assertion.getPrincipal().getName();
        }
        
        if (userName != null) {
            return new ModelAndView("redirect:" + getSuccessView());
        }
        
        //auto redirect for mobi
        try {
            // The device tier is only printed. The redirect depends only on whether a mobile
            // device is detected and which page name is in the URI, so each device type ends up on
            // its own page variant.
            UAgentInfo uaInfo = new UAgentInfo(request);
            if (uaInfo.detectMobileLong()) {
                if (uaInfo.detectTierIphone() || uaInfo.detectOperaAndroidPhone() || uaInfo.detectWindowsMobile()) {
                    System.out.println("SmartPhone");
                } else if (uaInfo.detectTierTablet()) {
                    System.out.println("Tablet");
                } else {
                    System.out.println("Feature Phone");
                }
                
                if (request.getRequestURI().indexOf("dang-ky.html") != -1) {
                    return new ModelAndView("redirect:dang-ky.mobi");    
                }
                
            } else {
                if (request.getRequestURI().indexOf("dang-ky.mobi") != -1) {
                    return new ModelAndView("redirect:dang-ky.html");    
                }
            }           
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return super.handleRequest(request, response);
    }

    /**
     * Adds a pre-approved default product linked to the new account's access key and secret,
     * unless a product with that access key already exists. The app code is the next value from
     * the "seq_product_app_code" counter, and any failure is only logged.
     */
    private void initDefaultApp(Account account, HttpServletRequest request) {
        try {
            MerchantProductDAO merchantProductDAO = ServiceFinder.getContext(request).getBean("merchantProductDAO", MerchantProductDAO.class);
            CounterDAO counterDAO = ServiceFinder.getContext(request).getBean("counterDAO", CounterDAO.class);
            MerchantProduct merchantProduct = merchantProductDAO.findMerchantProductByAccessKey(account.getAccess_key());
            if (merchantProduct == null) {
                MerchantProduct prod = new MerchantProduct();
                // The id is set to null so that the store assigns one when the product is saved.
                prod.setId(null);
                prod.setApp_code(GeneratorUtil.generateProductCode(counterDAO, "seq_product_app_code"));
                prod.setMerchant(account.getUsername());
                prod.setAccess_key(account.getAccess_key());
                prod.setSecret(account.getSecret());
                prod.setIs_default(true);
                prod.setTitle("Sản phẩm mặc định");
                prod.setDescription("Tất cả các giao dịch thanh toán không thuộc một sản phẩm được khai báo nào thì giao dịch thanh toán đó sẽ thuộc vào sản phẩm mặc định này của bạn");
                prod.setIcon_path("default_app_icon.png");
                prod.setCreated_time(new Date());
                prod.setUpdated_time(new Date());
                prod.setMerchant_action("approved");
                prod.setStaff_action("approved");
                prod.setStatus("approved");
                merchantProductDAO.save(prod);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }  
    }
}
