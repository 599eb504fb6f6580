package api.common.amfscp.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the maker's XSS check: a value holding markup, a script URL or an event handler
 * is refused.
 */
public class XSSValidationUtil {

	private static final Pattern UNSAFE = Pattern.compile("(?i)<\\s*[a-z/!?]|javascript\\s*:|\\bon[a-z]+\\s*=");

	public static boolean isValid(String value) {
		return value == null || !UNSAFE.matcher(value).find();
	}

}
