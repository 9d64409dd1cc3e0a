/*
 * getDefaultIndex ignores its context and always gives the app name's string id; getName resolves
 * any string id through the context.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;

/**
 * The name shown in "Listening to ..." when no track text is known. Screens keep its id from
 * getDefaultIndex() (the app name's string id) and read the name with getName().
 */
public final class StationNames
{
	private StationNames()
	{
	}

	public static int getDefaultIndex(Context context)
	{
		return R.string.app_name;
	}

	public static String getName(Context context, int nameId)
	{
		return context.getString(nameId);
	}
}
