package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

/**
 * Stand-in for the maker's site URL helper.
 */
public class SiteURLUtil {

	public static String getBasePath(PortletRequest request, boolean isPrivate) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		return themeDisplay.getPortalURL() + (isPrivate ? themeDisplay.getPathFriendlyURLPrivateGroup()
				: themeDisplay.getPathFriendlyURLPublic()) + themeDisplay.getScopeGroup().getFriendlyURL();
	}

}
