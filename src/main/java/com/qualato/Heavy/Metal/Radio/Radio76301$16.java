/*
 * Fills the track-info fields of Radio76301 from the item and an optional TrackInfo result, then
 * shows dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76301$16 implements TrackInfoCallback
{
	final Radio76301 radio;
	final AudioItem item;

	Radio76301$16(Radio76301 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		this.radio.createTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackTimeInfo();
		this.radio.showingTrackInfo = true;
		this.radio.updateShowingAudioPlayer();
		// The dialog is shown only after every field and showingTrackInfo have been set.
		this.radio.showDialog(2);
	}
}
