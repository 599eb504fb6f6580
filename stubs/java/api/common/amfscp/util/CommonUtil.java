package api.common.amfscp.util;

import com.liferay.portal.kernel.servlet.SessionErrors;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

/**
 * Stand-in for the maker's common helper: messages from the portlet's content.Language bundle,
 * and session errors.
 */
public class CommonUtil {

	/**
	 * The text of the key in the locale with its {n} arguments filled; a key the bundle lacks is
	 * returned as it is.
	 */
	public static String getMessage(String key, String[] args, Locale locale, String portletName) {
		if (key == null) {
			return null;
		}
		String text;
		try {
			text = ResourceBundle.getBundle("content.Language", locale == null ? Locale.getDefault() : locale,
					CommonUtil.class.getClassLoader()).getString(key);
		}
		catch (MissingResourceException e) {
			text = key;
		}
		return args == null ? text : new MessageFormat(text.replace("'", "''")).format(args);
	}

	public static void errorMessage(PortletRequest request, String key) {
		SessionErrors.add(request, key);
	}

	public static void errorMessage(PortletRequest request, String[] keys) {
		for (String key : keys) {
			errorMessage(request, key);
		}
	}

}
