/*
 * Listener that forwards stream info for one track to Radio76317.showTrackInfo; on error codes -3
 * or -1 it records the failing URL.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76317$15 implements StreamInfoFetcher.Listener
{
	final Radio76317 radio;
	final AudioItem track;

	Radio76317$15(Radio76317 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Radio76317.showTrackInfo(this.radio, this.track, info);
	}

	@Override
	public final void onError(String errURL, int errCode)
	{
		// Other error codes leave lastBadHtml unchanged.
		if ((errCode == -3) || (errCode == -1))
		{
			this.radio.lastBadHtml = errURL;
		}
	}
}
