/*
 * Returned from onBind, so a client in the same process can call the service's methods directly.
 */
package com.velberio.thatma.wakhtafaa;

import android.os.Binder;

public class ServiceBinder extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
