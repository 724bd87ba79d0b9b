/*
 * Builds and saves a new SMS scenario from a submitted form plus two parallel request parameter
 * arrays. formBackingObject pre-fills the default reply text. onSubmit reads the logged-in account
 * from the session and pairs the "hd_dieukien" and "hd_mt" values by index into criteria. It
 * copies the form fields onto a new SmsScenario that is switched on, and saves it through the
 * injected DAO. A successful save redirects to the success view; any exception re-shows the form.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsScenarioDAO;
import vn.bravotra.charging.sms.pojo.SmsScenario;
import vn.bravotra.charging.sms.pojo.SmsScenarioCriteria;
import vn.bravotra.web.models.SmsScenarioForm;

public class CreateSmsScenarioController extends AbstractProtectedFormController {

    /**
     * Default reply put into every fresh form; the user may edit it, and the submitted value
     * becomes the scenario's default response.
     */
    private static final String MT_DEFAULT = "Cam on ban da su dung dich vu!";

    /**
     * Injected through the setter below; it must be set before a submit, or the save throws and
     * the form is shown again.
     */
    private SmsScenarioDAO smsScenarioDAO;

    public void setSmsScenarioDAO(SmsScenarioDAO smsScenarioDAO) {
        this.smsScenarioDAO = smsScenarioDAO;
    }

    @Override
    protected Object formBackingObject(HttpServletRequest request)
            throws Exception {
        SmsScenarioForm createScenarioForm = new SmsScenarioForm();
        createScenarioForm.setMtDefault(MT_DEFAULT);
        return createScenarioForm;
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
                                    Object command, BindException errors) throws Exception {
        try {
            // The account is not null-checked, so with no "account_logined" session attribute the
            // getUsername call below throws and the outer catch re-shows the form.
            Account account = (Account) request.getSession().getAttribute("account_logined");
            SmsScenarioForm createScenarioForm = (SmsScenarioForm) command;
            if(createScenarioForm!=null){
            	List<SmsScenarioCriteria> criterions = new ArrayList<SmsScenarioCriteria>();
            	// Condition i is paired with reply i: hd_dieukien=["A","B"] and hd_mt=["x","y"]
            	// give criteria (A,x) and (B,y). If hd_mt is absent or shorter, indexing throws
            	// and the whole submit falls into the outer catch.
            	if(request.getParameterValues("hd_dieukien")!=null&&request.getParameterValues("hd_dieukien").length>0){
            		String[] values= request.getParameterValues("hd_dieukien");
            		if (values != null && values.length > 0) {
            			SmsScenarioCriteria smsScenarioCriteria = null;
            			for(int i=0;i<values.length;i++){
            				 smsScenarioCriteria = new SmsScenarioCriteria(
                                     request.getParameterValues("hd_dieukien")[i],
                                     request.getParameterValues("hd_mt")[i]);
            				 criterions.add(smsScenarioCriteria);
            				 System.out.println(request.getParameterValues("hd_dieukien")[i]+" : "+request.getParameterValues("hd_mt")[i]);
            			}
            		}
            	}
            	SmsScenario smsScenario = new SmsScenario();
                smsScenario.setMerchant(account.getUsername());
                smsScenario.setTitle(createScenarioForm.getTitle());
                smsScenario.setDescription(createScenarioForm.getDescription());
                smsScenario.setDefaultResp(createScenarioForm.getMtDefault());
                smsScenario.setCreatedTime(new Date());
                // An empty criteria list is stored as null, so a scenario without conditions
                // carries no list at all.
                if (criterions.size() > 0) {
                    smsScenario.setCriterions(criterions);
                } else {
                    smsScenario.setCriterions(null);
                }
                // New scenarios always start with status on.
                smsScenario.setStatus(SmsScenario.STATUS_ON);
                smsScenario.setDescription(createScenarioForm.getDescription());
                try {
					smsScenarioDAO.save(smsScenario);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from the save call are printed inside and passed on, so they reach here
            // as well and re-show the form.
            return showForm(request, errors, getFormView());
        }
        // The success view gets the context path prefixed because this RedirectView is built from
        // a plain path.
        return new ModelAndView(new RedirectView(
                request.getContextPath() + getSuccessView()));
    }
    
}
