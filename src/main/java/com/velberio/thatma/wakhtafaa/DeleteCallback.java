/*
 * Carries the uri and file path across the background delete, and applies the outcome to the
 * service on the main thread.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * Told by FileDeleteTask whether the file of fromUri was deleted. It goes through the service's
 * pass-through methods, which are safe after onDestroy.
 */
public class DeleteCallback
{
	private final AudioCacheService service;

	private final String fromUri;

	/**
	 * The path as it was when the delete began. It is the value DELETED and the error message
	 * report.
	 */
	private final String file;

	public DeleteCallback(AudioCacheService service, String fromUri, String file)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.file = file;
	}

	/**
	 * Called on the main thread from FileDeleteTask.onPostExecute.
	 */
	final void onDeleted(final boolean deleted)
	{
		if(deleted)
		{
			// The entry is reset as deleteItem does for a file already gone.
			service.setComplete(fromUri, false);
			service.setStatus(fromUri, DownloadState.READY);
			service.broadcastDeleted(fromUri, file);
		}
		else
			service.broadcastErrorMessage(fromUri, "Unable to delete " + file);
	}
}
