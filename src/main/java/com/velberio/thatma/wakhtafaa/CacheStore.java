/*
 * The operations the service hands on to its map: reads by uri, setters that each change part of
 * one uri's entry, choosing a new file path in the cache folder, and the one listener that is told
 * about status changes.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * A map of uri to CacheItem, and the folder the items' files are kept in.
 */
public interface CacheStore
{
	String getCacheDirectoryPath();

	String getFilePath(String fromUri);

	boolean isCached(String uri);

	boolean contains(String uri);

	DownloadState getStatus(String fromUri);

	String getFileName(String fromUri);

	/**
	 * Returns a path only; creating the file is left to the caller.
	 */
	String createFilePath(String fromUri);

	void setStatus(String fromUri, DownloadState status);

	void setComplete(String fromUri, boolean complete);

	void setItem(String fromUri, int size, DownloadState status);

	void setSize(String fromUri, int size);

	CacheItem getCacheItem(String fromUri);

	void setListener(StoreListener listener);

	void setPath(String fromUri, String filePath);
}
