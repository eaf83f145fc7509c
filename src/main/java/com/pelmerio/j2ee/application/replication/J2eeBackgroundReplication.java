package com.pelmerio.j2ee.application.replication;

import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.util.ParameterProcessor;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.replication.background.BackgroundReplication;
import com.pelmerio.platform.PelmerioApplication;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Implementation of {@link BackgroundReplication} for J2EE environments.
 * <p>
 * This class is typically extended by application to customize their background replication
 * that run in the server. Usually, the scheduling is done via the {@link TaskScheduler} class.
 * </p>
 * <br>
 */
public abstract class J2eeBackgroundReplication extends BackgroundReplication {
	
	// Any context specific to the application.
	private PelmerioApplication application;

	// Servlet context.
	private ServletContext servletContext;

	// Properties
	private Map<String,String> properties;

	/**
	 * Constructor
	 * 
	 */
	public J2eeBackgroundReplication(PelmerioApplication application, TaskScheduler taskScheduler, ServletContext servletContext) {
		super(taskScheduler);
		this.properties = new HashMap<String, String>();
		this.application = application;
		this.servletContext = servletContext;
	}

	public boolean isSyncEnabled() {
		return true; // Replication enabled by default in a J2EE environment
	}

	/**
	 * Get the background replication application.
	 * 
	 * @return the application
	 */
	public PelmerioApplication getApplication() {
		return application;
	}

	/*
	 * Get a property for a scheduler or one of its tasks.
	 */
	public String getPropertyValue(String prop) {
		// First look in the main properties, then in the servlet
		String value = properties.get(prop);
		// Only a missing map entry falls back to the servlet init parameter. putPropertyValue
		// never stores empty values, so any value found here is non-empty.
		if(value==null) {
			value = servletContext.getInitParameter(prop);
			// Parameter processing applies only to init-parameter values, never to values stored
			// in the map.
			return ParameterProcessor.processProperties(value); // resolves parameters in the value
		}
		return value;
	}

	/**
	 * Get a property from the servlet context.
	 * <p>
	 * J2EE-specific property value are merged with {@link #getPropertyValue(String)} too.
	 * </p>
	 * @param prop property name.
	 * @return the property value.
	 */
	protected String getServletContextPropety(String prop) {
		if(servletContext!=null) {
			return servletContext.getInitParameter(prop);
		}
		return null;
	}

	/*
	 * Put a property for a scheduler or one of its tasks.
	 */
	public void putPropertyValue(String prop, String value) {
		// A null or empty value removes the entry, so later lookups fall back to the servlet
		// context.
		if(StringUtil.isNotEmpty(value)) {
			properties.put(prop, value);
		} else {
			properties.remove(prop);
		}
	}
	
	/**
	 * Returns the backing map itself. Writes through it bypass the empty-value removal rule.
	 */
	public Map<String,String> getProperties() {
		return properties;
	}
}
