package com.pelmerio.commons.util;

/**
 * Path helpers.
 */
public class PathUtil {

	/**
	 * Joins two paths with exactly one separator between them; an empty or null part is skipped.
	 */
	public static String concat(String a, String b, char sep) {
		if(StringUtil.isEmpty(a)) {
			return b!=null ? b : "";
		}
		if(StringUtil.isEmpty(b)) {
			return a;
		}
		boolean endSep = a.charAt(a.length()-1)==sep;
		boolean startSep = b.charAt(0)==sep;
		if(endSep && startSep) {
			return a+b.substring(1);
		}
		if(endSep || startSep) {
			return a+b;
		}
		return a+sep+b;
	}

	public static String concat(String a, String b) {
		return concat(a, b, '/');
	}

	public static String concat(String a, String b, String c) {
		return concat(concat(a, b, '/'), c, '/');
	}

	/**
	 * Adds a leading '/' to a non-empty path that has none; null and "" are returned unchanged.
	 */
	public static String addLeadingSep(String path) {
		if(StringUtil.isEmpty(path) || path.charAt(0)=='/') {
			return path;
		}
		return "/"+path;
	}
}
