/*
 * Relays a map's status changes to the service.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * Set by AudioCacheService on its map: each status change goes out as STATUS_CHANGE and on to the
 * listener a client set on the service.
 */
public class StoreCallback implements StoreListener
{
	final AudioCacheService service;

	public StoreCallback(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(final String fromUri, final DownloadState status)
	{
		service.broadcastStatusChange(fromUri, status);
		// The service listener is read at each change, so setting or clearing it takes effect at
		// once. The broadcast goes out either way.
		if(service.listener != null)
			service.listener.onStatusChanged(fromUri, status);
	}
}
