package com.pelmerio.j2ee.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Context listener of a Pelmerio web application. The manifest comes from the context parameters
 * dwo-config-id, dwo-databases (comma list), dwo-main-page, dwo-mobile-information and
 * dwo-mobile-properties (JSON objects). The background replication starts after the
 * asynchronous initialization.
 */
public class PelmerioContextListener extends AbstractPelmerioContextListener {

	private volatile BackgroundServletSynchronizationExecutor synchronizationExecutor;

	@Override
	protected PelmerioJ2EEApplication createPelmerioApplication(ServletContext servletContext) throws JsonException {
		// The WEB-INF extensions read their files through the servlet context
		Platform.setServletContext(servletContext);
		String databases = getInitParameter(servletContext, "dwo-databases");
		PelmerioManifest manifest = new PelmerioManifest(
				getInitParameter(servletContext, "dwo-config-id"),
				StringUtil.isNotEmpty(databases) ? StringUtil.splitString(databases, ',') : new String[0],
				getInitParameter(servletContext, "dwo-main-page"));
		PelmerioJ2EEApplication app = new PelmerioJ2EEApplication(manifest);
		// Set before anything can fail, so that a failure is recorded as the application state
		PelmerioApplication.set(app);

		Map<String,String> pushedProperties = null;
		JsonObject properties = readJsonParameter(servletContext, "dwo-mobile-properties");
		if(properties!=null) {
			pushedProperties = new HashMap<String,String>();
			for(Map.Entry<String,Object> e: properties.entrySet()) {
				pushedProperties.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		manifest.addExtension(PelmerioJ2EEManifest.class, new PelmerioJ2EEManifest(manifest, readJsonParameter(servletContext, "dwo-mobile-information"), pushedProperties));
		return app;
	}

	private JsonObject readJsonParameter(ServletContext servletContext, String name) throws JsonException {
		String json = getInitParameter(servletContext, name);
		if(StringUtil.isEmpty(json)) {
			return null;
		}
		return (JsonObject)JsonJavaFactory.instance.fromJson(json);
	}

	@Override
	protected void initAsync(ServletContext servletContext, TaskProgress progress) throws JsonException {
		super.initAsync(servletContext, progress);
		BackgroundServletSynchronizationExecutor executor = new BackgroundServletSynchronizationExecutor(getApplication(), servletContext);
		// Not started when dwo-sync-enabled is not "true"
		if(executor.start()) {
			synchronizationExecutor = executor;
		}
	}

	@Override
	public void destroyApplication(ServletContext servletContext, TaskProgress progress) throws Exception {
		if(synchronizationExecutor!=null) {
			synchronizationExecutor.stop();
			synchronizationExecutor = null;
		}
		super.destroyApplication(servletContext, progress);
		PelmerioApplication.set(null);
	}
}
