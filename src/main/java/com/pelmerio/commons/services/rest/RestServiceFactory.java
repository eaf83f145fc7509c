/*
 * Routes URIs to REST services. match splits the URI into non-empty segments and drops the leading
 * pathInfo segment. It then returns a matcher for the first binder whose parts fit, in the order
 * createServicesBinders added them. The binder list is built on the first match by that
 * overridable hook and is kept for later calls.
 */
package com.pelmerio.commons.services.rest;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.HttpServiceMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves "/<pathInfo>/..." (any path when pathInfo is empty) through its binders.
 */
public class RestServiceFactory implements HttpServiceFactory {

	private String pathInfo;
	private List<RestServiceBinder> binders;

	public RestServiceFactory(String pathInfo) {
		// pathInfo must not be null, because match calls isEmpty on it without converting null to
		// "".
		this.pathInfo = pathInfo;
	}

	/**
	 * Adds nothing by default.
	 */
	public void getServicesDescriptions(List<HttpServiceDescription> list) {
	}

	/**
	 * Adds nothing by default.
	 */
	protected void createServicesBinders(List<RestServiceBinder> binders) {
	}

	@Override
	public HttpServiceMatcher match(String uri) {
		List<String> path = new ArrayList<String>();
		// Empty segments are dropped, so "/api//users/" yields [api, users].
		for(String s: uri.split("/")) {
			if(!s.isEmpty()) {
				path.add(s);
			}
		}
		if(!pathInfo.isEmpty()) {
			// With pathInfo "api", "/api/users/42" leaves parts [users, 42], which a binder with
			// parts [users, *] matches.
			if(path.isEmpty() || !path.get(0).equals(pathInfo)) {
				return null;
			}
			path.remove(0);
		}
		final String[] parts = path.toArray(new String[path.size()]);
		for(final RestServiceBinder b: getBinders()) {
			if(b.matches(parts)) {
				return new HttpServiceMatcher() {
					@Override
					public HttpService createService(HttpServiceContext ctx) {
						return b.createService(ctx, parts);
					}
				};
			}
		}
		return null;
	}

	/**
	 * Synchronized so that concurrent first requests share one list; binders is assigned before
	 * the hook runs, so createServicesBinders is called only on the first call.
	 */
	private synchronized List<RestServiceBinder> getBinders() {
		if(binders==null) {
			binders = new ArrayList<RestServiceBinder>();
			createServicesBinders(binders);
		}
		return binders;
	}
}
