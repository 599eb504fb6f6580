/*
 * Handles a re-upload of tax reporting documents for an existing switching request and then
 * submits it again. reuploadSwitching loads the record named by the pk parameter and rejects it
 * unless it belongs to the current user. It then reads the posted file rows through
 * getFileParameters, matched against the files already stored, validates and saves them, rebuilds
 * the request from its draft and resubmits it. getFileParameters reads indexed request parameters
 * and reuses the stored file objects, attaching any newly uploaded file to them.
 */
package web.amfscp.pos.switching.util;

import api.common.amfscp.util.DocumentMediaUtil;

import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;

import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.model.SwitchingFund;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.dto.SwitchingFileDto;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;

public class SwitchingReuploadUtil {
	private static Log log = LogFactoryUtil.getLog(SwitchingReuploadUtil.class);

	public static SwitchingDto reuploadSwitching (PortletRequest request) throws Exception{
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		long pk=ParamUtil.getLong(request, "pk");
		Switching switching = null;
		try {
			if(pk > 0) {
				switching=SwitchingLocalServiceUtil.getSwitching(pk);	
			}
		} catch (NoSuchModelException e) {}
		// A record owned by another user fails with the same message as a missing one, so the
		// caller cannot tell the two apart.
		if(switching == null || switching.getUserId() != themeDisplay.getUserId())
			throw new Exception("error-switching-null");
		List<SwitchingFileDto> oldTaxReportUSAFiles=SwitchingFormUtil.loadSwitchingFiles(switching.getSwitchingId(), "TAX_REPORT_USA");
		List<SwitchingFileDto> oldTaxReportNonUSAFiles=SwitchingFormUtil.loadSwitchingFiles(switching.getSwitchingId(), "TAX_REPORT_NON_USA");
		
		// Posted row counts per group. ParamUtil yields 0 when a count is absent, and then no list
		// is built for that group.
		int taxReportUSAFiles_=ParamUtil.getInteger(request, "taxReportUSAFiles_");
		int taxReportNonUSAFiles_=ParamUtil.getInteger(request, "taxReportNonUSAFiles_");

		List<SwitchingFileDto> taxReportUSAFiles=null;
		List<SwitchingFileDto> taxReportNonUSAFiles=null;
		
		// At most one group is read, chosen by the stored tax country. Any list not built stays
		// null and is passed as null to validation and saving.
		if(switching.getForeignTaxReport()) {
			if(switching.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()) && taxReportUSAFiles_>0) {
				taxReportUSAFiles=getFileParameters(request,oldTaxReportUSAFiles,taxReportUSAFiles_,"truf");
			}
			else if(taxReportNonUSAFiles_>0) {
				taxReportNonUSAFiles=getFileParameters(request,oldTaxReportNonUSAFiles,taxReportNonUSAFiles_,"trnuf");
			}
		}

		SwitchingFormUtil.validateFile(taxReportUSAFiles, themeDisplay);
		SwitchingFormUtil.validateFile(taxReportNonUSAFiles, themeDisplay);
		 
		// Files go into a folder named policy number, underscore, switching id; for example, P1
		// and 42 give P1_42.
		String folderName=switching.getPolicyNo().concat(StringPool.UNDERLINE).concat(String.valueOf(switching.getSwitchingId()));

		SwitchingFormUtil.saveSwitchingFiles(request, switching, taxReportUSAFiles, "TAX_REPORT_USA", folderName);
		SwitchingFormUtil.saveSwitchingFiles(request, switching, taxReportNonUSAFiles, "TAX_REPORT_NON_USA", folderName);
		
		// The DTO is rebuilt from the stored draft, not from request fields, and then given the
		// current fund data.
		SwitchingDto dto=SwitchingFormUtil.loadDataFromDraft(switching, new SwitchingDto());
		SwitchingFormUtil.setCurrentFundData(dto);
		
		List<FundDto> funds=new ArrayList<>();
		// Each draft fund is copied into a FundDto from its stored id, code, allocation, amount,
		// units and additional flag, with null and 0.0 in the remaining positions.
		for(SwitchingFund draftFund : dto.getDraftFunds()) {
			FundDto f=new FundDto(draftFund.getSwitchingFundId(), draftFund.getFundCode(), null, draftFund.getAllocation(), null, 0.0, draftFund.getFundAmount(), draftFund.getTotalUnit(), draftFund.getIsAdditional(), true);
			funds.add(f);
		}
		dto.setFunds(funds);
		SwitchingFormUtil.submitSwitching(request, null, dto, true, themeDisplay.getLocale());
		return dto;
	}
	
	/**
	 * Rows are indexed from 0 to fileCounts-1, and each value is read as prefix + field + index.
	 * With prefix truf and index 0, the code is trufCode0 and the upload field is truf0.
	 */
	public static List<SwitchingFileDto> getFileParameters(PortletRequest request,List<SwitchingFileDto> oldFiles,int fileCounts,String prefixParam) throws Exception{
		UploadPortletRequest uploadRequest=PortalUtil.getUploadPortletRequest(request);
		List<SwitchingFileDto> files=new ArrayList<>();
			if(fileCounts>0) {
				for(int i=0;i<fileCounts;i++) {
					long fileId = ParamUtil.getLong(request, prefixParam.concat("FileId").concat(String.valueOf(i)));
					long fileEntryId = ParamUtil.getLong(request, prefixParam.concat("FileEntryId").concat(String.valueOf(i)));
					long paramId = ParamUtil.getLong(request, prefixParam.concat("ParamId").concat(String.valueOf(i)));
					String code = ParamUtil.getString(request, prefixParam.concat("Code").concat(String.valueOf(i)));
					String paramName = ParamUtil.getString(request, prefixParam.concat("ParamName").concat(String.valueOf(i)));
					String fileName = ParamUtil.getString(request, prefixParam.concat("FileName").concat(String.valueOf(i)));
					
					File f = uploadRequest.getFile(prefixParam.concat(String.valueOf(i)));
					
					List<SwitchingFileDto> matchFiles=new ArrayList<>();
					
					// A code with no stored file throws error-switching-file-not-exist, so a
					// re-upload can only replace documents already on record.
					if(ListUtil.isNotEmpty(oldFiles))
						matchFiles=oldFiles.stream().filter(x->x.getCode().equals(code)).collect(Collectors.toList());
					
					SwitchingFileDto tf = new SwitchingFileDto();
					if(ListUtil.isEmpty(matchFiles)) {
						throw new Exception("error-switching-file-not-exist");
					}
					else{
						// The first stored file with the code is reused and modified in place, not
						// copied.
						tf=matchFiles.get(0);
					}
					
					// When the row has no actual upload, the stored file DTO is added unchanged
					// and keeps its existing entry.
					if(f != null && FileUtil.exists(f)) {
						tf.setFile(f);
						tf.setFileName(fileName);
						tf.setExtension(FileUtil.getExtension(fileName));
						tf.setSize(f.length());
						// The content is also kept as Base64, alongside the size and an extension
						// taken from the submitted file name.
						String base64=DocumentMediaUtil.convertToBase64(f);
						tf.setBase64(base64);
					}
					files.add(tf);
				}
			}
		return files;
	}
}
