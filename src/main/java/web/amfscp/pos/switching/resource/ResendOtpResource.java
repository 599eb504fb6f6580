/*
 * Handles the /resendOtp resource command: issues a fresh one-time code for the switching form
 * already held in the portlet session. It loads the form through SwitchingFormUtil.checkSession,
 * sets its verified flag to false, saves it back under posSwitchingForm in application scope, and
 * calls SwitchingFormUtil.generateOtp with an expiry from SwitchingUtil.getOtpExpiredTime(false).
 * Success replies {"status":200}; failures reply status 500 with an errorMessage and, for security
 * or switching errors, the SC_SESSION_LOST code.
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
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/resendOtp", }, service = MVCResourceCommand.class)
public class ResendOtpResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(ResendOtpResource.class);
	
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
			
			PortletSession psession = resourceRequest.getPortletSession();
			// Unlike OtpChannelResource, no channel parameter is read, so whatever channel the
			// form already holds is left unchanged.
			SwitchingDto dto = SwitchingFormUtil.checkSession( psession );
			
			// The flag is set to false and the form saved before generation, so the session holds
			// an unverified form even if generateOtp throws.
			dto.setVerified( false );
			psession.setAttribute( "posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE );
			
			// The resend passes false to the expiry lookup, where the channel selection passes
			// true.
			int expiredTimeout = SwitchingUtil.getOtpExpiredTime( false );
			SwitchingFormUtil.generateOtp( resourceRequest, psession, dto, expiredTimeout, locale );
		    
		    JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
		    jsonResponse.put("status", 200);
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

		} catch (Exception e) {
			log.error("Error while resend otp switching: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			
			String errorMessage = "";
			if (e instanceof SecurityCheckException) {
				// A security failure gets the SC_SESSION_LOST code and its message is sent without
				// localization.
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}
			else if (e instanceof SwitchingException) {
				errorMessage = SwitchingUtil.getMessage( e.getMessage(), null, locale );
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				// sendErrorToSession receives the raw message key, and only when that key is
				// non-empty.
				if (Validator.isNotNull(e.getMessage())) {
					SwitchingUtil.sendErrorToSession( resourceRequest, e.getMessage() );
				}
			}
			else if (e instanceof CommonException) {
				// A CommonException is localized without arguments and gets no code field.
				errorMessage = SwitchingUtil.getMessage( e.getMessage(), null, locale );
				jsonResponse.put("errorMessage", errorMessage);
			}
			else {
				// Any other exception falls back to the failed-resend-otp key, used both for the
				// localized body and as a session error.
				errorMessage = "failed-resend-otp";
				jsonResponse.put("errorMessage", SwitchingUtil.getMessage( errorMessage, null, locale ));
				SessionErrors.add(resourceRequest, errorMessage);
			}
			
			if (Validator.isNotNull(resourceResponse)) {
				try {
					// Re-fetched in case the first getWriter call never ran; an IOException is
					// ignored.
					pw = resourceResponse.getWriter();
				} catch (IOException e1) {

				}
			}
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
			return true;
		} finally {
			// Runs after the catch block's return as well, closing the writer on success and error
			// alike.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		// Reached only when no exception was thrown, after the success body is written.
		return false;
	}

}
