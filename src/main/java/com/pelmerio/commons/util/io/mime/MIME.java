package com.pelmerio.commons.util.io.mime;

import java.net.URLConnection;

/**
 * MIME types.
 */
public class MIME {

	/**
	 * Returns the MIME type from the file extension (the JDK's table), else application/octet-stream.
	 */
	public static String getMIMETypeFromFilePath(String path) {
		String type = path!=null ? URLConnection.getFileNameMap().getContentTypeFor(path) : null;
		return type!=null ? type : "application/octet-stream";
	}
}
