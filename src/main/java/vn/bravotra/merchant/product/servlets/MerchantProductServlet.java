/*
 * Returns, as UTF-8 plain text, the configuration fetched for the request's access_key and sdk
 * parameters from a console URL through a cache feed bean; GET and POST are handled the same way.
 */
package vn.bravotra.merchant.product.servlets;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.cache.dynacache.DynaCacheItemFeed;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.service.ServiceFinder;

public class MerchantProductServlet extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// check access key
		String accessKey = StringUtils.trimToEmpty(req.getParameter("access_key"));
		// A missing or whitespace-only key gets a 403 before any bean lookup or fetch.
		if(StringUtils.isEmpty(accessKey)) {
			resp.sendError(403);
			return;
		}
		
		DynaCacheItemFeed dynaCacheItemFeed = ServiceFinder.getContext(req).getBean("httpCacheItemFeed", DynaCacheItemFeed.class);
		// Both values are URL-encoded in UTF-8, so characters such as & or = in them cannot split
		// into extra query parameters; a missing sdk yields an empty sdk= value.
		String nextPage = new StringBuilder(SharedConstants.getSetting("app.url"))
			.append("/console/sdk-charging-config.wss?")
			.append("access_key=").append(URLEncoder.encode(accessKey, "UTF-8"))
			.append("&sdk=").append(URLEncoder.encode(StringUtils.trimToEmpty(req.getParameter("sdk")), "UTF-8"))
			.toString();
		
		try {
			String result = (String) dynaCacheItemFeed.feed(nextPage);
			if (StringUtils.isBlank(result)) {
				// no config for this access key
				resp.sendError(403);
				return; 
			}
			
			resp.setCharacterEncoding("UTF-8");
			resp.setContentType("text/plain");
			resp.getOutputStream().write(result.getBytes("UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
			// Once body bytes are written, the response may already be committed and sendError
			// would then throw, so only an uncommitted response gets the 500.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doGet(req, resp);
	}
	
}
