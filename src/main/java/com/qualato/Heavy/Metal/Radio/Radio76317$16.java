/*
 * Callback that fills the activity's track-info fields from a TrackInfo result and the track
 * itself, refreshes the screen, then shows dialog 2 after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76317$16 implements TrackInfoCallback
{
	final Radio76317 radio;
	final AudioItem track;

	Radio76317$16(Radio76317 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio76317.clearTrackInfo(this.radio);
		this.radio.trackInfoTitle = this.track.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		// Title and description always come from the track, not from the result.
		this.radio.trackInfoDescription = this.track.description;
		Radio76317.updateTrackInfoUi(this.radio);
		this.radio.showingTrackInfo = true;
		Radio76317.updateTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
