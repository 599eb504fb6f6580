package api.common.amfscp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's date helper.
 */
public class DateUtil {

	public static String toString(Date date) {
		return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
	}

}
