package com.pelmerio.commons.util;

/**
 * Periods like "30m": a number followed by ms, s, m, h or d (no unit: milliseconds).
 */
public class DateTimePeriod {

	private static final String[] UNITS = {"d", "h", "m", "s"};
	private static final long[] UNIT_MS = {24*3600000L, 3600000L, 60000L, 1000L};

	/**
	 * Returns the period in milliseconds.
	 */
	public static long parsePeriod(String period) {
		String p = period.trim();
		int i = p.length();
		while(i>0 && !Character.isDigit(p.charAt(i-1))) {
			i--;
		}
		long n = Long.parseLong(p.substring(0, i).trim());
		String unit = p.substring(i).trim();
		for(int u=0; u<UNITS.length; u++) {
			if(UNITS[u].equals(unit)) {
				return n*UNIT_MS[u];
			}
		}
		if(unit.isEmpty() || unit.equals("ms")) {
			return n;
		}
		throw new IllegalArgumentException(StringUtil.format("Invalid period {0}", period));
	}

	/**
	 * Formats milliseconds with the largest unit that divides them.
	 */
	public static String formatPeriod(long ms) {
		for(int u=0; u<UNITS.length; u++) {
			if(ms!=0 && ms%UNIT_MS[u]==0) {
				return (ms/UNIT_MS[u])+UNITS[u];
			}
		}
		return ms+"ms";
	}
}
