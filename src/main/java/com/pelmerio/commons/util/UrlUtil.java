package com.pelmerio.commons.util;

/**
 * URL helpers.
 */
public class UrlUtil {

	/**
	 * True when the URL starts with a scheme followed by "://".
	 */
	public static boolean isAbsoluteUrl(String url) {
		return url!=null && url.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}
}
