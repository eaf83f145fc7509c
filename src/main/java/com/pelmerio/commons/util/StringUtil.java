package com.pelmerio.commons.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers; all of them accept null.
 */
public class StringUtil {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean equals(String s1, String s2) {
		return s1==null ? s2==null : s1.equals(s2);
	}

	/**
	 * Returns "" for null.
	 */
	public static String toString(String s) {
		return s!=null ? s : "";
	}

	/**
	 * Formats a message with {0} style parameters (java.text.MessageFormat); with no parameter
	 * the message is returned as is.
	 */
	public static String format(String msg, Object... params) {
		if(msg==null || params==null || params.length==0) {
			return msg;
		}
		return MessageFormat.format(msg, params);
	}

	public static String join(String[] parts, String sep) {
		StringBuilder b = new StringBuilder();
		if(parts!=null) {
			for(int i=0; i<parts.length; i++) {
				if(i>0) {
					b.append(sep);
				}
				b.append(parts[i]);
			}
		}
		return b.toString();
	}

	public static String[] splitString(String s, char sep) {
		return splitString(s, sep, false);
	}

	/**
	 * Splits at each separator, keeping empty parts; trims the parts when trim is true.
	 * null gives an empty array.
	 */
	public static String[] splitString(String s, char sep, boolean trim) {
		List<String> l = new ArrayList<String>();
		if(s!=null) {
			int start = 0;
			for(int pos; (pos=s.indexOf(sep, start))>=0; start=pos+1) {
				l.add(trim ? s.substring(start, pos).trim() : s.substring(start, pos));
			}
			l.add(trim ? s.substring(start).trim() : s.substring(start));
		}
		return l.toArray(new String[l.size()]);
	}

	/**
	 * Replaces every occurrence of from by to; null stays null.
	 */
	public static String replace(String s, String from, String to) {
		if(s==null) {
			return null;
		}
		return s.replace(from, toString(to));
	}
}
