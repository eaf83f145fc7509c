/*
 * Exposes a JSON store through a dispatcher servlet that routes requests to one
 * J2EEServletJsonStoreServiceFactory. The constructors build or accept that factory and register
 * it. Then init sets access control from the comma-separated "databases" init parameter, but only
 * when the factory has none yet.
 */
package com.pelmerio.j2ee.servlet.jstore;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.services.jstore.J2EEServletJsonStoreServiceFactory;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.jsonstore.services.JsonStoreServiceFactory;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class JsonStoreServlet extends ServiceDispatcherServlet {
	private static final long serialVersionUID = 1L;
	private J2EEServletJsonStoreServiceFactory factory;
	
	public JsonStoreServlet() {
		this("");
	}
	public JsonStoreServlet(String pathInfo) {
		this(new J2EEServletJsonStoreServiceFactory(pathInfo));
	}
	public JsonStoreServlet(J2EEServletJsonStoreServiceFactory factory) {
		this.factory = factory;
		setServiceFactories(new HttpServiceFactories(new HttpServiceFactory[] {factory}));
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Access control set on the factory before init wins, and the "databases" parameter is
		// then ignored; an empty parameter leaves access control null.
		if(factory.getAccessControl()==null) {
			// Read the default databases
			String s = getInitParameter(config, "databases");
			if(StringUtil.isNotEmpty(s)) {
				String[] databases = StringUtil.splitString(s, ',', true);
				factory.setAccessControl(new JsonStoreServiceFactory.DefaultAccessControl(databases, null));
			}
		}
	}
}
