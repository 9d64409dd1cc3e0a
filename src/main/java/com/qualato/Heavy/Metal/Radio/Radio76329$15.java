package com.qualato.Heavy.Metal.Radio;

final class Radio76329$15
	implements com.qualato.Heavy.Metal.Radio.RemoteTrackInfoTask.TrackListener
{

	@Override
	public final void onTrackResult(TrackResult trackresult)
	{
		Radio76329.access$3100(radio, item, trackresult);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only codes -3 and -1 keep the text; other failures are ignored.
		if (i == -3 || i == -1)
		{
			radio.lastBadHtml = s;
		}
	}

	final Radio76329 radio;
	final AudioItem item;

	Radio76329$15(Radio76329 Radio76329, AudioItem audioitem)
	{
		radio = Radio76329;
		item = audioitem;
	}
}
