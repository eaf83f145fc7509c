/*
 * Builds a URL from the base and encoded path parts, opens an HttpURLConnection, lets the
 * Authenticator add its headers, optionally writes a JSON body (gzip, chunked), checks the status
 * and parses the answer into JSON Java values. getAsJson and postAsJson both go through execute,
 * which turns IO failures and non-2xx statuses into JsonException. The post flags are instance
 * state read by every later request.
 */
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * JSON client of a remote server, through HttpURLConnection.
 */
public class HttpClient {

	/**
	 * Credentials added to each request.
	 */
	public static abstract class Authenticator {

		public abstract String getUserName();

		/**
		 * Adds the credentials to the connection before it is opened; none by default.
		 */
		public void authenticate(HttpURLConnection c) {
		}
	}

	/**
	 * HTTP basic authentication.
	 */
	public static class BasicAuthenticator extends Authenticator {
		private String userName;
		private String password;

		public BasicAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		public String getUserName() {
			return userName;
		}

		public String getPassword() {
			return password;
		}

		@Override
		public void authenticate(HttpURLConnection c) {
			// Credentials are joined as user:password and Base64-encoded from UTF-8 bytes, so u
			// and p give the header Basic dTpw.
			String s = userName+":"+StringUtil.toString(password);
			c.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(s.getBytes(StringUtil.UTF_8)));
		}
	}

	/**
	 * No credentials.
	 */
	public static class AnonymousAuthenticator extends Authenticator {
		@Override
		public String getUserName() {
			return null;
		}
	}

	private String baseUrl;
	private Authenticator authenticator;
	/**
	 * Both flags only affect requests that carry a JSON body.
	 */
	private boolean chunkedPost;
	private boolean gzipPost;

	public HttpClient(String baseUrl, Authenticator authenticator) {
		this.baseUrl = baseUrl;
		this.authenticator = authenticator;
	}

	public void setChunkedPost(boolean chunkedPost) {
		this.chunkedPost = chunkedPost;
	}

	public void setGzipPost(boolean gzipPost) {
		this.gzipPost = gzipPost;
	}

	/**
	 * GET baseUrl/part1/part2... and returns the parsed JSON answer.
	 */
	public Object getAsJson(String[] pathParts) throws JsonException {
		return execute("GET", pathParts, null);
	}

	/**
	 * POST the JSON value to baseUrl/part1/part2... and returns the parsed JSON answer.
	 */
	public Object postAsJson(String[] pathParts, Object json) throws JsonException {
		return execute("POST", pathParts, json);
	}

	/**
	 * Sends the request; a non-2xx status or an IO failure throws a JsonException.
	 */
	protected Object execute(String method, String[] pathParts, Object json) throws JsonException {
		StringBuilder url = new StringBuilder(baseUrl);
		try {
			for(String p: pathParts) {
				if(url.charAt(url.length()-1)!='/') {
					url.append('/');
				}
				// URLEncoder does form encoding, turning spaces into plus signs that a path keeps
				// literally, hence %20; a slash inside a part becomes %2F, so each part stays one
				// segment.
				url.append(URLEncoder.encode(p, "UTF-8").replace("+", "%20"));
			}
			HttpURLConnection c = (HttpURLConnection)new URL(url.toString()).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Accept", "application/json");
			if(authenticator!=null) {
				// Headers must be set before getOutputStream or getResponseCode connect the
				// request.
				authenticator.authenticate(c);
			}
			if(json!=null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				if(gzipPost) {
					c.setRequestProperty("Content-Encoding", "gzip");
				}
				if(chunkedPost) {
					// Zero asks for the default chunk size; without chunking the whole body is
					// buffered to compute its length.
					c.setChunkedStreamingMode(0);
				}
				OutputStream os = c.getOutputStream();
				if(gzipPost) {
					os = new GZIPOutputStream(os);
				}
				JsonJavaFactory.instance.toJson(os, json, true);
				// toJson leaves the stream open, so this close ends the body and, with gzip,
				// writes the gzip trailer.
				os.close();
			}
			int status = c.getResponseCode();
			// A 404, for one, becomes a JsonException naming the status, method and URL before any
			// answer is read.
			if(status<200 || status>=300) {
				throw new JsonException(null, "HTTP error {0} {1} from {2} {3}", Integer.toString(status), c.getResponseMessage(), method, url);
			}
			InputStream is = c.getInputStream();
			try {
				return JsonJavaFactory.instance.fromJson(new InputStreamReader(is, StringUtil.UTF_8));
			} finally {
				is.close();
			}
		} catch(IOException ex) {
			throw new JsonException(ex, "Error while accessing {0} {1}", method, url);
		}
	}
}
