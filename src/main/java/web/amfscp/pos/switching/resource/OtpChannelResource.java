/*
 * Handles the /otpChannel resource command: stores the delivery channel the user picked on the
 * switching form kept in the portlet session, then issues a one-time code. After the security
 * check, SwitchingFormUtil.checkSession supplies the form, the channel parameter and a false
 * verified flag are written onto it, the form is saved back under posSwitchingForm in application
 * scope, and SwitchingFormUtil.generateOtp is called with an expiry from
 * SwitchingUtil.getOtpExpiredTime(true). Success replies {"status":200}; failures reply status 500
 * with an errorMessage and, for security or switching errors, a code.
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
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/otpChannel", }, service = MVCResourceCommand.class)
public class OtpChannelResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(OtpChannelResource.class);
	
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
			// Every later step works on this one session form object; the channel, the flag and
			// the OTP generation all take it.
			SwitchingDto dto = SwitchingFormUtil.checkSession( psession );
			
			// ParamUtil returns an empty string when the channel parameter is missing, and that
			// empty value is stored on the form as is.
			String channel = ParamUtil.getString(resourceRequest, "channel");			
			dto.setChannel( channel );
			dto.setVerified( false );
			// Because the form is saved before generateOtp, the new channel and the cleared flag
			// stay in the session even if OTP generation then throws.
			psession.setAttribute( "posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE );
			
			// This command passes true to the expiry lookup, while ResendOtpResource passes false.
			int expiredTimeout = SwitchingUtil.getOtpExpiredTime( true );
			SwitchingFormUtil.generateOtp( resourceRequest, psession, dto, expiredTimeout, locale );
		    
		    JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
		    jsonResponse.put("status", 200);
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

		} catch (Exception e) {
			log.error("Error while submit otp channel switching: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			
			String errorMessage = "";
			if (e instanceof SecurityCheckException) {
				// Security and switching failures both carry the SC_SESSION_LOST code; the
				// security message is sent without localization.
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}
			else if (e instanceof SwitchingException) {
				errorMessage = SwitchingUtil.getMessage( e.getMessage(), null, locale );
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				// The raw message key, not the localized text, is also handed to
				// sendErrorToSession, and only when it is non-empty.
				if (Validator.isNotNull(e.getMessage())) {
					SwitchingUtil.sendErrorToSession( resourceRequest, e.getMessage() );
				}
			}
			else if (e instanceof CommonException) {
				// A CommonException is localized without its arguments and gets no code field.
				errorMessage = SwitchingUtil.getMessage( e.getMessage(), null, locale );
				jsonResponse.put("errorMessage", errorMessage);
			}
			else {
				// Any other exception falls back to the failed-send-otp key, localized for the
				// body and also recorded as a session error.
				errorMessage = "failed-send-otp";
				jsonResponse.put("errorMessage", SwitchingUtil.getMessage( errorMessage, null, locale ));
				SessionErrors.add(resourceRequest, errorMessage);
			}
			
			if (Validator.isNotNull(resourceResponse)) {
				try {
					// Re-fetched in case the first getWriter call never ran; an IOException here
					// is ignored.
					pw = resourceResponse.getWriter();
				} catch (IOException e1) {

				}
			}
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
			return true;
		} finally {
			// Runs after either return, so the writer is flushed and closed on every path.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		return false;
	}

}
