/*
 * Runnable that opens the same track-info view with no lookup data: only title and description
 * come from the item, the other text fields are blanked, then dialog 3 is removed and dialog 2
 * shown.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76324$17 implements Runnable
{


	Radio76324$17(Radio76324 activity, AudioItem audioItem)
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
	 * @see java.lang.Runnable#run()
	 */
	@Override
	@SuppressWarnings ("synthetic-access")
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
