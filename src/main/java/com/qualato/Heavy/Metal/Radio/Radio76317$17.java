/*
 * Runnable that opens the track-info dialog using only the track's title and description, with
 * every looked-up field blank.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76317$17 implements Runnable
{
	final Radio76317 radio;
	final AudioItem track;

	Radio76317$17(Radio76317 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio76317.clearTrackInfo(this.radio);
		// Here the dialog is refreshed after clearing and before the fields are filled.
		Radio76317.updateTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle = this.track.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;
		Radio76317.updateTrackInfoUi(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
