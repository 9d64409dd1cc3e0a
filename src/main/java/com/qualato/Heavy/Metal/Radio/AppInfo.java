/*
 * Looks up this app's own version name through the package manager; a failed lookup becomes an
 * unchecked exception instead of a checked one.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The versionName of this app's package.
	 */
	public static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}
