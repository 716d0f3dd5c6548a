/*
 * Runs an Android service that owns an in-memory store of downloaded audio items and hands the
 * heavy work to other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read the store. Their results come back as broadcasts to three receivers registered in
 * onCreate, and the service re-announces progress under its own AudioCache broadcast actions. The
 * CacheStore methods forward to the inner store behind null checks, so once onDestroy drops the
 * store they return "", false, NONE or an empty item, and the setters do nothing. The
 * saving/loading filenames block repeat requests for the same file, and cacheFilename and
 * pendingFilename let queueLoad save the current file before another is loaded.
 */
package com.velberio.thatma.wakhtafaa;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	private final Handler handler = new Handler();

	/**
	 * cacheFilename and pendingFilename start as "" so the length checks in queueLoad and
	 * saveCache read them as "no file". savingFilename and loadingFilename stay null until
	 * onCreate sets them to "", and equals(null) is false, so the guards still pass.
	 */
	String savingFilename, loadingFilename, cacheFilename = "", pendingFilename = "";

	/**
	 * Set true when a save or load request is started; in this class they are cleared only in
	 * onCreate and onDestroy.
	 */
	boolean saving, loading;

	/**
	 * Held only by this service; the inner store gets a StoreCallback in onCreate instead.
	 */
	StoreListener listener;

	/**
	 * onCreate keeps this instance and replaces it only when it is null or the shared
	 * AudioCacheMap.EMPTY.
	 */
	CacheStore cache = new AudioCacheMap();

	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which keeps the
	 * register and unregister calls paired across onCreate and onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public final String getCacheDirectoryPath()
	{
		return cache != null ? cache.getCacheDirectoryPath() : "";
	}

	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError; listeners tell
	 * them apart by extras, since only broadcastErrorMessage sets ERROR_MESSAGE and this one sends
	 * an empty FILE.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(final String fromUri, final DownloadState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status travels as the enum name, so a receiver can rebuild it with
		// DownloadState.valueOf, as the SET_ITEM branch of onStartCommand does.
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.STATUS", status.name());
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	final void broadcastErrorMessage(final String fromUri, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean isCached(final String uri)
	{
		return cache != null ? cache.isCached(uri) : false;
	}

	/**
	 * Carries the same three extras as the ALREADY_IN_CACHE broadcast in download, so a listener
	 * can treat a fresh download and a cache hit alike.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean playAfterDownload)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", toPath);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", playAfterDownload);
		sendBroadcast(intent);
	}

	/**
	 * Returns true when a download was queued or the file is already on disk. Returns false for a
	 * null or empty URI, after onDestroy, or when there is no connectivity; in the offline case
	 * the item's status is left unchanged.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay)
	{
		if(cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		boolean success = false;
		// Downloads again when forced, when the URI is unknown, or when the entry exists but its
		// file is gone from storage; for example a cached item whose file was removed goes back
		// through FileDownloader.
		if(overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists())
		{
			if(ConnectivityChecker.isAvailable())
			{
				// The item shows QUEUED before the downloader service is even started.
				cache.setStatus(fromUri, DownloadState.QUEUED);

				// The mkdirs result is ignored; it only makes sure the target directory exists
				// before a path inside it is handed out.
				new File(cache.getCacheDirectoryPath()).mkdirs();
				String path = cache.createFilePath(fromUri);
				// The new path is stored before the intent is built, so the getFilePath call below
				// returns this path rather than an older one.
				cache.setPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
				intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.velberio.thatma.wakhtafaa.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.velberio.thatma.wakhtafaa.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.velberio.thatma.wakhtafaa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);

				success = true;
			}
		}
		else
		{
			// Cache hit: no service is started; the item is marked READY and ALREADY_IN_CACHE is
			// broadcast with the existing path.
			String path = cache.getFilePath(fromUri);
			cache.setStatus(fromUri, DownloadState.READY);
			Intent intent = new Intent();
			intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ALREADY_IN_CACHE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
			intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", path);
			intent.putExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", autoPlay);
			sendBroadcast(intent);

			success = true;
		}
		return success;
	}

	/**
	 * The cast requires the store to be an AudioCacheMap; any other CacheStore would throw
	 * ClassCastException here. A second request for the file already in savingFilename is ignored
	 * until that name is reset.
	 */
	private void saveCache(final String filename)
	{
		if(filename == null || filename.length() == 0 || cache == null || filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
		saving = true;
		savingFilename = filename;
		startService(intent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts from other
	 * apps are not delivered; older versions use the two-argument overload.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public final boolean contains(final String uri)
	{
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public void onCreate()
	{
		// The store's callback and the connectivity context are set before any receiver exists, so
		// download and deleteItem can check the network as soon as requests arrive.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new StoreCallback(this));
		ConnectivityChecker.context = getApplicationContext();

		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			registerAppReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			registerAppReceiver(saverReceiver, filter);
			// Registering a receiver also clears that side's busy flag and filename, so a
			// recreated service starts with no save or load in flight.
			saving = false;
			savingFilename = "";
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.velberio.thatma.wakhtafaa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFilename = "";
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no result arrives during teardown. The saving fields
		// are cleared before the final save, so the savingFilename guard cannot block it, and the
		// store is nulled only after saveCache has read it. If cacheFilename is still empty, that
		// save does nothing.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		saveCache(cacheFilename);
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Each action is matched by exact string; an action that matches no branch is ignored.
		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		String action = intent.getAction();

		if(action.equals("com.velberio.thatma.wakhtafaa.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.velberio.thatma.wakhtafaa.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			// Requests without a filename fall back to one fixed default file.
			if(filename == null || filename.length() == 0)
				filename = "com.velberio.thatma.wakhtafaa_cache.dat";
			saveCache(filename);
		}
		else if(action.equals("com.velberio.thatma.wakhtafaa.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME");
			if(filename == null || filename.length() == 0)
				filename = "com.velberio.thatma.wakhtafaa_cache.dat";
			loadCache(filename);
		}
		else if(action.equals("com.velberio.thatma.wakhtafaa.AudioCache.action.SET_ITEM"))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			int size = intent.getIntExtra("com.velberio.thatma.wakhtafaa.extra.SIZE", 0);
			String status = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.STATUS");
			// SIZE defaults to 0 and a missing STATUS becomes NONE; a status string that is not an
			// enum name makes valueOf throw IllegalArgumentException.
			setItem(fromUri, size, status != null ? DownloadState.valueOf(status) : DownloadState.NONE);
		}
		else if(action.equals("com.velberio.thatma.wakhtafaa.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velberio.thatma.wakhtafaa.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		}
		else if(action.equals("com.velberio.thatma.wakhtafaa.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public final DownloadState getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : DownloadState.NONE;
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String createFilePath(String fromUri)
	{
		return cache != null ? cache.createFilePath(fromUri) : "";
	}

	/**
	 * Uses the same repeat guard as saveCache. Starting a load of the file in pendingFilename
	 * clears it, which completes a request deferred by queueLoad.
	 */
	final void loadCache(String filename)
	{
		if(filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
		loading = true;
		loadingFilename = filename;
		startService(intent);
		if(filename.equals(pendingFilename))
			pendingFilename = "";
	}

	/**
	 * Three cases: with no current file it loads at once; with a different current file it records
	 * the request in pendingFilename and starts saving the current one; with the same file it just
	 * clears any pending request. For example, current "a.dat" and request "b.dat" leave "b.dat"
	 * pending while "a.dat" is saved.
	 */
	public final void queueLoad(String filename)
	{
		if(filename == null || filename.length() == 0)
			return;
		if(cacheFilename == null || cacheFilename.length() == 0)
			loadCache(filename);
		else if(!filename.equals(cacheFilename))
		{
			pendingFilename = filename;
			saveCache(cacheFilename);
		}
		else
			pendingFilename = "";
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL request; QUEUED or any other status is left as is.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cache == null || fromUri == null || fromUri.length() == 0)
			return;

		DownloadState status = cache.getStatus(fromUri);
		if(status == DownloadState.DOWNLOADING)
		{
			Intent intent = new Intent("com.velberio.thatma.wakhtafaa.FileDownloader.action.CANCEL");
			intent.setClass(this, FileDownloader.class);
			intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns true only when the service is live, the URI is non-empty, the network is available
	 * and the item is cached. An existing file is deleted asynchronously by FileDeleteTask, with
	 * DeleteCallback handling the result. A recorded path with no file is marked incomplete and
	 * READY at once, and an empty path still returns true with nothing changed.
	 */
	public final boolean deleteItem(String fromUri)
	{
		boolean continued;

		if(cache != null && fromUri != null && fromUri.length() > 0)
			if(ConnectivityChecker.isAvailable())
				if(cache.isCached(fromUri))
				{
					continued = true;
					final String file = cache.getFilePath(fromUri);
					if(file != null && file.length() > 0)
					{
						if(new File(file).exists())
							new FileDeleteTask(new DeleteCallback(this, fromUri, file)).execute(file);
						else
						{
							cache.setComplete(fromUri, false);
							cache.setStatus(fromUri, DownloadState.READY);
						}
					}
				}
				else
					continued = false;
			else
				continued = false;
		else
			continued = false;
		return continued;
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	@Override
	public final void setStatus(final String fromUri, final DownloadState status)
	{
		if(cache != null)
			cache.setStatus(fromUri, status);
	}

	/**
	 * Unlike broadcastErrorMessage, the text goes in the FILE extra and no URI is sent.
	 */
	final void broadcastFileError(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILE", message);
		sendBroadcast(intent);
	}

	@Override
	public final void setComplete(String fromUri, boolean complete)
	{
		if(cache != null)
			cache.setComplete(fromUri, complete);
	}

	@Override
	public final void setItem(String fromUri, int size, DownloadState status)
	{
		if(cache != null)
			cache.setItem(fromUri, size, status);
	}

	@Override
	public final void setSize(String fromUri, int size)
	{
		if(cache != null)
			cache.setSize(fromUri, size);
	}

	final void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	@Override
	public final CacheItem getCacheItem(String fromUri)
	{
		return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	/**
	 * Stored on this service only and not forwarded to the inner store, whose listener stays the
	 * StoreCallback set in onCreate.
	 */
	@Override
	public final void setListener(StoreListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setPath(String fromUri, String filePath)
	{
		if(cache != null)
			cache.setPath(fromUri, filePath);
	}
}
