/*
 * Shows dialog 2 for the item using only its title, description and time info, with artist, album,
 * year and shoutcast left empty.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76301$17 implements Runnable
{
	final Radio76301 radio;
	final AudioItem item;

	Radio76301$17(Radio76301 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.createTrackInfoDialog();
		// Here updateShowingAudioPlayer runs before showingTrackInfo is set to true.
		this.radio.updateShowingAudioPlayer();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.setTrackTimeInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
    }
}
