/*
 * Holds only a weak reference, so serviceRef.get() returns null once the service is collected and
 * callers must check it.
 */
package com.miritix.drtumi;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a local service; it gives them the service itself.
 */
public class ServiceBinder extends Binder
{
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service)
	{
		serviceRef = new WeakReference<Service>(service);
	}
}
