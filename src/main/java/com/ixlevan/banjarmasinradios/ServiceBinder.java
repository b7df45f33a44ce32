/*
 * A Binder that carries a weak reference to its service; clients read serviceRef.get(), which is
 * null once the service has been collected.
 */
package com.ixlevan.banjarmasinradios;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder
{
	// A weak reference, so a binder held by a client does not keep the service.
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
