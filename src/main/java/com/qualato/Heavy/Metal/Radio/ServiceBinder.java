/*
 * A Binder that holds only a weak reference to its service; clients read serviceRef.get(), which
 * gives null once the service has been collected.
 */
package com.qualato.Heavy.Metal.Radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It holds its service weakly,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
