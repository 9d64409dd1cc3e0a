/*
 * A single switch that the rest of the app checks before reporting analytics; it always answers
 * false.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Analytics are off: nothing is reported, and the About screen hides its analytics notice.
 */
public final class AnalyticsConfig
{
	private AnalyticsConfig()
	{
	}

	public static boolean isEnabled()
	{
		return false;
	}
}
