package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves parameters in values.
 */
public class ParameterProcessor {

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]*)\\}");

	/**
	 * Replaces each ${name} by the platform property (empty when not set); null stays null.
	 */
	public static String processProperties(String value) {
		if(value==null) {
			return null;
		}
		Matcher m = PROPERTY.matcher(value);
		StringBuffer b = new StringBuffer();
		while(m.find()) {
			String v = Platform.getProperty(m.group(1));
			m.appendReplacement(b, Matcher.quoteReplacement(v!=null ? v : ""));
		}
		m.appendTail(b);
		return b.toString();
	}
}
