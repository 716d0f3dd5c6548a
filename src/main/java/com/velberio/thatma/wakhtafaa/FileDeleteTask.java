/*
 * Each instance runs one delete, and only the first path passed to execute is used.
 */
package com.velberio.thatma.wakhtafaa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the outcome to its DeleteCallback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... files)
	{
		// File.delete returns false for a missing file or a non-empty folder, and DeleteCallback
		// reports false as an error.
		return new File(files[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
