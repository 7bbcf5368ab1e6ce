package ch.dunes.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String value) {
		return StringUtils.isBlank(value);
	}
}
