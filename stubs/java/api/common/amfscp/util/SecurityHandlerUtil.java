package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;

/**
 * Stand-in for the maker's security check. A signed-out user is refused. A render must carry the
 * isAuthorized, validCSRF and xssPass flags that the portlet's render filter sets, all true; an
 * action (isAction) must carry the session's authToken.
 */
public class SecurityHandlerUtil {

	public static void check(PortletRequest request, PortletResponse response, boolean isAction)
			throws SecurityCheckException {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		if (themeDisplay == null || !themeDisplay.isSignedIn()) {
			throw new SecurityCheckException("user-not-signed-in");
		}
		if (isAction) {
			if (!CSRFValidationUtil.isValidRequest(request, ParamUtil.getString(request, "authToken"))) {
				throw new SecurityCheckException("invalid-authentication-token");
			}
		}
		else if (request instanceof RenderRequest) {
			for (String flag : new String[] {"isAuthorized", "validCSRF", "xssPass"}) {
				if (!Boolean.TRUE.equals(request.getAttribute(flag))) {
					throw new SecurityCheckException("security-check-failed-" + flag);
				}
			}
		}
	}

}
