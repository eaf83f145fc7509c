/*
 * Base for on-premises environments: reports isCloud as false and defines the shared configuration
 * suffix.
 */
package com.pelmerio.platforms.onprem;

import com.pelmerio.platforms.ApplicationEnvironment;

public abstract class OnPremEnvironment extends ApplicationEnvironment {
	public static final String ONPREM_CONF_SUFFIX = ".onprem";
	
	@Override
	public boolean isCloud() {
		return false;
	}
	
}
