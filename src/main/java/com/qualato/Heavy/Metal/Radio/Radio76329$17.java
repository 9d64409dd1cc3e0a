package com.qualato.Heavy.Metal.Radio;

final class Radio76329$17
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio76329.access$5200(radio);
		Radio76329.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76329.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio76329 radio;
	final AudioItem item;

	Radio76329$17(Radio76329 Radio76329, AudioItem audioitem)
	{
		radio = Radio76329;
		item = audioitem;
	}
}
