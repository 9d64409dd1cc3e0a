package com.qualato.Heavy.Metal.Radio;

// Receives the result of a track info lookup for one audio item.
final class Radio164673$15 implements StreamInfoTask.Listener
{
	final AudioItem trackItem;
	final Radio164673 screen;
	
	Radio164673$15(Radio164673 radio, AudioItem item)
	{
		screen = radio;
		trackItem = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result)
	{
		// Passes the result on together with the item that was captured for this lookup.
		screen.showTrackInfo(trackItem, result);
	}
	
	@Override
	public final void onError(String html, int statusCode)
	{
		// The HTML is kept only for status codes -3 and -1. All other errors are dropped.
		if ((statusCode == -3) || (statusCode == -1))
		{
			screen.lastBadHtml = html;
		}
	}
}
