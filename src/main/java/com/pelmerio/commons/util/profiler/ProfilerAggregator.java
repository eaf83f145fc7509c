package com.pelmerio.commons.util.profiler;

/**
 * Count and total time of the runs of a profiled block.
 */
public class ProfilerAggregator {

	private final String name;
	private long count;
	private long time;

	public ProfilerAggregator(String name) {
		this.name = name;
	}

	synchronized void add(long t) {
		count++;
		time += t;
	}

	@Override
	public synchronized String toString() {
		return name+": "+count+" calls, "+(time/1000000)+" ms";
	}
}
