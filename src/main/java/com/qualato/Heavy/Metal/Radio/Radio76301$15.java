/*
 * Listener that passes the stream info for one AudioItem to Radio76301.showTrackInfo, and on some
 * errors keeps the returned html.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76301$15 implements StreamInfoTask.Listener
{
	final Radio76301 radio;
	final AudioItem item;

	Radio76301$15(Radio76301 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onAudioResult(StreamInfo info)
	{
		radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onAudioError(String html, int errorCode)
	{
		// Only error codes -3 and -1 store the html in lastBadHtml; any other error is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = html;
		}
    }
}
