/*
 * On-premises environment with no platform detection, using only the shared on-premises
 * configuration suffix.
 */
package com.pelmerio.platforms.onprem;

public class GenericEnvironment extends OnPremEnvironment {

    @Override
    public String toString() {
    	return "Generic J2EE server";
    }

    @Override
	public String[] getConfigFilesSuffixes() {
		return new String[]{ONPREM_CONF_SUFFIX};
	}
}
