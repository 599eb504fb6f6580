/*
 * Runs a fund switching form across several requests, with the form DTO kept in the portlet
 * session under the application-scoped attribute posSwitchingForm. Drafts are persisted as a
 * Switching row with its SwitchingFund and SwitchingFile children, plus Document Library files in
 * a Switching/<policyNo>_<switchingId> folder. saveDraft creates or reloads the row, saveDraft1
 * and saveDraft2 write the page one and page two fields, and loadSessionFromDraft rebuilds the DTO
 * from those rows. setCurrentFundData, setProductFundData and checkSessionFundData build the fund
 * lists. OTP request, OTP verification and submission call external APIs, or in dev mode only mark
 * the DTO; deleteDraft removes a draft with audit entries.
 */
package web.amfscp.pos.switching.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.DocumentMediaUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.POSOTPApiUtil;
import api.impl.amfscp.POSSwitchingApiUtil;
import api.impl.amfscp.dto.pos.POSFileDto;
import api.impl.amfscp.enums.POSDocumentTypeEnum;
import api.impl.amfscp.enums.POSTransactionEnum;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.exception.FileSizeException;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.audittrail.dto.AuditTrailDto;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.model.SwitchingFile;
import svc.amfscp.pos.switching.model.SwitchingFund;
import svc.amfscp.pos.switching.service.SwitchingFileLocalServiceUtil;
import svc.amfscp.pos.switching.service.SwitchingFundLocalServiceUtil;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.dto.SwitchingFileDto;
import web.amfscp.pos.switching.enums.AllocationTypeEnum;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;
import web.amfscp.pos.switching.exception.SwitchingException;

/**
 * Holds no instance state; the only state shared across steps is the session attribute and the
 * stored rows, so every step must use the same portlet session for the DTO to carry over.
 */
public class SwitchingFormUtil {

	private static Log log = LogFactoryUtil.getLog(SwitchingFormUtil.class);
	
	/**
	 * These three fallback messages are thrown when an API gives no response, or gives a failing
	 * response that carries no message to show.
	 */
	private static final String DEFAULT_API_ERROR_OTP = "No response or error retrieved from API request OTP";
	private static final String DEFAULT_API_ERROR_VERIFY_OTP = "No response or error retrieved from API verify OTP";
	private static final String DEFAULT_API_ERROR_SUBMIT_SWITCHING = "No response or error retrieved from API submit Switching";

	/**
	 * Returns the form DTO stored by the earlier steps. A missing attribute, or one whose cast to
	 * SwitchingDto fails (the cast error is swallowed), leaves dto null and ends in
	 * SwitchingException no-active-switching, so callers may treat any returned value as non-null.
	 */
	public static SwitchingDto checkSession(PortletSession psession) throws Exception {

		Object sessionVal = psession.getAttribute("posSwitchingForm", PortletSession.APPLICATION_SCOPE);
		log.info("sessionVal "+sessionVal);

		SwitchingDto dto = null;

		if (sessionVal != null) {
			try {
				dto = (SwitchingDto) sessionVal;
			} catch (Exception e) {
			}
		}

		if (dto == null) {
			throw new SwitchingException("no-active-switching");
		}

		return dto;
	}

	/**
	 * Checks uploads before they are saved and stops at the first offending file with a localized
	 * message. A null or empty list passes. Each entry's file name is dereferenced, so every entry
	 * needs one.
	 */
	public static void validateFile(List<SwitchingFileDto> files, ThemeDisplay themeDisplay) throws Exception {
		if (ListUtil.isNotEmpty(files)) {
			for (SwitchingFileDto tf : files) {
				if (tf.getFileName().length() > PosSwitchingConstant.MAX_FILENAME_LENGTH) {
					String errMsg = SwitchingUtil.getMessage("error-filename-length",
							new String[] { String.valueOf(PosSwitchingConstant.MAX_FILENAME_LENGTH) },
							themeDisplay.getLocale());
					throw new CommonException(errMsg);
				}

				// The limit is 1048576 bytes, i.e. 1024 × 1024. The test is strictly greater, so a
				// file of exactly 1048576 bytes passes and one of 1048577 bytes fails.
				if (tf.getSize() > 1048576L) {
					throw new FileSizeException(SwitchingUtil.getMessage("error-file-size",
							new String[] { tf.getParamName() }, themeDisplay.getLocale()));
				}
			}
		}
	}

	/**
	 * Creates or reloads the Switching row that the page saves then fill. With an id of 0 or below
	 * a new row gets a counter id, the theme display's group, company and user, and status 2.
	 * Otherwise the stored row is loaded and only its modified fields change.
	 */
	public static Switching saveDraft(PortletRequest request, SwitchingDto dto, long switchingId)
			throws Exception {

		Switching switching = null;

		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		if (switchingId <= 0) {
			// new switching
			long id = CounterLocalServiceUtil.increment(Switching.class.getName());
			switching = SwitchingLocalServiceUtil.createSwitching(id); 
			switching.setGroupId(themeDisplay.getScopeGroupId());
			switching.setCompanyId(themeDisplay.getCompanyId());
			switching.setCreatedBy(themeDisplay.getUserId());
			switching.setCreateDate(new Date());
			switching.setUserId(themeDisplay.getUserId());
			switching.setStatus(2);
		}
		else {
			switching = SwitchingLocalServiceUtil.getSwitching(switchingId);
			// Ownership check: a draft created by another user is rejected before any field is
			// changed.
			if (switching.getUserId() != themeDisplay.getUserId()) {
				throw new CommonException("error-switching-null");
			}
			switching.setModifiedBy(themeDisplay.getUserId());
			switching.setModifiedDate(new Date());
		}
		
		// Both the new row and the reloaded row are persisted here, so the caller gets a saved
		// entity with a valid switchingId to pass to saveDraft1 or saveDraft2.
		switching = SwitchingLocalServiceUtil.updateSwitching(switching);
		
		return switching;

	}
	
	/**
	 * Writes page one: copies the policy and contact fields from the DTO onto a Switching that
	 * must already be persisted, saves it, then reconciles its SwitchingFund rows with the
	 * selected funds. draftPage is only raised to PAGE_1, never lowered, so a draft already at
	 * page 2 stays there.
	 */
	public static Switching saveDraft1(PortletRequest request, SwitchingDto dto, Switching switching)
			throws Exception {

		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		switching.setUserName(dto.getLoginId());
		
		switching.setPolicyNo(dto.getPolicyNo());
		switching.setCustomerName(dto.getCustomerName());
		switching.setLumpsum(dto.getLumpsum());
		switching.setUnitValue(dto.getUnitValue());
		switching.setEmail(dto.getEmail());
		switching.setMobilePhoneNo(dto.getMobilePhoneNo());
		switching.setWhatsappPhoneNo(dto.getWhatsappPhoneNo());
		switching.setAddress(dto.getAddress());
		switching.setPlanCd(dto.getPlanCd());
		switching.setAllocationType(dto.getAllocationType());
		switching.setAppId(dto.getAppId());
		switching.setCurrency(dto.getCurrency());
		switching.setPlanCd(dto.getPlanCd());
		switching.setPocket(dto.getPocket());
		switching.setAllocationType(dto.getAllocationType());
		switching.setModifiedBy(themeDisplay.getUserId());
		switching.setModifiedDate(new Date());
		
		if (switching.getDraftPage() < PosSwitchingConstant.PAGE_1) {
			switching.setDraftPage(PosSwitchingConstant.PAGE_1);
		}
		
		switching = SwitchingLocalServiceUtil.updateSwitching(switching);
		
		// Fund rows change only when funds are selected; a null or empty selection leaves the
		// stored SwitchingFund rows as they are.
		List<FundDto> selectedFunds = dto.getSelectedFunds();
		if (ListUtil.isNotEmpty(selectedFunds)) {

			List<SwitchingFund> currents = SwitchingFundLocalServiceUtil
					.findBySwitchingId(switching.getSwitchingId());

			if (ListUtil.isNotEmpty(currents)) {

				// Keeps the stored rows whose id is not among the selected ids, i.e. the funds the
				// user dropped, and those are deleted. Example: stored ids 5, 6 and 7 with
				// selected ids 5 and 0 (a new fund) leave 6 and 7 to delete.
				List<SwitchingFund> filtered = currents.stream()
						.filter(cur -> selectedFunds.stream().noneMatch(x -> cur.getSwitchingFundId() > 0
								&& cur.getSwitchingFundId() == x.getSwitchingFundId()))
						.collect(Collectors.toList());

				if (ListUtil.isNotEmpty(filtered)) {

					for (SwitchingFund x : filtered) {
						SwitchingFundLocalServiceUtil.deleteSwitchingFund(x.getSwitchingFundId());
					}
				}

			}

			for (FundDto x : selectedFunds) {

				SwitchingFund fund = null;

				// A positive id is reused only when its row belongs to this switching; a row of
				// another switching falls through to a fresh row, so rows never move between
				// drafts.
				if (x.getSwitchingFundId() > 0) {
					fund = SwitchingFundLocalServiceUtil.getSwitchingFund(x.getSwitchingFundId());
					if (fund.getSwitchingId() != switching.getSwitchingId()) {
						fund = null;
					} else {
						fund.setModifiedBy(themeDisplay.getUserId());
						fund.setModifiedDate(new Date());
					}
				}

				if (fund == null) {
					long switchingFundId = CounterLocalServiceUtil.increment(SwitchingFund.class.getName());
					fund = SwitchingFundLocalServiceUtil.createSwitchingFund(switchingFundId);
					fund.setSwitchingId(switching.getSwitchingId());
					fund.setGroupId(themeDisplay.getScopeGroupId());
					fund.setCompanyId(themeDisplay.getCompanyId());
					fund.setCreatedBy(themeDisplay.getUserId());
					fund.setCreateDate(new Date());
				}

				fund.setFundCode(x.getFundCode());
				fund.setNewFundCode(x.getNewFundCode());
				// Allocation is stored as an int, so intValue truncates a value such as 33.5 to
				// 33. getAllocation must be non-null here.
				fund.setAllocation(x.getAllocation().intValue());
				fund.setIsAdditional(x.getIsAdditional());
				fund.setFundAmount(x.getFundAmount());
				fund.setTotalUnit(x.getTotalUnit());
				fund = SwitchingFundLocalServiceUtil.updateSwitchingFund(fund);

			}

		}

		return switching;

	}
	/**
	 * Writes page two: the foreign tax report flag, TIN and tax country, agree set to true, and
	 * draftPage raised to at least PAGE_2. It then saves the USA and non-USA tax report uploads
	 * into the draft folder, and removes the files of any group that no longer applies when the
	 * flag or country changed.
	 */
	public static Switching saveDraft2(PortletRequest request, SwitchingDto dto, Switching switching)
			throws Exception {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		// Countries that Validator treats as null become an empty string, so a change from null to
		// empty does not count as a change.
		String oldTaxCountry = Validator.isNotNull(switching.getTaxCountry()) ? switching.getTaxCountry() : "";
		String newTaxCountry = Validator.isNotNull(dto.getTaxCountry()) ? dto.getTaxCountry() : "";
		// isChanged must be computed before the setters below overwrite the stored values, or it
		// would always compare equal. Example: stored false with no country and a DTO of true with
		// the USA key gives true. getForeignTaxReport is unboxed, so it must be non-null.
		boolean isChanged = !(switching.getForeignTaxReport() == dto.getForeignTaxReport().booleanValue()
				&& oldTaxCountry.equals(newTaxCountry)
				); 

		switching.setForeignTaxReport(dto.getForeignTaxReport());
		switching.setTin(dto.getTin());
		switching.setTaxCountry(dto.getTaxCountry());
		switching.setAgree(true);
		switching.setModifiedBy(themeDisplay.getUserId());
		switching.setModifiedDate(new Date());
		
		if (switching.getDraftPage() < PosSwitchingConstant.PAGE_2) {
			switching.setDraftPage(PosSwitchingConstant.PAGE_2);
		}
		
		switching = SwitchingLocalServiceUtil.updateSwitching(switching);
		
		// The folder name is policyNo_switchingId, the same name generateAndSaveDipcad and
		// deleteDraft build, so all files of a draft share one folder.
		String folderName = switching.getPolicyNo().concat("_").concat(String.valueOf(switching.getSwitchingId()));
		saveSwitchingFiles(request, switching, 
				dto.getTaxReportUSAFiles(), "TAX_REPORT_USA", folderName);
		saveSwitchingFiles(request, switching, 
				dto.getTaxReportNonUSAFiles(), "TAX_REPORT_NON_USA", folderName);
		
		// Cleanup runs after the saves, so a file uploaded in this same request to a group that no
		// longer applies is deleted as well. Flag on with USA keeps only USA files, flag on with
		// another country keeps only non-USA files, and flag off deletes both groups.
		if (isChanged) {

			if (dto.getForeignTaxReport()) {

				if (dto.getTaxCountry().equals(TaxCountriesEnum.USA.getKey())) {
					log.info("delete all file non usa");
					deleteSwitchingFiles(switching, "TAX_REPORT_NON_USA");
				} else {
					log.info("delete all file usa");
					deleteSwitchingFiles(switching, "TAX_REPORT_USA");
				}

			} else {
				log.info("delete all file both");
				deleteSwitchingFiles(switching, "TAX_REPORT_USA");
				deleteSwitchingFiles(switching, "TAX_REPORT_NON_USA");
			}

		}
		
		return switching;
	}
	
	/**
	 * Upserts one SwitchingFile per DTO, keyed by switching id, group and code. A new upload is
	 * stored through savePhoto under a time-stamped name, and the old entry is replaced only after
	 * that. A DTO without a new file keeps its stored entry and only refreshes the metadata. A
	 * failure on one item is logged and the loop goes on, so callers never get an error.
	 */
	public static void saveSwitchingFiles(PortletRequest request, Switching switching, 
			List<SwitchingFileDto> list, String group, String folderName) {
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		if (ListUtil.isNotEmpty(list)) {
			for (SwitchingFileDto x : list) {
				
				SwitchingFile tf = null;

				try {

					// Looking up by switching id, group and code makes repeated saves of the same
					// slot update one row instead of adding duplicates.
					tf = SwitchingFileLocalServiceUtil.findBySwitchingId_Group_Code(switching.getSwitchingId(), group, x.getCode());

					if (tf == null) {
						long switchingFileId = CounterLocalServiceUtil.increment(SwitchingFile.class.getName());
						tf = SwitchingFileLocalServiceUtil.createSwitchingFile(switchingFileId);
						tf.setGroupId(switching.getGroupId());
						tf.setCompanyId(switching.getCompanyId());
						tf.setCreatedBy(themeDisplay.getUserId());
						tf.setCreateDate(new Date());
						tf.setSwitchingId(switching.getSwitchingId());
					}
					
					tf.setGroup(group);
					tf.setParamId(x.getParamId());
					tf.setCode(x.getCode());

					if (x.getFile() != null) {
						String fileName = SwitchingUtil.getTimemilisFileName(x.getFileName());
						long fileEntryId = savePhoto(request, x.getFile(),
								fileName, folderName, 
								themeDisplay.getScopeGroupId(), themeDisplay.getUserId());
						// the stored file is replaced only once the new one is saved
						if (fileEntryId > 0) {
							if (x.getFileEntryId() > 0) {
								DocumentMediaUtil.deleteFiles(x.getFileEntryId());
							}
							tf.setFileEntryId(fileEntryId);
							tf.setFileName(fileName);
						}
					}

					// The row is marked available whether or not a new file came with this
					// request.
					tf.setAvailable(true);
					tf.setModifiedBy(themeDisplay.getUserId());
					tf.setModifiedDate(new Date());
					tf = SwitchingFileLocalServiceUtil.updateSwitchingFile(tf);

				} catch (Exception e) {
					log.error("Error while saving switching file: " + e.getMessage());
				}

			}
		}

	}
	
	/**
	 * Stores the file in the Switching/folderName folder.
	 *
	 * @return the new file entry id, or 0 when nothing was saved
	 */
	public static long savePhoto(PortletRequest request, File file, String fileName, 
			String folderName, long groupId, long userId) {

		long fileEntryId = 0;

		// A null file, or a file name that Validator treats as null, skips the save. Exceptions
		// from the Document Library are logged, so both cases return 0, which callers read as
		// nothing saved.
		if (Validator.isNotNull(file) && Validator.isNotNull(fileName)) {
			try {
				ServiceContext serviceContext = ServiceContextFactory.getInstance(DLFolder.class.getName(), request);
				// Resolves the Switching folder under parent id 0, then the per-draft folder
				// inside it, and puts the file there.
				Folder topupFolder = DocumentMediaUtil.checkFolder(0l, "Switching", groupId, userId, serviceContext);
				Folder userFolder = DocumentMediaUtil.checkFolder(topupFolder.getFolderId(), folderName, groupId, userId, serviceContext);
				FileEntry fileEntry = DocumentMediaUtil.addFileToNewFolder(file, fileName, userFolder, false,
						serviceContext);
				fileEntryId = fileEntry != null ? fileEntry.getFileEntryId() : 0;

			} catch (Exception e) {
				log.error("Error while saving file: " + e.getMessage());
			}
		}

		return fileEntryId;

	}
	
	/**
	 * Removes every file of one group for a switching: first the Document Library entry, then the
	 * SwitchingFile row. A failure part way is only logged, and the rows after it stay in place.
	 */
	public static void deleteSwitchingFiles(Switching switching, String group) {

		try {

			List<SwitchingFile> switchingFiles = SwitchingFileLocalServiceUtil
					.findBySwitchingId_Group(switching.getSwitchingId(), group);
			
			log.info("delete all file group "+group+", size "+(switchingFiles!=null? String.valueOf(switchingFiles.size()) : "0"));
			
			if (Validator.isNotNull(switchingFiles)) {

				for (SwitchingFile x : switchingFiles) {
					DocumentMediaUtil.deleteFiles(x.getFileEntryId());
					SwitchingFileLocalServiceUtil.deleteSwitchingFile(x);
				}
			}

		} catch (Exception e) {
			log.error("Error while delete topup file: " + e.getMessage());
		}

	}
	
	/**
	 * Fills the DTO from the stored draft and puts it back in the session under posSwitchingForm;
	 * with a null session only the DTO is filled. Errors are logged, and the DTO is returned in
	 * whatever state it reached.
	 */
	public static SwitchingDto loadSessionFromDraft(Switching switching, 
			SwitchingDto dto, PortletSession psession) {
		try {
			dto = loadDataFromDraft(switching, dto);
			
			if (psession != null) {
				psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
			}
		} catch (Exception e) {
			log.error("Error loadSessionFromDraft: " + e.getMessage(), e);
		}
		return dto;
	}
	
	/**
	 * Copies a stored Switching and its children into the DTO in this order: scalar fields, draft
	 * fund rows, fund ids linked by code, product funds, tax fields, then three file groups. An
	 * exception at any step is logged, and the fields after it keep their earlier values.
	 */
	public static SwitchingDto loadDataFromDraft(Switching switching, 
			SwitchingDto dto) {
		
		try {

			dto.setSwitchingId(switching.getSwitchingId());
			dto.setCustomerName(switching.getCustomerName());
			dto.setValues(switching.getUserName(), switching.getPolicyNo(), switching.getEmail(), 
					switching.getMobilePhoneNo(), switching.getWhatsappPhoneNo(), switching.getAddress());
			dto.setPolicyValues(switching.getAppId(), switching.getCurrency(), switching.getPlanCd(), 
					switching.getPocket(), switching.getAllocationType());
			
			dto.setFundValues(switching.getLumpsum(), switching.getUnitValue());
			
			//handle exist draft fund
			List<SwitchingFund> curFundList = SwitchingFundLocalServiceUtil.findBySwitchingId(switching.getSwitchingId());
			dto.setDraftFunds(curFundList);
			
			// Each fund takes the id of the first draft row with the same code, or 0 when there is
			// none, so saveDraft1 can tell stored rows from new ones. Example: funds A and B with
			// one draft row for A with id 12 give A 12 and B 0.
			if (ListUtil.isNotEmpty(dto.getFunds())) {
				// link funds to the ids of their drafted funds
				for (int i = 0; i < dto.getFunds().size(); i++) {
					FundDto fund = dto.getFunds().get(i);
					List<SwitchingFund> matchDrafts = dto.getDraftFunds().stream().filter(cur -> fund.getFundCode().equals(cur.getFundCode()))
											.collect(Collectors.toList());
					if (ListUtil.isNotEmpty(matchDrafts)) {
						dto.getFunds().get(i).setSwitchingFundId(matchDrafts.get(0).getSwitchingFundId());
					}
					else {
						dto.getFunds().get(i).setSwitchingFundId(0);
					}
					
				}
			}
			
			// Must run after setPolicyValues, because setProductFundData filters only when plan
			// code and currency are set.
			setProductFundData(dto);
			
			dto.setValues(switching.getForeignTaxReport(), switching.getTin(), switching.getTaxCountry());
			
			List<SwitchingFileDto> paymentMethodFiles = loadSwitchingFiles(switching.getSwitchingId(),"TOPUP_PAY_OPT_1");
			dto.setPaymentMethodFiles(paymentMethodFiles);
			
			List<SwitchingFileDto> taxReportUSAFiles = loadSwitchingFiles(switching.getSwitchingId(),"TAX_REPORT_USA");
			dto.setTaxReportUSAFiles(taxReportUSAFiles);
			
			List<SwitchingFileDto> taxReportNonUSAFiles = loadSwitchingFiles(switching.getSwitchingId(),"TAX_REPORT_NON_USA");
			dto.setTaxReportNonUSAFiles(taxReportNonUSAFiles);
			
		}
		catch (Exception e) {
			log.error("Error loadDataFromDraft: " + e.getMessage(), e);
		}
		
		return dto;
	}


	/**
	 * Builds DTOs for the stored files of one group, each with base64 content and a Document
	 * Library URL. Returns null when the lookup returns null or throws. An exception inside the
	 * loop is logged and the entries built so far are returned.
	 */
	public static List<SwitchingFileDto> loadSwitchingFiles(long switchingId, String group) {

		List<SwitchingFileDto> list = null;

		try {

			List<SwitchingFile> switchingFiles = SwitchingFileLocalServiceUtil.findBySwitchingId_Group(switchingId,
					group);

			if (Validator.isNotNull(switchingFiles)) {

				list = new ArrayList<>();
				for (SwitchingFile x : switchingFiles) {

					SwitchingFileDto dto = new SwitchingFileDto(x.getSwitchingFileId(),
							x.getFileEntryId(), x.getParamId(), x.getCode(), null, null,
							x.getFileName());

					String base64 = DocumentMediaUtil.getBase64ByFileEntryId(x.getFileEntryId());
					dto.setBase64(base64);
					String url = DocumentMediaUtil.generateURL(x.getFileEntryId(), false);
					dto.setUrl(url);

					list.add(dto);

				}
			}

		} catch (Exception e) {
			log.error("Error while load topup file: " + e.getMessage());
		}

		return list;

	}

	/**
	 * Reads the furthest saved page for a policy from the session key
	 * switchingSavedDraft_<policyNo>. A missing key, or a value that does not parse as an integer,
	 * gives 0. The key is per policy, so drafts of different policies in one session keep separate
	 * progress.
	 */
	public static int loadDraftedPage(PortletSession psession, String policyNo) {

		Integer savedDraft = 0;

		try {

			String sessionVar = "switchingSavedDraft".concat("_").concat(policyNo);

			Object draftVal = psession.getAttribute(sessionVar, PortletSession.APPLICATION_SCOPE);
			log.info("draftVal: " + draftVal);

			if (draftVal != null) {
				savedDraft = Integer.valueOf(draftVal.toString());
			}
		} catch (Exception e) {
			log.error("Error while load page from session: " + e.getMessage());
		}

		return savedDraft;

	}

	/**
	 * Stores the page only when it is further than the recorded one, so progress never goes
	 * backwards, while page 0 always overwrites and so resets it. Example: with 2 recorded, saving
	 * 1 is ignored, saving 3 stores 3, and saving 0 stores 0.
	 */
	public static void saveDraftedPage(PortletSession psession, String policyNo, int page) {

		try {

			Integer savedDraft = loadDraftedPage(psession, policyNo);

			if (page == 0 || page > savedDraft) {
				String sessionVar = "switchingSavedDraft".concat("_").concat(policyNo);
				psession.setAttribute(sessionVar, page, PortletSession.APPLICATION_SCOPE);
			}
		} catch (Exception e) {
			log.error("Error while save page to session: " + e.getMessage());
		}

	}

	/**
	 * After removal, loadDraftedPage returns 0 for this policy.
	 */
	public static void clearDraftedPage(PortletSession psession, String policyNo) {

		try {
			String sessionVar = "switchingSavedDraft".concat("_").concat(policyNo);
			psession.removeAttribute(sessionVar, PortletSession.APPLICATION_SCOPE);
		} catch (Exception e) {
			log.error("Error while delete page to session: " + e.getMessage());
		}

	}

	/**
	 * Common end of a draft save: queues success-save-draft with the arguments policyNo,days from
	 * the POS-DRAFT-EXPIRY-DAY setting, records the page, then reloads the DTO from the saved row
	 * into the session. The setting value must be non-null for concat. The reload comes last so
	 * the session shows the stored values.
	 */
	public static void doAfterSaveDraft(PortletRequest request, PortletSession psession, Switching switching, 
			SwitchingDto dto, int page) throws Exception {
		
		String draftExpiryDay = SwitchingUtil.getPosSettingsParamValue("POS-DRAFT-EXPIRY-DAY");
		String successArgs = dto.getPolicyNo().concat(",").concat(draftExpiryDay);
		
		SessionMessages.add(request,
				"success-save-draft", successArgs);
		
		saveDraftedPage(psession, dto.getPolicyNo(), page);
		
		loadSessionFromDraft(switching, dto, psession);
		
	}

	/**
	 * Generates the DIPCAD PDF from the DTO and stores it in the draft folder as
	 * DIPCAD_<policyNo>_<timestamp>.pdf. It then keeps the file, its entry id and a POSFileDto on
	 * the DTO and in the session, and links the entry to the stored Switching when the DTO has an
	 * id. All errors are logged and swallowed, so callers cannot tell whether a file was produced.
	 */
	public static void generateAndSaveDipcad(PortletRequest request, PortletSession psession, SwitchingDto dto) {
		
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);

			log.info("create dipcad file start");
			File file = SwitchingDipcadUtil.generateDipcadFile(request, dto);
			log.info("create dipcad file end");
			
			if (file != null) {
				
				String folderName = dto.getPolicyNo().concat("_").concat(String.valueOf(dto.getSwitchingId()));
				
				String reportDateTime = SwitchingUtil.toReportFormatDate(null);
				
				String fileName = "DIPCAD_".concat(dto.getPolicyNo()).concat("_").concat(reportDateTime)
						.concat(".").concat("pdf");
				long fileEntryId = savePhoto(request, file,
						fileName, folderName, 
						themeDisplay.getScopeGroupId(), themeDisplay.getUserId());
				
				dto.setDipcadFileId(fileEntryId);
				dto.setDipcadFile(file);
				
				SwitchingUtil.getActualFileName(fileName);
				DocumentMediaUtil.convertToBase64Raw(file);
				
				// The POSFileDto tags the PDF with the INVESTMENT_FUNDS_CHANGE document code.
				POSFileDto posFile = SwitchingUtil.createPOSFileDto(POSDocumentTypeEnum.INVESTMENT_FUNDS_CHANGE.getDocumentCode(), 
						fileName, "pdf", file);
				
				dto.setDipcadFileDto(posFile);
				
				if (psession != null) {
					psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
				}
				
			}
			
			// This also runs when generation returned null; saveDipcadFile then stores whatever
			// dipcadFileId the DTO already holds.
			if (dto.getSwitchingId() > 0) {
				saveDipcadFile(request, dto);
			}

		} catch (Exception e) {
			log.error("generateAndSaveDipcad error: " + e.getMessage());
		}
		
	}

	/**
	 * Writes the DTO's dipcadFileId onto the stored Switching and records an UPDATE audit entry.
	 * Errors, including a missing row, are only logged.
	 */
	public static void saveDipcadFile(PortletRequest request, SwitchingDto dto) {

		try {

			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);

			Switching switching = SwitchingLocalServiceUtil.getSwitching(dto.getSwitchingId());
			switching.setModifiedBy(themeDisplay.getUserId());
			switching.setModifiedDate(new Date());
			switching.setDipcadFileId(dto.getDipcadFileId());
			switching = SwitchingLocalServiceUtil.updateSwitching(switching);

			
			String auditAction = "UPDATE";
			
			AuditTrailLocalServiceUtil.saveAuditTrail(request, Switching.class.getSimpleName(),
					String.valueOf(switching.getSwitchingId()), switching, auditAction);

		} catch (Exception e) {
			log.error("saveDipcadFile error: "+e.getMessage());
		}

	}
	
	/**
	 * Requests an OTP unless the last one is still valid; a stored expiry in the future throws,
	 * which spaces out requests. On a code 200 response the expiry becomes now plus expiredTimeout
	 * minutes, saved on the DTO and in the session. In dev mode no call is made and
	 * testGenerateOtp sets the same expiry. Example: a timeout of 5 at 10:00 gives 10:05, and a
	 * second request at 10:03 is refused.
	 */
	public static void generateOtp(PortletRequest request, PortletSession psession, 
			SwitchingDto dto, int expiredTimeout, Locale locale) throws Exception {

		if (dto.getApiOtpExpiredDate() != null && dto.getApiOtpExpiredDate().compareTo(new Date()) > 0) {
			throw new Exception("Too much request otp at the given time");
		}
		
		log.info("Calling API requestOtp........");
		JSONObject jsonResponse = null;
		if (!SwitchingUtil.isDev(request)) {
			jsonResponse = POSOTPApiUtil.requestOTP(dto.getChannel(), dto.getLoginId(), dto.getOtpWorkType(), 
					dto.getPolicyNo());
		}

		log.info("End Call API requestOtp.......");

		if (Validator.isNotNull(jsonResponse)) {

			// When a message is present it reaches the user as a CommonException; without one, the
			// generic fallback is thrown as a plain Exception.
			String message = jsonResponse.has("messages")
					? jsonResponse.getString("messages").trim()
					: null;
			if (!jsonResponse.getString("code").trim().equals("200")) {
				if (Validator.isNotNull(message)) {
					throw new CommonException(message);
				} else {
					throw new Exception(DEFAULT_API_ERROR_OTP);
				}
			}

			Calendar cal = CalendarFactoryUtil.getCalendar();
			cal.add(Calendar.MINUTE, (expiredTimeout));
			log.info("otp exp: "+cal.getTime());

			dto.setApiOtpExpiredDate(cal.getTime());
			psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);

		}
		else {
			
			//if dev -> testGenerateOtp
			if (SwitchingUtil.isDev(request)) {
				testGenerateOtp(psession, dto, expiredTimeout);
			}
			else {
				throw new Exception(DEFAULT_API_ERROR_OTP);
			}
			
		}
	}
	
	/**
	 * Sets the expiry as generateOtp does on success but makes no call, so the request spacing
	 * behaves the same in dev mode.
	 */
	public static void testGenerateOtp(PortletSession psession, 
			SwitchingDto dto, int expiredTimeout) throws Exception {
		
		Calendar cal = CalendarFactoryUtil.getCalendar();
		cal.add(Calendar.MINUTE, (expiredTimeout));
		log.info("otp exp: "+cal.getTime());

		dto.setApiOtpExpiredDate(cal.getTime());
		psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
		
	}

	/**
	 * Verifies the OTP code through the API. Success needs a data object, code 200 and
	 * data.isValid true, and then sets verified and saves the DTO in the session. A response
	 * without data fails before the code is checked. Dev mode skips the call and marks the DTO
	 * verified.
	 */
	public static void verifyOtp(PortletRequest request, PortletSession psession, SwitchingDto dto, Locale locale)
			throws Exception {

		log.info("Calling API verifyOtp........");
		JSONObject jsonResponse = null;
		if (!SwitchingUtil.isDev(request)) {
			jsonResponse = POSOTPApiUtil.verifyOTP(dto.getLoginId(), dto.getOtpWorkType(),
					dto.getPolicyNo(), dto.getOtpCode());
		}

		log.info("End Call API verifyOtp.......");

		if (Validator.isNotNull(jsonResponse)) {

			if (!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			}

			JSONObject data = jsonResponse.getJSONObject("data");

			// Boolean.valueOf gives true only for the text true after lower-casing and trimming;
			// any other text, such as yes, counts as invalid.
			boolean isValid = Boolean.valueOf(data.getString("isValid").toLowerCase().trim());
			String messages = data.has("messages") ? data.getString("messages").trim()
					: null;

			if (!jsonResponse.getString("code").trim().equals("200") || !isValid) {
				if (Validator.isNotNull(messages)) {
					throw new CommonException(messages);
				} else {
					throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
				}
			}

			dto.setVerified(true);
			psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
		}
		else {
			if (SwitchingUtil.isDev(request)) {
				testVerifyOtp(psession, dto);
			}
			else {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			}
		}
	}
	
	/**
	 * Marks the DTO verified and stores it without checking any code.
	 */
	public static void testVerifyOtp(PortletSession psession, SwitchingDto dto) throws Exception {

		dto.setVerified(true);
		psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
		
	}
	
	/**
	 * Submits the form. It resolves the tax country name (the TAX_COUNTRY parameter name when
	 * foreign tax is reported, else Indonesia), maps the allocation type to a transaction enum,
	 * and resolves the work type through parameter maintenance. It then calls the switching API,
	 * and on success sets isSuccess and saves the DTO to the session.
	 */
	public static void submitSwitching(PortletRequest request, PortletSession psession, SwitchingDto dto, 
			boolean reupload, Locale locale) throws Exception {
		
		String taxCountry = "";
		if (dto.getForeignTaxReport()) {
			taxCountry = SwitchingUtil.getParamName("TAX_COUNTRY", dto.getTaxCountry(), locale);
		}
		else {
			taxCountry = "Indonesia";
		}
		
		POSTransactionEnum transEnum = null;
		
		// Matching ignores case; any type other than the SWITCHING and REDIRECTION keys is sent as
		// SWITCHING_REDIRECTION. getAllocationType must be non-null.
		if (dto.getAllocationType().equalsIgnoreCase(AllocationTypeEnum.SWITCHING.getKey()) ){
			transEnum = POSTransactionEnum.SWITCHING;
		}
		else if (dto.getAllocationType().equalsIgnoreCase(AllocationTypeEnum.REDIRECTION.getKey())) {
			transEnum = POSTransactionEnum.REDIRECTION;
		}
		else {
			transEnum = POSTransactionEnum.SWITCHING_REDIRECTION;
		}
		
		String flagSwitch = transEnum.getFlagSwitch();
		String workTypeLocal = transEnum.getWorkType();
		String transactionCode = transEnum.getTransactionCode();
		ParameterMaintenance p = SwitchingUtil.getParamWorkType(workTypeLocal);
		// A maintained parameter value takes precedence over the work type built into the enum.
		String workType = p != null ? p.getParamValue() : workTypeLocal;
		
		log.info("Calling API submitSwitching........");
		JSONObject jsonResponse = null;
		if (!SwitchingUtil.isDev(request)) {
			jsonResponse = POSSwitchingApiUtil.submitSwitching(
					dto.getAppId(), dto.getCurrency(), dto.getLumpsum(), dto.getPOSOldFunds(), dto.getPOSFunds(), reupload, 
					dto.getPOSFiles(), dto.getLoginId(), dto.getPolicyNo(),
					dto.getTin(), dto.getPlanCd(), taxCountry, 
					
					flagSwitch, workType, transactionCode);
		}

		log.info("End Call API submitSwitching.......");

		if (Validator.isNotNull(jsonResponse)) {

			if (!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_SUBMIT_SWITCHING);
			}

			String data = jsonResponse.getString("data").trim();

			// Success needs code 200 and data exactly success. Any other non-empty data text
			// becomes the user message. Only empty data falls through to the code: 503 or 400 map
			// to failed-process-dipcad, and all other codes give the generic fallback.
			if (!jsonResponse.getString("code").trim().equals("200") || !data.equals("success")) {
				
				if (Validator.isNotNull(data)) {
					throw new CommonException(data);
				} else {
					
					String code = jsonResponse.getString("code");
					if (Validator.isNotNull(code) && (code.trim().equals("503") || code.trim().equals("400"))) {
						String errorMessage = SwitchingUtil.getMessage("failed-process-dipcad", null, locale);
						throw new CommonException(errorMessage);
					}
					
					throw new Exception(DEFAULT_API_ERROR_SUBMIT_SWITCHING);
				}

			}

			dto.setIsSuccess(true);
			if (psession != null) {
				psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
			}
		}
		else {
			//if dev -> testSubmitSwitching
			if (SwitchingUtil.isDev(request)) {
				testSubmitSwitching(psession, dto, dto.getTicketNo());
			}
			else {
				throw new Exception(DEFAULT_API_ERROR_SUBMIT_SWITCHING);
			}
			
		}
	}
	
	/**
	 * Marks the DTO successful and stores it in the session when one is given.
	 */
	public static void testSubmitSwitching(PortletSession psession, SwitchingDto dto, String workType) throws Exception {
		dto.setIsSuccess(true);
		if (psession != null) {
			psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);
		}
	}
	
	/**
	 * Marks a stored draft as submitted: copies the ticket number and submitted date from the DTO
	 * and sets status 1, where saveDraft starts new rows at 2. An id of 0 or below changes nothing
	 * and returns null.
	 */
	public static Switching updateDraftStatus(PortletRequest request, SwitchingDto dto, 
			long switchingId) throws Exception {
		
		Switching switching = null;
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		if (switchingId > 0) {
			switching = SwitchingLocalServiceUtil.getSwitching(switchingId);
			switching.setTicketNo(dto.getTicketNo());			 
			switching.setSubmitedDate(dto.getSubmitedDate());
			switching.setStatus(1);
			switching.setModifiedBy(themeDisplay.getUserId());
			switching.setModifiedDate(new Date());
			switching = SwitchingLocalServiceUtil.updateSwitching(switching);
		}
		
		return switching;
		
	}
	
	/**
	 * Builds the plan's selectable funds for the DTO's plan code and currency in two filters.
	 * First by the first character of each fund code: if getNewCodeFund finds a prefix among
	 * current funds only that prefix remains, otherwise codes starting with any NEW_CODE_FUND_LIST
	 * entry are removed. Then isFundShow decides per fund from the current funds with the same
	 * code and positive allocation. Nothing is set when plan code or currency is missing.
	 */
	public static void setProductFundData(SwitchingDto dto) throws Exception {
		
		if (Validator.isNotNull(dto.getPlanCd()) && Validator.isNotNull(dto.getCurrency())) {
			
			List<ParameterMaintenance> fundList = SwitchingUtil.getFunds(dto.getPlanCd(), dto.getCurrency());
			
			List<ParameterMaintenance> matchProductFunds = null;
    		
    		if (ListUtil.isNotEmpty(dto.getCurrentFunds())) {
    			String newCodeFund = SwitchingUtil.getNewCodeFund(dto.getCurrentFunds());
    			
            	if (newCodeFund == null) {
            		matchProductFunds = fundList.stream().filter(x -> {
            			String prefixCodeFund = x.getParamCode()
    			                 .substring(0, 1);
            			return !Arrays.stream(PosSwitchingConstant.NEW_CODE_FUND_LIST)
    			               		.anyMatch(prefixCodeFund::equals);
            		}).collect(Collectors.toList());
            	}
            	else {
            		matchProductFunds = fundList.stream()
            				.filter(x -> x.getParamCode().substring(0, 1).equals(newCodeFund))
                			.collect(Collectors.toList());
            	}
        		
    		}
    		else {
    			matchProductFunds = fundList.stream().filter(x -> {
    				String prefixCodeFund = x.getParamCode()
			                 .substring(0, 1);
			         return !Arrays.stream(PosSwitchingConstant.NEW_CODE_FUND_LIST)
			               .anyMatch(prefixCodeFund::equals);
    			})
    			.collect(Collectors.toList());
    		}
        	
        	
        	// getCurrentFunds is streamed again here, so it must be non-null even when the prefix
        	// step took the branch for no current funds.
        	matchProductFunds = matchProductFunds.stream().filter(pr -> {
        		List<FundDto> matchCurrFunds = dto.getCurrentFunds().stream()
        				.filter(x -> x.getFundCode().equals(pr.getParamCode())
        						&& x.getAllocation() > 0).collect(Collectors.toList());
        		boolean isFundShow = SwitchingUtil.isFundShow(matchCurrFunds, pr.getDescription());
        		return isFundShow;
        	}).collect(Collectors.toList());
        	
        	dto.setProductFunds(matchProductFunds);
		}
		
	}
	
	/**
	 * Returns the original allocation of the first fund with this code, or 0 when the list is
	 * null, empty or has no match. The first match must have a non-null origAllocation.
	 */
	public static Double getOrigAllocation(List<FundDto> list, String paramCode) {
		
		Double origAllocation = 0d;
		
		if (ListUtil.isNotEmpty(list)) {
			
			List<FundDto> curFunds = list.stream().filter(x -> x.getFundCode().equals(paramCode)).collect(Collectors.toList());
			origAllocation = (ListUtil.isNotEmpty(curFunds) ? curFunds.get(0).getOrigAllocation().doubleValue() : 0d);
			
		}
		
		return origAllocation;
		
	}
	
	/**
	 * True only when at least one existing (non-additional) fund exists and every such fund keeps
	 * a positive allocation equal to its original. Example: A 40 of 40 and B 60 of 60 match 2 of
	 * 2, true; B at 50 of 60 matches 1 of 2, false; only additional funds give 0, false. The list
	 * must be non-null.
	 */
	public static boolean isSelectExistingFunds(List<FundDto> list) {
		boolean selectExisting = false;
		
		long existingCount = list.stream().filter(x -> x.getIsAdditional() == false).count();
		
		long matchCount = list.stream().filter(x -> x.getIsAdditional() == false && x.getAllocation() > 0
				&& x.getAllocation().compareTo(x.getOrigAllocation())==0).count();
		
		selectExisting = matchCount > 0 && existingCount == matchCount;
		
		return selectExisting;
	}
	
	/**
	 * Removes a draft with each file's Document Library entry and SwitchingFile row, each
	 * SwitchingFund row, the policyNo_switchingId folder and the Switching row, auditing each.
	 * With a request, audits use it and the event DELETE. With a null request, a DTO with company
	 * 0, group 0 and portlet id listener is used, with the event DELETE EXPIRED SWITCHING DRAFT.
	 */
	public static void deleteDraft(PortletRequest request, long switchingId) {

		try {
			
			if (switchingId > 0) {

				Switching switching = SwitchingLocalServiceUtil.getSwitching(switchingId);
				
				log.info("delete draft policyNo: "+switching.getPolicyNo()+" modifiedDate "+switching.getModifiedDate());
				
				String eventType = request != null ? "DELETE" : "DELETE EXPIRED SWITCHING DRAFT"; 
				AuditTrailDto dto = null;
				if (request == null) {
					dto = new AuditTrailDto();
					dto.setCompanyId(0l);
					dto.setGroupId(0l);
					dto.setPortletId("listener");
				}

				List<SwitchingFile> files = SwitchingFileLocalServiceUtil.findBySwitchingId(switching.getSwitchingId());

				if (ListUtil.isNotEmpty(files)) {
					log.info("files size: "+files.size());
					for (SwitchingFile file : files) {

						// The entry is looked up first, so a row whose file is already gone is
						// still audited and removed.
						FileEntry fe = DocumentMediaUtil.getFileById(file.getFileEntryId());
						if (fe != null) {
							log.info("delete fileentry id: " + fe.getFileEntryId()+", name: " + fe.getFileName());
							DocumentMediaUtil.deleteFiles(file.getFileEntryId());
						}
						
						log.info("delete switchingfile id: " + file.getSwitchingFileId());
						if (request != null) {
							AuditTrailLocalServiceUtil.saveAuditTrail(request, SwitchingFile.class.getSimpleName(),
									String.valueOf(file.getPrimaryKey()), file, eventType);
						}
						else {
							AuditTrailLocalServiceUtil.saveAuditTrail(dto, SwitchingFile.class.getSimpleName(),
									String.valueOf(file.getPrimaryKey()), file, eventType);
						}
						
						// Each row deletion is wrapped on its own, so a failure is logged and the
						// rest of the draft is still removed.
						try {
							SwitchingFileLocalServiceUtil.deleteSwitchingFile(file);
						}
						catch (Exception e) {
							log.error(e.getMessage());
						}
					}

				}
				
				List<SwitchingFund> fundList = SwitchingFundLocalServiceUtil.findBySwitchingId(switching.getSwitchingId());
				
				if (ListUtil.isNotEmpty(fundList)) {
					log.info("fundList size: "+fundList.size());
					for (SwitchingFund fund : fundList) {
						log.info("delete switchingfund id: " + fund.getSwitchingFundId());
						if (request != null) {
							AuditTrailLocalServiceUtil.saveAuditTrail(request, SwitchingFund.class.getSimpleName(),
									String.valueOf(fund.getPrimaryKey()), fund, eventType);
						}
						else {
							AuditTrailLocalServiceUtil.saveAuditTrail(dto, SwitchingFund.class.getSimpleName(),
									String.valueOf(fund.getPrimaryKey()), fund, eventType);
						}
						
						try {
							SwitchingFundLocalServiceUtil.deleteSwitchingFund(fund);
						}
						catch (Exception e) {
							log.error(e.getMessage());
						}
					}
				}

				long groupId = switching.getGroupId();
				long userId = switching.getCreatedBy();
				ServiceContext serviceContext = new ServiceContext();
				serviceContext.setScopeGroupId(groupId);
				serviceContext.setCompanyId(switching.getCompanyId());
				serviceContext.setUserId(userId);

				String folderName = switching.getPolicyNo().concat("_").concat(String.valueOf(switching.getSwitchingId()));
				
				// The folders are resolved first to confirm the draft folder; the deletion itself
				// goes by the path Switching/policyNo_switchingId.
				Folder topupFolder = DocumentMediaUtil.checkFolder(0l, "Switching", groupId,
						userId, serviceContext);
				Folder userFolder = DocumentMediaUtil.checkFolder(topupFolder.getFolderId(), folderName, groupId,
						userId, serviceContext);
				if (Validator.isNotNull(userFolder)) {
					log.info("delete folder id: " + userFolder.getFolderId()+", name: " + userFolder.getName());
					try {
						String topupFolderPath = "Switching".concat("/").concat(folderName);
						DocumentMediaUtil.deleteFolder(topupFolderPath, "", groupId, 
								userId, serviceContext);
					}
					catch (Exception e) {
						log.error(e.getMessage());
					}
				}
				
				try {
					SwitchingLocalServiceUtil.deleteSwitching(switching);
				}
				catch (Exception e) {
					log.error(e.getMessage());
				}
				// The Switching is audited after its deletion, using the entity still held in
				// memory.
				if (request != null) {
					AuditTrailLocalServiceUtil.saveAuditTrail(request, Switching.class.getSimpleName(),
							String.valueOf(switching.getSwitchingId()), switching, eventType);
				}
				else {
					AuditTrailLocalServiceUtil.saveAuditTrail(dto, Switching.class.getSimpleName(),
							String.valueOf(switching.getPrimaryKey()), switching, eventType);
				}
			}
			else {
				log.info("switchingId null, user not yet save form");
			}

		}
		catch (Exception e) {
			log.error("deleteDraft error: "+e.getMessage());
		}

	}
	
	/**
	 * Loads the policy's current holdings from the getFundDetail response; only a Body with status
	 * 1 is read. The first investment fund detail of each account becomes a FundDto with
	 * allocation and original allocation both set to the current allocation, a balance of
	 * unitPrice × totalUnits, and formatted amount and unit strings. The sums of balances and
	 * units become the DTO's fund values; any other response leaves both 0 and the list empty.
	 */
	public static void setCurrentFundData(SwitchingDto dto) throws Exception {
		
		log.info("Calling API getFundDetail........");
		JSONObject fundResponse = EIPImplApiUtil.getFundDetail(dto.getPolicyNo());
		log.info("End Calling API getFundDetail........");

		Double lastBalVal = Double.valueOf(0d);
		Double totalUnitVal = Double.valueOf(0d);
		
		List<FundDto> currentFunds = new ArrayList<>();

		if (Validator.isNotNull(fundResponse) && fundResponse.has("Body")
				&& fundResponse.getJSONObject("Body").getString("status").equals("1")) {
			JSONObject fund = fundResponse.getJSONObject("Body").getJSONObject("AgSa_InsurancePolicy_Type");

			if (fund.getJSONArray("hasAccountDetailsIn") != null) {
				JSONArray listFun = fund.getJSONArray("hasAccountDetailsIn");
				if (listFun.length() > 0) {
					for (int i = 0; i < listFun.length(); i++) {
						JSONArray listFundDet = listFun.getJSONObject(i).getJSONArray("hasInvestmentFundDetailsIn");
						String fundCode = listFundDet.getJSONObject(0).getString("investmentFundCd").trim();
						Double funPrice = listFundDet.getJSONObject(0).getDouble("unitPrice");
						Double fundAlloc = listFundDet.getJSONObject(0).getDouble("fundAllocation");
						Double totUnit = listFundDet.getJSONObject(0).getDouble("totalUnits");
						
						String navDate = listFundDet.getJSONObject(0).getString("navDt").trim();
						Date navDt = !(navDate.equals("")) ? SwitchingUtil.parseOldFormatDate(navDate) : null;
						
						// A fund is skipped only when both allocation and units are 0. Example:
						// price 1500.0 and 200 units give a balance of 300000.0; allocation 0 with
						// 200 units is still kept.
						if (!(fundAlloc.equals(0d) && totUnit.equals(0d))) {

							double totalFund = funPrice * totUnit;
							String fundAmount = SwitchingUtil.toKursString(dto.getCurrency(), totalFund, false, null);
							String totalUnit = SwitchingUtil.toKursIndoString(totUnit.doubleValue(), false, null);
							
							String paramName = SwitchingUtil.getParamName("FUND_CODE", fundCode, null);
							
							FundDto curr = new FundDto(0, fundCode, paramName, fundAlloc, fundAlloc, Double.valueOf(totalFund),
									fundAmount, totalUnit, Boolean.valueOf(false), Boolean.valueOf(true));
							
							currentFunds.add(curr);

							lastBalVal = Double.valueOf(lastBalVal.doubleValue() + totalFund);
							totalUnitVal = Double.valueOf(totalUnitVal.doubleValue() + totUnit.doubleValue());
						}

					}
				}
			}

		}
		
		String lastBal = SwitchingUtil.formatDouble(lastBalVal);
		String totalUnit = SwitchingUtil.formatDouble(totalUnitVal);
		
		dto.setFundValues(lastBal, totalUnit);
		dto.setCurrentFunds(currentFunds);

	}
	
	/**
	 * Builds the selectable and old fund lists only when dto.getFunds() is empty; a call with
	 * funds already present just sets fundSelectAll to false. With draft rows and product funds
	 * present, each shown fund is prefilled from its draft row and fundSelectAll comes from
	 * isSelectExistingFunds. Otherwise the list is prefilled from current holdings and
	 * fundSelectAll is true.
	 */
	public static void checkSessionFundData(SwitchingDto dto, Locale locale) throws Exception {
		
		boolean fundSelectAll = false;
		if (ListUtil.isEmpty(dto.getFunds())) {
			
			List<FundDto> funds = new ArrayList<>();
        	List<FundDto> currentFunds = new ArrayList<>();
        	
	        if (ListUtil.isNotEmpty(dto.getDraftFunds()) && ListUtil.isNotEmpty(dto.getProductFunds())) {
	        
	        	for (ParameterMaintenance pr : dto.getProductFunds()) {
	        		
	        		List<SwitchingFund> matchFunds = dto.getDraftFunds().stream().filter(x -> x.getFundCode().equals(pr.getParamCode())).collect(Collectors.toList());
	        		SwitchingFund draftFund = ListUtil.isNotEmpty(matchFunds) ? matchFunds.get(0) : null;
	        		// A product fund is selected exactly when a draft row exists for its code, and
	        		// is additional when it is not among the current holdings.
	        		boolean isSelected = draftFund != null;
	        		
	        		Double origAllocation = SwitchingFormUtil.getOrigAllocation(dto.getCurrentFunds(), pr.getParamCode());
	        			List<FundDto> matchCurrFunds = dto.getCurrentFunds().stream().filter(x -> x.getFundCode().equals(pr.getParamCode())).collect(Collectors.toList());
		        		boolean isAdditional = ListUtil.isEmpty(matchCurrFunds);
		        		FundDto curFund = ListUtil.isNotEmpty(matchCurrFunds) ? matchCurrFunds.get(0) : null;
		        		boolean isSelectedCurrent = curFund != null && curFund.getAllocation() > 0;
		        		
		        		boolean isFundShow = SwitchingUtil.isFundShow(matchCurrFunds, pr.getDescription());
		        		if (isFundShow) {
		        			FundDto f = new FundDto(0,
			        				pr.getParamCode(), 
			        				pr.getParamName(), 
			        				Double.valueOf(0), origAllocation,
			        				Double.valueOf(0), 
			        				null,
			        				null,
			        				Boolean.valueOf(isAdditional), 
			        				Boolean.valueOf(isSelected));
			        		FundDto z = null;
			        		
			        		// A draft row replaces the blank entry with its id, allocation, amount
			        		// and units, while the original allocation still comes from current
			        		// holdings.
			        		if (draftFund != null) {
			        			f = new FundDto(draftFund.getSwitchingFundId(), 
			        					draftFund.getFundCode(), 
			        					pr.getParamName(), 
			        					Double.valueOf(draftFund.getAllocation()), origAllocation,
			        					Double.valueOf(0), 
			        					draftFund.getFundAmount(),
			        					draftFund.getTotalUnit(),
			        					Boolean.valueOf(draftFund.getIsAdditional()), 
			        					Boolean.valueOf(isSelected));
			        		}
			        		
			        		// Held funds also go into the old fund list, marked selected only when
			        		// their allocation is positive.
			        		if (curFund != null) {
			        			z = new FundDto(curFund.getSwitchingFundId(), 
			                			curFund.getFundCode(), 
			                			pr.getParamName(), 
			                			curFund.getAllocation(), curFund.getAllocation(), 
			                			curFund.getBalance(), 
			                			curFund.getFundAmount(),
			                			curFund.getTotalUnit(), 
			                			curFund.getIsAdditional(), 
			                			Boolean.valueOf(isSelectedCurrent));
			        			
			        			currentFunds.add(z);
			        		}
			        		
			        		funds.add(f);
		        		}
	        		
	        	}
	        	
	        	fundSelectAll = SwitchingFormUtil.isSelectExistingFunds(funds);
	        	
	        }
	        else {
	        	
	        	//user have not open switching form
            	
            	for (ParameterMaintenance pr : dto.getProductFunds()) {
            		
            		// This branch is also taken when draft rows exist but product funds are empty;
            		// getProductFunds must be non-null. Held funds with a positive allocation are
            		// copied in as selected; the rest appear unselected and additional, with zero
            		// allocations.
            		List<FundDto> matchFunds = dto.getCurrentFunds().stream().filter(x -> x.getFundCode().equals(pr.getParamCode())).collect(Collectors.toList());
            		
            		boolean isFundShow = SwitchingUtil.isFundShow(matchFunds, pr.getDescription());
            		if (isFundShow) {
            			FundDto curFund = ListUtil.isNotEmpty(matchFunds) && matchFunds.get(0).getAllocation() > 0 ? matchFunds.get(0) : null;
                		
                		boolean isSelected = curFund != null;
                		FundDto f = null;
                		
                		if (curFund != null)
                			f = new FundDto(curFund.getSwitchingFundId(), 
		                			curFund.getFundCode(), 
		                			pr.getParamName(), 
		                			curFund.getAllocation(), curFund.getAllocation(), 
		                			curFund.getBalance(), 
		                			curFund.getFundAmount(),
		                			curFund.getTotalUnit(), 
		                			curFund.getIsAdditional(), 
		                			Boolean.valueOf(isSelected));
                		else 
    		        		f = new FundDto(0,
    		        				pr.getParamCode(), 
    		        				pr.getParamName(), 
    		        				Double.valueOf(0), Double.valueOf(0),
    		        				Double.valueOf(0), 
    		        				null,
    		        				null,
    		        				Boolean.valueOf(true), 
    		        				Boolean.valueOf(isSelected));
                		
                		if (curFund != null) {
                			currentFunds.add(f);
                		}
                		
                		funds.add(f);
            		}
            		
            		
            	}
            	
            	// Starting from current holdings keeps every existing allocation unchanged, so the
            	// whole set counts as selected.
            	fundSelectAll = true;
	        	
	        }

	        dto.setOldFunds(currentFunds);
        	dto.setFunds(funds);

		}
		
		dto.setFundSelectAll(fundSelectAll);
		
	}

}
