package com.pelmerio.j2ee.application;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;

/**
 * Application running in a web container, with its initialization state.
 */
public class PelmerioJ2EEApplication extends PelmerioApplication {

	public enum STATE {
		INITIALIZING,
		INITIALIZED,
		ERROR,
	}

	private volatile STATE state = STATE.INITIALIZING;
	private volatile String stateMessage;

	public PelmerioJ2EEApplication(PelmerioManifest manifest) {
		super(manifest);
	}

	/**
	 * Returns the current application, or null when none is set (the listener falls back on it
	 * after a failed creation).
	 */
	public static PelmerioJ2EEApplication get() {
		return (PelmerioJ2EEApplication)PelmerioApplication.getUnchecked();
	}

	public PelmerioJ2EEManifest getJ2EEManifest() {
		return getManifest().getUnchecked(PelmerioJ2EEManifest.class);
	}

	/**
	 * With ERROR, the message is the exception as JSON text.
	 */
	public void setState(STATE state, String message) {
		this.stateMessage = message;
		this.state = state;
	}

	public STATE getState() {
		return state;
	}

	public String getStateMessage() {
		return stateMessage;
	}

	/**
	 * Deploys the manifest's databases; mode 0 creates the missing ones, 1 updates, 2 recreates.
	 */
	public void initDatabases(int mode) throws JsonException {
		getLocalJsonDBServer().deploy(getManifest().getDatabases(), mode);
	}
}
