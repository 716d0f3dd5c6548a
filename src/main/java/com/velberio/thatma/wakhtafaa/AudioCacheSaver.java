/*
 * Runs on the IntentService worker thread: it flattens the map into a Parcel, writes the bytes
 * from Parcel.marshall() with openFileOutput, and broadcasts the outcome. AudioCacheSaverReceiver
 * matches that outcome by file name, and AudioCacheLoader reads the same bytes back with
 * unmarshall.
 */
package com.velberio.thatma.wakhtafaa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map it is given to FILENAME in the app's files folder, as the bytes of a Parcel, and
 * replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		AudioCacheMap map = intent.getParcelableExtra("com.velberio.thatma.wakhtafaa.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
		String action = "com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		try
		{
			map.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier contents of the file.
			FileOutputStream output = openFileOutput(filename, MODE_PRIVATE);
			try
			{
				output.write(parcel.marshall());
			}
			finally
			{
				output.close();
			}
		}
		catch(IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
			action = "com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.ERROR";
		}
		finally
		{
			// The Parcel is recycled on success and on failure, once its bytes have been written.
			parcel.recycle();
		}

		Intent reply = new Intent();
		reply.setAction(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);

		reply.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
