/*
 * Listener that hands the stream info for the captured item to radio.showTrackInfo, and on an
 * error code of -3 or -1 keeps the error text in radio.lastBadHtml; other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76329$15
	implements StreamInfoTask.Listener
{

	@Override
	public final void onStreamInfo(StreamInfo trackresult)
	{
		radio.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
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
