/*
 * Keeps the application context in a static field and answers two connectivity questions by asking
 * ConnectivityManager for the active network on every call, so no answer is cached.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network facts the offline-copy code reads without a Context. init() keeps the application
 * context; AndromoActivity calls it, and so must a service that runs before any screen. Until
 * then both answers are false.
 */
public final class NetworkState
{
	private static Context appContext;

	private NetworkState()
	{
	}

	public static void init(Context context)
	{
		// The application context is stored, not the context passed in, so the screen that calls
		// init is not kept alive by this field.
		appContext = context.getApplicationContext();
	}

	/**
	 * Whether the active network is Wi-Fi and connected.
	 */
	public static boolean isWifi()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Whether any network is connected, so a download may start.
	 */
	public static boolean isDownloadAllowed()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork()
	{
		if (appContext == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and both callers turn that
		// null into false.
		return cm.getActiveNetworkInfo();
	}
}
