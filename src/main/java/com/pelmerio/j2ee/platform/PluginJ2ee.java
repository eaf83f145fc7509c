package com.pelmerio.j2ee.platform;

import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;

import java.util.List;

/**
 * J2EE platform plugin, providing the default authentication service.
 * 
 */
public final class PluginJ2ee extends PluginImpl {
	public PluginJ2ee() {
		super("J2ee"); //$NON-NLS-1$
	}

	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		// Default does not provide extensions
	}
	
	@Override
	public Object findDefaultService(Class<?> serviceClass) {
		// Only the authentication service gets a default from this plugin; any other service class
		// yields null, meaning no default is offered here.
		if(serviceClass==AuthenticationService.class) {
			return new AuthenticationService();
		}
		return null;
	}
}
