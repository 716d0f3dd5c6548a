/*
 * Runs on the IntentService worker thread and reverses what AudioCacheSaver wrote. It reads the
 * whole file into a byte array, turns the bytes back into a Parcel, rebuilds the map through
 * AudioCacheMap.CREATOR and broadcasts the outcome. AudioCacheLoaderReceiver matches that outcome
 * against the load it started.
 */
package com.velberio.thatma.wakhtafaa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and replies LOADED with FILENAME and
 * AUDIO_CACHE, or ERROR with FILENAME when the file is missing or can't be read.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);

		Parcel parcel = Parcel.obtain();
		try
		{
			// The buffer is sized before the file is opened. A missing file has length 0, and
			// openFileInput then throws, so the reply becomes ERROR.
			byte[] bytes = new byte[(int) getFileStreamPath(filename).length()];
			DataInputStream input = new DataInputStream(openFileInput(filename));
			try
			{
				input.readFully(bytes);
			}
			finally
			{
				input.close();
			}
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end of the data, so it is rewound before
			// CREATOR reads the leading count.
			parcel.setDataPosition(0);
			reply.putExtra("com.velberio.thatma.wakhtafaa.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			reply.setAction("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.LOADED");
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			reply.setAction("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			// The Parcel goes back on every path, after the map has already been read out of it.
			parcel.recycle();
		}
		sendBroadcast(reply);
	}
}
