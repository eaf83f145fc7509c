/*
 * Plugs the application into the platform under the name "Pelmerio": for the XML bean and
 * properties extension points it adds the web implementations, and for three service classes it
 * returns the managed bean of a fixed bean type. Both methods compare the requested class by
 * identity, so a subclass or any other class gets nothing.
 */
package com.pelmerio.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.beans.impl.AbstractXmlBeanExtension;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.platform.properties.impl.AbstractPropertiesExtension;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;

import java.util.List;

/**
 * Application plugin: the WEB-INF and environment extensions, and the services defined as beans.
 */
public class PluginPelmerio extends PluginImpl {

	public PluginPelmerio() {
		super("Pelmerio"); //$NON-NLS-1$
	}

	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		// Each call adds at most one extension; any other class leaves the list untouched.
		if(serviceClass==AbstractXmlBeanExtension.class) {
			extensions.add(new DefaultWebBeanExtension());
		} else if(serviceClass==AbstractPropertiesExtension.class) {
			extensions.add(new DefaultWebPropertiesExtension());
		}
	}

	/**
	 * The user directory ("pelmerio/users"), push notification and JSON database beans.
	 */
	@Override
	public Object findDefaultService(Class<?> serviceClass) {
		String beanType = null;
		if(serviceClass==UserService.class) {
			beanType = "pelmerio/users";
		} else if(serviceClass==PushNotificationService.class) {
			beanType = PushNotificationService.BEAN_TYPE;
		} else if(serviceClass==JsonDb.class) {
			beanType = "pelmerio/jsondb";
		}
		// A class outside the three leaves beanType null and yields null without asking the
		// managed beans service.
		return beanType!=null ? Platform.getManagedBeansService().getUnchecked(beanType) : null;
	}
}
