/*
 * Serves a scenario's simulated reply to an MO message. It loads the scenario by id, picks the
 * response of any criterion found in the message, and writes a JSON object with status, sms and
 * type straight to the response.
 */
package vn.bravotra.web.secure.controllers;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

import vn.bravotra.charging.sms.dao.SmsScenarioDAO;
import vn.bravotra.charging.sms.pojo.SmsScenario;
import vn.bravotra.charging.sms.pojo.SmsScenarioCriteria;
import vn.bravotra.vietnamese.VnUtils;

public class SmsScenarioController implements Controller {
	private SmsScenarioDAO smsScenarioDAO;

	public void setSmsScenarioDAO(SmsScenarioDAO smsScenarioDAO) {
		this.smsScenarioDAO = smsScenarioDAO;
	}

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		// A missing or empty id returns no view and writes nothing.
		if (id == null || "".equalsIgnoreCase(id)) {
			return null;
		}
		SmsScenario smsScenario = smsScenarioDAO.findById(id);
		if (smsScenario != null) {
			String mt = smsScenario.getDefaultResp();
			if (smsScenario.getCriterions() != null
					&& smsScenario.getCriterions().size() > 0) {
				Map<String, String> mapCriteria = new HashMap<String, String>();
				for (SmsScenarioCriteria crit : smsScenario.getCriterions()) {
					mapCriteria.put(crit.getCriteria().toLowerCase(),
							crit.getRespMessage());
				}
				// Criteria are lowercased and sorted, and each match overwrites the last, so the
				// greatest matching key wins. For "abc" with criteria "ab" and "b", the reply is
				// the one for "b"; with no match, the default reply stays.
				Map<String, String> treeMap = new TreeMap<String, String>(
						mapCriteria);
				for (String key : treeMap.keySet()) {
					if (StringUtils
							.trimToEmpty(request.getParameter("mo_message"))
							.toLowerCase().indexOf(key) != -1) {
						mt = treeMap.get(key);
					}
				}
			}

			JSONObject json = new JSONObject();
			json.put("status", "1");
			// Tone marks are removed from the reply, and the JSON is encoded with the platform's
			// default charset.
			json.put("sms", VnUtils.removeTone(mt));
			json.put("type", "text");
			
			response.getOutputStream().write(json.toString().getBytes());
			return null;
		}
		// An unknown id gives an empty response body.
		return null;
	}
}
