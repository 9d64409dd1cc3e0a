/*
 * Returns the player type without reading any stored preference; the context is unused and the
 * answer is always STREAM.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;

/** The player preference that every screen reads in onStart. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** How the screen plays its tracks: every station plays streams. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
