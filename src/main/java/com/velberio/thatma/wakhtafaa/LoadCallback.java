/*
 * Built from the loader receiver so that a newly loaded map reports to that receiver's service,
 * with behavior identical to StoreCallback.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * The StoreCallback of a map that was loaded, reached through the loader receiver's service.
 */
public class LoadCallback extends StoreCallback
{
	public LoadCallback(AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
