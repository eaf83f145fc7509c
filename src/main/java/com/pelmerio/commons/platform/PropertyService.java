package com.pelmerio.commons.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.properties.impl.AbstractPropertiesExtension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Platform properties: the values put at run time, then the properties extensions in order,
 * then the Java system properties.
 */
public class PropertyService {

	private final Map<String,String> properties = Collections.synchronizedMap(new HashMap<String,String>());
	private List<Object> extensions;

	public void putProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		String v = properties.get(name);
		for(Iterator<Object> it=getExtensions().iterator(); v==null && it.hasNext(); ) {
			v = ((AbstractPropertiesExtension)it.next()).getProperty(name);
		}
		if(v==null) {
			// The first read of the extensions detects the environment, which puts its values
			v = properties.get(name);
		}
		return v!=null ? v : System.getProperty(name);
	}

	private synchronized List<Object> getExtensions() {
		if(extensions==null) {
			extensions = Platform.findExtensions(AbstractPropertiesExtension.class);
		}
		return extensions;
	}
}
