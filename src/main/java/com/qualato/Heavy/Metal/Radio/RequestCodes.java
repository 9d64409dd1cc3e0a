/*
 * Hands out request codes from one process-wide atomic counter, starting at 1001, so concurrent
 * callers still get distinct values.
 */
package com.qualato.Heavy.Metal.Radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so no PendingIntent is matched to
 * an earlier one with other extras.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
