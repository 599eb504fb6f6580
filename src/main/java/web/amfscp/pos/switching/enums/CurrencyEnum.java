/*
 * Holds a display prefix and suffix for two currencies and looks them up by key through a map that
 * the static block fills once, when the class loads.
 */
package web.amfscp.pos.switching.enums;

import java.util.HashMap;
import java.util.Map;

public enum CurrencyEnum {
	IDR("RP", "Rp.", "Rupiah"), USD("USD", "$", "USD");

	private String key;
	private String prefix;
	private String suffix;

	private CurrencyEnum(String key, String prefix, String suffix) {
		this.key = key;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public String getKey() {
		return key;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * Gives the same result as getSuffix; a key missing from the map, such as "IDR" because the
	 * rupiah key is "RP", makes lookup.get return null and the call throws NullPointerException.
	 */
	public static String getMsgKey(String key) {
		return lookup.get(key).getSuffix();
	}

	public static String getPrefix(String key) {
		return lookup.get(key).getPrefix();
	}

	public static String getSuffix(String key) {
		return lookup.get(key).getSuffix();
	}

	private static final Map<String, CurrencyEnum> lookup = new HashMap<String, CurrencyEnum>();

	static {

		for (CurrencyEnum d : CurrencyEnum.values()) {
			lookup.put(d.getKey(), d);
		}

	}

}
