package com.pelmerio.j2ee.application;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.platform.PelmerioManifest;

import java.util.Map;

/**
 * J2EE part of the manifest, registered as an extension of the application manifest.
 */
public class PelmerioJ2EEManifest {

	private PelmerioManifest manifest;
	private JsonObject mobileInformation;
	private Map<String,String> mobilePushedProperties;

	public PelmerioJ2EEManifest(PelmerioManifest manifest, JsonObject mobileInformation, Map<String,String> mobilePushedProperties) {
		this.manifest = manifest;
		this.mobileInformation = mobileInformation;
		this.mobilePushedProperties = mobilePushedProperties;
	}

	/**
	 * True when the manifest declares databases.
	 */
	public boolean isDatabase() {
		return StringArray.isNotEmpty(manifest.getDatabases());
	}

	/**
	 * Information returned to mobile clients, or null when not configured.
	 */
	public JsonObject getMobileInformation(User u) {
		return mobileInformation;
	}

	/**
	 * Properties pushed to mobile clients, or null when not configured.
	 */
	public Map<String,String> getMobilePushedProperties(User u) {
		return mobilePushedProperties;
	}
}
