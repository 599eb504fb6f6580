/*
 * Renders the confirmation page for a finished switching request at /success. It checks security,
 * issues a CSRF token, builds a transaction code from the session form's policy number and stores
 * it in application scope. It then refuses the page unless the form is marked successful. On
 * success the code is read back for /success.jsp and the form attribute is removed from the
 * session.
 */
package web.amfscp.pos.switching.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.util.StringPool;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(
		immediate = true,
	    property = {
	        "javax.portlet.name=amfscp_pos_switching_web_portlet",
	        "mvc.command.name=/success"
	    },
	    service = MVCRenderCommand.class
	)
public class SuccessRender implements MVCRenderCommand {

	private Log log = LogFactoryUtil.getLog(this.getClass());
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		
		String redirectUrl = StringPool.BLANK;
		
		try {
			
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			
			// Set authToken
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);

			// Get session
			PortletSession psession = renderRequest.getPortletSession(true);
			
			// Check session
			SwitchingDto dto = SwitchingFormUtil.checkSession(psession);
			
			// Set transaction code
			String text = "switching";
			String sharedSession = "LIFERAY_SHARED_";
			// For policy number "A123" the code is "switching[A123]".
			String trxCode = text.concat("[").concat(dto.getPolicyNo().concat("]"));
			// Stored before the success check, so the code is written even when the transaction is
			// then rejected.
			psession.setAttribute(sharedSession + "trxCode", trxCode, PortletSession.APPLICATION_SCOPE);
			
			// Handle non success trx
			if (!Boolean.TRUE.equals(dto.getIsSuccess())) {
				throw new SwitchingException("no-success-transaction");
			}
			
			// Reads back the value just stored, so the page's trxCode equals the code built above.
			String shared = (String)psession.getAttribute(sharedSession + "trxCode", PortletSession.APPLICATION_SCOPE);
			
			renderRequest.setAttribute("trxCode", shared);
			// Reached only on success; a rejected transaction leaves the form in the session.
			psession.removeAttribute("posSwitchingForm", PortletSession.APPLICATION_SCOPE);
			redirectUrl = "/success.jsp";
			
		} catch (Exception e) {
			log.error("Error while rendering switching success, error: " + e.getMessage());
			
			if (e instanceof SwitchingException) {
				SwitchingUtil.redirectErrorToDefault(renderRequest, e.getMessage());
				// A SwitchingException, including the one raised for an unsuccessful transaction,
				// still returns /success.jsp after the error is recorded for the default page.
				redirectUrl = "/success.jsp";
			}
			
			if (e instanceof SecurityCheckException) {
				return "/error.jsp";
			}
		}
		
		return redirectUrl;
	}

}
