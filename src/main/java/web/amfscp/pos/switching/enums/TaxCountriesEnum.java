/*
 * Splits tax countries into the United States, keyed "US", and every other country, keyed "OTHER",
 * each with a message key.
 */
package web.amfscp.pos.switching.enums;

import java.util.HashMap;
import java.util.Map;

public enum TaxCountriesEnum {
	USA("US", "usa"), OTHER("OTHER", "non-usa");

	private String key;
	private String value;

	private TaxCountriesEnum(String key, String value) {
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
	 * Index 0 gives "usa" and 1 gives "non-usa"; any other id throws.
	 */
	public static String getMsgKey(int id) {
		return values()[id].getValue();
	}

	private static final Map<String, TaxCountriesEnum> lookup = new HashMap<String, TaxCountriesEnum>();

	static {

		for (TaxCountriesEnum d : TaxCountriesEnum.values()) {
			lookup.put(d.getKey(), d);
		}

	}

}
