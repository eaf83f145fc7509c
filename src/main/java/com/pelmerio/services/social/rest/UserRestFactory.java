/*
 * Looks up a directory user through the platform's UserService by the login id in the one path
 * part after pathInfo, and returns id, dn and cn as JSON.
 */
package com.pelmerio.services.social.rest;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.util.List;

/**
 * GET "<pathInfo>/<id>": the user of the directory, for authenticated users.
 */
public class UserRestFactory extends RestServiceFactory {

	public UserRestFactory(String pathInfo) {
		super(pathInfo);
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		binders.add(new RestServiceBinder(new String[] { "*" }) {
			@Override
			public HttpService createService(HttpServiceContext context, final String[] parts) {
				return new HttpService() {
					@Override
					public void service(HttpServiceContext context) throws UserException {
						// The method is checked before authentication, so a POST by an anonymous
						// caller gets the unsupported-method error rather than 401.
						if(!context.isGet()) {
							throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
						}
						if(context.getUser().isAnonymous()) {
							throw HttpServiceError.errorUnauthorized();
						}
						// parts[0] is the segment matched by the binder's single "*".
						User u = Platform.getService(UserService.class).findUserByLoginId(parts[0]);
						if(u==null) {
							// An unknown login id gives 404 with the id in the message.
							throw HttpServiceError.errorNotFound("Unknown user {0}", parts[0]);
						}
						JsonObject o = new JsonObject();
						// id echoes the requested login id, not a value read from the user.
						o.put("id", parts[0]);
						o.put("dn", u.getDn());
						o.put("cn", u.getCn());
						context.emitJson(o);
					}
				};
			}
		});
	}
}
