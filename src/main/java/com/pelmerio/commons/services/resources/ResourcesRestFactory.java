/*
 * Maps request URIs to files of the application. match strips a leading "/" and the pathInfo
 * segment, and uses the welcome file when nothing is left. It then returns a matcher whose service
 * opens the file under resourcePath through the server context and streams it with a MIME type
 * taken from its extension. welcomeFile is read at match time, but resourcePath is read only when
 * the service runs.
 */
package com.pelmerio.commons.services.resources;

import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.util.io.mime.MIME;

import java.io.InputStream;

/**
 * Serves the files of the application under the resource path, with their MIME type.
 * The factory serves "/<pathInfo>/..." (any path when pathInfo is empty or null).
 */
public class ResourcesRestFactory implements HttpServiceFactory {

	private HttpServerContext serverContext;
	private String pathInfo;
	private String resourcePath = "";
	private String welcomeFile = "index.html";

	public ResourcesRestFactory(HttpServerContext serverContext, String pathInfo) {
		this.serverContext = serverContext;
		this.pathInfo = pathInfo==null ? "" : pathInfo;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void setWelcomeFile(String welcomeFile) {
		this.welcomeFile = welcomeFile;
	}

	@Override
	public HttpServiceMatcher match(String uri) {
		String path = uri.startsWith("/") ? uri.substring(1) : uri;
		if(!pathInfo.isEmpty()) {
			// The prefix must be a whole segment: with pathInfo "static", both "static" and
			// "static/app.js" match, but "statics/app.js" returns null.
			if(!path.equals(pathInfo) && !path.startsWith(pathInfo+"/")) {
				return null;
			}
			path = path.substring(pathInfo.length());
			path = path.startsWith("/") ? path.substring(1) : path;
		}
		// With pathInfo "static", both "/static" and "/static/" leave an empty path and serve the
		// welcome file, "index.html" unless set otherwise.
		final String file = path.isEmpty() ? welcomeFile : path;
		return new HttpServiceMatcher() {
			@Override
			public HttpService createService(HttpServiceContext ctx) {
				return new HttpService() {
					@Override
					public void service(HttpServiceContext context) {
						String root = resourcePath.startsWith("/") ? resourcePath : "/"+resourcePath;
						String f = file.startsWith("/") ? file.substring(1) : file;
						// With resourcePath "web" and file "css/a.css" the lookup is
						// "/web/css/a.css"; an empty resourcePath becomes root "/", giving
						// "/css/a.css".
						InputStream is = getResource(root.endsWith("/") ? root+f : root+"/"+f);
						if(is==null) {
							throw HttpServiceError.errorNotFound("Resource {0} not found", file);
						}
						// The MIME type is taken from the requested file name, not from the
						// resolved resource path.
						context.emitStream(is, MIME.getMIMETypeFromFilePath(file));
					}
				};
			}
		};
	}

	/**
	 * The resource at the path ("/" + resource path + file), or null when missing.
	 */
	protected InputStream getResource(String path) {
		return serverContext.getResourceAsStream(path);
	}
}
