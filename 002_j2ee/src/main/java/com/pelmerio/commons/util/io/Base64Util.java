package com.pelmerio.commons.util.io;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public class Base64Util {

	/**
	 * Decodes standard base64; characters outside the base64 alphabet are ignored.
	 */
	public static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
