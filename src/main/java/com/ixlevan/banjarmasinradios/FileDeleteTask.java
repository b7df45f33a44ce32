/*
 * Runs File.delete in the background and hands its boolean outcome to a Callback when the task
 * finishes.
 */
package com.ixlevan.banjarmasinradios;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the path passed to execute and reports the result on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used, and false means nothing was removed, for example because
		// the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
