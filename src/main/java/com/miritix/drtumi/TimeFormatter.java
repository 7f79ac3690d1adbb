/*
 * Turns a millisecond count into minutes and seconds, with minutes never wrapped into hours.
 */
package com.miritix.drtumi;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15". */
	public static String format(int millis)
	{
		// Truncates: 1999 gives "0:01", and 3600000 gives "60:00".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
