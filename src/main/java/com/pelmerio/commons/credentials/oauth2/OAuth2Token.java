package com.pelmerio.commons.credentials.oauth2;

import com.pelmerio.commons.httpclnt.HttpClient;

import java.net.HttpURLConnection;

/**
 * OAuth2 access token, sent as a bearer token.
 */
public class OAuth2Token extends HttpClient.Authenticator {

	private String accessToken;
	private String refreshToken;
	private long expiresOn;

	/**
	 * expiresOn is a time in ms (System.currentTimeMillis()); 0 or less means it never expires.
	 */
	public OAuth2Token(String accessToken, String refreshToken, long expiresOn) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresOn = expiresOn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresOn() {
		return expiresOn;
	}

	public boolean isExpired() {
		return expiresOn>0 && System.currentTimeMillis()>=expiresOn;
	}

	/**
	 * A token carries no user name.
	 */
	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public void authenticate(HttpURLConnection c) {
		c.setRequestProperty("Authorization", "Bearer "+accessToken);
	}
}
