/*
 * Gives screens a place to load and refresh ads. Both methods have empty bodies, so they can be
 * called at any time.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.view.View;

/**
 * Ad stand-in: no ads are shown. Screens still call it where an ad would load into their
 * contentAdLayout, which stays empty.
 */
public final class AdManager
{
	/**
	 * Only the static methods are used, so the class is never instantiated.
	 */
	private AdManager()
	{
	}

	public static void loadAd(Context context, View adLayout)
	{
	}

	/**
	 * Called when a screen restarts, where ads would refresh.
	 */
	public static void resume()
	{
	}
}
