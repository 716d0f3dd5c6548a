/*
 * Turns FileDownloader's broadcasts into changes on the service's map and into the service's own
 * broadcasts. A missing or empty FROM_URI is dropped. Status is written through cache.setStatus,
 * so the map's StoreCallback also sends STATUS_CHANGE and informs the service listener. A normal
 * download therefore passes through DOWNLOADING and then DOWNLOADED here.
 */
package com.velberio.thatma.wakhtafaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
	/**
	 * Read on every event; its cache field is dereferenced without a null check.
	 */
	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	/**
	 * Events for uris the current map doesn't contain are ignored, for example after a load
	 * replaced the map mid-download. service.cache is used unchecked; onDestroy unregisters this
	 * receiver before it nulls cache.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();

		if("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)
				if(service.cache.contains(fromUri))
				{
					String filePath = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH");
					// Status is set first, so the STATUS_CHANGE for DOWNLOADING is sent before the
					// service's own DOWNLOADING broadcast.
					service.cache.setStatus(fromUri, DownloadState.DOWNLOADING);
					service.broadcastDownloading(fromUri, filePath);
				}
		}
		if("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)
				if(service.cache.contains(fromUri))
				{
					String filePath = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH");
					// The item is marked complete before its status becomes DOWNLOADED.
					service.cache.setComplete(fromUri, true);
					service.cache.setStatus(fromUri, DownloadState.DOWNLOADED);
					// AUTOPLAY is passed through from the downloader's broadcast, and a missing
					// extra means false.
					boolean autoPlay = intent.getBooleanExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, filePath, autoPlay);
				}
		}
		else if("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			// A cancel only changes the status. complete keeps its value, so a partial file is not
			// reported as cached.
			if(fromUri != null && fromUri.length() > 0)
				if(service.cache.contains(fromUri))
					service.cache.setStatus(fromUri, DownloadState.CANCELLED);
		}
		else if("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0)
				if(service.cache.contains(fromUri))
				{
					// The status becomes ERROR whether or not a message came with it; only the
					// broadcast that follows differs.
					service.cache.setStatus(fromUri, DownloadState.ERROR);
					String message = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.ERROR_MESSAGE");
					// An empty or missing message falls back to broadcastError, whose FILE extra
					// is "".
					if(message != null && message.length() > 0)
						service.broadcastFileError(message);
					else
						service.broadcastError();
				}
		}
	}
}
