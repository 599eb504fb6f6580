/*
 * Lists single and dual pocket types, each with a key and a hyphenated message key.
 */
package web.amfscp.pos.switching.enums;

import java.util.HashMap;
import java.util.Map;

public enum PocketTypeEnum {
	SINGLE("SINGLE", "single-pocket"), DUAL("DUAL", "dual-pocket");

	private String key;
	private String value;

	private PocketTypeEnum(String key, String value) {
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
	 * Index 0 gives "single-pocket" and 1 gives "dual-pocket"; any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getMsgKey(int id) {
		return values()[id].getValue();
	}

	private static final Map<String, PocketTypeEnum> lookup = new HashMap<String, PocketTypeEnum>();

	static {

		for (PocketTypeEnum d : PocketTypeEnum.values()) {
			lookup.put(d.getKey(), d);
		}

	}

}
