/*
 * Runs an embedded Jetty server for tests, around either the sample web app under WEBAPP or a bare
 * context with one filter and one servlet, and sends HTTP requests to it. Each factory resets
 * Platform and builds a context. The private constructor starts the server on it, and close stops
 * it and resets Platform again. Requests go through send, which replays the cookies collected from
 * earlier Set-Cookie headers and updates them from each response. url reads the port the connector
 * bound at start.
 */
package com.pelmerio.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.io.StreamUtil;

/**
 * Embedded Jetty for the tests: the sample web app with its real web.xml, or one filter and servlet,
 * and a small HTTP client that keeps the cookies it is given.
 */
public class WebAppServer implements AutoCloseable {

	public static final String WEBAPP = "src/main/webapp";
	public static final String CONTEXT = "/pelmerio";

	private final Server server = new Server();
	private final ServletContextHandler context;
	private final Map<String,String> cookies = new LinkedHashMap<String,String>();

	/** The sample web app, started with the given context init parameters overriding web.xml. */
	public static WebAppServer webApp(String... initParams) throws Exception {
		Platform.reset();
		WebAppContext ctx = new WebAppContext(WEBAPP, CONTEXT);
		// Classes are looked up on the test classpath before WEB-INF, so the app and the test
		// share the same classes and their static state.
		ctx.setParentLoaderPriority(true);
		// An override descriptor, read after web.xml, so that its context parameters win
		StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">");
		// Arguments are name/value pairs, and an odd count makes initParams[i+1] throw
		// ArrayIndexOutOfBoundsException. Escaping & before < keeps the "&" of "&lt;" from being
		// escaped twice: the value "x<y&z" becomes "x&lt;y&amp;z". Names are appended unescaped.
		for(int i=0; i<initParams.length; i+=2) {
			xml.append("<context-param><param-name>").append(initParams[i]).append("</param-name><param-value>")
				.append(initParams[i+1].replace("&", "&amp;").replace("<", "&lt;")).append("</param-value></context-param>");
		}
		File override = File.createTempFile("override-web", ".xml");
		// The descriptor is only needed while the context starts; the file goes when the JVM
		// exits.
		override.deleteOnExit();
		Files.write(override.toPath(), xml.append("</web-app>").toString().getBytes(StandardCharsets.UTF_8));
		ctx.addOverrideDescriptor(override.getAbsolutePath());
		return new WebAppServer(ctx);
	}

	/**
	 * The sample web app with files of its own written into dir (name/text pairs, e.g.
	 * "WEB-INF/pelmerio-beans.xml"), found before the sample's; "override-web.xml" goes over web.xml.
	 */
	public static WebAppServer webAppWith(File dir, String... files) throws Exception {
		for(int i=0; i<files.length; i+=2) {
			File f = new File(dir, files[i]);
			// Names such as "WEB-INF/pelmerio-beans.xml" need their parent folders created first.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), files[i+1].getBytes(StandardCharsets.UTF_8));
		}
		Platform.reset();
		WebAppContext ctx = new WebAppContext(WEBAPP, CONTEXT);
		ctx.setParentLoaderPriority(true);
		// Resources are looked up in dir first, so a file written there hides the sample's file of
		// the same path.
		ctx.setBaseResource(new ResourceCollection(new String[]{dir.getPath(), WEBAPP}));
		File override = new File(dir, "override-web.xml");
		// An override descriptor is added only when one of the written files was
		// "override-web.xml", for example the text built by filterParams.
		if(override.isFile()) ctx.addOverrideDescriptor(override.getPath());
		return new WebAppServer(ctx);
	}

	/** An override-web.xml giving init parameters (name/value pairs) to a filter of web.xml. */
	public static String filterParams(String filter, String... kv) {
		StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"><filter><filter-name>").append(filter).append("</filter-name>");
		for(int i=0; i<kv.length; i+=2) {
			// Values are appended unescaped, so they must already be valid XML text.
			xml.append("<init-param><param-name>").append(kv[i]).append("</param-name><param-value>").append(kv[i+1]).append("</param-value></init-param>");
		}
		return xml.append("</filter></web-app>").toString();
	}

	/** A bare context holding one filter (on /*, may be null) before one servlet (on /*). */
	public static WebAppServer single(Filter filter, Map<String,String> filterParams, Servlet servlet, Map<String,String> servletParams) throws Exception {
		Platform.reset();
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath(CONTEXT);
		if(filter!=null) {
			FilterHolder fh = new FilterHolder(filter);
			if(filterParams!=null) fh.setInitParameters(filterParams);
			// Only plain requests pass the filter; forwards, includes and error dispatches skip
			// it.
			ctx.addFilter(fh, "/*", EnumSet.of(DispatcherType.REQUEST));
		}
		ServletHolder sh = new ServletHolder(servlet);
		if(servletParams!=null) sh.setInitParameters(servletParams);
		ctx.addServlet(sh, "/*");
		return new WebAppServer(ctx);
	}

	public static Map<String,String> params(String... kv) {
		Map<String,String> m = new HashMap<String,String>();
		// With a repeated name, the later value wins.
		for(int i=0; i<kv.length; i+=2) m.put(kv[i], kv[i+1]);
		return m;
	}

	private WebAppServer(ServletContextHandler ctx) throws Exception {
		this.context = ctx;
		ServerConnector connector = new ServerConnector(server);
		server.addConnector(connector);
		server.setHandler(ctx);
		// start returns once the connector is bound, so url can read the port right after
		// construction.
		server.start();
	}

	public ServletContextHandler getContext() {
		return context;
	}

	public String url(String path) {
		// The constructor adds exactly one connector, so index 0 is always it.
		int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		return "http://localhost:" + port + CONTEXT + path;
	}

	public Response get(String path, String... headers) throws Exception {
		return send("GET", path, null, headers);
	}

	/** Sends a request to the context; headers are name/value pairs. Redirects are not followed. */
	public Response send(String method, String path, byte[] body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(url(path)).openConnection();
		// A 3xx response is returned as is, so a test can check its status and Location header.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		// Cookies are joined in the order they were first set, for example "JSESSIONID=abc;
		// lang=fr".
		if(!cookies.isEmpty()) {
			StringBuilder b = new StringBuilder();
			for(Map.Entry<String,String> e: cookies.entrySet()) {
				if(b.length()>0) b.append("; ");
				b.append(e.getKey()).append('=').append(e.getValue());
			}
			c.setRequestProperty("Cookie", b.toString());
		}
		for(int i=0; i<headers.length; i+=2) {
			// A "Cookie" pair in headers replaces the header built from the collected cookies.
			c.setRequestProperty(headers[i], headers[i+1]);
		}
		if(body!=null) {
			c.setDoOutput(true);
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
		}
		Response r = new Response();
		// getResponseCode sends the request, so the body must be written before it.
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		List<String> set = r.headers.get("Set-Cookie");
		if(set!=null) {
			for(String s: set) {
				// For "JSESSIONID=abc; Path=/pelmerio", nv is "JSESSIONID=abc", which gives the
				// name JSESSIONID and the value abc. An empty value, Max-Age=0 or an Expires date
				// in 1970 removes the cookie instead.
				String nv = s.split(";")[0];
				int eq = nv.indexOf('=');
				String value = nv.substring(eq+1);
				if(value.isEmpty() || s.toLowerCase().contains("max-age=0") || s.contains("Expires=Thu, 01-Jan-1970")) {
					cookies.remove(nv.substring(0,eq));
				} else {
					cookies.put(nv.substring(0,eq), value);
				}
			}
		}
		// A status of 400 or more has its body on the error stream, which may be null; bytes then
		// stays empty.
		InputStream is = r.status>=400 ? c.getErrorStream() : c.getInputStream();
		r.bytes = new byte[0];
		if(is!=null) {
			r.bytes = readAll(is);
			is.close();
		}
		return r;
	}

	/** The bytes of a stream, to its end. */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StreamUtil.copy(is, bos);
		return bos.toByteArray();
	}

	public Map<String,String> getCookies() {
		// The live map is returned, so a test can add or clear cookies for later requests.
		return cookies;
	}

	@Override
	public void close() throws Exception {
		server.stop();
		// Resetting after the stop leaves no Platform state for the next server or test.
		Platform.reset();
	}

	public static class Response {
		public int status;
		public Map<String,List<String>> headers;
		public byte[] bytes;

		public String body() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
		public String header(String name) {
			for(Map.Entry<String,List<String>> e: headers.entrySet()) {
				// The first value of a header, matched without regard to case; the status line's
				// null key never matches.
				if(name.equalsIgnoreCase(e.getKey())) return e.getValue().get(0);
			}
			return null;
		}
	}
}
