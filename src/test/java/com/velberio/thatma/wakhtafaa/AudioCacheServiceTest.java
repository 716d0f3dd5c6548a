/*
 * Robolectric tests of AudioCacheService as a client sees it. They cover receiver registration and
 * binding, map reads and writes through the service, behavior after onDestroy, how status changes
 * fan out, and the SET_ITEM intent. Each test gets a fresh Host from setUp, starts the service
 * through it, and checks results either on the service directly or through broadcasts awaited from
 * Host.
 */
package com.velberio.thatma.wakhtafaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String A = "http://example.test/music/a.mp3", B = "http://example.test/b.mp3", NEVER = "http://example.test/never.mp3";

	private Host host;

	@Before
	public void setUp()
	{
		host = new Host();
	}

	@Test
	public void startRegistersTheReceiversAndBinding()
	{
		AudioCacheService service = host.start();
		List<Class<?>> registered = new ArrayList<Class<?>>();
		for(ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers())
			registered.add(wrapper.getBroadcastReceiver().getClass());
		// containsAll is used because other receivers may be registered as well.
		assertTrue(registered.containsAll(Arrays.asList(FileDownloaderReceiver.class, AudioCacheSaverReceiver.class, AudioCacheLoaderReceiver.class)));
		assertSame(service, ((ServiceBinder) service.onBind(new Intent(host.app, AudioCacheService.class))).getService());
	}

	@Test
	public void entriesReadBackThroughTheBoundServiceUntilDestroyed()
	{
		// Every call below goes through the object the binder returns, as a bound client's would.
		AudioCacheService service = ((ServiceBinder) host.start().onBind(new Intent())).getService();
		service.setItem(A, 10, DownloadState.DOWNLOADED);
		service.setPath(A, "/cache/audio/a.mp3");
		service.setComplete(A, true);
		// B is created by setStatus alone, so its path stays "" and it is not complete.
		service.setStatus(B, DownloadState.QUEUED);
		service.setSize(B, 7);

		assertTrue(service.isCached(A));
		assertEquals(DownloadState.DOWNLOADED, service.getStatus(A));
		assertEquals("/cache/audio/a.mp3", service.getFilePath(A));
		assertEquals("a.mp3", service.getFileName(A));
		assertEquals(10, service.getCacheItem(A).size);
		assertTrue(service.contains(B));
		assertFalse(service.isCached(B));
		CacheItem item = service.getCacheItem(B);
		assertEquals(7, item.size);
		assertEquals(DownloadState.QUEUED, item.status);
		assertEquals("", item.path);
		// NEVER was never written, so every read falls back to the empty item.
		assertEmpty(service, NEVER);
		assertTrue(service.createFilePath(A).startsWith(service.getCacheDirectoryPath()));

		// After onDestroy the same reads must still answer the empty defaults instead of failing.
		service.onDestroy();
		assertEmpty(service, A);
		// With the map gone, the folder and new paths both come back as "".
		assertEquals("", service.getCacheDirectoryPath());
		assertEquals("", service.createFilePath(A));
		// A write after destroy is dropped, so contains stays false.
		service.setItem(A, 1, DownloadState.READY);
		assertFalse(service.contains(A));
	}

	private static void assertEmpty(final AudioCacheService service, final String uri)
	{
		assertFalse(service.contains(uri));
		assertFalse(service.isCached(uri));
		assertEquals(DownloadState.NONE, service.getStatus(uri));
		assertEquals("", service.getFilePath(uri));
		assertEquals("", service.getFileName(uri));
		CacheItem item = service.getCacheItem(uri);
		assertEquals("", item.path);
		assertEquals(0, item.size);
		assertEquals(DownloadState.NONE, item.status);
		assertFalse(item.complete);
	}

	@Test
	public void statusChangesAreBroadcastAndReachTheListener() throws Exception
	{
		AudioCacheService service = host.start();
		List<String> heard = new ArrayList<String>();
		// The lambda records uri and status in call order, showing that StoreCallback forwards
		// each change.
		service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
		service.setStatus(A, DownloadState.QUEUED);
		service.setItem(B, 3, DownloadState.READY);

		// Waits for B's STATUS_CHANGE, which is sent after A's.
		Intent change = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.STATUS_CHANGE", "com.velberio.thatma.wakhtafaa.extra.FILE", B);
		assertEquals("READY", change.getStringExtra("com.velberio.thatma.wakhtafaa.extra.STATUS"));
		assertEquals(Arrays.asList("QUEUED"), host.statuses(A));
		// setItem fires exactly one change for B, and A has only its QUEUED.
		assertEquals(Arrays.asList(A + " QUEUED", B + " READY"), heard);
	}

	@Test
	public void setItemIntentSetsSizeAndStatus()
	{
		AudioCacheService service = host.start();
		// STATUS is given as the enum name, matching the DownloadState constants.
		host.send(new Intent(host.app, AudioCacheService.class).setAction("com.velberio.thatma.wakhtafaa.AudioCache.action.SET_ITEM")
			.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", A)
			.putExtra("com.velberio.thatma.wakhtafaa.extra.SIZE", 42)
			.putExtra("com.velberio.thatma.wakhtafaa.extra.STATUS", "READY"));
		assertEquals(42, service.getCacheItem(A).size);
		assertEquals(DownloadState.READY, service.getStatus(A));
	}
}
