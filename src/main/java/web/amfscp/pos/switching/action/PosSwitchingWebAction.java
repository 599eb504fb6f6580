/*
 * Handles /submit_policy of the switching portlet by building or restoring the SwitchingDto form
 * for the requested policy, storing it in the application-scope session under posSwitchingForm and
 * redirecting to step 1. The form starts from the session copy and is reloaded from a status-2
 * draft row if one exists. It is then filled with the customer's name, contact data and address
 * from the loyalty account, and with plan code, currency and app id from the policy-details API.
 * loadFundData adds the fund lists, using sample values in dev mode. Any non-security failure
 * removes the session form and redirects to redirectUrl with an error message.
 */
package web.amfscp.pos.switching.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.util.PolicyFilter;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.enums.CurrencyEnum;
import web.amfscp.pos.switching.enums.PocketTypeEnum;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(immediate = true, property = { "mvc.command.name=/submit_policy",
		"javax.portlet.name=amfscp_pos_switching_web_portlet" }, service = MVCActionCommand.class)
public class PosSwitchingWebAction extends BaseMVCActionCommand {

	private static Log log = LogFactoryUtil.getLog(PosSwitchingWebAction.class);

	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		// The theme display, locale and session are read outside the try because the catch block
		// needs locale and psession.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		PortletSession psession = actionRequest.getPortletSession();
		
		try {
			SecurityHandlerUtil.check(actionRequest, actionResponse, true);
			User user = themeDisplay.getUser();
			String policyNo = ParamUtil.getString(actionRequest, "policyNo");

			// get session form
			Object sessionVal = psession.getAttribute("posSwitchingForm", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);

			// initial switching dto
			SwitchingDto dto = null;
			// A session value of another type makes the cast fail, and the swallowed exception
			// leaves dto null, so a fresh form is started.
			if(Validator.isNotNull(sessionVal)) { try { dto = (SwitchingDto) sessionVal; } catch (Exception e) { } }
			if(dto == null) { dto = new SwitchingDto(); }
			
			// check current session form
			checkCurrentSessionForm(themeDisplay, dto, policyNo);
			
			// get switching data from draft (status 2)
			Switching switching = null;
			// Any lookup exception is swallowed and treated as no draft for this user and
			// policyNo.
			try { switching = SwitchingLocalServiceUtil.findBy(themeDisplay.getUserId(), policyNo, 2); } 
			catch (Exception e) { }
				
			// clear session draft
			SwitchingFormUtil.clearDraftedPage(psession, dto.getPolicyNo());
			
			// The marker for the session form's policy has just been cleared. When a draft exists,
			// the form is reloaded from it and the marker is set again from the draft's page, now
			// under the reloaded form's policy number.
			if(Validator.isNotNull(switching)) {
				dto = SwitchingFormUtil.loadSessionFromDraft(switching, dto, psession);
				SwitchingFormUtil.saveDraftedPage(psession, dto.getPolicyNo(), switching.getDraftPage());
			}

			// load from API
			LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(user.getScreenName());
			JSONObject policyResponse = null;
			// Without a loyalty account no customer or policy fields are set, and the flow goes
			// straight to fund loading.
			if (la!=null) {

				String appId = "";
				String planCd = "";
				String currency = CurrencyEnum.IDR.getKey();

				String fistName = la.getFirstName();
				String midleName = la.getMiddleName();
				String lastName = la.getLastName();

				// A name part that is empty or equal to the strings "null" or "-" is left out. For
				// example, first A, middle "-" and last C give "A C".
				StringBuilder fullName = new StringBuilder(fistName);

				if (Validator.isNotNull(midleName) && !midleName.equals("null") && !midleName.equals("-"))
					fullName.append(" " + midleName);

				if (Validator.isNotNull(lastName) && !lastName.equals("null") && !lastName.equals("-"))
					fullName.append(" " + lastName);
				
				dto.setCustomerName(fullName.toString());

				String alamat = la.getAddress();
				String province = la.getProvince();
				String city = la.getCity();
				String subdistrict = la.getSubdistrict();
				String village = la.getVillage();
				String postalcode = la.getPostalcode();

				// Address parts are joined as street, village, subdistrict, city and province with
				// ", " separators, and the postal code follows " - ". A part that is empty, "null"
				// or "-" is skipped together with its separator. For example, street S, an empty
				// village and subdistrict, city C, an empty province and postal code 123 give "S,
				// C - 123".
				StringBuilder fullAddress = new StringBuilder();

				if (Validator.isNotNull(alamat) && !alamat.equals("null") && !alamat.equals("-"))
					fullAddress.append(alamat);

				if (Validator.isNotNull(village) && !village.equals("null") && !village.equals("-"))
					fullAddress.append(", " + village);

				if (Validator.isNotNull(subdistrict) && !subdistrict.equals("null") && !subdistrict.equals("-"))
					fullAddress.append(", " + subdistrict);

				if (Validator.isNotNull(city) && !city.equals("null") && !city.equals("-"))
					fullAddress.append(", " + city);

				if (Validator.isNotNull(province) && !province.equals("null") && !province.equals("-"))
					fullAddress.append(", " + province);

				if (Validator.isNotNull(postalcode) && !postalcode.equals("null") && !postalcode.equals("-"))
					fullAddress.append(" - " + postalcode);
				
				// Email, phone and WhatsApp number are trimmed here, so each must be non-null on
				// the loyalty account.
				dto.setValues(user.getScreenName(), policyNo, la.getEmail().trim(), la.getPhoneNumber().trim(), 
						la.getWhatsappNumber().trim(), fullAddress.toString());

				// Outside dev mode, a policy missing from this list throws CommonException before
				// any API call. In dev mode policyResponse stays null and the defaults above
				// remain.
				List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUserId(la.getUserId());
				// Only a policy owned by this user (or a dev mode sample) is opened.
				if(PolicyFilter.containsPolicy(list, policyNo)) {
					log.info("Calling API getPolicyDetails........");
					policyResponse = EIPImplApiUtil.getPolicyDetails(policyNo);
					log.info("End Call API getPolicyDetails.......");
				} else if(!SwitchingUtil.isDev(actionRequest)) {
					throw new CommonException("you-do-not-have-permission-to-access-this-page");
				}

				if (policyResponse != null) {
					JSONObject body = policyResponse.getJSONObject("Body");
					// Only a Body with status "1" is read. The plan code and currency come from
					// the first policy account and its first associated product, and the app id
					// comes from Body.appID. Any other response keeps planCd empty, currency at
					// the IDR key and appId empty.
					if (Validator.isNotNull(body) && body.getString("status").equals("1")) {
						JSONObject policy = policyResponse.getJSONObject("Body").getJSONObject("IcAx_AXAAsiaCustomer_Type");
						JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
						JSONArray listPolicyProduct = listPolicy.getJSONObject(0).getJSONArray("isAssociatedWithLifeInsuranceProduct");
						JSONObject insuranceProduct = listPolicyProduct.getJSONObject(0);
						
						planCd = insuranceProduct.getString("planCd").trim();
						currency = listPolicy.getJSONObject(0).getString("currencyCD").trim();
						appId = body.getString("appID");
					}
				}
				
				
				// When the response gave no app id, a separate call fetches it by policy number.
				if (Validator.isNull(appId))
					appId = EIPImplApiUtil.getAppId(policyNo);
					
				// planCd may still be empty here, in which case getPocketType gives the
				// single-pocket key. The form's current allocation type is passed back unchanged.
				String pocket = getPocketType(planCd);
				dto.setPolicyValues(appId, currency, planCd, pocket, dto.getAllocationType());
			}

			// Fund data is loaded whether or not a loyalty account was found, and an empty current
			// fund list throws error-no-fund into the catch below.
			loadFundData(actionRequest, dto, locale);
			// The form is stored only after every loading step has succeeded. A failure reaches
			// the catch before this line, and there the session copy is removed instead.
			psession.setAttribute("posSwitchingForm", dto, PortletSession.APPLICATION_SCOPE);

			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);

			String nextUrl = SwitchingUtil.getStep1Url(actionRequest);
			sendRedirect(actionRequest, actionResponse, nextUrl);

		} catch (Exception e) {
			log.error("Error while submit switching data: " + e.getMessage(), e);
			if (e instanceof SecurityCheckException)
				return;

			// Dropping the form means the next submit starts without a session form rather than
			// from a partly built one.
			psession.removeAttribute("posSwitchingForm", PortletSession.APPLICATION_SCOPE);

			// A SwitchingException's message goes to redirectErrorToDefault. A CommonException's
			// message is used as a language key and localized, and any other exception gets the
			// generic failed-submit-switching key.
			if (e instanceof SwitchingException) { SwitchingUtil.redirectErrorToDefault(actionRequest, actionResponse, e.getMessage()); }
			else if (e instanceof CommonException) { 
				String errorMessage = SwitchingUtil.getMessage(e.getMessage(), null, locale);
				SessionErrors.add(actionRequest, CommonException.class, errorMessage); 
			}
			else { CommonUtil.errorMessage(actionRequest, "failed-submit-switching"); }

			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);
			String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));

			sendRedirect(actionRequest, actionResponse, redirectUrl);
		}
	}
	
	// Stops opening a policy while the session form holds a different policy that still has a
	// status-2 draft. Nothing happens when the form has no policy number or already holds
	// policyNo. Otherwise a found draft raises CommonException with the
	// error-exist-active-switching message naming the form's policy, and a failed lookup counts as
	// no draft.
	private void checkCurrentSessionForm(ThemeDisplay themeDisplay, SwitchingDto dto, String policyNo) throws Exception
	{
		if(Validator.isNotNull(dto.getPolicyNo())) {
			if(!dto.getPolicyNo().equals(policyNo)) {
				// get switching data from draft (status 2)
				Switching switching = null;
				try { switching = SwitchingLocalServiceUtil.findBy(themeDisplay.getUserId(), dto.getPolicyNo(), 2); } 
				catch (Exception e) { }
				
				if(Validator.isNotNull(switching)) { 
					String errorMessage = SwitchingUtil.getMessage("error-exist-active-switching", new String[] { dto.getPolicyNo() }, themeDisplay.getLocale());
					throw new CommonException(errorMessage);
				}
			}
		}
		
	}

	// The order matters here. Current funds are set first, dev mode then adds sample funds only if
	// that list is empty, and the empty check comes next. Outside dev mode, a policy without
	// current funds therefore stops with error-no-fund before product funds are loaded and the
	// session fund data is checked.
	@SuppressWarnings("unchecked")
	private void loadFundData(PortletRequest request, SwitchingDto dto, Locale locale) throws Exception {
		SwitchingFormUtil.setCurrentFundData(dto);
		this.checkDev(request, dto, locale);
		
		if(ListUtil.isEmpty(dto.getCurrentFunds())) { throw new CommonException("error-no-fund"); }
		
		SwitchingFormUtil.setProductFundData(dto);
		SwitchingFormUtil.checkSessionFundData(dto, locale);
	}
	
	// Returns the dual-pocket key when planCd equals the code of any DOUBLE_POCKET parameter, and
	// the single-pocket key otherwise. For example, planCd X gives DUAL when a DOUBLE_POCKET entry
	// has code X. A failed or empty parameter lookup also gives single.
	private String getPocketType(String planCd) {
		try {
			List<ParameterMaintenance> list = SwitchingUtil.getListParameter("DOUBLE_POCKET");
			if(ListUtil.isNotEmpty(list)) {
				long matchCounts = list.stream().filter(x -> x.getParamCode().equals(planCd)).count();
				if(matchCounts > 0) {
					return PocketTypeEnum.DUAL.getKey();
				}
			}
		} catch (Exception e) { }
		return PocketTypeEnum.SINGLE.getKey();
	}
	
	
	// In dev mode this overwrites the form's ticket, submit date, plan, app id, customer and
	// contact data, currency, select-all flag and pocket with fixed sample values. Two sample
	// funds are added only when the current fund list is empty, and lumpsum and unit value are
	// always set. Any exception is swallowed, so this step cannot fail the action.
	@SuppressWarnings("unchecked")
	private void checkDev(PortletRequest request, SwitchingDto dto, Locale locale)
	{
		try { 
			if(SwitchingUtil.isDev(request)) { 
				dto.setTicketNo("xxx-xxx-xxx");
				dto.setSubmitedDate(new Date());
				dto.setPlanCd("HONA");

				dto.setCustomerName("Test By Test");
				dto.setAppId("DMTM");
				dto.setValues("test", dto.getPolicyNo(), "test@no-reply.com", "08123456789", "08123456789", "Test Street No. 1");
				
				dto.setCurrency(CurrencyEnum.IDR.getKey());
				dto.setFundSelectAll(true);
				dto.setPocket("Single");
				
				if(ListUtil.isEmpty(dto.getCurrentFunds())) {
					String paramName = SwitchingUtil.getParamName("FUND_CODE", "ACRP", null);
					String fundAmount1 = SwitchingUtil.toKursString(dto.getCurrency(), 1110295.51, false, null);
					FundDto f1 = new FundDto(0, "ACRP", paramName, 30d, 30d, 1110295.51, fundAmount1, "7.292,55", false, true);
					dto.getCurrentFunds().add(f1);
					
					paramName = SwitchingUtil.getParamName("FUND_CODE", "ATRP", null);
					String fundAmount2 = SwitchingUtil.toKursString(dto.getCurrency(), 480139.31, false, null);
					FundDto f2 = new FundDto(0, "ATRP", paramName, 70d, 70d, 480139.31, fundAmount2, "480,44", false, true);
					dto.getCurrentFunds().add(f2);
				}
				dto.setLumpsum("2216660.18");
				dto.setUnitValue("18126.74");
			} 
		} catch (Exception e) { }
	}
}
