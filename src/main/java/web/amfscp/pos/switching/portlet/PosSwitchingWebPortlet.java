/*
 * Builds the list of the signed-in user's policies that may be switched or redirected and hands it
 * to the default view, together with an auth token. For each policy tied to the user's screen
 * name, the code fetches the policy details and reads the plan code and the status. It keeps the
 * policy only when the sub-status is allowed and, outside dev mode, the plan has a
 * switching-redirection form mapping. In dev mode, two fixed policy numbers are placed before the
 * result. SecurityRenderFilter shares this portlet's name, so its checks run on each render.
 */
package web.amfscp.pos.switching.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.constants.ClaimSubmissionConstants;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.product.model.FormMapping;
import svc.amfs.product.service.FormMappingLocalServiceUtil;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.pos.switching.util.SwitchingUtil;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=AMFSCP.Pos",
		"com.liferay.portlet.instanceable=false", "com.liferay.portlet.private-session-attributes=false",
		"javax.portlet.display-name=Switching Web", "javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=amfscp_pos_switching_web_portlet", "javax.portlet.resource-bundle=content.Language",
		"javax.portlet.version=3.0", "javax.portlet.security-role-ref=power-user,user"
}, service = Portlet.class)
public class PosSwitchingWebPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(PosSwitchingWebPortlet.class);
	
	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		try {

			String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");

			// Only the default view, which has no render command name, does this work; named
			// commands go straight to super.render.
			if (Validator.isNull(mvcRenderCommandName)) {
				SecurityHandlerUtil.check(renderRequest, renderResponse, false);
				ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

				// Stored so the view can send it back; on named renders the filter reads a
				// parameter with the same name.
				String authToken = CSRFValidationUtil.authToken(renderRequest);
				renderRequest.setAttribute("authToken", authToken);

				List<PolicyDto> listPolicies = new ArrayList<>();
				Set<String> statusClaim = ClaimSubmissionConstants.STATUS_POLICY;

				List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUsername(themeDisplay.getUser().getScreenName());
				if (!list.isEmpty()){
					for (int i = 0; i < list.size(); i++) {
						JSONObject response = EIPImplApiUtil.getPolicyDetails(list.get(i).getPolicyNumber());
						if (Validator.isNotNull(response)){
							JSONObject body = response.getJSONObject("Body");
							String planCd;
							String status;
							String subStatus;
							// A null response, a missing Body or a Body status other than "1"
							// skips the policy.
							if (Validator.isNotNull(body) && body.getString("status").equals("1")){
								try {
									JSONObject policy =  response.getJSONObject("Body").getJSONObject("IcAx_AXAAsiaCustomer_Type");
									JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
									JSONArray listPolicyProduct = listPolicy.getJSONObject(0).getJSONArray("isAssociatedWithLifeInsuranceProduct");
									JSONObject insuranceProduct = listPolicyProduct.getJSONObject(0);
									planCd = insuranceProduct.getString("planCd").trim();
									
									status = listPolicy.getJSONObject(0).getString("policyStatusCD").trim();
									// The sub-status is the text between the first "[" and the
									// first "]", with spaces turned into underscores, so "Inforce
									// [Premium Paying]" gives "Premium_Paying"; a status without
									// brackets makes substring throw, and the catch below drops
									// only that policy.
									subStatus = status.substring(status.indexOf("[") + 1, status.indexOf("]"));
									subStatus = subStatus.replaceAll(" ", "_");	
									
									FormMapping fm = FormMappingLocalServiceUtil.findByPlanCodeAndForm(planCd, "FORM_SWITCHING_REDIRECTION");
									
									// In dev mode the form mapping is ignored and only the
									// sub-status has to be in STATUS_POLICY.
									boolean isEligible = SwitchingUtil.isDev(renderRequest) ?
											statusClaim.contains(subStatus) :fm != null && statusClaim.contains(subStatus);
									if (isEligible) {
										PolicyDto dto = new PolicyDto();
										dto.setPolicyNumber(list.get(i).getPolicyNumber());
										listPolicies.add(dto);
									}
								}catch (Exception e) {
									log.error("error get police no "+e.getMessage(),e);
								}
							}
						}
					}
				}
				// checkDev runs even when no policy matched, so dev mode still shows its fixed
				// numbers.
				listPolicies = checkDev(renderRequest,listPolicies);
				SwitchingUtil.renderSessionError(renderRequest);
				renderRequest.setAttribute("listPolicy", listPolicies);
			}

		} catch (Exception e) {
			// Any failure above is logged and the page still renders, although listPolicy may then
			// be unset.
			log.error("Error while render switching page:" + e.getMessage(), e);
		}
		super.render(renderRequest, renderResponse);
	}

	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		// When the mvcPath request attribute is set, it replaces the view-template init parameter,
		// which the component property sets to /view.jsp.
		String mvcPath = getInitParameter("view-template");

		Object newMvcPath = renderRequest.getAttribute("mvcPath");
		if (newMvcPath != null) {
			mvcPath = (String) newMvcPath;
		}

		super.include(mvcPath, renderRequest, renderResponse);
	}

	// In dev mode, returns a new list with the two fixed policy numbers first and the given
	// policies after them; otherwise returns the given list itself.
	private List<PolicyDto> checkDev(PortletRequest request, List<PolicyDto> list){
		if (SwitchingUtil.isDev(request)) {
			List<PolicyDto> newList = new ArrayList<>();
			for (String policyNo : new String[]{"500-123456789", "300-123456789"}) {
				PolicyDto dto = new PolicyDto();
				dto.setPolicyNumber(policyNo);
				newList.add(dto);
			}
			if (ListUtil.isNotEmpty(list)) newList.addAll(list);
			return newList;
		} else return list;
	}
	
}
