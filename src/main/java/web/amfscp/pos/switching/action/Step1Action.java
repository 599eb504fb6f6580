/*
 * Handles the step-one submit of a fund switching request. It rebuilds the fund list in the
 * session form from indexed request fields, checks the selection against limits read from
 * settings, saves the request as a draft with an audit record, and then redirects to the default
 * page, back to step one, or on to step two. The form object is shared with the other steps
 * through an application-scope session attribute. It is written back before validation, so the
 * entered values survive a rejected submit. Failures other than security-check ones become an
 * error message and a redirect to the URL given in the request.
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
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.switching.model.Switching;

import web.amfscp.pos.switching.constants.MVCCommandNames;
import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.constants.PosSwitchingWebPortletKeys;
import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.enums.CurrencyEnum;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

/**
 * Registered as the action command for SUBMIT_STEP1 on the switching portlet, so a form posting
 * that command name reaches doProcessAction.
 */
@Component(immediate = true, 
property = {
		"mvc.command.name=" + MVCCommandNames.SUBMIT_STEP1, 
		"javax.portlet.name=" + PosSwitchingWebPortletKeys.AMFSCP_POS_SWITCHING_WEB_PORTLET
	}, service = MVCActionCommand.class
)
public class Step1Action extends BaseMVCActionCommand {

	private static Log log = LogFactoryUtil.getLog(Step1Action.class);
	
	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		// The locale is read outside the try block and is used only to localize the
		// allocation-limit message.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			
			// If this throws a SecurityCheckException, the catch block only logs it and sends no
			// message or redirect of its own.
			SecurityHandlerUtil.check(actionRequest, actionResponse, true);
			String allocationType = ParamUtil.getString(actionRequest, "allocationTypes");
			PortletSession psession = actionRequest.getPortletSession();
			// The session form carried across steps: its product funds decide how many indexed
			// rows are read, and its current funds supply values for funds already held.
			SwitchingDto dto = SwitchingFormUtil.checkSession(psession);
			long switchingId = ParamUtil.getLong(actionRequest, "pk");
			boolean isDraft = ParamUtil.getBoolean(actionRequest, "isDraft");
			boolean isCancel = ParamUtil.getBoolean(actionRequest, "isCancel");
			dto.setAllocationType(allocationType);
			// Currency and payment method are set to these fixed values on every submit, whatever
			// the form sends.
			dto.setCurrency(CurrencyEnum.IDR.getKey());
			dto.setPaymentMethod(PosSwitchingConstant.PG_TRANSFER);
			boolean fundSelectAll = ParamUtil.getBoolean(actionRequest, "fundSelectAll");
			dto.setFundSelectAll(fundSelectAll);
			List<FundDto> funds = new ArrayList<FundDto>();
			if (ListUtil.isNotEmpty(dto.getProductFunds())) {
				// Rows are read by position, so the form must use the same zero-based suffix, e.g.
				// fundCode0 and allocation0 for the first product fund; with three product funds,
				// indices 0 to 2 are read.
				for(int i=0; i<dto.getProductFunds().size(); i++) {
					long switchingFundId = ParamUtil.getLong(actionRequest, "switchingFundId"+ i);
					String fundCode = ParamUtil.getString(actionRequest, "fundCode"+ i);
					boolean fundSelect = ParamUtil.getBoolean(actionRequest, "fundSelect"+ i);
					// ParamUtil gives 0.0 when the field is missing or not a number, and the zero
					// check below then leaves the row unselected.
					Double allocation = ParamUtil.getDouble(actionRequest, "allocation"+ i);
					String paramName = "";
					// The display name comes from the first product fund whose code equals the
					// submitted code; with no match it stays empty.
					List<ParameterMaintenance> params = dto.getProductFunds().stream()
							.filter(x -> x.getParamCode().equals(fundCode))
							.collect(Collectors.toList());
					
					if (ListUtil.isNotEmpty(params)) {
						paramName = params.get(0).getParamName();
					}
					log.info(switchingFundId +" , "+ fundCode +" , "+ allocation +" , "+ paramName+ " , " + fundSelect);
					
					String fundAmount = null;
					String totalUnit = null;
					Double balance = 0.0;
					boolean isAdditional = true;
					Double origAllocation = 0.0;
					
					// funds already held are always selected and not additional
					List<FundDto> matchFunds = dto.getCurrentFunds().stream().filter(x -> x.getFundCode().equals(fundCode)).collect(Collectors.toList());
					// A held fund copies its values from the first current fund with the same code
					// and is forced to selected, whatever the checkbox sent.
					if (ListUtil.isNotEmpty(matchFunds)) {
						fundAmount = matchFunds.get(0).getFundAmount();
						totalUnit = matchFunds.get(0).getTotalUnit();			
						origAllocation = matchFunds.get(0).getOrigAllocation();
						balance = matchFunds.get(0).getBalance();
						isAdditional = false;
						fundSelect = true;
					}
					
					// A zero allocation clears the selection even for a held fund forced on above,
					// so a held fund sent with allocation 0 ends up unselected.
					if (fundSelect && allocation==0) {
						fundSelect = false;
					}
				
					// One entry is added for each product fund row, selected or not; the checks
					// below work only on the selected ones.
					funds.add(new FundDto(switchingFundId, fundCode, paramName, allocation, origAllocation, balance, fundAmount, totalUnit, isAdditional, fundSelect));
				}
			}
			dto.setFunds(funds);
			
			// Stored before validation so that, when a check below throws and the user is
			// redirected, the session still holds what was entered.
			psession.setAttribute(PosSwitchingConstant.POS_SWITCHING_FORM, dto, PortletSession.APPLICATION_SCOPE);
			
			// validation
			int maxFunds = SwitchingUtil.getSettingsParamIntValue(PosSwitchingConstant.PARAM_CODE_MAX_ALLOWED_FUNDS);
			// Both limits come from settings parameters, not from the constants; e.g. a maximum of
			// 4 rejects a fifth selected fund.
			double totalAlloc = SwitchingUtil.getSettingsParamDoubleValue(PosSwitchingConstant.PARAM_CODE_TOTAL_ALLOCATION);
			List<FundDto> selectedFunds = dto.getSelectedFunds();
			
			// check if no funds have been selected
			if (!ListUtil.isNotEmpty(selectedFunds)) {
				// Reached when the selected list is null or empty.
				throw new CommonException("error-no-fund");
			}
			
			// check if funds selected has exceeded the maximum allowed
			if (selectedFunds.size()>maxFunds) {
				throw new CommonException("error-max-fund");
			}
			
			// check if fund has been selected more than 1
			for (FundDto f : selectedFunds) {
				// Each fund is counted against the whole list, itself included, so a count above 1
				// means its code was selected twice.
				long failedCounts = selectedFunds
						.stream()
						.filter(x -> x.getFundCode().equals(f.getFundCode()) )
						.count();
				
				if (failedCounts>1) {
					throw new CommonException("error-fund-not-unique");
				}
			}
			
			// check if allocation value has exceeded the total allowed
			long failedCounts = selectedFunds
					.stream()
					.filter(x -> x.getAllocation().intValue() > totalAlloc )
					.count();
			
			// Each allocation is truncated to an int before comparing, so with a total of 100 a
			// value of 100.5 passes here (100 is not above 100) and is left to the sum check
			// below.
			if (failedCounts>0) {
				// The limit is formatted with String.valueOf, so a total of 100 shows as 100.0 in
				// the message.
				String errorMessage = SwitchingUtil.getMessage("please-enter-a-value-less-than-or-equal-to-x", new String[] {String.valueOf(totalAlloc)}, locale);
				throw new CommonException(errorMessage);
			}
			
			// check if total allocation value checker
			// Summed as decimals, so fractional parts such as 33.3 + 33.3 + 33.4 match 100 exactly.
			double totalAllocation = selectedFunds.stream().map(x->BigDecimal.valueOf(x.getAllocation())).reduce(BigDecimal.ZERO, BigDecimal::add).doubleValue();
			// Exact double equality: 40 and 60 sum to 100.0 and pass against a total of 100, while
			// 40 and 50 give 90.0 and are rejected.
			if (totalAllocation!=totalAlloc) {
				throw new CommonException("error-total-allocation-value");
			}
			
			// saved to table
			Switching switching = SwitchingFormUtil.saveDraft(actionRequest, dto, switchingId);
			switching = SwitchingFormUtil.saveDraft1(actionRequest, dto, switching);
			// A request id above zero is audited as an update and zero or less as a creation; the
			// audit key is the saved record's id.
			String auditAction = switchingId > 0 ? "UPDATE" : "CREATE";
			AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, Switching.class.getSimpleName()
					, String.valueOf(switching.getSwitchingId()), switching, auditAction);
			SwitchingFormUtil.doAfterSaveDraft(actionRequest, psession, switching, dto, PosSwitchingConstant.PAGE_1);
			// Suppresses the portal's default success message for this portlet.
			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + ".hideDefaultSuccessMessage");
			// string url
			String nextURL = null;
			
			// Draft with cancel drops the session form and the drafted page for the policy, then
			// returns to the default page; draft alone stays on step one; anything else, including
			// cancel without draft, goes to step two.
			if (isDraft && isCancel) {
				psession.removeAttribute(PosSwitchingConstant.POS_SWITCHING_FORM, PortletSession.APPLICATION_SCOPE);				
				SwitchingFormUtil.clearDraftedPage(psession, dto.getPolicyNo());
				nextURL = SwitchingUtil.getDefaultUrl(actionRequest);
			} else if (isDraft && !isCancel) {
				nextURL = SwitchingUtil.getStep1Url(actionRequest);
			} else {
				nextURL = SwitchingUtil.getStep2Url(actionRequest);
			}
			sendRedirect(actionRequest, actionResponse, nextURL);
			
		} catch (Exception e) {
			log.error("Error while submit switching / redirection data step 1: "+ e.getMessage(), e);
			
			if (!(e instanceof SecurityCheckException)) {
				// After any of these branches, the default error message is hidden and a redirect
				// to the request's redirectUrl follows.
				if (e instanceof SwitchingException) {
					SwitchingUtil.redirectErrorToDefault(actionRequest, actionResponse, e.getMessage());
				} else if (e instanceof CommonException) {
					// The message is shown as given: a message key for most checks above, and
					// already localized text for the allocation-limit check.
					CommonUtil.errorMessage(actionRequest, new String[] {e.getMessage()});
				} else {
					CommonUtil.errorMessage(actionRequest, new String[] {"failed-submit-switching"});
				}
				SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + ".hideDefaultErrorMessage");
				// The target comes from the request and passes through PortalUtil.escapeRedirect
				// before use.
				String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));
				sendRedirect(actionRequest, actionResponse, redirectUrl);
			}
		}
	}
}
