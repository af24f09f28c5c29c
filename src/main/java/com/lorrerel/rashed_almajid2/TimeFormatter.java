/*
 * Turns a millisecond count into minutes and seconds without wrapping into hours, so 3725000 gives
 * "62:05".
 */
package com.lorrerel.rashed_almajid2;

import java.util.Locale;

public class TimeFormatter {
	/** A play time as minutes and seconds, "m:ss": 75000 gives "1:15". */
	public static String format(int millis) {
		// Truncates, so 59999 gives "0:59"; Locale.US keeps the digits ASCII.
		int seconds=millis/1000;
		return String.format(Locale.US, "%d:%02d", seconds/60, seconds%60);
	}
}
