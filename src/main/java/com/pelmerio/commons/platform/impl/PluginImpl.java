package com.pelmerio.commons.platform.impl;

import java.util.List;

/**
 * Base class of the platform plugins, found with the ServiceLoader.
 */
public class PluginImpl {

	private final String name;

	public PluginImpl(String name) {
		this.name = name;
	}

	/**
	 * Adds the extensions of a type that this plugin provides.
	 */
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
	}

	/**
	 * Returns the default service for a class, or null.
	 */
	public Object findDefaultService(Class<?> serviceClass) {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
