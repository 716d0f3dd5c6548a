/*
 * Applies AudioCacheLoader's replies to the AudioCacheService that registered it by writing that
 * service's fields directly: loading, loadingFilename, pendingFilename, cacheFilename and cache.
 * Each branch matches FILENAME against loadingFilename before it does anything. The service must
 * therefore set loadingFilename before it starts a load, or the reply is ignored.
 */
package com.velberio.thatma.wakhtafaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	/**
	 * Only replies for the load in flight are handled; replies for other or stale filenames are
	 * dropped. Each handled reply clears the loading state.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();

		if("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFilename))
			{
				// On LOADED the parceled map replaces the current one as a whole, and its file
				// becomes cacheFilename.
				service.cacheFilename = filename;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.velberio.thatma.wakhtafaa.extra.AUDIO_CACHE");
				// A load that was queued for this same file has now happened, so the queue is
				// emptied and AudioCacheSaverReceiver won't start it a second time.
				if(filename.equals(service.pendingFilename))
					service.pendingFilename = "";
				// The listener is set on the new map before LOADED goes out.
				service.cache.setListener(new LoadCallback(this));
				service.broadcastLoaded(filename);
				// The service is still marked as loading while the LOADED broadcast goes out, and
				// is cleared only afterwards.
				service.loading = false;
				service.loadingFilename = "";
			}
		}
		else if("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFilename))
			{
				// A cancel leaves the current map and cacheFilename untouched.
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFilename = "";
			}
		}
		else if("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFilename))
			{
				// The old map also stays in place on ERROR, and the failed file's name is not
				// passed on.
				service.broadcastError();
				service.loading = false;
				service.loadingFilename = "";
			}
		}
	}
}
