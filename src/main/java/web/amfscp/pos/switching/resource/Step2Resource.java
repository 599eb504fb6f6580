/*
 * Handles the step-two submission of a switching or redirection form and answers with a JSON body
 * holding status 200 or 500. It checks the session, then copies the tax-report fields and any
 * posted tax files into the SwitchingDto kept in the portlet session. It derives the OTP work type
 * from the allocation type and stores the dto back in the session. Unless the request is a draft
 * cancel, it requires the agreement flag and a valid captcha. It then saves the draft pages and
 * writes an audit record. On a draft cancel it also drops the session form and the drafted-page
 * marker. Exceptions are mapped to localized error messages.
 */
package web.amfscp.pos.switching.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.DocumentMediaUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.enums.POSTransactionEnum;

import com.liferay.document.library.kernel.exception.FileSizeException;
import com.liferay.portal.kernel.captcha.CaptchaException;
import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.model.SwitchingFile;
import svc.amfscp.pos.switching.service.SwitchingFileLocalServiceUtil;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.dto.SwitchingFileDto;
import web.amfscp.pos.switching.enums.AllocationTypeEnum;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

/**
 * Registered for the switching portlet under command "/submit_step2", so resource URLs carrying
 * that command id are routed to this class.
 */
@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/submit_step2" }, service = MVCResourceCommand.class)
public class Step2Resource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(Step2Resource.class);

	// Returns false after the success path and true after an exception has been turned into an
	// error response.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		try {
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			//check session & throw 421 if fail
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			// ParamUtil falls back to false when the parameter is missing, so an absent checkbox
			// counts as not agreed.
			Boolean agreeTermAndCondition = ParamUtil.getBoolean(resourceRequest, "agreeTermAndCondition");
			PortletSession psession = resourceRequest.getPortletSession();
			SwitchingDto dto = SwitchingFormUtil.checkSession(psession);
			// A missing "pk" gives 0, which the audit step below records as CREATE rather than
			// UPDATE.
			long switchingId = ParamUtil.getLong(resourceRequest, "pk");
			boolean isDraft = ParamUtil.getBoolean(resourceRequest, "isDraft");
			boolean isCancel = ParamUtil.getBoolean(resourceRequest, "isCancel");
			boolean foreignTaxReport = ParamUtil.getBoolean(resourceRequest, "foreignTaxReport");
			String tin = ParamUtil.getString(resourceRequest, "tin");
			String taxCountry = ParamUtil.getString(resourceRequest, "taxCountry");

			// These are the number of file rows posted for each list. They are 0 when absent,
			// which skips file parsing for that list.
			int taxReportUSAFiles_ = ParamUtil.getInteger(resourceRequest, "taxReportUSAFiles_");
			int taxReportNonUSAFiles_ = ParamUtil.getInteger(resourceRequest, "taxReportNonUSAFiles_");

			// Turning the foreign tax report off clears the TIN and tax country held in the
			// session dto.
			if (foreignTaxReport) {
				dto.setValues(foreignTaxReport, tin, taxCountry);
			}else {
				//set tin & taxCountry as empty if foreign tax report change to false
				dto.setValues(foreignTaxReport, null, null);
			}

			// Both lists stay null when the foreign tax report is off or no rows were posted for
			// the chosen branch.
			List<SwitchingFileDto> taxReportUSAFiles = null;
			List<SwitchingFileDto> taxReportNonUSAFiles = null;
			if (dto.getForeignTaxReport()) {
				// Only one list is parsed. For example, with taxCountry equal to the USA key,
				// taxReportUSAFiles_=0 and taxReportNonUSAFiles_=2, the first test fails and the
				// else-if reads two rows with prefix "trnuf". The dto's current list is passed in
				// so that rows with a known code reuse their earlier entry.
				if (dto.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()) && taxReportUSAFiles_ > 0) {
					taxReportUSAFiles = getFileParameters(resourceRequest, dto.getTaxReportUSAFiles(),
							taxReportUSAFiles_, "truf");
				} else if (taxReportNonUSAFiles_ > 0) {
					taxReportNonUSAFiles = getFileParameters(resourceRequest, dto.getTaxReportNonUSAFiles(),
							taxReportNonUSAFiles_, "trnuf");
				}
			}

			dto.setValues(taxReportUSAFiles, taxReportNonUSAFiles);
			
			// The match is case-insensitive, and any allocation type other than the switching or
			// redirection key falls back to SWITCHING_REDIRECTION.
			POSTransactionEnum transEnum = null;
			if(dto.getAllocationType().equalsIgnoreCase(AllocationTypeEnum.SWITCHING.getKey())) {
				transEnum = POSTransactionEnum.SWITCHING;
			}else if(dto.getAllocationType().equalsIgnoreCase(AllocationTypeEnum.REDIRECTION.getKey())) {
				transEnum = POSTransactionEnum.REDIRECTION;
			}else {
				transEnum = POSTransactionEnum.SWITCHING_REDIRECTION;
			}
			
			String workTypeLocal = transEnum.getWorkType();
			// When no maintained parameter exists for the work type, the raw work type string
			// itself becomes the OTP work type.
			ParameterMaintenance p = SwitchingUtil.getParamWorkType(workTypeLocal);
			String otpWorkType = (p != null) ? p.getDescription() : workTypeLocal;
			dto.setOtpWorkType(otpWorkType);
			
			// The dto goes into application scope before validation and captcha, so entered values
			// stay in the session even when a later check throws.
			psession.setAttribute("posSwitchingForm", dto,PortletSession.APPLICATION_SCOPE);

			// Any exception thrown by file validation is handled by the catch block below, and
			// both lists are checked.
			SwitchingFormUtil.validateFile(dto.getTaxReportUSAFiles(), themeDisplay);
			SwitchingFormUtil.validateFile(dto.getTaxReportNonUSAFiles(),themeDisplay);

			// Only the combination of isDraft and isCancel skips the agreement and captcha checks.
			boolean isDraftWthCancel = (isDraft && isCancel);
			boolean isCaptchaValid = true;
			if (!isDraftWthCancel) {
				if (!agreeTermAndCondition) {
					throw new CommonException("error-check-agreement");
				}
				// A captcha failure is rethrown as a CommonException carrying a language key, so
				// the catch block can localize it.
				try {
					CaptchaUtil.check(resourceRequest);
				} catch (CaptchaException e) {
					log.info("Error captcha not valid.");
					isCaptchaValid = false;
					throw new CommonException("captcha-verification-failed");
				}
			}

			// isCaptchaValid is set to false only just before a throw, so reaching this line means
			// the captcha passed or was skipped.
			if (isCaptchaValid) {
				// The page-one save runs only when the stored draft page is below PAGE_1. A draft
				// already past page one is therefore saved again only for page two.
				Switching switching = SwitchingFormUtil.saveDraft(resourceRequest, dto, switchingId);
				if (switching.getDraftPage() < PosSwitchingConstant.PAGE_1) {
					switching = SwitchingFormUtil.saveDraft1(resourceRequest, dto, switching);
				}
				switching = SwitchingFormUtil.saveDraft2(resourceRequest, dto, switching);

				// A posted pk above 0 means an existing record and is logged as UPDATE. The
				// audited id is taken from the saved entity, not from the request.
				String auditAction = (switchingId > 0)?"UPDATE":"CREATE";
				AuditTrailLocalServiceUtil.saveAuditTrail(resourceRequest,
						Switching.class.getSimpleName(),
						String.valueOf(switching.getSwitchingId()),
						switching,
						auditAction);
				
				// The session message with the hide-default-success suffix stops the portal from
				// adding its default success banner for this portlet.
				SwitchingFormUtil.doAfterSaveDraft(resourceRequest, psession, switching, dto, PosSwitchingConstant.PAGE_2);
				SessionMessages.add(resourceRequest,
						PortalUtil.getPortletId(resourceRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
			}

			// The cancel path still saves the draft above, then removes the form from the session
			// and clears the drafted page for the policy.
			if (isDraftWthCancel) {
				// remove session if cancel
				psession.removeAttribute("posSwitchingForm",PortletSession.APPLICATION_SCOPE);
				SwitchingFormUtil.clearDraftedPage(psession, dto.getPolicyNo());
			}

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);

			pw.println(jsonResponse.toString());
		} catch (Exception e) {
			log.error("Error while submit topup lumpsum data: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			if (e instanceof SecurityCheckException) {
				// this exception returns code 421
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof SwitchingException) {
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
				if (Validator.isNotNull(e.getMessage())) {
					SwitchingUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			} else if (e instanceof CommonException || e instanceof FileSizeException) {
				// Both CommonException and FileSizeException messages are treated as language
				// keys, and the localized text is also added to SessionErrors.
				String errorMessage = SwitchingUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("errorMessage", errorMessage);
				SessionErrors.add(resourceRequest, CommonException.class, errorMessage);
			} else {
				String errorMessage = SwitchingUtil.getMessage("failed-submit-topup", null, locale);
				jsonResponse.put("errorMessage", errorMessage);
				SessionErrors.add(resourceRequest, "failed-submit-topup");
			}

			pw.println(jsonResponse.toString());

			return true;
		} finally {
			// The writer is flushed and closed on both the success and the error path.
			pw.flush();
			pw.close();
		}

		return false;
	}
	
	// Builds one SwitchingFileDto per posted row index from 0 to fileCounts-1, reading fields
	// named prefix+field+index. For example, prefix "truf" with i=0 reads "trufSwitchingFileId0"
	// and "trufFileName0", plus the upload part "truf0".
	private List<SwitchingFileDto> getFileParameters(PortletRequest request,  List<SwitchingFileDto> oldFiles, int fileCounts, String prefixParam) 
	throws Exception{
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(request);
		List<SwitchingFileDto> files = new ArrayList<>();
		if(fileCounts > 0) {
			for(int i = 0; i < fileCounts; i++) {
				long id = ParamUtil.getLong(request, prefixParam+"SwitchingFileId"+i);		
				long fileEntryId = ParamUtil.getLong(request, prefixParam+"FileEntryId"+i);		
				long paramId = ParamUtil.getLong(request, prefixParam+"ParamId"+i);
				String code = ParamUtil.getString(request,prefixParam+"Code"+i);
				String paramName = ParamUtil.getString(request,prefixParam+"ParamName"+i);
				String fileName = ParamUtil.getString(request,prefixParam+"FileName"+i);
				File file = uploadRequest.getFile(prefixParam+i);
				
				// When an earlier entry has the same code, the first match is reused with its
				// state intact. Otherwise a new dto is built from this row's parameters.
				List<SwitchingFileDto> matchFiles = new ArrayList<>();
				if(ListUtil.isNotEmpty(oldFiles)) {
					matchFiles = oldFiles.stream().filter(x -> x.getCode().equals(code)).collect(Collectors.toList());										
				}
				
				SwitchingFileDto tf = new SwitchingFileDto();
				
				if(!matchFiles.isEmpty()) {
					tf = matchFiles.get(0);					
				}else {
					tf = new SwitchingFileDto(id, fileEntryId, paramId, code, paramName, file, fileName);					
				}
				
				// edit mode, use old file
				if(id > 0 && (file == null || !FileUtil.exists(file))  ) {
	        		SwitchingFile switchingFile = SwitchingFileLocalServiceUtil.getSwitchingFile(id);
	        		if(SwitchingLocalServiceUtil.getSwitching(switchingFile.getSwitchingId()).getUserId() != ((ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY)).getUserId()) {
	        			throw new CommonException("error-switching-file-not-exist");
	        		}
	        		// Stored data replaces the entry only if it holds no file or its name equals
	        		// the stored name. An entry holding a different uploaded file keeps that file.
	        		if(tf.getFile() == null || tf.getFileName().equals(switchingFile.getFileName())) {
		        		tf.setFile(null);
		        		tf.setFileName(switchingFile.getFileName());
		        		tf.setExtension(FileUtil.getExtension(switchingFile.getFileName()));
		                String base64 = DocumentMediaUtil.getBase64ByFileEntryId(switchingFile.getFileEntryId());
		        		tf.setBase64(base64);
	        		}
	        	}else if(file != null && FileUtil.exists(file)) {
	        		tf.setFile(file);
					tf.setFileName(fileName);
	        		tf.setExtension(FileUtil.getExtension(fileName));
	        		tf.setSize(file.length());
	        		String base64 = DocumentMediaUtil.convertToBase64(file);
	        		tf.setBase64(base64);
	        	}
				
				// Every index adds exactly one entry, even when neither branch applied, so a
				// positive fileCounts gives a list of that size.
				files.add(tf);
			}
		}
		
		return files;
	}

}
