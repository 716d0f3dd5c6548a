/*
 * Tests that AudioCacheService saves its cache items to files and loads them back. Each test seeds
 * items through the service's setters and triggers a save or load with a SAVE_CACHE or LOAD_CACHE
 * intent, with queueLoad, or by stopping the service. It then waits on Host for the matching
 * SAVED, LOADED or ERROR broadcast and checks the items that result.
 */
package com.velberio.thatma.wakhtafaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
	/**
	 * These URIs serve only as item keys here.
	 */
	private static final String A = "http://example.test/a.mp3", B = "http://example.test/b.mp3";

	private Host host;

	@Before
	public void setUp()
	{
		// A fresh Host per test starts with no broadcasts and no service instances.
		host = new Host();
	}

	private void send(final String action, final String filename)
	{
		// A null filename is sent as a null extra, which the first test relies on to get the
		// default file.
		host.send(new Intent(host.app, AudioCacheService.class).setAction("com.velberio.thatma.wakhtafaa.AudioCache.action." + action)
			.putExtra("com.velberio.thatma.wakhtafaa.extra.FILENAME", filename));
	}

	private void save(final String filename) throws InterruptedException
	{
		send("SAVE_CACHE", filename);
		// Waiting for SAVED with this filename ensures the file is written before the caller
		// inspects it.
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.SAVED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
	}

	private void load(final String filename) throws InterruptedException
	{
		// Clearing first keeps a LOADED from an earlier load of the same file from satisfying the
		// await.
		host.broadcasts.clear();
		send("LOAD_CACHE", filename);
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.LOADED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", filename);
	}

	@Test
	public void saveWritesTheNamedOrTheDefaultFile() throws Exception
	{
		host.start().setItem(A, 5, DownloadState.READY);
		save("named.dat");
		assertTrue(host.app.getFileStreamPath("named.dat").length() > 0);
		// With no filename given, both the SAVED broadcast and the written file use the default
		// name checked below.
		send("SAVE_CACHE", null);
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.SAVED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", "com.velberio.thatma.wakhtafaa_cache.dat");
		assertTrue(host.app.getFileStreamPath("com.velberio.thatma.wakhtafaa_cache.dat").length() > 0);
	}

	@Test
	public void loadBringsBackEveryEntryOrReportsAMissingFile() throws Exception
	{
		AudioCacheService first = host.start();
		first.setItem(A, 11, DownloadState.DOWNLOADED);
		first.setPath(A, "/cache/audio/a.mp3");
		first.setComplete(A, true);
		first.setItem(B, 22, DownloadState.ERROR);
		first.setPath(B, "/cache/audio/b.mp3");
		save("a.dat");
		host.stop(AudioCacheService.class);

		AudioCacheService second = host.start();
		assertFalse(second.contains(A));
		load("a.dat");
		// Only A was marked complete, so after the load A is complete and B is not.
		assertItem(second.getCacheItem(A), "/cache/audio/a.mp3", 11, DownloadState.DOWNLOADED, true);
		assertItem(second.getCacheItem(B), "/cache/audio/b.mp3", 22, DownloadState.ERROR, false);
		second.setStatus(A, DownloadState.QUEUED);
		// Loaded items still broadcast STATUS_CHANGE when their status changes.
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.STATUS_CHANGE", "com.velberio.thatma.wakhtafaa.extra.FILE", A);

		// Loading a file that does not exist broadcasts ERROR and leaves the current entries as
		// they are, with A still QUEUED and cached.
		send("LOAD_CACHE", "missing.dat");
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR", null, null);
		assertEquals(DownloadState.QUEUED, second.getStatus(A));
		assertTrue(second.isCached(A));
	}

	private static void assertItem(final CacheItem item, final String path, final int size, final DownloadState status, final boolean complete)
	{
		assertEquals(path, item.path);
		assertEquals(size, item.size);
		assertEquals(status, item.status);
		assertEquals(complete, item.complete);
	}

	@Test
	public void queueLoadSavesTheLoadedFileThenLoadsTheOther() throws Exception
	{
		host.start().setItem(B, 1, DownloadState.READY);
		save("b.dat");
		host.stop(AudioCacheService.class);
		AudioCacheService service = host.start();
		service.setItem(A, 2, DownloadState.READY);
		save("a.dat");
		load("a.dat");
		// This change exists only in memory; a.dat still holds size 2.
		service.setSize(A, 3);

		host.broadcasts.clear();
		service.queueLoad("b.dat");
		Intent loaded = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.LOADED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", "b.dat");
		Intent saved = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.SAVED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", "a.dat");
		// queueLoad saves the current file before it loads the other one, so SAVED for a.dat comes
		// before LOADED for b.dat.
		assertTrue(host.broadcasts.indexOf(saved) < host.broadcasts.indexOf(loaded));
		assertTrue(service.contains(B));
		// After the switch, only the entries from b.dat remain.
		assertFalse(service.contains(A));

		host.broadcasts.clear();
		service.queueLoad("a.dat");
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.LOADED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", "a.dat");
		// Size 3 shows that the switch saved the in-memory change to a.dat.
		assertEquals(3, service.getCacheItem(A).size);
	}

	@Test
	public void stopSavesTheLoadedFile() throws Exception
	{
		AudioCacheService service = host.start();
		service.setItem(A, 2, DownloadState.READY);
		save("a.dat");
		load("a.dat");
		// B is added after the load and exists only in memory.
		service.setItem(B, 4, DownloadState.READY);
		host.stop(AudioCacheService.class);
		// Stopping the service saves the loaded file through AudioCacheSaver, which uses its own
		// SAVED action.
		host.await("com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.SAVED", "com.velberio.thatma.wakhtafaa.extra.FILENAME", "a.dat");

		service = host.start();
		load("a.dat");
		// B's size of 4 shows that the save made on stop reached a.dat.
		assertEquals(4, service.getCacheItem(B).size);
	}
}
