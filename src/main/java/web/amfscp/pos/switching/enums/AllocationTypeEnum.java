/*
 * Names the three allocation kinds, each pairing an upper-case key with a lower-case hyphenated
 * message key.
 */
package web.amfscp.pos.switching.enums;

import java.util.HashMap;
import java.util.Map;

public enum AllocationTypeEnum {
	SWITCHING("SWITCHING", "switching"), REDIRECTION("REDIRECTION",
			"redirection"), SWITCHING_REDIRECTION("SWITCHING_REDIRECTION",
			"switching-redirection");

	private String key;
	private String value;

	private AllocationTypeEnum(String key, String value) {
		this.value = value;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Picks the constant by its declaration position, so 0 gives "switching" and 2 gives
	 * "switching-redirection"; an id outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMsgKey(int id) {
		return values()[id].getValue();
	}

	private static final Map<String, AllocationTypeEnum> lookup = new HashMap<String, AllocationTypeEnum>();

	static {

		for (AllocationTypeEnum d : AllocationTypeEnum.values()) {
			lookup.put(d.getKey(), d);
		}

	}

}
