/*
 * Copies four tags from a MediaMetadataRetriever whose data source is already set; all are read in
 * the constructor, so the retriever can be released afterwards.
 */
package com.qualato.Heavy.Metal.Radio;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; a field is null where the file has no such tag.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Package-private, so only this package's tasks build it, UrlInfoTask among them.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
