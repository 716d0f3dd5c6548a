/*
 * Runs the DELETE intent end to end on a real file in the cache folder, then checks three other
 * results of deleteItem. An incomplete entry is refused, an entry whose file is already gone is
 * reset at once, and a failed delete comes back as ERROR with the path in its message. cached()
 * puts an entry into the state a finished download leaves it in.
 */
package com.velberio.thatma.wakhtafaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest
{
	private static File cached(final AudioCacheService service, final String uri, final String name) throws Exception
	{
		File file = new File(service.getCacheDirectoryPath(), name);
		// The cache folder may not exist yet in a fresh run.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		service.setPath(uri, file.getPath());
		service.setComplete(uri, true);
		service.setStatus(uri, DownloadState.DOWNLOADED);
		return file;
	}

	@Test
	public void deleteRemovesTheFileOfACachedUri() throws Exception
	{
		Host host = new Host();
		AudioCacheService service = host.start();
		File file = cached(service, "http://example.test/a.mp3", "a.mp3");
		host.send(new Intent(host.app, AudioCacheService.class).setAction("com.velberio.thatma.wakhtafaa.AudioCache.action.DELETE")
			.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", "http://example.test/a.mp3"));
		Intent deleted = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DELETED", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", "http://example.test/a.mp3");
		// DELETED reports the file path as TO_PATH, and the entry ends incomplete and READY.
		assertEquals(file.getPath(), deleted.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("http://example.test/a.mp3"));
		assertEquals(DownloadState.READY, service.getStatus("http://example.test/a.mp3"));

		File kept = cached(service, "http://example.test/b.mp3", "b.mp3");
		service.setComplete("http://example.test/b.mp3", false);
		// Refused because the entry isn't complete, and the file is left in place.
		assertFalse(service.deleteItem("http://example.test/b.mp3"));

		cached(service, "http://example.test/c.mp3", "c.mp3").delete();
		// The file was removed outside the map, so deleteItem returns true and resets the entry at
		// once, with no broadcast awaited.
		assertTrue(service.deleteItem("http://example.test/c.mp3"));
		assertFalse(service.isCached("http://example.test/c.mp3"));
		assertEquals(DownloadState.READY, service.getStatus("http://example.test/c.mp3"));

		// A folder that holds a file can't be deleted.
		File folder = cached(service, "http://example.test/d", "d/inside.mp3").getParentFile();
		// The entry points at the folder itself, so the background delete fails.
		service.setPath("http://example.test/d", folder.getPath());
		// True means the delete was started, not that it succeeded; the failure arrives as the
		// ERROR broadcast below.
		assertTrue(service.deleteItem("http://example.test/d"));
		// The ERROR broadcast names the uri in its FILE extra.
		Intent error = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR", "com.velberio.thatma.wakhtafaa.extra.FILE", "http://example.test/d");
		assertTrue(error.getStringExtra("com.velberio.thatma.wakhtafaa.extra.ERROR_MESSAGE").contains(folder.getPath()));
		assertTrue(folder.exists());
		assertTrue(kept.exists());
	}
}
