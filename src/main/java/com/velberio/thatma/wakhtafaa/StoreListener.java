/*
 * The map calls this synchronously each time setStatus or setItem stores a status.
 */
package com.velberio.thatma.wakhtafaa;

public interface StoreListener
{
	void onStatusChanged(String fromUri, DownloadState status);
}
