package com.pelmerio.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of an application: configuration id, databases, main page and typed extensions.
 */
public class PelmerioManifest {

	private String configId;
	private String[] databases;
	private String mainPageUrl;
	private Map<Class<?>,Object> extensions = new HashMap<Class<?>,Object>();

	public PelmerioManifest(String configId, String[] databases, String mainPageUrl) {
		this.configId = configId;
		this.databases = databases;
		this.mainPageUrl = mainPageUrl;
	}

	public String getConfigId() {
		return configId;
	}

	public String[] getDatabases() {
		return databases;
	}

	public String getMainPageUrl() {
		return mainPageUrl;
	}

	/**
	 * Returns the extension registered for this class, or null when there is none.
	 */
	public <T> T getUnchecked(Class<T> c) {
		return c.cast(extensions.get(c));
	}

	/**
	 * Registers an extension, found later by its class.
	 */
	public <T> void addExtension(Class<T> c, T extension) {
		extensions.put(c, extension);
	}
}
