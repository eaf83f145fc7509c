package com.pelmerio.commons.log;

/**
 * Log settings: premortem log (records kept per request) and forced log.
 */
public class LogService {

	private volatile boolean premortemEnabled;
	private volatile boolean forceLog;

	public boolean isPremortemEnabled() {
		return premortemEnabled;
	}

	public void setPremortemEnabled(boolean premortemEnabled) {
		this.premortemEnabled = premortemEnabled;
	}

	public boolean isForceLog() {
		return forceLog;
	}

	public void setForceLog(boolean forceLog) {
		this.forceLog = forceLog;
	}
}
