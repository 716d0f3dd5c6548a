/*
 * Static HTTP helpers meant to be used in order for one transfer. connect opens the connection and
 * checks the status, isUnacceptableContentType lets the caller refuse a response by its media
 * type, and saveContent copies the body to disk. connect disconnects when it throws and
 * saveContent always disconnects, so the caller holds a live connection only between those two
 * calls.
 */
package com.velberio.thatma.wakhtafaa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public class HttpDownloads
{
	/**
	 * Opens uri over HTTP or HTTPS with the Accept header and timeouts; userAgent is set only when
	 * given. Throws an IOException for any other uri and for an error status.
	 */
	public static HttpURLConnection connect(final String uri, final String acceptHeader, final String userAgent, final int connectTimeout, final int readTimeout) throws IOException
	{
		// A file: uri opens a connection that isn't HTTP and is refused before any request is
		// sent.
		URLConnection opened = new URL(uri).openConnection();
		if(!(opened instanceof HttpURLConnection))
			throw new IOException("Not an HTTP uri: " + uri);

		HttpURLConnection connection = (HttpURLConnection) opened;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if(acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if(userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		// getResponseCode sends the request and waits for the status line, within the two
		// timeouts.
		int code = connection.getResponseCode();
		// Any status of 400 or more fails, for example 404 for a missing path.
		if(code >= HttpURLConnection.HTTP_BAD_REQUEST)
		{
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
		}
		return connection;
	}

	/**
	 * True when the response's media type, before any ';', is one of types.
	 */
	public static boolean isUnacceptableContentType(final HttpURLConnection connection, final Collection<String> types)
	{
		String type = connection.getContentType();
		if(type == null)
			return false;
		// Example: "Text/HTML; charset=utf-8" becomes "text/html", so the entries in types must be
		// lower case to match.
		int end = type.indexOf(';');
		return types.contains((end >= 0 ? type.substring(0, end) : type).trim().toLowerCase());
	}

	/**
	 * Writes the body into file until it ends or the task is cancelled, reporting progress.
	 */
	public static void saveContent(final HttpURLConnection connection, final File file, final DownloadTask task) throws IOException
	{
		// Stays -1 when the server gave no length, and is handed to progress unchanged.
		long totalSize = connection.getContentLength();
		long bytesReceived = 0;
		byte[] buffer = new byte[8192];
		try(InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file))
		{
			int count;
			// Cancellation is checked before each read, so the copy stops within one 8192-byte
			// buffer. It returns normally rather than throwing, and the partial file stays on
			// disk.
			while(!task.cancelled && (count = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, count);
				bytesReceived += count;
				task.progress(bytesReceived, totalSize);
			}
		}
		finally
		{
			// Try-with-resources has already closed both streams by the time this runs.
			connection.disconnect();
		}
	}
}
