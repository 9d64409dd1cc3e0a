package com.qualato.Heavy.Metal.Radio;

import android.os.AsyncTask;

/**
 * A track-info lookup started from a row's "Track info" menu item: StreamInfoTask for a live
 * stream, UrlInfoTask for a remote file, AssetInfoTask for an asset. Screens keep the running one
 * in one field so that they can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
