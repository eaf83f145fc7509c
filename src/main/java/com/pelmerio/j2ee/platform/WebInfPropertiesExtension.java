/*
 * Loads properties from a resource inside the web application through the ServletContext a
 * subclass supplies, passing the stream to addProperties and closing it afterwards even if reading
 * fails.
 */
package com.pelmerio.j2ee.platform;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.platform.properties.impl.AbstractPropertiesExtension;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.InputStream;

import javax.servlet.ServletContext;

public abstract class WebInfPropertiesExtension extends AbstractPropertiesExtension {
	
	public static final String DEFAULT_RESOURCEPATH = "/WEB-INF/pelmerio.properties";
	
	/**
	 * Resource path to the properties. 
	 */
	private String resourcePath;
	
	public WebInfPropertiesExtension() {
		this(DEFAULT_RESOURCEPATH);
	}
	
	public WebInfPropertiesExtension(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	
	public abstract ServletContext getServletContext();

	@Override
	protected boolean initProperties() {
		// Only a null context gives false; an empty path or a missing resource still gives true
		// with no properties added.
		ServletContext ctx = getServletContext();
		if(ctx!=null) {
			if(StringUtil.isNotEmpty(resourcePath)) {
				InputStream is = getServletContext().getResourceAsStream(resourcePath);
				if(is!=null) {
					try {
						addProperties(is);
						// Logged only when addProperties returned without throwing.
						CommonsLogger.log("Read properties from WEB-INF, {0}", resourcePath);
					} finally {
						StreamUtil.close(is);
					}
				}
			}
			return true;
		}
		return false;
	}
}
