/*
 * Builds a new HttpClient on each call, keeping no state.
 */
package com.pelmerio.commons.httpclnt;

/**
 * Creates HTTP clients.
 */
public class HttpClientService {

	public HttpClient createHttpClient(String url, HttpClient.Authenticator auth) {
		return new HttpClient(url, auth);
	}
}
