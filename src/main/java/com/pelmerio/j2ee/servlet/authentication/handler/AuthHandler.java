package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthHandler {
    /**
	 * Init the handler
	 * @param filter the authentication filter
	 * @param filterConfig the filter configuration
	 * @throws ServletException
	 */
	public void init(AuthenticationFilter filter,FilterConfig filterConfig) throws ServletException;
	
	/**
	 * Destroy the handler
	 */
	public void destroy();

	/**
	 * Can this handler be used or not?
	 * @return the result status
	 */
	public boolean isEnabled();
	
	/**
	 * If necessary, handle the current request
	 * @param httpRequest the current http request
	 * @param httpResponse the current http response
	 * @return true if the chain must stop its execution
	 */
	public boolean processRequest(HttpServletRequest httpRequest,HttpServletResponse httpResponse) throws IOException, ServletException;

	/**
	 * Return true if the handler can handle authentication for that request
	 * @param httpRequest the current http request
	 */
	public boolean shouldHandleAuthentication(HttpServletRequest httpRequest) throws ServletException;

	/**
	 * Return true if the handler can read authentication for that request
	 * @param httpRequest the current http request
	 */
	public boolean hasAuthenticationInfo(HttpServletRequest httpRequest) throws ServletException;
	
	
	
	/**
	 * Check if the current request is authenticated.<br>
	 * If needed, the handler must execute the actual authentication process.<br>
	 * Note: this function is called
	 * only if hasAuthenticationInfo returns true.
	 * @param httpRequest the request
	 * @param httpResponse the response
	 * @return the authenticator, or null if the authentication fails
	 * @throws IOException in case of IO exception
	 * @throws ServletException in case of servlet exception
	 */
	public HttpClient.Authenticator readAuthentication(HttpServletRequest httpRequest,HttpServletResponse httpResponse)
			throws IOException, ServletException;
	
	
	/**
	 * Return the user login id from the authenticator
	 * @param authenticator the authenticator
	 */
	public String getUserLoginid(HttpClient.Authenticator authenticator);

	
	
	
	/**
	 * Re-request authentication from the client.<br>
	 * This method must return false if the request must be interrupted.
	 *  
	 * @param httpRequest the request
	 * @param httpResponse the response
	 * @param redirectUrl the redirection url
	 * @return whether or not to continue to process the request and invoke other filters.
	 * @throws IOException
	 * @throws ServletException
	 */
	public boolean authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String redirectUrl)
		throws IOException, ServletException;
	
	
	/**
	 * Remove authentication from the client for that request.<br>
	 * @throws IOException in case of IO exception
	 * @throws ServletException in case of servlet exception
	 */
	public void unauthenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws IOException, ServletException;

	
}
