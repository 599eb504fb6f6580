/*
 * Runs before each render of the portlet named in its component property and works out three
 * flags: whether the user holds the Customer role, whether the CSRF token is valid, and whether
 * every render parameter passes the XSS check. The flags go into a map. That map and the original
 * request are wrapped in an OverrideRenderRequestParam, and the rest of the chain receives the
 * wrapper in place of the original request. A failed check does not end the render; the code
 * always passes on to the chain with the flags.
 */
package web.amfscp.pos.switching.filter;

import api.common.amfscp.override.OverrideRenderRequestParam;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.XSSValidationUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.security.auth.AuthTokenUtil;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.PortletFilter;
import javax.portlet.filter.RenderFilter;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true, property = {
		"javax.portlet.name=amfscp_pos_switching_web_portlet" }, service = PortletFilter.class)
public class SecurityRenderFilter implements RenderFilter {

	private Log log = LogFactoryUtil.getLog(SecurityRenderFilter.class
			.getName());

	public void init(FilterConfig filterConfig) throws PortletException {
	}

	public void destroy() {
	}

	public void doFilter(RenderRequest request, RenderResponse response,
			FilterChain chain) throws IOException, PortletException {

		// The theme display comes from the request attribute that the portal sets; it is used
		// without a null check, so it must be present.
		ThemeDisplay themeDisplay = (ThemeDisplay) request
				.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

		Map<String, Object> newParam = new HashMap<>();
		boolean isAuthorized = true;
		boolean isCustomer;
		boolean validCSRF = false;
		boolean xssPass = true;

		// check role
		PermissionChecker permissionChecker = themeDisplay
				.getPermissionChecker();

		// check render name
		String renderName = ParamUtil.getString(request, "mvcRenderCommandName");

		// check company admin
		permissionChecker.isCompanyAdmin();

		// check if user is in customer role
		isCustomer = request.isUserInRole("Customer");

		// The "isAuthorized" entry holds the Customer role test, so a user without that role gets
		// false.
		newParam.put("isAuthorized", isCustomer);

		// check CSRF

		log.error("RENDER NAME: ======================================================" + renderName);


		// With no render command name the request is the default view and is accepted without a
		// token; every named render command must carry an authToken parameter that
		// CSRFValidationUtil accepts.
		if (Validator.isNull(renderName)) {
			validCSRF = true;
		} else {
			String authToken = ParamUtil.getString(request, "authToken");
			String currentAuthToken = AuthTokenUtil
					.getToken(PortalUtil.getHttpServletRequest(request));
			
			// token values are not written to the log
			log.error("AUTHTOKEN: ======================================================" + (Validator.isNull(authToken) ? "empty" : "[hidden]"));
			log.error("CURRENTTOKEN: ======================================================" + (Validator.isNull(currentAuthToken) ? "empty" : "[hidden]"));
			log.error("TRUEORFALSE: ======================================================" + CSRFValidationUtil.isValidRequest(request, authToken));
			
			if (CSRFValidationUtil.isValidRequest(request, authToken)) {
				validCSRF = true;
			}
			
		}

		newParam.put("validCSRF", validCSRF);

		// check XSS
		Set<String> names = request.getRenderParameters().getNames();
		// Only the first value of each render parameter is checked, and the loop stops at the
		// first failing value, leaving xssPass false.
		for (String name : names) {
			String param = request.getRenderParameters().getValue(name);
			if (!XSSValidationUtil.isValid(param)) {
				xssPass = false;
				break;
			}
		}

		newParam.put("xssPass", xssPass);

		OverrideRenderRequestParam over = new OverrideRenderRequestParam(
				request, newParam);
		chain.doFilter(over, response);
	}
}
