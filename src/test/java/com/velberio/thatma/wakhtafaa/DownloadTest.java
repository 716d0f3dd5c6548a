package com.velberio.thatma.wakhtafaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private Host host;

	private HttpServer server;

	/**
	 * Incremented on the server's pool threads, so it is atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	/**
	 * Serves /page.mp3 as HTML, /slow.mp3 slowly, any other *.mp3 as audio/mpeg, the rest 404.
	 */
	@Before
	public void setUp() throws IOException
	{
		host = new Host();
		// Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 uses the
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the slow response keep running while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", (HttpExchange exchange) ->
		{
			requests.incrementAndGet();
			// Drops the leading '/', so /a.mp3 gives a.mp3.
			String name = exchange.getRequestURI().getPath().substring(1);
			try(OutputStream output = exchange.getResponseBody())
			{
				if(!name.endsWith(".mp3"))
				{
					// Length -1 sends no body, so any path not ending in .mp3, such as missing,
					// gets an empty 404.
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", name.equals("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
				// slow.mp3 announces 1000000 bytes but sends only 250 chunks of 1000, 20 ms apart,
				// which takes about 5 seconds. A cancel therefore lands mid-transfer and the saved
				// file stays far below the announced size.
				exchange.sendResponseHeaders(200, name.equals("slow.mp3") ? 1000000 : body(name).length);
				if(!name.equals("slow.mp3"))
					output.write(body(name));
				else
					for(int chunk = 0; chunk < 250; chunk++)
					{
						output.write(new byte[1000]);
						output.flush();
						Thread.sleep(20);
					}
			}
			catch(IOException | InterruptedException e)
			{
				// The client went away.
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Built from the bound port, so each test's uris point at its own server.
	 */
	private String url(final String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private static byte[] body(final String name)
	{
		// Example: a.mp3 has 5 characters, giving 5 × 4000 = 20000 bytes.
		return name.repeat(4000).getBytes();
	}

	private Intent downloadIntent(final String name, final boolean overwrite)
	{
		// AUTOPLAY is always true here so awaitDownloaded can check that it survives the trip
		// through the receivers.
		return new Intent(host.app, AudioCacheService.class).setAction("com.velberio.thatma.wakhtafaa.AudioCache.action.DOWNLOAD")
			.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", url(name))
			.putExtra("com.velberio.thatma.wakhtafaa.extra.OVERWRITE", overwrite)
			.putExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", true);
	}

	private File awaitDownloaded(final String name) throws Exception
	{
		Intent downloaded = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DOWNLOADED", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url(name));
		assertTrue(downloaded.getBooleanExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", false));
		File file = new File(downloaded.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH"));
		// The saved file must match what the server sent, byte for byte.
		assertArrayEquals(body(name), Files.readAllBytes(file.toPath()));
		return file;
	}

	@Test
	public void downloadsTwoUrisIntoTheCacheFolder() throws Exception
	{
		AudioCacheService service = host.start();
		host.send(downloadIntent("a.mp3", false));
		host.send(downloadIntent("b.mp3", false));
		for(String name : new String[] {"a.mp3", "b.mp3"})
		{
			File file = awaitDownloaded(name);
			assertEquals(service.getCacheDirectoryPath(), file.getParent());
			assertEquals(file.getPath(), service.getFilePath(url(name)));
			assertTrue(service.isCached(url(name)));
			// The full sequence of STATUS_CHANGE values each uri passes through.
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.statuses(url(name)));
			host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DOWNLOADING", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url(name));
			host.await("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.PROGRESS", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url(name));
		}
		// Exactly two files exist, because the two names did not collide and neither got a
		// numbered prefix.
		assertEquals(2, new File(service.getCacheDirectoryPath()).list().length);
	}

	@Test
	public void cachedUriIsNotFetchedAgainUnlessOverwriteIsAsked() throws Exception
	{
		AudioCacheService service = host.start();
		host.send(downloadIntent("a.mp3", false));
		File first = awaitDownloaded("a.mp3");

		// A plain request for a complete entry answers ALREADY_IN_CACHE with the old path and sets
		// READY.
		host.send(downloadIntent("a.mp3", false));
		Intent cached = host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ALREADY_IN_CACHE", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("a.mp3"));
		assertEquals(first.getPath(), cached.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH"));
		assertEquals(DownloadState.READY, service.getStatus(url("a.mp3")));
		// Still one request, the first download, so nothing was fetched again.
		assertEquals(1, requests.get());

		// Cleared so the DOWNLOADED awaited next can only come from the overwrite.
		host.broadcasts.clear();
		host.send(downloadIntent("a.mp3", true));
		File second = awaitDownloaded("a.mp3");
		// The old file still exists, so createFilePath numbers the new name; the first file is
		// left on disk.
		assertNotEquals(first, second);
		assertTrue(first.exists());
		assertEquals(2, requests.get());
	}

	@Test
	public void refusalsAndFailedFetchesEndInError() throws Exception
	{
		AudioCacheService service = host.start();
		// An empty uri is refused at once.
		assertFalse(service.download("", false, false));
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, ConnectivityChecker reports unavailable, download returns false
		// and no service is started.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.download(url("a.mp3"), false, false));
		assertNull(shadowOf(host.app).getNextStartedService());
		// Restored so the later downloads see a network again.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// Three failures that pass the early checks: an HTML content type, a 404, and a uri that
		// isn't HTTP. Each is accepted with true but ends in ERROR and is not cached.
		for(String uri : new String[] {url("page.mp3"), url("missing"), "file:///etc/hostname"})
		{
			host.broadcasts.clear();
			assertTrue(service.download(uri, false, false));
			host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR", null, null);
			assertEquals(DownloadState.ERROR, service.getStatus(uri));
			assertFalse(service.isCached(uri));
		}
	}

	@Test
	public void cancelStopsTheTransfer() throws Exception
	{
		AudioCacheService service = host.start();
		service.download(url("slow.mp3"), false, false);
		// Waiting for DOWNLOADING ensures the transfer is under way before the cancel.
		host.await("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.STATUS_CHANGE", "com.velberio.thatma.wakhtafaa.extra.STATUS", "DOWNLOADING");
		service.cancelDownload(url("slow.mp3"));
		// FileDownloader reports the cancel at once, and again when its transfer has stopped.
		host.await(2, "com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.CANCELLED", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("slow.mp3"));
		host.run(500);
		assertEquals(DownloadState.CANCELLED, service.getStatus(url("slow.mp3")));
		// A size below the announced length proves the copy stopped early; the partial file stays
		// but is not cached.
		assertTrue(new File(service.getFilePath(url("slow.mp3"))).length() < 1000000);
		assertFalse(service.isCached(url("slow.mp3")));
	}

	@Test
	public void fileDownloaderOnItsOwn() throws Exception
	{
		// Without TO_PATH, FileDownloader broadcasts ERROR with the invalid-parameters message.
		host.send(new Intent(host.app, FileDownloader.class).putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("a.mp3")));
		Intent error = host.await("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.ERROR", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("a.mp3"));
		assertEquals(host.app.getString(R.string.error_invalid_parameters), error.getStringExtra("com.velberio.thatma.wakhtafaa.extra.ERROR_MESSAGE"));

		File file = new File(host.app.getCacheDir(), "there.mp3");
		// The target already exists and OVERWRITE is false, so it is reported DOWNLOADED with its
		// bytes unchanged and no fetch.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		host.send(new Intent(host.app, FileDownloader.class).putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("b.mp3"))
			.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", file.getPath())
			.putExtra("com.velberio.thatma.wakhtafaa.extra.OVERWRITE", false));
		Intent done = host.await("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADED", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("b.mp3"));
		assertEquals(file.getAbsolutePath(), done.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		// No request has reached the server so far.
		assertEquals(0, requests.get());

		// A folder as TO_PATH gets a file named from the uri.
		host.send(new Intent(host.app, FileDownloader.class).putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("c.mp3"))
			.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", host.app.getCacheDir().getPath()));
		done = host.await("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADED", "com.velberio.thatma.wakhtafaa.extra.FROM_URI", url("c.mp3"));
		// The uri's last segment, c.mp3, becomes the file name inside that folder.
		assertEquals(new File(host.app.getCacheDir(), "c.mp3").getAbsolutePath(), done.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH"));
	}
}
