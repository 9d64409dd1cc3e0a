/*
 * Loads tags on AsyncTask's worker thread through a MediaMetadataRetriever and passes the
 * TrackInfo, or null, to the callback from onPostExecute.
 */
package com.qualato.Heavy.Metal.Radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's tags. The callback gets them on the main thread, or null when the
 * file cannot be read.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public UrlInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The header map overload takes a remote address; an address it cannot read throws a
			// RuntimeException, caught below.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Runs after the TrackInfo has copied its strings, and after a failure too; an
				// IOException from release is ignored.
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
