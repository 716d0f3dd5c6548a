/*
 * A mutable record whose fields AudioCacheMap reads and writes directly, and parcels in field
 * order.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * One entry of the cache map: the file a uri is downloaded to, its size, status and whether the
 * download completed.
 */
public class CacheItem
{
	/**
	 * Starts as "", so an entry with no path set looks like an unknown uri.
	 */
	public String path = "";

	public int size;

	public DownloadState status = DownloadState.NONE;

	/**
	 * Only the downloader receiver and the delete paths change this.
	 */
	public boolean complete;

	/**
	 * The answer for a uri the map doesn't hold: path "", size 0, NONE, not complete.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
