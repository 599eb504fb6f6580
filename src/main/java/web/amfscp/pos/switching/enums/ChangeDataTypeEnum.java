/*
 * Names the four kinds of contact data that can be changed, each with a key and a hyphenated
 * message key.
 */
package web.amfscp.pos.switching.enums;

import java.util.HashMap;
import java.util.Map;

public enum ChangeDataTypeEnum {
	CURRENT_ADDRESS("CURRENT_ADDRESS", "address"), MOBILE_PHONE_NO(
			"MOBILE_PHONE_NO", "mobile-phone-no"), WHATSAPP_PHONE_NO(
			"WHATSAPP_PHONE_NO", "whatsapp-phone-no"), EMAIL("EMAIL", "email");

	private String key;
	private String value;

	private ChangeDataTypeEnum(String key, String value) {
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
	 * Returns the message key of the constant at that declaration position, so 1 gives
	 * "mobile-phone-no"; an id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMsgKey(int id) {
		return values()[id].getValue();
	}

	private static final Map<String, ChangeDataTypeEnum> lookup = new HashMap<String, ChangeDataTypeEnum>();

	static {

		for (ChangeDataTypeEnum d : ChangeDataTypeEnum.values()) {
			lookup.put(d.getKey(), d);
		}

	}

}
