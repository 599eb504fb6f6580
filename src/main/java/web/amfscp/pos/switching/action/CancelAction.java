/*
 * Handles the /cancel action of the switching portlet. After the security check, it drops the
 * switching form held in the application-scope portlet session and clears that form's drafted-page
 * marker. When no new policy number is given, it also deletes the stored draft. It then redirects
 * to the submit-policy URL for newPolicyNo, or else to the escaped redirectUrl, or else to the
 * default URL. On failure it logs the error, records an error message and redirects to
 * redirectUrl.
 */
package web.amfscp.pos.switching.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(immediate = true, property = { "mvc.command.name=/cancel",
		"javax.portlet.name=amfscp_pos_switching_web_portlet" }, service = MVCActionCommand.class)
public class CancelAction extends BaseMVCActionCommand {
	private static Log log = LogFactoryUtil.getLog(CancelAction.class);

	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		try {
			SecurityHandlerUtil.check(actionRequest, actionResponse, true);
			ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			themeDisplay.getUser();

			String policyNo = ParamUtil.getString(actionRequest, "newPolicyNo");
			String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));
			PortletSession psession = actionRequest.getPortletSession();

			// When checkSession yields no form, the session and draft cleanup is skipped and only
			// the message and redirect steps run.
			SwitchingDto dto = SwitchingFormUtil.checkSession(psession);
			if (Validator.isNotNull(dto)) {
				// dto is still usable after the removal because it is a local reference. Its
				// policy number and switching id drive the two cleanup calls below.
				psession.removeAttribute("posSwitchingForm", PortletSession.APPLICATION_SCOPE);
				SwitchingFormUtil.clearDraftedPage(psession, dto.getPolicyNo());

				// When newPolicyNo is set, the stored draft is kept and only the session copy is
				// dropped. Only an empty newPolicyNo deletes the draft through its switching id.
				if(Validator.isNull(policyNo))
				{
					SwitchingFormUtil.deleteDraft(actionRequest, dto.getSwitchingId());
					SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
				}
			}
			
			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);

			String nextURL = "";
			// The first matching choice wins. For example, newPolicyNo=P1 goes to the
			// submit-policy URL for P1 even when redirectUrl is also set, and both empty give the
			// default URL.
			if(Validator.isNotNull(policyNo)) { nextURL = SwitchingUtil.getSubmitPolicyUrl(actionRequest, policyNo); }
			else if(Validator.isNotNull(redirectUrl)) { nextURL = redirectUrl; }
			else { nextURL = SwitchingUtil.getDefaultUrl(actionRequest); };
			
			sendRedirect(actionRequest, actionResponse, nextURL);

		} catch (Exception e) {
			log.error("Error while cancel topup lumpsum data: " + e.getMessage(), e);
			// A failed security check returns at once, adding no session messages and issuing no
			// redirect from here.
			if (e instanceof SecurityCheckException)
				return;
			if (e instanceof SwitchingException) {}
			else if (e instanceof CommonException) { SessionErrors.add(actionRequest, CommonException.class, e.getMessage()); }
			else { CommonUtil.errorMessage(actionRequest, "failed-cancel-topup"); }
			
			// The portal's default error message is hidden so that only the message added above is
			// shown. The user is then sent back to the escaped redirectUrl parameter rather than
			// to any computed URL.
			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);
			
			String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));

			sendRedirect(actionRequest, actionResponse, redirectUrl);
		}
	}
}
