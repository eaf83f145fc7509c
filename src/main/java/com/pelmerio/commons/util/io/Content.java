package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Binary content with its MIME type.
 */
public interface Content {

	public InputStream getInputStream() throws IOException;

	public String getMimeType();
}
