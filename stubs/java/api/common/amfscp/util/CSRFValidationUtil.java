package api.common.amfscp.util;

import com.liferay.portal.kernel.security.auth.AuthTokenUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import javax.portlet.PortletRequest;

/**
 * Stand-in for the maker's CSRF helper over the portal's session authToken.
 */
public class CSRFValidationUtil {

	public static String authToken(PortletRequest request) {
		return AuthTokenUtil.getToken(PortalUtil.getHttpServletRequest(request));
	}

	public static boolean isValidRequest(PortletRequest request, String authToken) {
		return Validator.isNotNull(authToken) && authToken.equals(authToken(request));
	}

}
