package com.pelmerio.commons.platform.beans;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.beans.impl.AbstractXmlBeanExtension;
import com.pelmerio.commons.util.StringUtil;

import java.util.List;

/**
 * Managed beans, found by type and name in the bean extensions.
 */
public class ManagedBeansService {

	private List<Object> extensions;

	/**
	 * The names in the dwo.beans.default property (comma list), else "default".
	 */
	public String[] getDefaultBeanNames() {
		String names = Platform.getProperty("dwo.beans.default");
		return StringUtil.isNotEmpty(names) ? names.trim().split("\\s*,\\s*") : new String[]{"default"};
	}

	/**
	 * Returns the first bean of the type among the names, else null.
	 */
	public Object getUnchecked(String beanType, String[] beanNames) {
		for(String name: beanNames) {
			for(Object ext: getExtensions()) {
				Object bean = ((AbstractXmlBeanExtension)ext).getBean(beanType, name);
				if(bean!=null) {
					return bean;
				}
			}
		}
		return null;
	}

	public Object getUnchecked(String beanType) {
		return getUnchecked(beanType, getDefaultBeanNames());
	}

	private synchronized List<Object> getExtensions() {
		if(extensions==null) {
			extensions = Platform.findExtensions(AbstractXmlBeanExtension.class);
		}
		return extensions;
	}
}
