/*
 * Lets staff, or the merchant that owns it, edit an SMS scenario: its title, description, default
 * reply and a list of criteria, each paired with a response message. formBackingObject and
 * referenceData load the scenario named by the "id" parameter through SmsScenarioDAO. showForm
 * redirects to the success view when the id is missing or unknown, or when the account is neither
 * staff nor the owner. onSubmit rebuilds the criteria from parallel request arrays, repeats the
 * owner check, updates the scenario through the DAO and then redirects to the scenario list.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsScenarioDAO;
import vn.bravotra.charging.sms.pojo.SmsScenario;
import vn.bravotra.charging.sms.pojo.SmsScenarioCriteria;
import vn.bravotra.web.models.SmsScenarioCriteriaInfo;
import vn.bravotra.web.models.SmsScenarioForm;
import vn.bravotra.web.models.SmsScenarioInfo;

public class EditSmsScenarioController extends AbstractProtectedFormController {
	private static final String MT_DEFAULT = "Cam on ban da su dung dich vu!";
	private SmsScenarioDAO smsScenarioDAO;

	public void setSmsScenarioDAO(SmsScenarioDAO smsScenarioDAO) {
		this.smsScenarioDAO = smsScenarioDAO;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// Stays blank when no id is given; idScenario is set only when the scenario exists.
		SmsScenarioForm smsScenarioForm = new SmsScenarioForm();
		String id = request.getParameter("id");
		if (id == null || "".equalsIgnoreCase(id))
			return smsScenarioForm;
		SmsScenario smsScenario = smsScenarioDAO.findById(id);
		if (smsScenario != null) {
			System.out.println("formBackingObject: " + smsScenario.getTitle());
			if (smsScenario.getTitle() != null)
				smsScenarioForm.setTitle(smsScenario.getTitle());
			if (smsScenario.getDescription() != null)
				smsScenarioForm.setDescription(smsScenario.getDescription());
			if (smsScenario.getDefaultResp() != null)
				smsScenarioForm.setMtDefault(smsScenario.getDefaultResp());
			// onSubmit finds the scenario by this form value, not by the request parameter, so the
			// id must travel with the form.
			smsScenarioForm.setIdScenario(id);
		}

		return smsScenarioForm;
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors, Map controlModel) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		// Staff means the "staff" role checked together with these four management roles; all
		// other accounts must own the scenario.
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] { "admin", "operation_manager", "biz_supporter", "merchant_manager" });

		String id = request.getParameter("id");
		// Missing ids, unknown scenarios and accounts that are neither staff nor owner are all
		// sent to the success view, not shown an error. The owner check ignores case, so merchant
		// "shopA" matches username "SHOPA".
		if (id == null || "".equalsIgnoreCase(id)) {
			return new ModelAndView(new RedirectView(request.getContextPath() + getSuccessView()));
		}
		SmsScenario smsScenario = smsScenarioDAO.findById(id);
		if (smsScenario == null) {
			return new ModelAndView(new RedirectView(request.getContextPath() + getSuccessView()));
		}
		// only staff or the owning merchant may edit the scenario
		if (smsScenario != null && !isStaff && !smsScenario.getMerchant().equalsIgnoreCase(account.getUsername())) {
			return new ModelAndView(new RedirectView(request.getContextPath() + getSuccessView()));
		}
		return super.showForm(request, response, errors, controlModel);
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {

		String id = request.getParameter("id");
		if (id == null || "".equalsIgnoreCase(id)) {
			// Without an id or a stored scenario, the view gets a null model.
			return null;
		}
		SmsScenario smsScenario = smsScenarioDAO.findById(id);
		if (smsScenario == null) {
			return null;
		}
		System.out.println("referenceData: " + smsScenario.getDescription());
		Map referenceMap = new HashMap();
		try {
			SmsScenarioInfo smsScenarioInfo = new SmsScenarioInfo();
			// Always 1, since the model holds exactly one scenario.
			smsScenarioInfo.setStt(1);
			smsScenarioInfo.setId(smsScenario.getId());
			smsScenarioInfo.setTitle(smsScenario.getTitle());
			smsScenarioInfo.setDescription(smsScenario.getDescription());
			smsScenarioInfo.setDefaultResp(smsScenario.getDefaultResp());
			List<SmsScenarioCriteria> smsScenarioCriterias = null;
			if (smsScenario.getCriterions() != null) {
				smsScenarioCriterias = smsScenario.getCriterions();
				smsScenarioInfo.setCriterions(smsScenarioCriterias);
				List<SmsScenarioCriteriaInfo> smsScenarioCriteriaInfos = new ArrayList<SmsScenarioCriteriaInfo>();
				// criteria and response joined by "~~~", entries separated by "$$$"
				String data = "";
				SmsScenarioCriteria smsScenarioCriteria = null;
				SmsScenarioCriteriaInfo smsScenarioCriteriaInfo = null;
				// Builds the joined string and the numbered list in one pass. Example: criteria
				// ("A","x") and ("B","y") give data "A~~~x$$$B~~~y"; there is no separator after
				// the last entry.
				for (int j = 0; j < smsScenarioCriterias.size(); j++) {
					smsScenarioCriteria = smsScenarioCriterias.get(j);
					data += smsScenarioCriteria.getCriteria();
					data += "~~~";
					data += smsScenarioCriteria.getRespMessage();
					if (j != (smsScenarioCriterias.size() - 1))
						data += "$$$";

					// Rows are numbered from 1 for display.
					smsScenarioCriteriaInfo = new SmsScenarioCriteriaInfo(j + 1, smsScenarioCriteria.getCriteria(), smsScenarioCriteria.getRespMessage());
					smsScenarioCriteriaInfos.add(smsScenarioCriteriaInfo);
				}
				smsScenarioInfo.setData(data);
				smsScenarioInfo.setTotal(smsScenario.getCriterions().size());
				if (smsScenarioCriteriaInfos != null && smsScenarioCriteriaInfos.size() > 0)
					referenceMap.put("smsScenarioCriterias", smsScenarioCriteriaInfos);
			}
			if (smsScenarioInfo != null)
				referenceMap.put("smsScenario", smsScenarioInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return referenceMap;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		SmsScenarioForm smsScenarioForm = null;
		try {
			smsScenarioForm = (SmsScenarioForm) command;
			if (smsScenarioForm != null) {
				List<SmsScenarioCriteria> criterions = new ArrayList<SmsScenarioCriteria>();
				// hd_dieukien and hd_mt are read as parallel arrays: the i-th condition pairs with
				// the i-th message, so hd_mt needs at least as many values. Otherwise the index
				// throws, and the outer catch re-shows the form.
				if (request.getParameterValues("hd_dieukien") != null && request.getParameterValues("hd_dieukien").length > 0) {
					String[] conditionValues = request.getParameterValues("hd_dieukien");
					if (conditionValues != null && conditionValues.length > 0) {
						SmsScenarioCriteria smsScenarioCriteria = null;
						for (int i = 0; i < conditionValues.length; i++) {
							smsScenarioCriteria = new SmsScenarioCriteria(request.getParameterValues("hd_dieukien")[i], request.getParameterValues("hd_mt")[i]);
							criterions.add(smsScenarioCriteria);
							System.out.println(request.getParameterValues("hd_dieukien")[i] + " : " + request.getParameterValues("hd_mt")[i]);
						}
					}
				}
				try {
					// When no scenario matches idScenario, the setters below throw, and the outer
					// catch re-shows the form.
					SmsScenario smsScenario = smsScenarioDAO.findById(smsScenarioForm.getIdScenario());
					Account account = (Account) request.getSession().getAttribute("account_logined");
					boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] { "admin", "operation_manager", "biz_supporter", "merchant_manager" });
					// only staff or the owning merchant may edit the scenario
					if (smsScenario != null && !isStaff && !smsScenario.getMerchant().equalsIgnoreCase(account.getUsername())) {
						return new ModelAndView(new RedirectView(request.getContextPath() + getSuccessView()));
					}
					smsScenario.setTitle(smsScenarioForm.getTitle());
					smsScenario.setDefaultResp(smsScenarioForm.getMtDefault());
					smsScenario.setDescription(smsScenarioForm.getDescription());
					if (criterions.size() > 0)
						smsScenario.setCriterions(criterions);
					else
						smsScenario.setCriterions(null);
					// Stamped with the server clock just before the DAO update.
					smsScenario.setUpdatedTime(new Date());
					smsScenario.setCriterions(criterions);
					smsScenarioDAO.update(smsScenario);
				} catch (Exception e) {
					// Rethrown so that the outer catch handles every failure in one place.
					throw e;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Re-renders the form view with the current binding errors.
			return showForm(request, errors, getFormView());
		}
		// Success goes to the scenario list page, not to getSuccessView.
		return new ModelAndView(new RedirectView(request.getContextPath() + "/protected/list-sms-scenario.html"));
	}

	@Override
	protected ModelAndView processFormSubmission(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		return super.processFormSubmission(request, response, command, errors);
	}

}
