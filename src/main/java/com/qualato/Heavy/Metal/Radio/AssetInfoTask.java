/*
 * Extracts the tags of one asset off the main thread and hands the result to a TrackInfoCallback.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its descriptor, which it closes. The callback gets them on the
 * main thread, or null when the asset cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read, so execute must be given at least one.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Any RuntimeException raised while reading the data or building the TrackInfo becomes
			// a null result.
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released first; an IOException from closing the descriptor is
				// dropped.
				retriever.release();
				afd.close();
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
