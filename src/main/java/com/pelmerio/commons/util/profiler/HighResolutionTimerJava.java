package com.pelmerio.commons.util.profiler;

/**
 * Timer based on System.nanoTime().
 */
public class HighResolutionTimerJava {

	/**
	 * The current time, in nanoseconds.
	 */
	public long getTime() {
		return System.nanoTime();
	}
}
