package com.pelmerio.commons;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.platform.beans.ManagedBeansService;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.util.StringUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.ServletContext;

/**
 * Static facade of the platform: services, extensions, properties, managed beans and log.
 * <p>
 * The plugins are the PluginImpl classes listed in META-INF/services.
 * </p>
 */
public class Platform {

	private static List<PluginImpl> plugins;
	private static final Map<Class<?>,Object> services = new ConcurrentHashMap<Class<?>,Object>();
	private static volatile ServletContext servletContext;

	private static synchronized List<PluginImpl> getPlugins() {
		if(plugins==null) {
			plugins = new ArrayList<PluginImpl>();
			for(PluginImpl p: ServiceLoader.load(PluginImpl.class, PluginImpl.class.getClassLoader())) {
				plugins.add(p);
			}
		}
		return plugins;
	}

	/**
	 * Returns the service, or throws when none is available.
	 */
	public static <T> T getService(Class<T> serviceClass) {
		T s = getServiceUnchecked(serviceClass);
		if(s==null) {
			throw new IllegalStateException(StringUtil.format("No service {0} is available", serviceClass.getName()));
		}
		return s;
	}

	/**
	 * Returns the cached service, else the first default given by a plugin, else a new instance
	 * of a concrete class with a public no-arg constructor; null when none.
	 */
	public static <T> T getServiceUnchecked(Class<T> serviceClass) {
		Object s = services.get(serviceClass);
		if(s==null) {
			for(PluginImpl p: getPlugins()) {
				if((s=p.findDefaultService(serviceClass))!=null) {
					break;
				}
			}
			if(s==null && !Modifier.isAbstract(serviceClass.getModifiers())) {
				try {
					s = serviceClass.getConstructor().newInstance();
				} catch(NoSuchMethodException ex) {
					// No default
				} catch(Exception ex) {
					throw new IllegalStateException(ex);
				}
			}
			if(s!=null) {
				Object o = services.putIfAbsent(serviceClass, s);
				if(o!=null) {
					s = o;
				}
			}
		}
		return serviceClass.cast(s);
	}

	/**
	 * Returns the extensions of a type that the plugins provide.
	 */
	public static List<Object> findExtensions(Class<?> type) {
		List<Object> extensions = new ArrayList<Object>();
		for(PluginImpl p: getPlugins()) {
			p.findExtensions(type, extensions);
		}
		return extensions;
	}

	public static ManagedBeansService getManagedBeansService() {
		return getService(ManagedBeansService.class);
	}

	public static String getProperty(String name) {
		return getService(PropertyService.class).getProperty(name);
	}

	public static boolean isDevelopment() {
		return Boolean.parseBoolean(getProperty("dwo.development"));
	}

	public static Object createInstance(String className) throws Exception {
		return Class.forName(className).getConstructor().newInstance();
	}

	/**
	 * The servlet context of the running application, used by the WEB-INF extensions.
	 */
	public static ServletContext getServletContext() {
		return servletContext;
	}

	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}

	/**
	 * Forgets the services, so the properties and beans are read again, and the servlet context.
	 * Tests use it between the web apps they start in one JVM.
	 */
	public static void reset() {
		services.clear();
		servletContext = null;
	}

	public static void log(String msg, Object... params) {
		CommonsLogger.log(Level.INFO, null, msg, params);
	}

	public static void log(Throwable t) {
		CommonsLogger.log(Level.SEVERE, t, null);
	}

	public static void log(Throwable t, String msg, Object... params) {
		CommonsLogger.log(Level.SEVERE, t, msg, params);
	}

	public static void err(String msg, Object... params) {
		CommonsLogger.log(Level.SEVERE, null, msg, params);
	}
}
