// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore;

import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of a document: bytes and content type.
 */
public class Attachment {

	private byte[] content = new byte[0];
	private String contentType;

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Replaces the bytes and the content type with the content's.
	 */
	public void update(Content content) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream is = content.getInputStream();
		try {
			StreamUtil.copy(is, os);
		} finally {
			StreamUtil.close(is);
		}
		this.content = os.toByteArray();
		this.contentType = content.getMimeType();
	}
}
