/*
 * Callback that fills the activity's track-info fields from the audio item and the returned track
 * info, clears the pending task, then removes dialog 3 and shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76324$16 implements TrackInfoCallback
{


	Radio76324$16(Radio76324 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
		return;
	}


	final AudioItem item;

	final Radio76324 radio;


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualato.Heavy.Metal.Radio.TrackInfoCallback#onTrackInfo(com.qualato.Heavy.Metal.Radio.TrackInfo)
	 */
	@Override
	@SuppressWarnings ("synthetic-access")
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still opens the dialog, with artist, album and year as empty strings.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll position restarts at 0 for each newly shown item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
