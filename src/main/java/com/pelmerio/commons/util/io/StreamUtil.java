package com.pelmerio.commons.util.io;

import com.pelmerio.commons.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/**
	 * Closes quietly; null is ignored and a failure is only logged.
	 */
	public static void close(AutoCloseable c) {
		if(c!=null) {
			try {
				c.close();
			} catch(Exception ex) {
				Platform.log(ex);
			}
		}
	}

	/**
	 * Copies the stream to its end, returns the number of bytes copied.
	 */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] b = new byte[8192];
		long total = 0;
		for(int n; (n=is.read(b))>=0;) {
			os.write(b, 0, n);
			total += n;
		}
		return total;
	}

	public static String readString(InputStream is, String encoding) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		copy(is, os);
		return os.toString(encoding);
	}

	/**
	 * Reads a file as UTF-8.
	 */
	public static String readString(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			return readString(is, "UTF-8");
		} finally {
			close(is);
		}
	}
}
