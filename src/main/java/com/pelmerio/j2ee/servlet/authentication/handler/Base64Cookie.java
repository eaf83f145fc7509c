package com.pelmerio.j2ee.servlet.authentication.handler;

import java.util.Base64;

/**
 * Cookie-safe base64: the URL alphabet ('-' and '_') without padding.
 */
public class Base64Cookie {

	/**
	 * Appends the encoded data to sb.
	 */
	public static void encodeToString(StringBuilder sb, byte[] data) {
		sb.append(Base64.getUrlEncoder().withoutPadding().encodeToString(data));
	}

	public static byte[] decode(String s) {
		return Base64.getUrlDecoder().decode(s);
	}
}
