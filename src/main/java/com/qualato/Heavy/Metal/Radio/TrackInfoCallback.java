/*
 * UrlInfoTask calls it once, from onPostExecute.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Receives a file's tags on the main thread; null when the file could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
