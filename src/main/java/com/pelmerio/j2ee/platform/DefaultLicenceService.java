package com.pelmerio.j2ee.platform;

import com.pelmerio.platforms.ApplicationEnvironmentFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the licence key of the current environment.
 */
public class DefaultLicenceService {

	/**
	 * The key that the environment loads, empty when none.
	 */
	public String getLicenseKey() {
		String key = new ApplicationEnvironmentFinder().getApplicationEnvironment().loadLicenseKey(this);
		return key!=null ? key : "";
	}

	/**
	 * The trimmed content of a key file, empty when the file is missing.
	 */
	public String getLicense(File f) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").trim() : "";
	}
}
