/*
 * Holds the per-uri records that the service reads and writes, and flattens them into a Parcel so
 * AudioCacheSaver and AudioCacheLoader can store and restore them. Reads never add an entry:
 * getCacheItem answers a fresh empty item for an unknown uri. Writes go through item(), which
 * creates the entry on first use.
 */
package com.velberio.thatma.wakhtafaa;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: uri to CacheItem. The setters add the entry when the uri isn't there yet;
 * setStatus and setItem tell the listener. The listener isn't parceled.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/**
	 * One instance shared by every user, so a setter called on it changes it for all of them.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	/**
	 * Null until setListener is called, including on a map just built by CREATOR.
	 */
	private StoreListener listener;

	/**
	 * Returns the stored entry itself, inserting an empty one first if needed, so callers change
	 * the live item in place.
	 */
	private CacheItem item(final String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * With no listener set, changes are stored but not reported.
	 */
	private void statusChanged(final String fromUri, final DownloadState status)
	{
		if(listener != null)
			listener.onStatusChanged(fromUri, status);
	}

	/**
	 * The folder audio under the app's cache directory, which Android hands the process as
	 * java.io.tmpdir.
	 */
	@Override
	public String getCacheDirectoryPath()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	@Override
	public String getFilePath(final String fromUri)
	{
		// An unknown uri gives the empty item's path "".
		return getCacheItem(fromUri).path;
	}

	@Override
	public boolean isCached(final String uri)
	{
		return getCacheItem(uri).complete;
	}

	@Override
	public boolean contains(final String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public DownloadState getStatus(final String fromUri)
	{
		return getCacheItem(fromUri).status;
	}

	@Override
	public String getFileName(final String fromUri)
	{
		// File("").getName() is "", so an unknown uri also yields an empty name.
		return new File(getFilePath(fromUri)).getName();
	}

	/**
	 * A path in the cache folder named from the last segment of the uri, numbered where a file or
	 * another entry already has that name.
	 */
	@Override
	public String createFilePath(final String fromUri)
	{
		String name = fromUri.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A uri ending in '/' leaves nothing after the last slash, so a fixed fallback name is
		// used.
		if(name.length() == 0)
			name = "audio";
		File file = new File(getCacheDirectoryPath(), name);
		// If a.mp3 exists, the next try is 1_a.mp3, then 2_a.mp3, and so on. The prefix replaces
		// the previous one rather than stacking, because name never changes. Only a path is chosen
		// here; nothing is created on disk.
		for(int number = 1; file.exists() || isPathTaken(file.getAbsolutePath()); number++)
			file = new File(getCacheDirectoryPath(), number + "_" + name);
		return file.getAbsolutePath();
	}

	/**
	 * Scans every entry and compares against the absolute paths that createFilePath returns.
	 */
	private boolean isPathTaken(final String path)
	{
		for(CacheItem item : items.values())
			if(path.equals(item.path))
				return true;
		return false;
	}

	@Override
	public void setStatus(final String fromUri, final DownloadState status)
	{
		item(fromUri).status = status;
		statusChanged(fromUri, status);
	}

	@Override
	public void setComplete(final String fromUri, final boolean complete)
	{
		// Fires no status change, so callers that need one call setStatus afterwards.
		item(fromUri).complete = complete;
	}

	@Override
	public void setItem(final String fromUri, final int size, final DownloadState status)
	{
		CacheItem item = item(fromUri);
		item.size = size;
		item.status = status;
		statusChanged(fromUri, status);
	}

	@Override
	public void setSize(final String fromUri, final int size)
	{
		item(fromUri).size = size;
	}

	@Override
	public CacheItem getCacheItem(final String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// Each call returns a new item, so changes made to the item returned for an unknown uri
		// never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setListener(final StoreListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setPath(final String fromUri, final String filePath)
	{
		item(fromUri).path = filePath;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		// Layout: a count, then for each entry the uri, path, size, status name and complete as 0
		// or 1. CREATOR must read them in this same order.
		parcel.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			parcel.writeString(entry.getKey());
			parcel.writeString(item.path);
			parcel.writeInt(item.size);
			parcel.writeString(item.status.name());
			parcel.writeInt(item.complete ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(final Parcel parcel)
		{
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less yields an empty map.
			for(int count = parcel.readInt(); count > 0; count--)
			{
				// If a uri appeared twice in the parcel, its later fields would overwrite the
				// earlier ones.
				CacheItem item = map.item(parcel.readString());
				item.path = parcel.readString();
				item.size = parcel.readInt();
				// Statuses are stored by name, so an unknown name makes valueOf throw
				// IllegalArgumentException. AudioCacheLoader catches that as a RuntimeException
				// and replies ERROR.
				item.status = DownloadState.valueOf(parcel.readString());
				item.complete = parcel.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
