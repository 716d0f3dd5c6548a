/*
 * Applies AudioCacheSaver's replies to the AudioCacheService that registered it, changing its
 * saving, savingFilename and pendingFilename fields in place. A save and a load are chained here.
 * The service records the next file in pendingFilename, and the reply that ends the matching save
 * calls loadCache with that name.
 */
package com.velberio.thatma.wakhtafaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
	/**
	 * The same service instance whose fields the branches below read and clear.
	 */
	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	/**
	 * Only replies for the save in flight are handled. Saved, cancelled and error all clear the
	 * save state and then start the load queued by queueLoad, so a failed save still switches
	 * files.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();

		if("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFilename))
			{
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFilename = "";
				// Both null and "" mean no load is queued.
				if(service.pendingFilename != null && service.pendingFilename.length() > 0)
				{
					// savingFilename was cleared first, so a queued load of the same name is not
					// blocked.
					service.loadCache(service.pendingFilename);
					// Emptied so that no later reply starts the same load again.
					service.pendingFilename = "";
				}
			}
		}
		else if("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFilename))
			{
				// Same sequence as SAVED, reported through broadcastCancelled instead.
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFilename = "";
				if(service.pendingFilename != null && service.pendingFilename.length() > 0)
				{
					service.loadCache(service.pendingFilename);
					service.pendingFilename = "";
				}
			}
		}
		else if("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename != null && filename.equals(service.savingFilename))
			{
				// Same sequence again, reported through broadcastError.
				service.broadcastError();
				service.saving = false;
				service.savingFilename = "";
				if(service.pendingFilename != null && service.pendingFilename.length() > 0)
				{
					service.loadCache(service.pendingFilename);
					service.pendingFilename = "";
				}
			}
		}
	}
}
