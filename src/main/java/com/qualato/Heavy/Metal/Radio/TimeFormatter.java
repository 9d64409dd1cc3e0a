/*
 * Turns a millisecond position into clock text; a single static call that keeps no state.
 */
package com.qualato.Heavy.Metal.Radio;

import java.util.Locale;

/** Formats a playback position for the time display. */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as m:ss, or h:mm:ss from one hour: 65000 gives "1:05", 3723000 "1:02:03". */
	public static String format(long millis)
	{
		// Integer division drops part seconds: 1999 gives "0:01", 3599999 gives "59:59".
		long seconds = millis / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
