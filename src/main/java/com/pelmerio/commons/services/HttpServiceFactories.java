package com.pelmerio.commons.services;

import java.io.IOException;

/**
 * A list of factories, asked in order.
 */
public class HttpServiceFactories {

	private HttpServiceFactory[] factories;

	public HttpServiceFactories(HttpServiceFactory[] factories) {
		this.factories = factories;
	}

	public boolean isEmpty() {
		return factories.length==0;
	}

	/**
	 * The matcher of the first factory that serves the URI, or null.
	 */
	public HttpServiceMatcher match(String uri) {
		for(HttpServiceFactory f: factories) {
			HttpServiceMatcher m = f.match(uri);
			if(m!=null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Runs the matched service; checked exceptions other than IO ones become a 500 error.
	 */
	public void service(HttpServiceContext ctx, HttpServiceMatcher m) throws IOException {
		try {
			m.createService(ctx).service(ctx);
		} catch(IOException|RuntimeException ex) {
			throw ex;
		} catch(Exception ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
