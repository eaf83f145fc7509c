/*
 * Answers one REST path with the signed-in user's preferences: GET returns the stored JSON object
 * or an empty one, and PUT or POST replaces it with the parsed request body. Storage is a static
 * map keyed by the user's dn, shared by every instance of the factory and lost when the JVM stops.
 */
package com.pelmerio.services.social.rest;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * "<pathInfo>": GET reads the current user's preferences, PUT/POST stores them (JSON object).
 * They are kept in memory, per user dn.
 */
public class PreferencesRestFactory extends RestServiceFactory {

	/**
	 * Concurrent requests from many users read and write this map without extra locking.
	 */
	private static Map<String,Object> preferences = new ConcurrentHashMap<String,Object>();

	public PreferencesRestFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		binders.add(new RestServiceBinder(new String[0]) {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parts) {
				return new HttpService() {
					@Override
					public void service(HttpServiceContext context) throws Exception {
						User u = context.getUser();
						// The anonymous check comes before the method check, so an anonymous
						// caller gets 401 even for an unsupported method.
						if(u.isAnonymous()) {
							throw HttpServiceError.errorUnauthorized();
						}
						String m = context.getMethod();
						if(context.isGet()) {
							Object p = preferences.get(u.getDn());
							context.emitJson(p!=null ? p : new JsonObject());
						} else if(m.equals("PUT") || m.equals("POST")) {
							Object p;
							try {
								p = JsonJavaFactory.instance.fromJson(new InputStreamReader(context.getInputStream(), "UTF-8"));
							} catch(JsonException ex) {
								throw HttpServiceError.errorBadRequest("Invalid JSON: {0}", ex.getMessage());
							}
							// Arrays, strings and numbers parse as valid JSON but are refused with
							// 400.
							if(!(p instanceof JsonObject)) {
								throw HttpServiceError.errorBadRequest("Preferences must be a JSON object");
							}
							// The whole object replaces the previous one; fields are not merged.
							preferences.put(u.getDn(), p);
							context.emitJson(p);
						} else {
							throw HttpServiceError.errorUnsupportedMethod(m);
						}
					}
				};
			}
		});
	}
}
