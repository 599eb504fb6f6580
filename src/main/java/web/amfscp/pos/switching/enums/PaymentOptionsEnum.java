/*
 * Lists the two payment options, each with a key and a hyphenated message key.
 */
package web.amfscp.pos.switching.enums;

import java.util.HashMap;
import java.util.Map;

public enum PaymentOptionsEnum {
	OVERBOOKING("OVERBOOKING", "overbooking-bank-mandiri"), AUTODEBET(
			"AUTODEBET", "autodebet-axa-mandiri");

	private String key;
	private String value;

	private PaymentOptionsEnum(String key, String value) {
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
	 * Returns the message key of the constant at that declaration position, 0 for overbooking and
	 * 1 for autodebet; any other id throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMsgKey(int id) {
		return values()[id].getValue();
	}

	private static final Map<String, PaymentOptionsEnum> lookup = new HashMap<String, PaymentOptionsEnum>();

	static {

		for (PaymentOptionsEnum d : PaymentOptionsEnum.values()) {
			lookup.put(d.getKey(), d);
		}

	}

}
