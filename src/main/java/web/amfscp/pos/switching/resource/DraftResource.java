/*
 * Serves the /draft resource command of the switching portlet, returning the current user's
 * switching records from SwitchingLocalServiceUtil.findBy as JSON. serveResource opens the
 * response writer, runs the shared security check, then maps each record to a row of sort key,
 * policy number, formatted date and allocation type. Any exception becomes a status 500 JSON body
 * written to the same writer, and the finally block flushes and closes the writer on every path.
 */
package web.amfscp.pos.switching.resource;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/draft", }, service = MVCResourceCommand.class)
public class DraftResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(DraftResource.class);
	

	// Returns false after a normal reply and true after an error reply; in both cases the JSON
	// body has already been written.
	@SuppressWarnings({ "resource" })
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {		
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		themeDisplay.getLocale();
		try {
			resourceResponse.setContentType("application/json");
			if (Validator.isNotNull(resourceResponse)) {
				pw = resourceResponse.getWriter();
			}
			
			//BEGIN - Security check
			SecurityHandlerUtil.check( resourceRequest, resourceResponse, false );
			//END - Security check
			
			List<Switching> returnList = SwitchingLocalServiceUtil.findBy( themeDisplay.getUserId(), null, null, null, 2, -1, -1, null);
						
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			JSONArray dataArray = JSONFactoryUtil.createJSONArray();
						
			// A null result is answered the same way as an empty list; for example, no drafts
			// gives {"list":[],"status":200}.
			if (returnList != null) {
				for(Switching x : returnList) {
					JSONObject rowData = JSONFactoryUtil.createJSONObject();
					// sortDate is the creation time in epoch milliseconds, a numeric key for
					// ordering rows, while createDate holds the DateUtil text form of the same
					// date.
					rowData.put( "sortDate", x.getCreateDate().getTime() );
					rowData.put( "policyNo", x.getPolicyNo() );
					rowData.put( "createDate", DateUtil.toString( x.getCreateDate() ) );
					rowData.put( "type", x.getAllocationType() );
					dataArray.put(rowData);
				}
				jsonResponse.put("list", dataArray);
				jsonResponse.put("status", 200);
			}
			else {
				jsonResponse.put("list", dataArray);
				jsonResponse.put("status", 200);
			}		
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
	
		} catch (Exception e) {
			log.error("Error while search draft switching: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Only a security failure exposes its message, sent as is; every other error sends
			// status 500 alone.
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("errorMessage", e.getMessage());
			}
			if (Validator.isNotNull(resourceResponse)) {
				try {
					// The writer is fetched again in case the first getWriter call never ran; an
					// IOException here is ignored and leaves pw as it was, possibly null.
					pw = resourceResponse.getWriter();
				} catch (IOException e1) {

				}
			}
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
			return true;
		} finally {
			// This also runs after the catch block's return, so the writer is flushed and closed
			// on success and error alike.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		return false;
	}

}
