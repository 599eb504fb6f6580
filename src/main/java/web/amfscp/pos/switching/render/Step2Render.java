/*
 * Builds the view for the second step of the fund switching form, served by the /step2 render
 * command. After the security check and CSRF token it loads the session form and the tax country
 * parameters. It also builds download URLs for four tax templates and prepares the USA and non-USA
 * tax report file lists, either fresh from parameters or from the session with names localized.
 * Upload limits, OTP expiry times, messages and draft state are then set as request attributes for
 * /step2.jsp. Error handling matches step 1: /redirect.jsp on a SwitchingException, /error.jsp on
 * a SecurityCheckException, a blank path otherwise.
 */
package web.amfscp.pos.switching.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.DocumentMediaUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.dto.SwitchingFileDto;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(
		immediate = true,
	    property = {
	        "javax.portlet.name=amfscp_pos_switching_web_portlet",
	        "mvc.command.name=/step2"
	    },
	    service = MVCRenderCommand.class
)
public class Step2Render implements MVCRenderCommand {

	private static final Log log = LogFactoryUtil.getLog(Step2Render.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {

		String redirectUrl = StringPool.BLANK;
		
		try {

			// Runs first so that a failed check stops the render before any session data is read.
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
			
			// Get tax countries from parameter maintenance
			List<ParameterMaintenance> taxCountries = SwitchingUtil.getListParameter("TAX_COUNTRY");
			// These four stay null if the template lookup below fails, so the page receives null
			// for any form URL that could not be built.
			String taxAgreementFormUrl = null;
			String taxAgreementForm1Url = null;
			String w9FormUrl = null;
			String w8benFormUrl = null;
			
			// Failures here are swallowed so missing templates never stop the step. Lookups run in
			// order, so if FormW9.pdf is missing the two tax agreement URLs are already set while
			// w9FormUrl and w8benFormUrl stay null.
			try {
				ServiceContext serviceContext = ServiceContextFactory.getInstance(DLFolder.class.getName(), renderRequest);
				// Resolves the "Tax Report Template" folder under the configured root folder in
				// the current site; the four files are then looked up by exact title in that
				// folder.
				Folder folder = DocumentMediaUtil.checkFolder(PosSwitchingConstant.rootFolderId, "Tax Report Template", themeDisplay.getScopeGroupId(), themeDisplay.getUserId(), serviceContext);
				
				FileEntry taxAgreementFile = DLAppLocalServiceUtil.getFileEntry(themeDisplay.getScopeGroupId(), folder.getFolderId(), "Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Perorangan.pdf");
				taxAgreementFormUrl = DocumentMediaUtil.generateURL(taxAgreementFile.getFileEntryId(), true);
				
				FileEntry taxAgreementFile1 = DLAppLocalServiceUtil.getFileEntry(themeDisplay.getScopeGroupId(), folder.getFolderId(), "Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Badan Usaha.pdf");
				taxAgreementForm1Url = DocumentMediaUtil.generateURL(taxAgreementFile1.getFileEntryId(), true);
				
				FileEntry w9File = DLAppLocalServiceUtil.getFileEntry(themeDisplay.getScopeGroupId(), folder.getFolderId(), "FormW9.pdf");
				w9FormUrl = DocumentMediaUtil.generateURL(w9File.getFileEntryId(), true);
				
				FileEntry w8benFile = DLAppLocalServiceUtil.getFileEntry(themeDisplay.getScopeGroupId(), folder.getFolderId(), "Form W-8BEN Certificate of Foreign Status of Beneficial Owner for United States Tax Withholding and Reporting (Individuals) v2014-02.pdf");
				w8benFormUrl = DocumentMediaUtil.generateURL(w8benFile.getFileEntryId(), true);
			} catch (Exception e) { }

			// Get tax report USA library from session/parameter
			List<SwitchingFileDto> taxReportUSAFiles = dto.getTaxReportUSAFiles();
			// When the session form holds no USA tax report entries, the list is built fresh from
			// the TAX_REPORT_USA parameters. Otherwise the entries kept in the session are reused
			// and only their display names are refreshed for the current locale, so other state
			// carried in them survives across renders.
			if (ListUtil.isEmpty(taxReportUSAFiles)) {
				List<ParameterMaintenance> taxReportUSAParams = SwitchingUtil.getListParameter("TAX_REPORT_USA");
				taxReportUSAFiles = this.loadFromParameters(taxReportUSAParams, themeDisplay);
			} else {
				taxReportUSAFiles = this.loadParamNameLocale(taxReportUSAFiles, "TAX_REPORT_USA", themeDisplay);
			}
			
			// Get tax report non-USA library from session/parameter
			List<SwitchingFileDto> taxReportNonUSAFiles = dto.getTaxReportNonUSAFiles();
			// Same choice as for the USA list, using the TAX_REPORT_NON_USA parameter group.
			if (ListUtil.isEmpty(taxReportNonUSAFiles)) {
				List<ParameterMaintenance> taxReportNonUSAParams = SwitchingUtil.getListParameter("TAX_REPORT_NON_USA");
				taxReportNonUSAFiles = this.loadFromParameters(taxReportNonUSAParams, themeDisplay);
			} else {
				taxReportNonUSAFiles = this.loadParamNameLocale(taxReportNonUSAFiles, "TAX_REPORT_NON_USA", themeDisplay);
			}
			
			String currentUrl = themeDisplay.getURLCurrent();
			// The back link leads to step 1.
			String backUrl = SwitchingUtil.getStep1Url(renderRequest);
			boolean hasSuccessDraft = SessionMessages.contains(renderRequest, "success-save-draft");
			String successArgs = null;
			if (hasSuccessDraft) {
				successArgs = SessionMessages.get(renderRequest, "success-save-draft").toString();
			}
			String termsCondsJa = SwitchingUtil.getWebContentByTitle("switching-redirection-statement", themeDisplay);
			
			long fileSizeLimit = SwitchingUtil.getPosSettingsParamLongValue("FILE_SIZE_LIMIT");
			
			// Two OTP expiry times, one requested with true and one with false, are passed to the
			// page as fstExpTimeout and expTimeout.
			int fstExpTimeout = SwitchingUtil.getOtpExpiredTime(true);
			int expTimeout = SwitchingUtil.getOtpExpiredTime(false);
			
			Integer savedDraft = SwitchingFormUtil.loadDraftedPage(psession, dto.getPolicyNo());
			// True only when the saved draft reached page 2 or later, so a draft saved on page 1
			// shows as not drafted here.
			boolean drafted = savedDraft >= PosSwitchingConstant.PAGE_2;
			
			renderRequest.setAttribute("dto", dto);
			renderRequest.setAttribute("currentFunds", dto.getCurrentFunds());
			renderRequest.setAttribute("taxCountries", taxCountries);
			
			renderRequest.setAttribute("taxAgreementFormUrl", taxAgreementFormUrl);
			renderRequest.setAttribute("taxAgreementForm1Url", taxAgreementForm1Url);
			renderRequest.setAttribute("w9FormUrl", w9FormUrl);
			renderRequest.setAttribute("w8benFormUrl", w8benFormUrl);
			
			renderRequest.setAttribute("usaCountry", TaxCountriesEnum.USA.getKey());
			renderRequest.setAttribute("taxReportUSAFiles", taxReportUSAFiles);
			renderRequest.setAttribute("taxReportNonUSAFiles", taxReportNonUSAFiles);
			
			renderRequest.setAttribute("termsCondsJa", termsCondsJa);
			renderRequest.setAttribute("fileSizeLimit", fileSizeLimit);
			// The filename limit is passed to the page and also used in the error message.
			renderRequest.setAttribute("maxFileNameLength", PosSwitchingConstant.MAX_FILENAME_LENGTH);
			
			renderRequest.setAttribute("fstExpTimeout", fstExpTimeout);
			renderRequest.setAttribute("expTimeout", expTimeout);
			
			// The single message argument is the filename limit as text.
			String errorMaxFNameLen = SwitchingUtil.getMessage("error-filename-length", new String[] {String.valueOf(PosSwitchingConstant.MAX_FILENAME_LENGTH)}, themeDisplay.getLocale());
			renderRequest.setAttribute("errorMaxFNameLen", errorMaxFNameLen);
			renderRequest.setAttribute("currentUrl", currentUrl);
			renderRequest.setAttribute("backUrl", backUrl);
			renderRequest.setAttribute("successArgs", successArgs);
			renderRequest.setAttribute("drafted", drafted);
			
			redirectUrl = "/step2.jsp";

		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			log.error("Error while rendering switching step2, error: " + e.getMessage());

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
	
	// Turns each parameter into a file entry with only the parameter id, code and localized name
	// set. The two leading ids are 0 and the last two fields are null. Null or empty params give
	// an empty list. If an exception occurs partway, the entries built so far are returned.
	private List<SwitchingFileDto> loadFromParameters(List<ParameterMaintenance> params, ThemeDisplay themeDisplay) {
		List<SwitchingFileDto> files = new ArrayList<>();
		try {
			if (ListUtil.isNotEmpty(params)) {
				files = new ArrayList<>();
				for (ParameterMaintenance x : params) {
					SwitchingFileDto tf = new SwitchingFileDto(0L, 0L, x.getParameterMaintenanceId(), x.getParamCode(), x.getParamName(themeDisplay.getLocale()), null, null);
					files.add(tf);
				}			
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return files;
	}
	
	// Updates the names of the given entries in place and returns the same list. Each entry's code
	// is looked up in the parameter group named by group, and entries with no matching parameter
	// keep their old name. Any exception is logged and ends the loop, so entries from that point
	// on keep their previous names.
	private List<SwitchingFileDto> loadParamNameLocale(List<SwitchingFileDto> files, String group, ThemeDisplay themeDisplay) {
		try {
			if (ListUtil.isNotEmpty(files)) {
				ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(group);
				for (int i = 0; i < files.size(); i++) {
					// The lookup needs both the group's own id and its site group id, together
					// with the entry's code.
					ParameterMaintenance p = ParameterMaintenanceLocalServiceUtil.findByCode(pg.getParameterMaintenanceGroupId(), pg.getGroupId(), files.get(i).getCode());
					if (p != null) {
						files.get(i).setParamName(p.getParamName(themeDisplay.getLocale()));
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return files;
	}
	
}
