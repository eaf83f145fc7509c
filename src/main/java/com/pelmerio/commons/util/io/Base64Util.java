package com.pelmerio.commons.util.io;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public class Base64Util {

	/**
	 * Decodes standard base64; characters outside the base64 alphabet are ignored, and malformed
	 * input (e.g. a header of another scheme) gives no bytes.
	 */
	public static byte[] decodeBase64(String s) {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch(IllegalArgumentException ex) {
			return new byte[0];
		}
	}
}
