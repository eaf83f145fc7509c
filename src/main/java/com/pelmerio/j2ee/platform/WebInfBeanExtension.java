/*
 * Loads bean factory definitions from an XML resource inside the web application, reading it
 * through the ServletContext a subclass supplies and passing the stream to addFactories, which is
 * closed afterwards even if that call throws.
 */
package com.pelmerio.j2ee.platform;

import com.pelmerio.commons.platform.beans.impl.AbstractXmlBeanExtension;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.InputStream;

import javax.servlet.ServletContext;

public abstract class WebInfBeanExtension extends AbstractXmlBeanExtension {
	
	public static final String DEFAULT_RESOURCEPATH = "/WEB-INF/pelmerio-beans.xml";
	
	/**
	 * Resource path to the beans definition.
	 */
	private String resourcePath;
	
	public WebInfBeanExtension() {
		this(DEFAULT_RESOURCEPATH);
	}
	
	public WebInfBeanExtension(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	
	public abstract ServletContext getServletContext();

	@Override
	protected boolean initFactories() {
		// Returns false only when no context is available; a context with an empty path or a
		// missing resource still returns true, so an absent file is not an error.
		ServletContext ctx = getServletContext();
		if(ctx!=null) {
			if(StringUtil.isNotEmpty(resourcePath)) {
				InputStream is = getServletContext().getResourceAsStream(resourcePath);
				if(is!=null) {
					try {
						addFactories(is);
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
