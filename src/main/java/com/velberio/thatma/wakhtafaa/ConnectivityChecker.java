/*
 * A static network check that callers can make without passing a Context, because it reads the
 * shared static field instead.
 */
package com.velberio.thatma.wakhtafaa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker
{
	/**
	 * The application context, handed in by AudioCacheService.onCreate.
	 */
	static Context context;

	/**
	 * True when the active network is connected; false with no context yet.
	 */
	public static boolean isAvailable()
	{
		if(context == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as unavailable.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
