// Stand-in for the maker's licence verification (not the real one): it accepts no key.
package com.pelmerio.commons.util;

import com.pelmerio.j2ee.platform.DefaultLicenceService;

/**
 * Licence check.
 */
public class Lic {

	/**
	 * Always true: the key of the environment is read, but this stand-in accepts none.
	 */
	public static boolean isCommunityEdition() {
		new DefaultLicenceService().getLicenseKey();
		return true;
	}
}
