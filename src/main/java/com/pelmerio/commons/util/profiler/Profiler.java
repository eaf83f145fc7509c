package com.pelmerio.commons.util.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times blocks of code, aggregated by name, once started with a timer.
 */
public class Profiler {

	private static volatile boolean available = true;
	private static volatile HighResolutionTimerJava timer;
	private static final Map<String,ProfilerAggregator> aggregators = new ConcurrentHashMap<String,ProfilerAggregator>();

	public static void setAvailable(boolean b) {
		available = b;
	}

	public static void startProfiler(HighResolutionTimerJava t) {
		timer = t;
	}

	public static boolean isEnabled() {
		return available && timer!=null;
	}

	/**
	 * The aggregator of the block name, followed by the parameter when not null.
	 */
	public static ProfilerAggregator startProfileBlock(String name, Object param) {
		String key = param!=null ? name+" "+param : name;
		return aggregators.computeIfAbsent(key, ProfilerAggregator::new);
	}

	public static long getCurrentTime() {
		return timer.getTime();
	}

	public static void endProfileBlock(ProfilerAggregator agg, long startTime) {
		agg.add(getCurrentTime()-startTime);
	}
}
