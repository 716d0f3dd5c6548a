/*
 * A handle for one transfer. Setting the flag stops the copy loop at its next check, and progress
 * goes back through the FileDownloader that owns the task.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * One transfer of FileDownloader: HttpDownloads.saveContent stops once cancelled is set, and
 * reports progress through the downloader.
 */
public class DownloadTask
{
	/**
	 * Set from the main thread, read on the downloader's worker thread.
	 */
	volatile boolean cancelled;

	private final FileDownloader downloader;

	private final String fromUri;

	public DownloadTask(FileDownloader downloader, String fromUri)
	{
		this.downloader = downloader;
		this.fromUri = fromUri;
	}

	/**
	 * Called on the worker thread once per buffer written. totalSize is -1 when the server sent no
	 * length.
	 */
	final void progress(final long bytesReceived, final long totalSize)
	{
		downloader.broadcastProgress(fromUri, bytesReceived, totalSize);
	}
}
