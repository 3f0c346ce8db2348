/*
 * Stateless static helpers: millisecond-to-second conversion, a default-locale language check,
 * lenient JSON readers that turn missing or failing fields into null or 0, lenient number and
 * boolean parsing from text, and in-place byte reversal.
 */
package com.altatro.paycontrol.sdk;

import java.util.Locale;

import org.json.JSONObject;

class CommonUtils {
	
	public static final long millisToSeconds(long date)
	{
		return date / 1000;
	}
	
	protected static boolean isCyrillicLocale() {
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage();
		return (lang.equalsIgnoreCase("ru") || lang.equalsIgnoreCase("be") || lang.equalsIgnoreCase("uk"));
	}
	
	/**
	 * Yields null for an absent key, a JSON null, the text "null" in any case, or any exception.
	 */
	protected static String getStringOrNull (JSONObject jObject, String name) {
		String result = null;
		try {
			if (jObject.has(name) && !jObject.isNull(name)) {
				result = jObject.getString(name);
			}
			if (result != null && result.equalsIgnoreCase("null")) {
				result = null;
			}
		} catch (Exception e) {}
		return result;
	}
	
	protected static int getIntOrZero (JSONObject jObject, String name) {
		int result = 0;
		try {
			if (jObject.has(name) && !jObject.isNull(name)) {
				result = jObject.getInt(name);
			}
		} catch (Exception e) {}
		return result;
	}
	
	public static boolean toBoolean(String val) {
		return Boolean.parseBoolean(val);
	}

	/**
	 * Drops every non-digit, then restores a leading minus: "-12a3" gives -123, while "abc" or
	 * null gives -1 because parsing fails.
	 */
	public static int parseIntSafe(String val) {
		int ret = -1;
		try {
			ret = Integer.parseInt(val.replaceAll("[\\D]", ""));
		} catch (Exception e) {}
		if (val != null && val.length() > 0) {
			if ((val.charAt(0) == '-') && (ret > 0)) {
				ret *= -1;
			}
		}
		return ret;
	}
	
	public static byte[] reverseBytes(byte[] value) {
	    for (int i = 0; i < (value.length/2); i++) {
	        byte temp = value[i];
	        value[i] = value[value.length-i-1];
	        value[value.length-i-1] = temp;
	    }
	    return value;
	}

}
