package com.pelmerio.commons.platform.properties.impl;

import com.pelmerio.commons.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties read from sources; the first source giving a name wins.
 */
public abstract class AbstractPropertiesExtension {

	private final Map<String,String> properties = new HashMap<String,String>();
	private boolean initialized;

	/**
	 * Reads the sources; false when they cannot be read yet, so it is tried again later.
	 */
	protected abstract boolean initProperties();

	public void addProperties(InputStream is) {
		Properties p = new Properties();
		try {
			p.load(is);
		} catch(IOException ex) {
			Platform.log(ex);
		}
		for(String name: p.stringPropertyNames()) {
			properties.putIfAbsent(name, p.getProperty(name));
		}
	}

	public synchronized String getProperty(String name) {
		if(!initialized) {
			initialized = initProperties();
		}
		return properties.get(name);
	}
}
