package com.pelmerio.commons.util.io.content;

import com.pelmerio.commons.util.io.Content;

import java.io.InputStream;

/**
 * Content read from a stream.
 */
public class InputStreamContent implements Content {

	private InputStream is;
	private String mimeType;

	/**
	 * The length is informative only: the stream is read to its end.
	 */
	public InputStreamContent(InputStream is, int length, String mimeType) {
		this.is = is;
		this.mimeType = mimeType;
	}

	@Override
	public InputStream getInputStream() {
		return is;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}
}
