/*
 * Handles the /policyChecking resource command, which tests whether the policy number in the
 * request matches the switching form already held in the portlet session. After the security check
 * it reads the posSwitchingForm attribute from application scope. When a form for another policy
 * is present, it raises a CommonException that carries the stored policy number; otherwise it
 * replies {"status":200}. The catch block turns failures into a status 500 body with a code and a
 * localized errorMessage, and the finally block flushes and closes the writer.
 */
package web.amfscp.pos.switching.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/policyChecking", }, service = MVCResourceCommand.class)
public class PolicyCheckingResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(PolicyCheckingResource.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {		
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			resourceResponse.setContentType("application/json");
			if (Validator.isNotNull(resourceResponse)) {
				pw = resourceResponse.getWriter();
			}
			
			//BEGIN - Security check
			SecurityHandlerUtil.check( resourceRequest, resourceResponse, false );
			//END - Security check
			
			String policyNo = ParamUtil.getString( resourceRequest, "policyNo" );
		    
		    PortletSession psession = resourceRequest.getPortletSession();
		    Object sessionVal = psession.getAttribute( "posSwitchingForm", PortletSession.APPLICATION_SCOPE );
		    // The session form is logged at info level on every call, through its toString.
		    log.info("sessionVal " + sessionVal);
		    
		    // dto stays null when no form is stored or when the attribute is not a SwitchingDto,
		    // because the failed cast is caught and dropped; both cases pass the check.
		    SwitchingDto dto = null;
		    if ( sessionVal != null ) {
		    	try {
		    		dto = (SwitchingDto) sessionVal;
		    	}
		    	catch( Exception e1 ) {
		    	}
		    }
		    		    
		    // Example: a session form for policy A and a request for policy B throws with args
		    // [A], while a request for A, or no form at all, succeeds. A missing policyNo
		    // parameter reads as an empty string, which differs from any stored non-empty number
		    // and so throws.
		    if ( dto != null && !dto.getPolicyNo().equals( policyNo ) ) {
		    	throw new CommonException( "error-confirm-active-switching", new String[]{dto.getPolicyNo()} );
		    }
		    
		    JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
		    jsonResponse.put("status", 200);
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

		} catch (Exception e) {
			log.error("Error while checking switching policyNo: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			
			String errorMessage = "";
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}
			else if (e instanceof SwitchingException) {
				errorMessage = SwitchingUtil.getMessage( e.getMessage(), null, locale );
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				if (Validator.isNotNull(e.getMessage())) {
					SwitchingUtil.sendErrorToSession( resourceRequest, e.getMessage() );
				}
			}
			else if (e instanceof CommonException) {
				// This branch passes the exception's args into the message and sets code 400, so
				// the policy number held in the session can appear in the text; the OTP resources
				// localize without args.
				errorMessage = SwitchingUtil.getMessage( e.getMessage(), ((CommonException)e).getArgs(), locale );
				jsonResponse.put("code", 400);
				jsonResponse.put("errorMessage", errorMessage);
			}
			else {
				// Any other exception falls back to the failed-check-policy key, localized for the
				// body and also recorded as a session error.
				errorMessage = "failed-check-policy";
				jsonResponse.put("errorMessage", SwitchingUtil.getMessage( errorMessage, null, locale ));
				SessionErrors.add(resourceRequest, errorMessage);
			}
			
			if (Validator.isNotNull(resourceResponse)) {
				try {
					// Re-fetched in case the first getWriter call never ran; an IOException here
					// is ignored and leaves pw unchanged.
					pw = resourceResponse.getWriter();
				} catch (IOException e1) {

				}
			}
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
			return true;
		} finally {
			// Runs after the catch block's return too, so the writer is closed once on every path.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		return false;
	}

}
