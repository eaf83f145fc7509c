/*
 * Emptiness checks for string arrays in which null counts as empty.
 */
package com.pelmerio.commons.util;

/**
 * String array helpers.
 */
public class StringArray {

	public static boolean isEmpty(String[] a) {
		return a==null || a.length==0;
	}

	public static boolean isNotEmpty(String[] a) {
		return !isEmpty(a);
	}
}
