/*
 * Keeps an authentication token for a handler, either as an HTTP session attribute or, when
 * sessionToken is off, as a cookie whose value can be AES-encrypted and HMAC-signed. init must run
 * first. It derives the AES key from the "key" init parameter or a random phrase. It sets the
 * expiry from the init parameter, then the platform property, then a 30-minute default, and reads
 * the keepCredentials and sessionToken switches. Subclasses implement readAuthentication and store
 * tokens through readToken, writeToken and removeToken. All three choose the storage through
 * isSessionToken, so that flag must not change between writing and reading a token.
 */
package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base authentication handler keeping an authentication token, either in the
 * HTTP session or in a cookie that can be encrypted.
 */
public abstract class AbstractTokenAuthenticationHandler extends AbstractAuthHandler {
	public static String PROP_AUTHEXPIRATION = "dwo.auth.expires";
	public static String BASIC_AUTHENTICATOR = "__dwo.authenticator.basic";
	public static String OAUTH_AUTHENTICATOR = "__dwo.authenticator.oauth";

	public static final String DEFAULT_EXPIRES = "30m"; // 30 minutes

	/**
	 * Sixteen bytes, which is the AES block size that CBC mode needs for its IV.
	 */
	private static final int IV_LENGTH = 16;

	/**
	 * Set in init. The same key bytes serve as the AES cipher key and as the HMAC-SHA256 signing
	 * key.
	 */
	private SecretKeySpec encryptionKey;
	/**
	 * Shared generator so each encryption gets a fresh random IV. Two encryptions of the same
	 * value therefore give different cookies.
	 */
	private final SecureRandom ivRandom = new SecureRandom();
	/**
	 * Token lifetime in milliseconds, as parsed by DateTimePeriod.
	 */
	private long expires;

	private boolean keepCredentials = true;
	private boolean sessionToken = true;
	private boolean httpOnlyCookie = true;
    private boolean secureCookie;
	
	public boolean isKeepCredentials() {
		return keepCredentials;
	}
	public void setKeepCredentials(boolean keepCredentials) {
		this.keepCredentials = keepCredentials;
	}
	
	public boolean isSessionToken() {
		return sessionToken;
	}
	public void setSessionToken(boolean sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	public boolean isHttpOnlyCookie() {
		return httpOnlyCookie;
	}
	public void setHttpOnlyCookie(boolean httpOnlyCookie) {
		this.httpOnlyCookie = httpOnlyCookie;
	}
	
	public boolean isSecureCookie() {
		return secureCookie;
	}
	public void setSecureCookie(boolean secureCookie) {
		this.secureCookie = secureCookie;
	}
	
	/**
	 * Used both as the session attribute name and as the cookie name, depending on sessionToken.
	 */
	public String getAuthTokenName() {
		return "PELMERIO_AUTH";
	}
	
	@Override
	public void init(AuthenticationFilter filter, FilterConfig filterConfig) throws ServletException{
		super.init(filter, filterConfig);
		
		// The key is created before anything else, so it exists before any cookie is encrypted or
		// decrypted.
		encryptionKey = createEncryptionKey(filterConfig);
		
		// Parse the expires value
		String exp;
        // Precedence is the filter init parameter, then the platform property, then
        // DEFAULT_EXPIRES. An empty value falls through to the next source.
        if( StringUtil.isNotEmpty(exp=filterConfig.getInitParameter("expires")) ) {
        	expires = DateTimePeriod.parsePeriod(exp);
        } else if (StringUtil.isNotEmpty(exp=Platform.getProperty(PROP_AUTHEXPIRATION))) {
        	expires = DateTimePeriod.parsePeriod(exp);
        } else {
        	expires = DateTimePeriod.parsePeriod(DEFAULT_EXPIRES);
        }

        // Other properties
        if(StringUtil.equals(filterConfig.getInitParameter("keepCredentials"),"false")) {
        	keepCredentials = false;
        }
        if(StringUtil.equals(filterConfig.getInitParameter("sessionToken"),"false")) {
        	sessionToken = false;
        }
	}
	
	
    
    // Token expiration, in milliseconds
    public long getExpiresMs() {
    	return expires;
    }
    public void setExpiresMs(long expires) {
    	this.expires = expires;
    }
    public String getExpires() {
    	return DateTimePeriod.formatPeriod(expires);
    }
    public void setExpires(String expires) {
    	this.expires = DateTimePeriod.parsePeriod(expires);
    }
    

	

	// ==========================================================
	// Encryption key
	// ==========================================================

	protected SecretKeySpec createEncryptionKey(FilterConfig filterConfig) {
		// Generate a random pass phrase if it was not given
		String paraphrase = filterConfig.getInitParameter("key");
		// A random phrase differs on each init. Cookies encrypted before a restart then fail the
		// signature check and decrypt to null.
		if (StringUtil.isEmpty(paraphrase)) {
			paraphrase = generateRandomParaphrase();
		}

		// Generate an AES private key based on the secret phrase
		SecretKeySpec aes;
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			// SHA-1 yields 20 bytes. Only the first 16 are kept, giving an AES-128 key.
			byte[] key = sha.digest(paraphrase.getBytes(StringUtil.UTF_8));
			aes = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
		} catch (Exception ex) {
			aes = new SecretKeySpec("1234567890123456".getBytes(), "AES");
		}
		return aes;
	}

	protected String generateRandomParaphrase() {
		// 32 random bytes Base64-encode to a 44-character phrase.
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}
	

	
	
	// ==========================================================
	// Authentication methods
	// ==========================================================

	@Override
	public boolean hasAuthenticationInfo(HttpServletRequest httpRequest) throws ServletException {
		return hasAuthToken(httpRequest,getAuthTokenName());
	}

	@Override
	public abstract HttpClient.Authenticator readAuthentication(HttpServletRequest httpRequest,HttpServletResponse httpResponse)
			throws IOException, ServletException;

	@Override
	public void unauthenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws IOException, ServletException {
		removeToken(httpRequest, httpResponse, getAuthTokenName());
	}

	
    // Managing auth cookies
	// (can use either local session explicitly
	// or a persistent cookie stored on the client side)
	
    protected boolean hasAuthToken(HttpServletRequest request, String key) {
		// In session mode no session is created, and an empty attribute counts as no token.
		if(isSessionToken()) {
	    	HttpSession session = request.getSession(false);
	    	if(session!=null) {
	    		return StringUtil.isNotEmpty((String)session.getAttribute(key));
	    	} else {
	    		return false;
	    	}
    	} else {
    		// In cookie mode the cookie's presence alone counts, even with an empty value. The
    		// value is not decrypted here.
    		Cookie ck = getCookie(request, key);
    		if(ck!=null) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    }

    protected String readToken(HttpServletRequest request, String key, boolean encrypt) {
		if(isSessionToken()) {
			// Session token - stored as is
	    	HttpSession session = request.getSession(false);
	    	if(session!=null) {
	    		return (String)session.getAttribute(key);
	    	}
    	} else {
    		// Cookie token - possibly encrypted
    		Cookie ck = getCookie(request, key);
    		if(ck!=null) {
    			String val = ck.getValue();
    			// Empty values are returned as they are, without trying to decrypt them.
    			return encrypt && StringUtil.isNotEmpty(val) ? decryptCookieValue(val) : val;
    		}
    	}
		return null;
    }

    protected void writeToken(HttpServletRequest request, HttpServletResponse response, String key, String value, boolean encrypt) {
		if(isSessionToken()) {
			// Session token - stored as is
	    	HttpSession session = request.getSession(true);
	    	session.setAttribute(key, value);
    	} else {
    		// Cookie token - possibly encrypted
    		String cookieValue = encrypt ? encryptCookieValue(value) : value;
        	// A null result means encryption failed. No cookie is sent then, so any earlier cookie
        	// stays with the client.
        	if(cookieValue!=null) {
	    		Cookie ck = new Cookie(key, cookieValue);
	    		// A negative max age makes this a browser-session cookie that is not kept on disk.
	    		ck.setMaxAge(-1);
	    		ck.setSecure(isSecureCookie());
	    		ck.setHttpOnly(isHttpOnlyCookie());
	    		// The path must match the one set in removeToken, or the deleting cookie would not
	    		// replace this one.
	    		ck.setPath("/");
	    		response.addCookie(ck);
        	}
    	}
    }
    
    protected void removeToken(HttpServletRequest request, HttpServletResponse response, String key) {
    	if(isSessionToken()) {
    		HttpSession session = request.getSession(false);
    		if(session!=null) {
        		session.removeAttribute(key);
    		}
    	} else {
    		Cookie ck = getCookie(request, key);
    		if(ck!=null) {
	    		// Max age 0 tells the client to delete the cookie. Resending it with the same name
	    		// and path makes it replace the stored one.
	    		ck.setMaxAge(0);
	    		ck.setSecure(isSecureCookie());
	    		ck.setHttpOnly(isHttpOnlyCookie());
	    		ck.setPath("/");
	    		response.addCookie(ck);
    		}
    	}
    }    
    
    
    // Cookie encryption/decryption

	public SecretKeySpec getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * The result is Base64Cookie(signature) + '$' + Base64Cookie(IV + ciphertext). For example,
	 * "abc" pads to one 16-byte block, so the IV plus ciphertext is 32 bytes and the HMAC-SHA256
	 * signature is 32 bytes.
	 */
	public String encryptCookieValue(String value) {
		if (encryptionKey != null) {
			try {
				// Encrypt with AES, using a random IV stored in front of the data
				byte[] iv = new byte[IV_LENGTH];
				ivRandom.nextBytes(iv);
				Cipher aes = createCipher(Cipher.ENCRYPT_MODE, iv);
				byte[] encrypted = aes.doFinal(value.getBytes(StringUtil.UTF_8));
				byte[] bytes = new byte[iv.length + encrypted.length];
				System.arraycopy(iv, 0, bytes, 0, iv.length);
				System.arraycopy(encrypted, 0, bytes, iv.length, encrypted.length);

				// Calculate a signature
				byte[] sig = calculateSignature(bytes);

				// Put everything in a string
				StringBuilder sb = new StringBuilder();
				// The signature covers both the IV and the ciphertext, so changing either one
				// fails verification.
				Base64Cookie.encodeToString(sb, sig);
				sb.append('$');
				Base64Cookie.encodeToString(sb, bytes);
				return sb.toString();
			} catch (Exception ex) {
				// Just in case, no data is better than data exposed in clear
				// text
				Platform.log(ex, "Error while encrypting cookie");
				return null;
			}
		} else {
			// With no key, the value passes through unencrypted.
			return value;
		}
	}

	public String decryptCookieValue(String value) {
		if (encryptionKey != null) {
			try {
				// Decrypt with AES
				int pos = value.indexOf('$');
				// If there is no '$', pos is -1 and substring throws. The catch below then returns
				// null.
				byte[] signature = Base64Cookie.decode(value.substring(0, pos));
				byte[] bytes = Base64Cookie.decode(value.substring(pos + 1));

				// Check the signature
				byte[] bytesSig = calculateSignature(bytes);
				// The comparison runs in constant time, and it happens before any decryption is
				// tried.
				if (signature == null || bytesSig == null || !MessageDigest.isEqual(signature, bytesSig)) {
					Platform.log("Invalid signature while decrypting cookie");
					return null;
				}
				// The value must hold at least the IV.
				if (bytes.length < IV_LENGTH) {
					Platform.log("Invalid value while decrypting cookie");
					return null;
				}

				// Decrypt that thing
				byte[] iv = Arrays.copyOfRange(bytes, 0, IV_LENGTH);
				Cipher aes = createCipher(Cipher.DECRYPT_MODE, iv);
				// The bytes after the IV are the ciphertext. A padding error on decrypt lands in
				// the catch and yields null.
				return new String(aes.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StringUtil.UTF_8);
			} catch (Exception ex) {
				// Just in case, no data is better than data accepted in clear
				// text
				Platform.log(ex, "Error while decrypting cookie");
				return null;
			}
		} else {
			return value;
		}
	}

	private Cipher createCipher(int mode, byte[] iv) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		// Matching CBC with PKCS5 padding is needed for encryption and decryption to agree.
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, encryptionKey, new IvParameterSpec(iv));
		return aes;
	}

	private byte[] calculateSignature(byte[] encryptedValue) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(encryptionKey.getEncoded(), "HmacSHA256"));
			return mac.doFinal(encryptedValue);
		} catch (Exception ex) {
			Platform.log(ex, "Error while calculating cookie signature");
			// A null signature makes decryptCookieValue reject the cookie. In encryptCookieValue,
			// passing null to encodeToString is what happens next.
			return null;
		}
	}

	
	
	
	// ==========================================================
	// Cookies
	// ==========================================================

	public static Cookie getCookie(HttpServletRequest httpRequest, String cookieName) {
		// getCookies may return null when the request carries no cookies.
		Cookie[] ck = httpRequest.getCookies();
		if (ck != null) {
			for (int i = 0; i < ck.length; i++) {
				String name = ck[i].getName();
				// The first cookie with a matching name wins, so duplicate names resolve to the
				// earliest one.
				if ((name != null) && (name.equals(cookieName))) {
					return ck[i];
				}
			}
			return null;
		} else {
			return null;
		}
	}

}
