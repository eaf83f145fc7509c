/*
 * Immutable pair of major and minor numbers printed as "major.minor", so 2 and 10 give "2.10".
 */
package com.pelmerio.commons.util;

/**
 * A major.minor version.
 */
public class Version {

	private final int major;
	private final int minor;

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public String toString() {
		return major+"."+minor;
	}
}
