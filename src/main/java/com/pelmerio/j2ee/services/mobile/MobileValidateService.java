/*
 * Answers GET requests with a JSON description of the current user: distinguished and common names
 * plus, when a J2EE manifest is available, mobile information and pushed properties for that user.
 * A failure while gathering this data does not fail the request; the exception is embedded under
 * "exception" and fields already set are still emitted. Any other HTTP method is rejected as
 * unsupported.
 */
package com.pelmerio.j2ee.services.mobile;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.application.PelmerioJ2EEManifest;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioContext;

import java.util.Map;

/**
 * Mobile validation service
 */
public class MobileValidateService extends HttpService {
	
	@Override
	public void service(HttpServiceContext context) {
		if(context.isGet()) {
			JsonObject o = new JsonObject();
			try {
				User u = PelmerioContext.get().getUser();
				
				// If the user is anonymous, security probably has not been setup
				if(u.isAnonymous()) {
					// An Authorization header alongside an anonymous user means credentials were
					// sent but not applied to this URL; this is only logged, and the anonymous
					// names are still returned.
					String auth = context.getHeader("Authorization");
					if(StringUtil.isNotEmpty(auth)) {
						Platform.err(">>> Mobile service returns an anonymous user while basic authentication is being used. To return the actual user name, security should be setup for the URL {0}", context.getUri());
					}
				}
				
				o.put("dn", u.getDn());
				o.put("cn", u.getCn());
				// A null manifest skips both mobile fields, leaving only dn and cn; each of
				// "information" and "properties" is also omitted on its own when null.
				PelmerioJ2EEManifest mf = PelmerioApplication.get().getManifest().getUnchecked(PelmerioJ2EEManifest.class);
				if(mf!=null) {
					JsonObject info = mf.getMobileInformation(u);
					if(info!=null) {
						o.put("information", info);
					}
					Map<String,String> p = mf.getMobilePushedProperties(u);
					if(p!=null) {
						o.put("properties",p);
					}
				}
				
			} catch(Exception ex) {
				// The response keeps whatever was put before the failure, for example dn and cn
				// when the manifest lookup throws.
				o.put("exception", HttpServiceError.exceptionAsJson(ex, false));
			}
			context.emitJson(o);
			return;
		}

		// Reached for any method other than GET.
		throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
	}
}
