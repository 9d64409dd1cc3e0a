/*
 * Listener for a stream info request that forwards a result to the radio's track display and keeps
 * the HTML from some failures.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76331$15 implements StreamInfoTask.Listener
{
	final Radio76331 radio;
	final AudioItem item;
	Radio76331$15(Radio76331 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}
	@Override
	public final void onFailure(String html, int requestCode)
	{
		// Only these two request codes keep the HTML; other failures are dropped.
		if (requestCode == -3 || 
				requestCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
