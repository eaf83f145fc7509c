/*
 * Form-based login handler: when authentication is required it answers 401 with an HTML login
 * page, taken from the web resource named by the "login-form" init parameter or else from a
 * bundled class-path page, with its placeholders filled in. processRequest catches POSTs to the
 * context-relative FORM_POST path and resolves the posted user and password to a user DN through
 * authenticateUser. On success it writes the user/password token cookie and then either redirects
 * or returns JSON. Later requests are recognized by readAuthentication, which reads that cookie
 * back. Failed logins get the form again, or a JSON failure object, with status 401.
 */
package com.pelmerio.j2ee.servlet.authentication.handler;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.text.HtmlTextUtil;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationFilter;
import com.pelmerio.runtime.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormAuthHandler extends UserPwdTokenHandler {

	public static final String FORM_USERNAME = "dwo_username";
	public static final String FORM_PASSWORD = "dwo_password";
	public static final String FORM_REDIRECT = "dwo_redirect";
	public static final String FORM_POST = "/dwo_auth_post";
	private static final String OUTPUT_FORMAT = "dwo_output_format";

	/**
	 * Null or empty when the "login-form" init parameter is absent, which selects the bundled
	 * class-path page.
	 */
	private String loginForm;

	
	@Override
	public void init(AuthenticationFilter filter, FilterConfig filterConfig) throws ServletException {
		super.init(filter, filterConfig);
		this.loginForm = filterConfig.getInitParameter("login-form");
	}
	
	@Override
	public HttpClient.Authenticator readAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
		// Yields the authenticator cached on the request or rebuilt from the token cookie, or null
		// when there is no cookie or it has expired.
		return readBasicAuthentication(httpRequest, httpResponse);
	}

	@Override
	public boolean authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String redirectUrl) throws IOException, ServletException {
		sendAuthenticationForm(httpRequest,httpResponse,redirectUrl);
		// The request stays unauthenticated here; the posted form is handled later by
		// processRequest.
		return false;
	}
	
	
    /**
     * Send an HTML form that will be used to login the users.
     * Overload this method to customize the rendering of the HTML form.
     **/
	public boolean sendAuthenticationForm(HttpServletRequest request,HttpServletResponse response,String redirectUrl) throws IOException, ServletException {
		// Marks the 401 as a login prompt; there is no user name or error message yet, so both are
		// passed as null.
		response.setHeader("x-dwo-auth-msg", "authrequired");
		sendDefaultLoginForm(request,response,null,redirectUrl,null);
		return false;
	}

    /**
     * Default implementation for the HTML form.
     * Overload this method to customize the rendering of the HTML form.
     **/
	protected void sendDefaultLoginForm(HttpServletRequest request,HttpServletResponse response,String user,String redirectUrl,String errorMessage) throws IOException, ServletException {
		response.setContentType("text/html");
		// Status and content type are set before getWriter is called, while the response is still
		// uncommitted.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		String html = null;
		if(StringUtil.isNotEmpty(loginForm)) {
			// ServletContext lookups need a leading "/", so a parameter value "login.html" becomes
			// "/login.html" at the web application root.
			html = loadHtmlWebResource(request.getServletContext(),PathUtil.addLeadingSep(loginForm));
		} else {
			html = loadHtmlClassResource("com/pelmerio/j2ee/servlet/authentication/handler/login.html");
		}
		html = processHtmlForm(request,html,user,redirectUrl,errorMessage);
		PrintWriter pw = response.getWriter();
		pw.println(html);
		pw.flush();
	}

	/**
	 * Returns null when the resource does not exist; the stream is closed in the finally block
	 * even if reading throws.
	 */
	protected String loadHtmlWebResource(ServletContext ctx,String name) throws IOException {
		InputStream is = ctx.getResourceAsStream(name);
		if(is!=null) {
			try {
				return StreamUtil.readString(is,"utf-8");
			} finally {
				StreamUtil.close(is);
			}
		}
		return null;
	}
	protected String loadHtmlClassResource(String fileName) throws IOException {
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(fileName);
		if(is!=null) {
			try {
				return StreamUtil.readString(is,"utf-8");
			} finally {
				StreamUtil.close(is);
			}
		}
		return null;
	}

	protected String processHtmlForm(HttpServletRequest request,String html,String user,String redirectUrl,String errorMessage) throws IOException {
		// With context path "/app" this gives "/app/dwo_auth_post", the same path processRequest
		// matches against.
		String postUrl = request.getContextPath() + FORM_POST;
		// Every substituted value is HTML-escaped, so characters such as < or & in a user name,
		// message or URL appear as text and not as markup.
		html = StringUtil.replace(html, "${ACTION_URL}", HtmlTextUtil.toHTMLContentString(postUrl, false));
		html = StringUtil.replace(html, "${ERROR_MESSAGE}", HtmlTextUtil.toHTMLContentString(errorMessage, false));
		html = StringUtil.replace(html, "${USER}", HtmlTextUtil.toHTMLContentString(user, false));
		// Without an explicit target, the current request URL is used so the user returns to the
		// page that triggered the prompt.
		if(redirectUrl==null) redirectUrl = HttpUtil.getRequestUrl(request);
		html = StringUtil.replace(html, "${REDIRECT_URL}", HtmlTextUtil.toHTMLContentString(redirectUrl, false));
		html = StringUtil.replace(html, "${CONTEXT_PATH}", HtmlTextUtil.toHTMLContentString(request.getContextPath(), false));
		return html;
	}

	protected void unauthorizedResponse(HttpServletResponse response,String message, Object ... params) throws IOException {
		// The message is built with StringUtil.format, so {0} in it is replaced by the first
		// parameter.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,StringUtil.format(message, params));
	}
	
	@Override
	public boolean processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
		//
		// Test if the form has been posted
		if(httpRequest.getMethod().equalsIgnoreCase("POST")) {
			// Servlet path plus path info rebuilds the path inside the context: servlet path
			// "/dwo_auth_post" with null path info, or "" with path info "/dwo_auth_post", both
			// match FORM_POST.
			String sp = httpRequest.getServletPath();
			String pi = httpRequest.getPathInfo();
			if(pi!=null) {
				sp += pi;
			}
			if(StringUtil.equals(sp,FORM_POST)) {
				try {
					String user     = httpRequest.getParameter(FORM_USERNAME); 
					String pwd      = httpRequest.getParameter(FORM_PASSWORD); 
					String redirect = httpRequest.getParameter(FORM_REDIRECT);
					String outputFormat = httpRequest.getParameter(OUTPUT_FORMAT);
					// Authenticate the user
					String userDn = authenticateUser(httpRequest,user,pwd);
					
					// JSON is chosen only when dwo_output_format equals "JSON" in any case; a
					// missing or other value gives the HTML flow.
					if("JSON".equalsIgnoreCase(outputFormat)) {
						handleJSONResponse(httpRequest, httpResponse, user, pwd, userDn);
					} else {
						handleHTMLResponse(httpRequest, httpResponse, user, pwd, redirect, userDn);						
					}
					
				} catch(Exception e) {
					// Any failure, including one thrown by authenticateUser, is logged and
					// answered with an error status and the exception text.
					Platform.log(e);
					unauthorizedResponse(httpResponse, "Internal error, {0}", e.toString());
				}
				// True for every POST to FORM_POST, successful or not, because a response has
				// already been written.
				return true;
			}
		}
		return false;
	}

	private void handleHTMLResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String user,
			String pwd, String redirect, String userDn) throws IOException, ServletException {
		if(StringUtil.isEmpty(userDn)) {  // return 401 when user/pwd is invalid
			sendDefaultLoginForm(httpRequest,httpResponse,user,redirect,"Invalid user/password");
		} else {
			// The password goes into the cookie only when credentials are kept; otherwise the
			// token holds just the DN and user name.
			BasicAuthenticatorWithUserDn credentials = new BasicAuthenticatorWithUserDn(userDn,user,isKeepCredentials()?pwd:null);
			writeBasicToken(httpRequest,httpResponse,credentials);
			// Only local targets are followed; a missing or foreign redirect falls back to the
			// context root, such as "/app/".
			if(!isLocalRedirect(httpRequest,redirect)) {
				redirect = httpRequest.getContextPath() + "/";
			}
			httpResponse.sendRedirect(redirect);
		}
	}

	private static boolean isLocalRedirect(HttpServletRequest request, String url) {
		if(url==null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			// A relative URL like "/app/page" has neither scheme nor authority and is accepted as
			// is.
			if(uri.getScheme()==null && uri.getRawAuthority()==null) {
				return true;
			}
			String scheme = uri.getScheme();
			// Covers "//other.host/x", which has an authority but no scheme, and non-web schemes
			// such as "ftp:"; all of these are rejected.
			if(scheme==null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
				return false;
			}
			String host = uri.getHost();
			return host!=null && host.equalsIgnoreCase(request.getServerName());
		} catch(URISyntaxException e) {
			return false;
		}
	}

	/*
	 * The output message on failure is:
	 * {"login": "failed", "failure": "Invalid user/password"}
	 */
	private void handleJSONResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String user,
			String pwd, String userDn) throws IOException, ServletException, JsonException {
		if(StringUtil.isEmpty(userDn)) {  
			writeJsonLoginFailedResponse(httpResponse, "Invalid user/password");
		} else {
			BasicAuthenticatorWithUserDn credentials = new BasicAuthenticatorWithUserDn(userDn,user,isKeepCredentials()?pwd:null);
			// The token cookie is added before the JSON body is streamed, while headers can still
			// be set.
			writeBasicToken(httpRequest,httpResponse,credentials);
			
			writeLoginSuccessResponse(httpResponse, userDn);
		}
	}

    /*
     * The output message is:		{"login": "success", "user": "<userDn>"}
     */
	private void writeLoginSuccessResponse(HttpServletResponse httpResponse, String userDn) throws JsonException, IOException {
		
		httpResponse.setStatus(HttpServletResponse.SC_OK);
		httpResponse.setContentType("application/json;charset=UTF-8");
		JsonObject response = new JsonObject();
		response.put("login", "success");
		response.put("user", userDn);
		JsonJavaFactory.instance.toJson(httpResponse.getOutputStream(), response, true);
	}

	/**
	 * Status 401 and content type must be set before the output stream is written to.
	 */
	private void writeJsonLoginFailedResponse(HttpServletResponse httpResponse, String errorMsg) throws JsonException, IOException {
		
		// When user/pwd is invalid, return 401
		httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		httpResponse.setContentType("application/json;charset=UTF-8");
		JsonObject response = new JsonObject();
		response.put("login", "failed");
		response.put("failure", errorMsg);
		JsonJavaFactory.instance.toJson(httpResponse.getOutputStream(), response, true);
	}
	
}
