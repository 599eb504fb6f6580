/*
 * Builds the view for the first step of a fund switching form, served by the portlet's /step1
 * render command. After a security check it issues a CSRF token and takes the switching form held
 * in the portlet session. It then reads limits and notes from settings and web content, orders the
 * funds, and puts everything on the request as attributes for /step1.jsp. A SwitchingException
 * sends the user to /redirect.jsp after an error is recorded for the default page. A
 * SecurityCheckException yields /error.jsp, and any other exception leaves the returned path
 * blank.
 */
package web.amfscp.pos.switching.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.enums.AllocationTypeEnum;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(
		immediate = true,
	    property = {
	        "javax.portlet.name=amfscp_pos_switching_web_portlet",
	        "mvc.command.name=/step1"
	    },
	    service = MVCRenderCommand.class
)
public class Step1Render implements MVCRenderCommand {

	private static final Log log = LogFactoryUtil.getLog(Step1Render.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {

		// Stays blank unless the whole try block completes or a SwitchingException is caught, so
		// other failures return an empty view path.
		String redirectUrl = StringPool.BLANK;
		
		try {

			// Runs first so that a failed check, which surfaces as a SecurityCheckException, stops
			// the render before any session data is read.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);

			// Get theme display
			ThemeDisplay themeDisplay =  (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			themeDisplay.getUser();
			
			// Set authToken
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);

			// Get session
			PortletSession psession = renderRequest.getPortletSession();
			
			// Check session
			SwitchingDto dto = SwitchingFormUtil.checkSession(psession);
			
			String fundImportantNote = SwitchingUtil.getWebContentByTitle("fund-important-note", themeDisplay);
			int maxFunds = SwitchingUtil.getSettingsParamIntValue("MAX_ALLOWED_FUNDS");
			int allocPercentage = SwitchingUtil.getSettingsParamIntValue("ALLOCATION_PERCENTAGE");
			int totalAlloc = SwitchingUtil.getSettingsParamIntValue("TOTAL_ALLOCATION");
			String backUrl = SwitchingUtil.getDefaultUrl(renderRequest);
			// Back and close both point to the same default URL.
			String closeUrl = SwitchingUtil.getDefaultUrl(renderRequest);
			
			boolean hasSuccessDraft = SessionMessages.contains(renderRequest, "success-save-draft");
			String successArgs = null;
			if (hasSuccessDraft) {
				successArgs = SessionMessages.get(renderRequest, "success-save-draft").toString();
			}
			
			// Page number of the saved draft for this policy; drafted is true when the draft
			// reached at least page 1.
			Integer savedDraft = SwitchingFormUtil.loadDraftedPage(psession, dto.getPolicyNo());
			boolean drafted = savedDraft >= PosSwitchingConstant.PAGE_1;
			
			boolean pocketCek = false;
			// The comparison ignores case: "Single" or "SINGLE" gives false, and any other pocket
			// value gives true.
			if (!dto.getPocket().equalsIgnoreCase("Single")) {
				pocketCek = true;
			}
			
			String switchingNote = SwitchingUtil.getWebContentByTitle("switching_note_topup_pay_opt_1", themeDisplay);

			// Sorts funds by allocation from largest to smallest, so allocations 20, 50, 30 become
			// 50, 30, 20, and writes the sorted list back into the form object.
			List<FundDto> finalResult = dto.getFunds().stream().sorted(Comparator.comparing(FundDto::getAllocation).reversed()).collect(Collectors.toList());			
			dto.setFunds(finalResult);
			
			renderRequest.setAttribute("dto", dto);
			renderRequest.setAttribute("allocationTypes", AllocationTypeEnum.values());
			renderRequest.setAttribute("currentFunds", dto.getCurrentFunds());
			renderRequest.setAttribute("switchingNote", switchingNote);
			renderRequest.setAttribute("fundImportantNote", fundImportantNote);
			renderRequest.setAttribute("backUrl", backUrl);
			renderRequest.setAttribute("closeUrl", closeUrl);
			renderRequest.setAttribute("othersVal", "OTHERS");
			renderRequest.setAttribute("allocPercentage", allocPercentage);
			renderRequest.setAttribute("maxFunds", maxFunds);
			renderRequest.setAttribute("totalAlloc", totalAlloc);
			
			// Takes two message arguments, the ALLOCATION_PERCENTAGE and TOTAL_ALLOCATION settings
			// in that order; with settings 5 and 100 the arguments are "5" and "100".
			String errAllocation = SwitchingUtil.getMessage("error-allocation-value", new String[] {String.valueOf(allocPercentage), String.valueOf(totalAlloc)}, themeDisplay.getLocale());
			renderRequest.setAttribute("errAllocation", errAllocation);
			
			String errTotalAllocation = SwitchingUtil.getMessage("error-total-allocation-value", new String[] {String.valueOf(totalAlloc)}, themeDisplay.getLocale());
			renderRequest.setAttribute("errTotalAllocation", errTotalAllocation);
			
			String errMaxFunds = SwitchingUtil.getMessage("error-max-fund", new String[] {String.valueOf(maxFunds)}, themeDisplay.getLocale());
			renderRequest.setAttribute("errMaxFunds", errMaxFunds);
			
			renderRequest.setAttribute("pocket", pocketCek);
			renderRequest.setAttribute("successArgs", successArgs);
			renderRequest.setAttribute("drafted", drafted);
			
			redirectUrl = "/step1.jsp";

		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			log.error("Error while rendering switching step1, error: " + e.getMessage());

			if (e instanceof SwitchingException) {
				SwitchingUtil.redirectErrorToDefault(renderRequest, e.getMessage());
				redirectUrl = "/redirect.jsp";
			}
			
			// Checked after the SwitchingException branch; a security failure returns the error
			// page directly instead of the shared return below.
			if (e instanceof SecurityCheckException) {
				return "/error.jsp";
			}
		}
		
		return redirectUrl;
	}

}
